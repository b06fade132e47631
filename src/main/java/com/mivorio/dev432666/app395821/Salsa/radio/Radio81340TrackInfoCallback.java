/*
 * Applies a TrackInfo result to Radio81340: dialog 3 is removed, the track-info fields are set
 * from the AudioItem and TrackInfo, and dialog 2 is shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81340TrackInfoCallback implements TrackInfoCallback {
	
	final Radio81340 radio;
	final AudioItem item;
	
	Radio81340TrackInfoCallback(Radio81340 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	} // constructor
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// On a null TrackInfo, artist, album and year become empty strings instead of keeping
		// older values.
		if (trackInfo != null) {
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
		
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
	
}
