/*
 * Failure path that closes dialog 3 and shows a long error toast instead of dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73412TrackInfoErrorRunnable implements Runnable {
	final Radio73412 outer;


	Radio73412TrackInfoErrorRunnable(Radio73412 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
