/*
 * Failure path for a track info lookup: removes dialog 3, then shows a toast.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73393TrackInfoErrorRunnable implements Runnable {
    final Radio73393 radio;

    Radio73393TrackInfoErrorRunnable(Radio73393 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
