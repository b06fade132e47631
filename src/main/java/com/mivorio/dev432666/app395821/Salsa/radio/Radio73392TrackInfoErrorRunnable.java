/*
 * Error path for Radio73392: it removes dialog 3 and shows the unable_to_get_track_info text as a
 * long Toast, leaving the trackInfo fields as they were.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73392TrackInfoErrorRunnable implements Runnable {
	final Radio73392 outer;

	Radio73392TrackInfoErrorRunnable(Radio73392 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,	Toast.LENGTH_LONG).show();
	}
}
