/*
 * Removes Radio73420's dialog 3 and shows a long toast with unable_to_get_track_info; the
 * track-info fields are not touched and dialog 2 is not opened.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73420TrackInfoErrorRunnable implements Runnable {
    final Radio73420 radio;

    Radio73420TrackInfoErrorRunnable(Radio73420 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
