/*
 * Applies a track-info lookup result for one AudioItem to the Radio73400 fields. Dialog 3 is
 * removed and the stored info reset. The six fields are then filled from the item and the
 * TrackInfo, the views updated, and dialog 2 shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73400TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio73400 radio;
    
    Radio73400TrackInfoCallback(Radio73400 radio, AudioItem audioItem) {
        super();
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	radio.removeDialog(3);
    	
    	radio.resetTrackInfo();
    	
    	radio.trackInfoTitle = item.title;
    	if(trackInfo != null) {
    		radio.trackInfoYear = trackInfo.year;
    		radio.trackInfoArtist = trackInfo.artist;
    		radio.trackInfoAlbum = trackInfo.album;
    	} else {
    		radio.trackInfoYear = "";
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;

    	// Called only after all six fields are assigned, and before showingTrackInfo is set and
    	// dialog 2 is shown.
    	radio.updateTrackInfo();
    	radio.showingTrackInfo = true;
    	radio.setLiveIndicatorGrayness();
    	radio.showDialog(2);
    }
}
