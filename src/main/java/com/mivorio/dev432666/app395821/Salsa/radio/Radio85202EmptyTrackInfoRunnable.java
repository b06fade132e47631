/*
 * Runnable bound to one Radio85202 and one AudioItem. run removes dialog 3, then calls
 * onTrackInfoLookupDone and refreshTrackInfoState, and assigns the six fields. It then calls
 * updateTrackInfoDialog and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85202EmptyTrackInfoRunnable
	implements Runnable {

	final Radio85202 radio;

	final AudioItem item;

	Radio85202EmptyTrackInfoRunnable(
		Radio85202 radio,
		AudioItem item) {

		this.radio = radio;

		this.item = item;
	}


	/**
	 * Shows the dialog with only the item's title and description, and every lookup field blank.
	 */
	@Override
	public final void run() {

		radio.removeDialog(3);
		radio.onTrackInfoLookupDone();
		radio.refreshTrackInfoState();

		radio.trackInfoTitle =
			item.title;

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast =
			"";

		radio.trackInfoDescription =
			item.description;

		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
