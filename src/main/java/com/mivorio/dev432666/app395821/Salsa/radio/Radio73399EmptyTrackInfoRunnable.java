package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73399EmptyTrackInfoRunnable
implements Runnable {
    final Radio73399 this$0;
    final AudioItem val$item;

    Radio73399EmptyTrackInfoRunnable(Radio73399 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This fallback has no metadata, so only the title and description come from the item and
        // every other field is empty.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Unlike the callback path, updateTrackInfoState runs here before the fields are filled.
        this.this$0.updateTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
