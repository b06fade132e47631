package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73399TrackInfoCallback
implements TrackInfoCallback {
    final Radio73399 radio;
    final AudioItem item;

    Radio73399TrackInfoCallback(Radio73399 activity, AudioItem audioItem) {
        this.radio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed first. A null trackInfo clears artist, album and year to empty
        // strings.
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        // All track fields are filled in before showingTrackInfo is set and dialog 2 is shown, so
        // the dialog sees complete data.
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackInfoState();
        this.radio.showDialog(2);
    }
}
