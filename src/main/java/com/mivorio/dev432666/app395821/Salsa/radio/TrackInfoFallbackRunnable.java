/*
 * Fallback that shows the track-info dialog from the item alone: it closes dialog 3, clears the
 * artist, album, year and shoutcast fields, keeps the item's title and description, and opens
 * dialog 2. Unlike the loaded callback, it refreshes the display right after resetTrackInfo,
 * before the fields are set.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio85203 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Radio85203 radio, final AudioItem item) {
	    this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.refreshTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
