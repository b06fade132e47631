/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched, using Radio161579
 * itself as the toast's Context.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio161579TrackInfoErrorRunnable
    implements Runnable
{

    final Radio161579 radio;

    Radio161579TrackInfoErrorRunnable(Radio161579 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is closed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
