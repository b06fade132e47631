/*
 * Callback for a track info lookup: it takes artist, album and year from the TrackInfo when one is
 * given, blanks them on null, takes title and description from the item, and then shows dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	TrackInfoLoadCallback(Radio73418 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	final Radio73418 radio;
	final AudioItem item;
	
	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) 
	{
		radio.removeDialog(3);
		radio.hideProgress();
		radio.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with empty artist, album and year fields.
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackViews();
		radio.showingTrackInfo = true;
		// Here the table is refreshed after updateTrackViews, just before dialog 2 is shown.
		radio.refreshTable();
		radio.showDialog(2);
	}
}
