package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73399TrackInfoCallback
implements TrackInfoCallback {
    final Radio73399 this$0;
    final AudioItem val$item;

    Radio73399TrackInfoCallback(Radio73399 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed first. A null trackInfo clears artist, album and year to empty
        // strings.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        // All track fields are filled in before showingTrackInfo is set and dialog 2 is shown, so
        // the dialog sees complete data.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoState();
        this.this$0.showDialog(2);
    }
}
