/*
 * Failure path for a track info lookup: run removes dialog 3 from Radio73398 and shows a long
 * toast. No track info field or showingTrackInfo flag changes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73398TrackInfoErrorRunnable
    implements Runnable
  {
    Radio73398 radio;

    Radio73398TrackInfoErrorRunnable(Radio73398 radio) {
      this.radio = radio;
    }

    @Override
    public void run()
    {
      radio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
