/*
 * On a failed track-info lookup, removes dialog 3 from Radio73410 and shows a long toast, leaving
 * the track fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73410TrackInfoErrorRunnable
  implements Runnable
{
  final Radio73410 outer;

  Radio73410TrackInfoErrorRunnable(Radio73410 radio)
  {
    outer = radio;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
