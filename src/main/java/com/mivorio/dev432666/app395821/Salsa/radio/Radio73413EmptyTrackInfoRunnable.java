/*
 * Fallback that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with artist, album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73413EmptyTrackInfoRunnable implements Runnable {
	final Radio73413 radio;
	final AudioItem item;

	Radio73413EmptyTrackInfoRunnable(Radio73413 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// clearTrackInfo and updateRefreshMenuItem run before the new values are assigned.
		radio.clearTrackInfo();
		radio.updateRefreshMenuItem();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields must be set before this call, which reads them.
		radio.updateTrackDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
