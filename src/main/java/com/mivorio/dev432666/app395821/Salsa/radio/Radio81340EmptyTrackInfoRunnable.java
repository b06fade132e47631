/*
 * Fallback that closes dialog 3 and opens dialog 2 with only the item's title and description, the
 * other track fields set to empty strings.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81340EmptyTrackInfoRunnable implements Runnable {
	
	final Radio81340 radio;
	final AudioItem item;
	
	Radio81340EmptyTrackInfoRunnable(Radio81340 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	} // constructor
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Runs after every field is assigned, unlike clearTrackInfo and prepareTrackInfoDialog
		// above.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
