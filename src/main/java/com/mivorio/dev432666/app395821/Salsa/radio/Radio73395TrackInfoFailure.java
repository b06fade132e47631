/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, with radio
 * as the Context.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73395TrackInfoFailure implements Runnable {
    final Radio73395 radio;

    Radio73395TrackInfoFailure(Radio73395 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
