/*
 * Failure path for a track info lookup on Radio73396: run removes dialog 3, then shows a long
 * toast, and no track field changes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73396TrackInfoErrorRunnable implements Runnable {
	final Radio73396 radio;
	Radio73396TrackInfoErrorRunnable(Radio73396 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		// dialog 3: track info loader
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}
}
