package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73409$16 implements TrackInfoCallback {
	final Radio73409 radio;
	final AudioItem item;

	Radio73409$16(Radio73409 paramRadio73409, AudioItem paramAudioItem) {
		radio = paramRadio73409;
		item = paramAudioItem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		Radio73409.access$5200(radio);

		radio.infoTitle = item.title;
		// With no track info, the fields are blanked so the dialog never shows values left over
		// from an earlier item.
		if (info != null) {
			radio.infoArtist = info.artist;
			radio.infoAlbum = info.album;
			radio.infoYear = info.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoComment = "";
		radio.infoDescription = item.description;

		Radio73409.access$5000(radio);
		radio.showingInfoDialog = true;

		Radio73409.access$5400(radio);
		radio.showDialog(2);
	}
}
