/*
 * Fallback Runnable that shows the track dialog with only the item's title and description.
 * Artist, album, year and shoutcast are blank. It first clears dialog 3, the timer and the pending
 * error toast.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85200TrackInfoRunnable implements Runnable {

    final private AudioItem aItem;
    final private Radio85200 radio;
    
    Radio85200TrackInfoRunnable(Radio85200 radio, AudioItem item) {
        this.radio = radio;
        this.aItem = item;
    }

	public final void run() {
		// Remove the progress dialog.
		radio.removeDialog(3);
		radio.removeTrackInfoTimer();
		// The error toast is cancelled here because this fallback already shows the dialog
		// instead.
		radio.removeErrorToastRunnable();
		radio.trackInfoTitle = aItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = aItem.description;
		radio.resetTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
