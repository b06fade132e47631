/*
 * Callback that removes dialog 3, fills the radio's track-info fields and then shows dialog 2. The
 * title and description always come from the item; artist, album and year come from the TrackInfo,
 * or are blank when it is null. Unlike ShowTrackInfoRunnable, it calls updateLastTrackInfo after
 * the fields are set, so that call sees the new values.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class TrackInfoResultCallback implements TrackInfoCallback {
    
    final Radio264101 radio;
    final AudioItem item;
    
    TrackInfoResultCallback(Radio264101 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoFetch();
        
        radio.trackInfoTitle = item.title;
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
        
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        
        radio.updateLastTrackInfo();
        
        radio.showDialog(2);
    }

}
