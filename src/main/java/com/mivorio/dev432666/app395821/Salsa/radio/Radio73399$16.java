package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73399$16
implements TrackInfoCallback {
    final Radio73399 this$0;
    final AudioItem val$item;

    Radio73399$16(Radio73399 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed first. A null trackInfo clears artist, album and details to empty
        // strings.
        this.this$0.removeDialog(3);
        Radio73399.access$5200(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackDetails = trackInfo.details;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackDetails = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackSubtitle = this.val$item.subtitle;
        Radio73399.access$5000(this.this$0);
        // All track fields are filled in before trackInfoReady is set and dialog 2 is shown, so
        // the dialog sees complete data.
        this.this$0.trackInfoReady = true;
        Radio73399.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
