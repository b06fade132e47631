package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when Radio73405 could not get the track info.
 */
final class Radio73405TrackInfoErrorRunnable implements Runnable {
	
	final Radio73405 radio;

	Radio73405TrackInfoErrorRunnable(Radio73405 radio) {
		this.radio = radio;
	}

	/**
	 * Only dismisses dialog 3 and shows a toast; the trackInfo fields keep their values.
	 */
	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
