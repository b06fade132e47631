/*
 * Runnable that removes dialog 3 and shows a long Toast with the unable_to_get_track_info string;
 * Toast needs a Looper thread, such as the UI thread.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    
    final Radio264101 radio;
    
    TrackInfoErrorRunnable(Radio264101 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
