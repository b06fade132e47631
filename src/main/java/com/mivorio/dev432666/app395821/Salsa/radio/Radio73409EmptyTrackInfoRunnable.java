/*
 * Shows dialog 2 for an AudioItem with no metadata. Dialog 3 is removed, and track info is reset
 * and its state updated. Title and description then come from the item, and the other fields are
 * set empty.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73409EmptyTrackInfoRunnable implements Runnable {
	final Radio73409 radio;
	final AudioItem item;

	Radio73409EmptyTrackInfoRunnable(Radio73409 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override public final void run() {
		radio.removeDialog(3);

		radio.resetTrackInfo();

		radio.updateTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
