/*
 * Failure path that closes dialog 3 and shows a long error toast, changing no track info field.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class Radio81340TrackInfoErrorRunnable implements Runnable {
	
	final Radio81340 radio;
	
	Radio81340TrackInfoErrorRunnable(Radio81340 radio) {
		this.radio = radio;
	} // constructor
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
