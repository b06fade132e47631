/*
 * Runnable that removes dialog 3 from the Radio85200 activity and shows a long toast saying track
 * info could not be got.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio85200ErrorToastRunnable implements Runnable {

	final Radio85200 radio;

    Radio85200ErrorToastRunnable(Radio85200 radio) {
        this.radio = radio;
    }

    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
    }
}
