/*
 * Replaces dialog 3 with dialog 2, filling the owner's track info fields from the item alone
 * instead of from fetched data.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Shows dialog 2 with only the item's title and description; the other track info fields are
 * cleared.
 */
final class TrackInfoEmptyRunnable implements Runnable {
    final Radio73408 owner;
    final AudioItem item;

    TrackInfoEmptyRunnable(Radio73408 ownerInstance, AudioItem audioItem) {
        owner = ownerInstance;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it is not left open under dialog 2.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoState();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        // The flag is set just before showDialog(2), so the owner already marks the track info as
        // showing when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
