/*
 * Failure path for Radio250806's track info request: it removes dialog 3 and shows the
 * unable_to_get_track_info message as a long Toast, using the activity as the Context.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio250806TrackInfoErrorRunnable implements Runnable {
    final Radio250806 radio;

    Radio250806TrackInfoErrorRunnable(final Radio250806 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
