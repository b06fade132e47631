/*
 * Shows dialog 2 for an AudioItem with no fetched metadata. Dialog 3 is removed, and only title
 * and description come from the item, while the other fields are set empty.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73407EmptyTrackInfoRunnable implements Runnable {
    final Radio73407 radio;
    final AudioItem item;

    Radio73407EmptyTrackInfoRunnable(Radio73407 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideProgress();
        // prepareDialogState runs here before the fields are set, but in the callback class it
        // runs after showingTrackInfo.
        radio.prepareDialogState();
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
