/*
 * Copies a track-info lookup result for one AudioItem into the Radio73407 fields. Dialog 3 is
 * removed and hideProgress is called, then the fields are filled, the views updated and dialog 2
 * shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73407TrackInfoCallback implements TrackInfoCallback {
    final Radio73407 radio;
    final AudioItem item;

    Radio73407TrackInfoCallback(Radio73407 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.hideProgress();
        radio.trackInfoTitle = item.title;
        // With a null trackinfo, artist, album and year become empty strings.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Called only after all fields and showingTrackInfo are set, just before dialog 2 is
        // shown.
        radio.prepareDialogState();
        radio.showDialog(2);
    }
}
