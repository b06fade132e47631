/*
 * Runs when Radio73407 cannot get track info: it removes dialog 3 and shows a long toast, changing
 * no track fields and opening no dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73407TrackInfoErrorRunnable implements Runnable {
    final Radio73407 radio;

    Radio73407TrackInfoErrorRunnable(Radio73407 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
