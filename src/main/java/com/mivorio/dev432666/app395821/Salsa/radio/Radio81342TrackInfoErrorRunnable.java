/*
 * Removes Radio81342's dialog 3 and shows a long toast with unable_to_get_track_info, using the
 * radio as the toast's Context; the track-info fields stay unchanged.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio81342TrackInfoErrorRunnable implements Runnable {
    final Radio81342 radio;

    Radio81342TrackInfoErrorRunnable(Radio81342 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
