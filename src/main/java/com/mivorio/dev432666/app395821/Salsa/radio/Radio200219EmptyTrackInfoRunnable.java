/*
 * Opens the Radio200219 track info dialog without any lookup result. It closes dialog 3 and calls
 * resetTrackInfo and updateTrackInfoState. It then fills title and description from the AudioItem,
 * blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200219EmptyTrackInfoRunnable implements Runnable {
    final Radio200219 radio;
    final AudioItem item;

    Radio200219EmptyTrackInfoRunnable(Radio200219 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.updateTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
