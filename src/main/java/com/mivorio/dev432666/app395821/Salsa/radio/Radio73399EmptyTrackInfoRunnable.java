package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73399EmptyTrackInfoRunnable
implements Runnable {
    final Radio73399 radio;
    final AudioItem item;

    Radio73399EmptyTrackInfoRunnable(Radio73399 activity, AudioItem audioItem) {
        this.radio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This fallback has no metadata, so only the title and description come from the item and
        // every other field is empty.
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // Unlike the callback path, updateTrackInfoState runs here before the fields are filled.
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
