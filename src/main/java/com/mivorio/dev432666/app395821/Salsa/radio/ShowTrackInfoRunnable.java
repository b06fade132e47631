/*
 * Runnable that swaps dialog 3 for dialog 2 and shows track info built only from the item's title
 * and description, with artist, album, year and shoutcast cleared. updateLastTrackInfo runs before
 * these fields are assigned.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class ShowTrackInfoRunnable implements Runnable {
    
    final Radio264101 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio264101 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoFetch();
        radio.updateLastTrackInfo();
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
