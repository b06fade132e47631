/*
 * Handles arriving track info. It clears dialog 3 and the track-info timer, then fills the
 * Radio85200 track fields. Artist, album and year come from trackInfo, or are empty strings when
 * it is null. Title and description come from the item. It then resets the dialog, cancels the
 * pending error toast and shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85200TrackInfoCallback implements TrackInfoCallback {

	final private AudioItem item;
	final private Radio85200 radio;
	
	Radio85200TrackInfoCallback(Radio85200 parent, AudioItem item) {
		this.radio = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the progress dialog.
		radio.removeDialog(3);
		radio.removeTrackInfoTimer();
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
		radio.resetTrackInfoDialog();
		radio.showingTrackInfo = true;
		// Removing the error toast runnable here stops the failure toast from appearing after info
		// was shown.
		radio.removeErrorToastRunnable();
		radio.showDialog(2);
	}
	
}
