/*
 * Failure path that closes dialog 3 and shows a long error toast; no track info field is changed
 * and dialog 2 is not opened.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73417TrackInfoErrorRunnable implements Runnable {

    Radio73417TrackInfoErrorRunnable(
            Radio73417 radio) {
        this.radio = radio;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio73417 radio;
}
