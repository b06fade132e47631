/*
 * Reports a failed track-info lookup by removing dialog 3 and showing a long toast with
 * unable_to_get_track_info.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73406TrackInfoErrorRunnable implements Runnable {
	final Radio73406 radio;
    Radio73406TrackInfoErrorRunnable(Radio73406 radio) {
        this.radio = radio;
    }
	
	@Override
	public final void run() {
		// dialog 3: fetching track info
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
	
}
