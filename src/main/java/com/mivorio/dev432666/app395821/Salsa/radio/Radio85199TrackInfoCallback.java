/*
 * Callback that builds the track info for dialog 2 from one item and an optional TrackInfo. Title
 * and description always come from the item, and artist, album and year come from trackInfo.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85199TrackInfoCallback implements TrackInfoCallback {
	final Radio85199 radio;
	final AudioItem item;

	Radio85199TrackInfoCallback(Radio85199 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings rather than nulls, so no value from an earlier
		// track remains.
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
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		// Here updateTrackInfoState runs only after the fields are filled and the flag is set.
		radio.updateTrackInfoState();
		radio.showDialog(2);
	}
}
