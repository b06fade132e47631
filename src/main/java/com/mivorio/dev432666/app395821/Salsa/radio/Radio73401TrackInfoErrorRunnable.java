/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with
 * unable_to_get_track_info, using radio as the context.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio73401TrackInfoErrorRunnable
implements Runnable
{
	final Radio73401 radio;

	Radio73401TrackInfoErrorRunnable(Radio73401 radio)
	{
		this.radio=radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
