/*
 * Fills Radio73392's trackInfo fields from one AudioItem and a lookup result, then shows dialog 2
 * after removing dialog 3. stopTrackInfoLoading runs before any field is written.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73392TrackInfoCallback implements TrackInfoCallback {
	final Radio73392 outer;
	final AudioItem item;

	Radio73392TrackInfoCallback(Radio73392 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		outer.removeDialog(3);
		outer.stopTrackInfoLoading();

		outer.trackInfoTitle = item.title;

		// When info is null, artist, album and year are set to empty strings rather than keeping
		// their old values.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);

	}

}
