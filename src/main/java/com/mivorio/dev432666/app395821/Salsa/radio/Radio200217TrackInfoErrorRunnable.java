/*
 * Closes dialog 3, then shows a long toast saying track info could not be fetched, with
 * Radio200217 itself as the Context.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio200217TrackInfoErrorRunnable
    implements Runnable
{

    final Radio200217 radio;

    Radio200217TrackInfoErrorRunnable(Radio200217 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
