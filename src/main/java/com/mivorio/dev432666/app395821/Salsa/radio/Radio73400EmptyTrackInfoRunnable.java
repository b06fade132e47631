/*
 * Fills the activity's track fields from the item alone, using its title and description and
 * blanking year, artist, album and shoutcast. It then refreshes with updateTrackInfo and opens
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73400EmptyTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio73400 radio;
    
    Radio73400EmptyTrackInfoRunnable(Radio73400 radio, AudioItem audioItem) {
        super();
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
    	radio.removeDialog(3);
    	
    	radio.resetTrackInfo();
    	// Called here before the fields are filled, whereas the track-info callback calls it after
    	// updateTrackInfo.
    	radio.setLiveIndicatorGrayness();

    	radio.trackInfoTitle = item.title;
    	// Empty strings keep an earlier track's values out of the dialog.
    	radio.trackInfoYear = "";
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;

    	radio.updateTrackInfo();
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }

}
