/*
 * Runnable that fills the radio's track info fields from a single audio item and opens dialog 2.
 * Only the item's title and description are known here.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio264102ShowTrackInfoRunnable
implements Runnable {
    final Radio264102 radio;
    final AudioItem audioItem;

	Radio264102ShowTrackInfoRunnable(Radio264102 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

	@Override
	public final void run() {
        this.radio.removeDialog(3);
        // Reset and state update happen before any field is written, so the values set below are
        // the ones refreshTrackInfo shows.
        this.radio.resetTrackInfo();
        this.radio.updateTrackInfoState();
        this.radio.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and Shoutcast are blanked because this path has no fetched track
        // data.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
