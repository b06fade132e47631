/*
 * Copies a track-info result into the Radio73413 fields. Title and description come from the item,
 * and artist, album and year come from trackInfo, or are empty when it is null. Dialog 2 is then
 * shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73413TrackInfoCallback implements TrackInfoCallback {
	final Radio73413 radio;
	final AudioItem item;

	Radio73413TrackInfoCallback(Radio73413 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackDisplay();
		radio.showingTrackInfo = true;
		// Called only after the display is updated and showingTrackInfo is set, right before
		// dialog 2 is shown.
		radio.updateRefreshMenuItem();
		radio.showDialog(2);
	}
}
