/*
 * Handles a failed lookup by removing dialog 3 and showing a long toast with
 * unable_to_get_track_info, using outer as the context.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73403TrackInfoErrorRunnable
implements Runnable
{

	Radio73403TrackInfoErrorRunnable(Radio73403 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio73403 outer;
}
