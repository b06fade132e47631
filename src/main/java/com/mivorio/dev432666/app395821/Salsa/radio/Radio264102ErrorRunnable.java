/*
 * Runnable that closes dialog 3 on the given Radio264102, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio264102ErrorRunnable
implements Runnable {
    final Radio264102 radio;

    Radio264102ErrorRunnable(Radio264102 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
