/*
 * Fallback that closes dialog 3 and opens dialog 2 with the item's title and description, setting
 * artist, album, year and shoutcast to empty strings.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73417EmptyTrackInfoRunnable implements Runnable {

    Radio73417EmptyTrackInfoRunnable(
            Radio73417 radio,
            AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // resetTrackInfo and updateTrackInfoState run before the fields are set, while
        // refreshTrackInfo runs after them.
        radio.resetTrackInfo();
        radio.updateTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio73417 radio;
    private final AudioItem item;
}
