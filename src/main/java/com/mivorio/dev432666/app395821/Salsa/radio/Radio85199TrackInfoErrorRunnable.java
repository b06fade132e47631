/*
 * Runnable for a failed lookup. It closes dialog 3 and shows a long error toast, leaving the track
 * info fields as they are.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio85199TrackInfoErrorRunnable implements Runnable {
	final Radio85199 radio;

	Radio85199TrackInfoErrorRunnable(Radio85199 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
