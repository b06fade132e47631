/*
 * Error path for getting track info: it leaves the track fields and showingTrackInfo as they were,
 * and uses the activity as the toast's Context.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long error toast.
 */
final class Radio73418TrackInfoErrorRunnable implements Runnable 
{
	Radio73418TrackInfoErrorRunnable(Radio73418 radio)
	{
		super();
		this.radio = radio;
	}

	final Radio73418 radio;
	
	@Override
	public void run() 
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}
