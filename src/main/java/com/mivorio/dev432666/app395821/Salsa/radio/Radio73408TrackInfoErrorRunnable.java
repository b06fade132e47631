/*
 * Closes dialog 3 on the owner and shows a long toast with the message that the track info could
 * not be fetched.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73408TrackInfoErrorRunnable implements Runnable {
    final Radio73408 owner;

    Radio73408TrackInfoErrorRunnable(Radio73408 ownerInstance) {
        owner = ownerInstance;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
