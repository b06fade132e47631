package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73399$17
implements Runnable {
    final Radio73399 this$0;
    final AudioItem val$item;

    Radio73399$17(Radio73399 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This fallback has no metadata, so only the title and subtitle come from the item and
        // every other field is empty.
        this.this$0.removeDialog(3);
        Radio73399.access$5200(this.this$0);
        // Unlike the callback path, access$5400 runs here before the fields are filled.
        Radio73399.access$5400(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackDetails = "";
        this.this$0.trackComment = "";
        this.this$0.trackSubtitle = this.val$item.subtitle;
        Radio73399.access$5000(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
