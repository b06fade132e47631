package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200219$17 implements Runnable {
    final Radio200219 radio;
    final AudioItem item;

    Radio200219$17(Radio200219 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every other field blanked.
        this.radio.removeDialog(3);
        Radio200219.access$5200(this.radio);
        Radio200219.access$5400(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio200219.access$5000(this.radio);
        // Set before showDialog(2), as in the track-info callback.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
