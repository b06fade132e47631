/*
 * Handles a failed track-info lookup for Radio73400: removes dialog 3, then shows a long toast,
 * leaving the track fields unchanged.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73400TrackInfoErrorRunnable implements Runnable {
    final Radio73400 radio;
    
    Radio73400TrackInfoErrorRunnable(Radio73400 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
