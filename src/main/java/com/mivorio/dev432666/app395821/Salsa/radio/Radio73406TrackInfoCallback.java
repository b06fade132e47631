/*
 * Applies a track-info result for one AudioItem to the Radio73406 fields. Title and description
 * come from the item, and the remaining tag fields come from trackInfo when present. Dialog 2 is
 * then shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73406TrackInfoCallback implements TrackInfoCallback {
	final Radio73406 radio;
	final AudioItem item;
    Radio73406TrackInfoCallback(Radio73406 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: fetching track info
		radio.removeDialog(3);
		radio.dismissTrackInfo();
		radio.trackInfoTitle = this.item.title;
		// A null trackInfo sets artist, album and year to empty strings, so no values from an
		// earlier track remain.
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
		radio.trackInfoDescription = this.item.description;
		radio.createTrackInfoContentDetails();
		radio.showingTrackInfo = true;
		radio.showLastTrackInfo();
		// dialog 2: track info
		radio.showDialog(2);
	}
	
}
