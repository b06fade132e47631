/*
 * Closes dialog 3 on the Radio73414 activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73414TrackInfoErrorRunnable implements Runnable {
	final Radio73414 radio;

	Radio73414TrackInfoErrorRunnable(Radio73414 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
