/*
 * Fills the radio's track fields from the AudioItem alone, taking the title and description and
 * blanking artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73418ShowTrackInfoRunnable implements Runnable {

	Radio73418ShowTrackInfoRunnable(Radio73418 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	final Radio73418 radio;
	final AudioItem item;

	@Override
	public void run() 
	{
		radio.removeDialog(3);
		radio.hideProgress();
		radio.refreshTable();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
