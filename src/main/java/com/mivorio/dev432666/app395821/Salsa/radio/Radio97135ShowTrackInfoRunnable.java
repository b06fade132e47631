/*
 * Resets the radio's track-info fields to the item's title and description with empty artist,
 * album, year and shoutcast, then removes dialog 3, recreates the track-info dialog and shows
 * dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio97135ShowTrackInfoRunnable implements Runnable {
	final Radio97135 radio;
	final AudioItem item;
	
	Radio97135ShowTrackInfoRunnable( Radio97135 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.closeTrackInfoDialog();
		radio.createTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.makeTitleDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
