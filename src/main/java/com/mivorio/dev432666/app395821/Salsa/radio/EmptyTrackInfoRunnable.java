/*
 * Fills Radio73405's track info from the AudioItem alone: it removes dialog 3, ends the request
 * and resets the dialog, then takes the item's title and description, blanks artist, album, year
 * and shoutcast, and shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class EmptyTrackInfoRunnable implements Runnable {
	
	final Radio73405 radio;
	final AudioItem item;	

	EmptyTrackInfoRunnable(Radio73405 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override public final void run() {
		radio.removeDialog(3);
		radio.endTrackInfoRequest();
		radio.resetTrackInfoDialog();		
		radio.trackInfoTitle = item.title; 
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}	
}
