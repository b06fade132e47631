/*
 * Closes dialog 3 on the given Radio85203 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio85203TrackInfoErrorRunnable implements Runnable {
    final Radio85203 radio;

    Radio85203TrackInfoErrorRunnable(final Radio85203 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
