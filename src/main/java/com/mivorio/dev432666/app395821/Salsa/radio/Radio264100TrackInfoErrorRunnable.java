/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long Toast on Radio264100. No trackInfo
 * field or showingTrackInfo is changed, and dialog 2 is not opened.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

// Reports that no track info could be fetched
final class Radio264100TrackInfoErrorRunnable implements Runnable
{
    final Radio264100 radio;

    Radio264100TrackInfoErrorRunnable(Radio264100 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
