/*
 * Shows the looked-up TrackInfo for one AudioItem in Radio73405. It removes dialog 3, ends the
 * request, fills the title and description from the item and artist, album and year from the
 * result, then shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio73405 radio;
	final AudioItem item;	

	TrackInfoLoadedCallback(Radio73405 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.endTrackInfoRequest();
		radio.trackInfoTitle = item.title; 
		// A null result blanks artist, album and year rather than leaving an earlier track's
		// values.
		if (trackInfo!=null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoDialog();
		radio.showDialog(2);
	}	
}
