package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85199$16 implements TrackInfoCallback {
	final Radio85199 radio;
	final AudioItem item;

	Radio85199$16(Radio85199 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio85199.access$5200(radio);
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
		Radio85199.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio85199.access$5400(radio);
		radio.showDialog(2);
	}
}
