package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Fills the owner's track info fields from fetched track info, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio73408 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Radio73408 ownerInstance, AudioItem audioItem) {
        owner = ownerInstance;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        owner.showDialog(2);
    }

}
