/*
 * Shows Radio73396's track info without a lookup result. resetTrackInfoState and
 * prepareTrackInfoDialog run first. Title and description are then taken from the AudioItem,
 * artist, album, year and shoutcast are emptied, updateTrackInfoFields is applied and dialog 2
 * opens.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73396EmptyTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio73396 radio;
	Radio73396EmptyTrackInfoRunnable(Radio73396 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		// dialog 3: track info loader, dialog 2: track info
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
