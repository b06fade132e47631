/*
 * Reports a failed track-info lookup: removes dialog 3 from the activity and shows a long toast,
 * while the track fields stay unchanged.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73399TrackInfoErrorRunnable
implements Runnable {
    /**
     * Serves as the Toast's Context too.
     */
    final Radio73399 radio;

    Radio73399TrackInfoErrorRunnable(Radio73399 activity) {
        this.radio = activity;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is closed first, and duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
