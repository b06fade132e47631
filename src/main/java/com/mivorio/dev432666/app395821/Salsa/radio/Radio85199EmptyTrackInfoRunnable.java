/*
 * Runnable that shows track info for one item without lookup details. It closes dialog 3 and calls
 * resetTrackInfo and updateTrackInfoState before setting the six fields.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85199EmptyTrackInfoRunnable implements Runnable {
	final Radio85199 radio;
	final AudioItem item;

	Radio85199EmptyTrackInfoRunnable(Radio85199 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.updateTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		// The flag is set after refreshTrackInfo and before dialog 2 is requested.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
