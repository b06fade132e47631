/*
 * Removes Radio81343's dialog 3 and shows a toast with unable_to_get_track_info.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio81343TrackInfoErrorRunnable
    implements Runnable
{

    Radio81343TrackInfoErrorRunnable(Radio81343 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG, so the toast stays up the long duration.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio81343 radio;
}
