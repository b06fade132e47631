/*
 * Applies a TrackInfo lookup result to Radio85202: dialog 3 is removed, onTrackInfoLookupDone is
 * called, the track-info fields are filled and dialog 2 is shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85202TrackInfoCallback
	implements TrackInfoCallback {

	final Radio85202 radio;

	final AudioItem item;

	Radio85202TrackInfoCallback(
		Radio85202 radio,
		AudioItem audioItem) {

		this.radio = radio;

		item = audioItem;
	}


	@Override
	public final void onTrackInfo(
		TrackInfo info)

	{

		radio.removeDialog(3);
		radio.onTrackInfoLookupDone();

		radio.trackInfoTitle =
			item.title;

		// A null result empties artist, album and year; title and description still come from the
		// item.
		if (info != null) {
			radio.trackInfoArtist =
				info.artist;
			radio.trackInfoAlbum =
				info.album;
			radio.trackInfoYear =
				info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast =
			"";


		radio.trackInfoDescription =
			item.description;

		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoState();
		radio.showDialog(2);
	}
}
