package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200219$16 implements TrackInfoCallback {
    final Radio200219 radio;
    final AudioItem item;

    Radio200219$16(Radio200219 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the track fields.
        this.radio.removeDialog(3);
        Radio200219.access$5200(this.radio);
        this.radio.trackTitle = this.item.title;
        // With no info, artist, album and year are blanked so values from the last track don't
        // carry over.
        if (info != null) {
            this.radio.trackArtist = info.artist;
            this.radio.trackAlbum = info.album;
            this.radio.trackYear = info.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio200219.access$5000(this.radio);
        // Fields and the flag are set before showDialog(2).
        this.radio.showingTrackInfo = true;
        Radio200219.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
