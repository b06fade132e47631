/*
 * Fills the Radio73409 track fields from the item and an optional TrackInfo after removing dialog
 * 3 and resetting. It then refreshes and shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73409TrackInfoCallback implements TrackInfoCallback {
	final Radio73409 radio;
	final AudioItem item;

	Radio73409TrackInfoCallback(Radio73409 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;

		// Runs after showingTrackInfo is set, while the empty-track runnable calls it before the
		// fields are filled.
		radio.updateTrackInfoState();
		radio.showDialog(2);
	}
}
