/*
 * Fills a Radio73417's track-info fields when a lookup ends and shows dialog 2: title and
 * description come from the AudioItem, artist, album and year from the TrackInfo.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73417TrackInfoCallback implements TrackInfoCallback {

    Radio73417TrackInfoCallback(
            Radio73417 radio,
            AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // With a null TrackInfo those three become empty strings and the dialog still opens.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        // Set after refreshTrackInfo and before updateTrackInfoState, so only the latter runs with
        // it true.
        radio.showingTrackInfo = true;
        radio.updateTrackInfoState();
        radio.showDialog(2);
    }

    private final Radio73417 radio;
    private final AudioItem item;
}
