/*
 * Handles a failed track-info lookup for Radio73404 by removing dialog 3 and showing a long toast,
 * without touching the track fields.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73404TrackInfoErrorRunnable implements Runnable
{
  final Radio73404 radio;

  Radio73404TrackInfoErrorRunnable(Radio73404 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
