/*
 * Shows dialog 2 for an AudioItem with no fetched metadata. After dialog 3 is removed, the loading
 * state cleared and the dialog prepared, title and description come from the item and the other
 * fields are set empty.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73416EmptyTrackInfoRunnable implements Runnable {

	final Radio73416 owner;
	final AudioItem item;

	Radio73416EmptyTrackInfoRunnable(Radio73416 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearLoadingState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
