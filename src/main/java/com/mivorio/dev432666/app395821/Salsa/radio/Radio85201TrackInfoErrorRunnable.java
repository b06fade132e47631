/*
 * Runnable used when the track info lookup fails. It removes dialog 3 and shows the
 * unable_to_get_track_info toast, and the radio's track info fields and showingTrackInfo stay
 * unchanged.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio85201TrackInfoErrorRunnable implements Runnable {
    final Radio85201 radio;

    Radio85201TrackInfoErrorRunnable(Radio85201 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first. Toast duration 1 is Toast.LENGTH_LONG.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
