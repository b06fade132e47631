/*
 * Fills the radio's track-info fields from a TrackInfo lookup: title and description always from
 * the item, artist, album and year from the track or empty strings when it is null, shoutcast
 * always empty. It then rebuilds the text, creates the dialog after the fields are set and shows
 * dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio97135 radio;
	final AudioItem item;

	ShowTrackInfoCallback(final Radio97135 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track) {
		radio.removeDialog(3);
		radio.closeTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.makeTitleDescription();
		radio.showingTrackInfo = true;
		radio.createTrackInfoDialog();
		radio.showDialog(2);
	}
}
