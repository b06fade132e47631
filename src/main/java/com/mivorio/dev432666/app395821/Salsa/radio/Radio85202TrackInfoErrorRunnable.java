/*
 * Removes Radio85202's dialog 3 and shows a long toast with unable_to_get_track_info; no
 * track-info field changes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio85202TrackInfoErrorRunnable
	implements Runnable {

	final Radio85202 radio;

	Radio85202TrackInfoErrorRunnable(Radio85202 radio) {

		this.radio = radio;
	}


	@Override
	public final void run() {

		radio.removeDialog(3);

		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
