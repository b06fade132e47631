/*
 * Fills the owner's track-info fields from the item's title and description alone, blanks artist,
 * album, year and shoutcast, then swaps dialog 3 for dialog 2 and marks track info as showing.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73397EmptyTrackInfoRunnable implements Runnable {
    final Radio73397 owner;
    final AudioItem item;

    Radio73397EmptyTrackInfoRunnable(Radio73397 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);                
    }
}
