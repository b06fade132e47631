/*
 * Applies a track-info lookup result to a Radio73416: dialog 3 is removed, the owner's track-info
 * fields are filled from the AudioItem and the TrackInfo, and dialog 2 is shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73416TrackInfoCallback implements TrackInfoCallback {

	final Radio73416 owner;
	final AudioItem item;

	Radio73416TrackInfoCallback(Radio73416 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		owner.removeDialog(3);
		owner.clearLoadingState();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year to empty strings, so none of them keeps
		// an earlier track's value.
		if (paramTrackInfo != null) {
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
