/*
 * Shows dialog 2 with artist, album and year from a TrackInfo lookup, using the AudioItem for the
 * title and description.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73395TrackInfoCallback implements TrackInfoCallback {
    final Radio73395 radio;
    final AudioItem item;

    Radio73395TrackInfoCallback(Radio73395 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast stays empty on this path whatever the lookup returned.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoDisplay();
        radio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are refreshed, just before dialog 2 is
        // shown.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
