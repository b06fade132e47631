/*
 * Receives a track info lookup result for one AudioItem and shows it in the Radio200219 activity.
 * Title and description come from the item, and artist, album and year come from the result.
 * Dialog 3 is removed before dialog 2 is shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio200219TrackInfoCallback implements TrackInfoCallback {
    final Radio200219 radio;
    final AudioItem item;

    Radio200219TrackInfoCallback(Radio200219 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        // Here updateTrackInfoState runs after the fields are filled, whereas the no-result
        // Runnable calls it before them.
        this.radio.updateTrackInfoState();
        this.radio.showDialog(2);
    }
}
