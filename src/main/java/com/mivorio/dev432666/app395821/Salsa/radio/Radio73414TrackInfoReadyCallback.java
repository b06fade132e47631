/*
 * Receives fetched track info for one AudioItem, fills the activity's track-info fields from that
 * info and from the item, and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73414TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio73414 radio;
	final AudioItem item;

	Radio73414TrackInfoReadyCallback(Radio73414 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();

        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank; title
        // and description always come from the item.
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
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoView();
        radio.showDialog(2);
    }
}
