/*
 * Shows dialog 2 for an AudioItem without metadata. Only title and description come from the item,
 * and artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73406EmptyTrackInfoRunnable implements Runnable {
	final Radio73406 radio;
	final AudioItem item;
    Radio73406EmptyTrackInfoRunnable(Radio73406 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
    }
	
	@Override
	public final void run() {
		// dialog 3: fetching track info
		radio.removeDialog(3);
		radio.dismissTrackInfo();
		// Called before any field is assigned, unlike Radio73406TrackInfoCallback, which calls it
		// after showingTrackInfo is set.
		radio.showLastTrackInfo();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.createTrackInfoContentDetails();
		radio.showingTrackInfo = true;
		// dialog 2: track info
		radio.showDialog(2);
	}
	
}
