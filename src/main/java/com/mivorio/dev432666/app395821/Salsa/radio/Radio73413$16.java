package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73413$16 implements TrackInfoCallback {
	final Radio73413 radio;
	final AudioItem item;

	Radio73413$16(Radio73413 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Old track fields are cleared before the new ones are set, and all are set before
		// updateTrackDisplay reads them.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackTitle = item.title;
		// With no track info, artist, album and year are blanked instead of keeping the previous
		// track's values.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackDisplay();
		radio.showingTrackInfo = true;
		radio.startRefreshAnimation();
		radio.showDialog(2);
	}
}
