/*
 * Puts one lookup result into Radio73396's trackInfo fields, using the AudioItem for title and
 * description and empty strings when the result is null. It then calls updateTrackInfoFields, sets
 * showingTrackInfo, calls prepareTrackInfoDialog and shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73396TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Radio73396 radio;
	Radio73396TrackInfoCallback(Radio73396 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: track info loader, dialog 2: track info
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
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
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		// Called after the fields are written, unlike the no-result Runnable, which calls it
		// before them.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
