/*
 * Runnable bound to one Radio85201 and one AudioItem. run replaces dialog 3 with dialog 2 and
 * fills the six track info fields on the radio from the item alone.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85201EmptyTrackInfoRunnable implements Runnable {
    final Radio85201 radio;
    final AudioItem item;

    Radio85201EmptyTrackInfoRunnable(Radio85201 radio,AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback display. It shows only the item's title and description, with all
        // other fields blank.
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // This call comes after all six fields are assigned, so it sees this item's values. It
        // also runs before showingTrackInfo is set.
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
