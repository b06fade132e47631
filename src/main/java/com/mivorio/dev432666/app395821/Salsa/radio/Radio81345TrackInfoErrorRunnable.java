/*
 * Removes Radio81345's dialog 3 and shows a long toast with unable_to_get_track_info; no track
 * fields change.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio81345TrackInfoErrorRunnable implements Runnable
{
	final Radio81345 radio;

	Radio81345TrackInfoErrorRunnable(Radio81345 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
