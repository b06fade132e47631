/*
 * Failure path for a track info request: it closes the task progress dialog and shows a long error
 * toast, leaving the track info fields untouched.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73415TrackInfoErrorRunnable
        implements Runnable
{
    final Radio73415 radio;

    Radio73415TrackInfoErrorRunnable(Radio73415 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio73415.ID_TASK_PROGRESS);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
