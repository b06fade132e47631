/*
 * Fallback that fills the Radio73395 track info fields from the AudioItem alone and opens dialog
 * 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Radio73395FallbackInfoTask implements Runnable {
    final Radio73395 radio;
    final AudioItem item;

    Radio73395FallbackInfoTask(Radio73395 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first, and prepareTrackInfoDialog runs before the fields are set, the
        // reverse of the order in the TrackInfo callback.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // The remaining fields are set empty so no values from an earlier track stay on screen.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
