package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Shows dialog 2 with only the item's title and URL; the other song fields are cleared.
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
        owner.removeDialog(3);
        Radio73408.access$5200(owner);
        Radio73408.access$5400(owner);

        owner.songTitle = item.title;
        owner.songArtist = "";
        owner.songAlbum = "";
        owner.songGenre = "";
        owner.songComment = "";
        owner.songUrl = item.url;
        Radio73408.access$5000(owner);
        owner.showingSongInfo = true;
        owner.showDialog(2);
    }
}
