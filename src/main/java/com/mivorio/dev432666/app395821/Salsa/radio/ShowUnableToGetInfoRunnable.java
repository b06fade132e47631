/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.widget.Toast;

final class ShowUnableToGetInfoRunnable implements Runnable {
	final Radio97135 radio;
	
	ShowUnableToGetInfoRunnable( Radio97135 radio ) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
