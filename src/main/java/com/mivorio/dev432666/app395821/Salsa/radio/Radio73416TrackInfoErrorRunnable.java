/*
 * Failure path for a track info request: closes dialog 3 and shows a long error toast, without
 * touching the track info fields or showingTrackInfo.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73416TrackInfoErrorRunnable implements Runnable {

	final Radio73416 owner;

	Radio73416TrackInfoErrorRunnable(Radio73416 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast localToast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		localToast.show();
	}
}
