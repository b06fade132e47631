/*
 * Opens Radio81342's dialog 2 for an AudioItem with no lookup data, showing only the item's title
 * and description; the other fields are emptied.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81342EmptyTrackInfoRunnable implements Runnable {
    final Radio81342 radio;
    final AudioItem item;

    Radio81342EmptyTrackInfoRunnable(Radio81342 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Here updateTrackInfoState runs before showingTrackInfo is set;
        // Radio81342TrackInfoCallback calls it after.
        radio.updateTrackInfoState();
        radio.trackInfoTitle         = item.title;
        radio.trackInfoArtist        = "";
        radio.trackInfoAlbum         = "";
        radio.trackInfoYear          = "";
        radio.trackInfoShoutcast     = "";
        radio.trackInfoDescription   = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
