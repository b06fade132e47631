/*
 * Failure path for a track info lookup: run removes dialog 3 and shows a long toast, leaving every
 * track info field unchanged.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73391TrackInfoErrorRunnable implements Runnable {
    final Radio73391 radio;

    Radio73391TrackInfoErrorRunnable(Radio73391 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
