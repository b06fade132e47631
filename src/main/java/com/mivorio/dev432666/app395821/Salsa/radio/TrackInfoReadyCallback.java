package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Fills the owner's song fields from fetched track info, then swaps dialog 3 for dialog 2.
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
        Radio73408.access$5200(owner);

        owner.songTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left blank.
        if (ti != null) {
            owner.songArtist = ti.artist;
            owner.songAlbum = ti.album;
            owner.songGenre = ti.genre;
        } else {
            owner.songArtist = "";
            owner.songAlbum = "";
            owner.songGenre = "";
        }
        owner.songComment = "";
        owner.songUrl = item.url;
        Radio73408.access$5000(owner);
        owner.showingSongInfo = true;
        Radio73408.access$5400(owner);
        owner.showDialog(2);
    }

}
