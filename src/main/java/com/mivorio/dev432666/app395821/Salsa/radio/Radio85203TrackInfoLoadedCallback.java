/*
 * Once track info arrives, closes dialog 3 on the given Radio85203, fills its track-info fields
 * from the item and the result, and shows dialog 2. A null result leaves artist, album and year as
 * empty strings. The views are updated before showingTrackInfo is set and the display is
 * refreshed.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85203TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio85203 radio;
    final AudioItem item;

    Radio85203TrackInfoLoadedCallback(final Radio85203 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDisplay();
	    radio.showDialog(2);
	}
}
