package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73409$17 implements Runnable {
	final Radio73409 radio;
	final AudioItem item;

	Radio73409$17(Radio73409 paramRadio73409, AudioItem paramAudioItem) {
		radio = paramRadio73409;
		item = paramAudioItem;
	}

	/**
	 * Fallback without track info: every field except the title and description is blanked before
	 * dialog 2 is shown.
	 */
	@Override public final void run() {
		radio.removeDialog(3);

		Radio73409.access$5200(radio);

		Radio73409.access$5400(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoComment = "";
		radio.infoDescription = item.description;

		Radio73409.access$5000(radio);
		radio.showingInfoDialog = true;

		radio.showDialog(2);
	}
}
