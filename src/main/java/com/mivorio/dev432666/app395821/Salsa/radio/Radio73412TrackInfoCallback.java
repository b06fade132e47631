/*
 * Fills the activity's track info fields for one item from a fetched TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73412TrackInfoCallback implements TrackInfoCallback {
	final Radio73412 outer;

	final AudioItem item;


	Radio73412TrackInfoCallback(Radio73412 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTable();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty; title and description always come
		// from the item, and shoutcast is always cleared.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.dynamicAddTableRows();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoViews();
		outer.showDialog(2);
	}
}
