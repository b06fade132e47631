/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long error toast with the
 * radio as context. The track info fields and showingTrackInfo stay unchanged.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio85198TrackInfoErrorRunnable
        implements Runnable
{
    final  Radio85198 radio;

    Radio85198TrackInfoErrorRunnable(Radio85198 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
