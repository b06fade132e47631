/*
 * Handles a failed track info request for Radio73394 by removing dialog 3 and showing
 * unable_to_get_track_info as a long Toast. No track field changes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73394TrackInfoErrorRunnable
    implements Runnable
{

    final Radio73394 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio73394TrackInfoErrorRunnable(Radio73394 radio)
    {
        this.radio = radio;
    }
}
