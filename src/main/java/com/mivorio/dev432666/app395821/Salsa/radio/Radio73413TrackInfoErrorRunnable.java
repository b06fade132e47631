/*
 * Handles a failed lookup by removing dialog 3 and showing a long toast with
 * unable_to_get_track_info, using radio as the context.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73413TrackInfoErrorRunnable implements Runnable {
	final Radio73413 radio;

	Radio73413TrackInfoErrorRunnable(Radio73413 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
