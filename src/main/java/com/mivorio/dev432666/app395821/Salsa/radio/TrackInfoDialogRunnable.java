/*
 * Opens track-info dialog 2 in place of dialog 3 using only the item's title and description,
 * leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class TrackInfoDialogRunnable implements Runnable {
	final Radio73414 radio;
	final AudioItem item;

	TrackInfoDialogRunnable(Radio73414 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();
		radio.resetTrackInfoView();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
