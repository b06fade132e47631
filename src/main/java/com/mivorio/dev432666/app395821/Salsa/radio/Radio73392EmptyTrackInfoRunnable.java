/*
 * Opens Radio73392's track info dialog using only the AudioItem. After stopTrackInfoLoading and
 * prepareTrackInfoDialog, title and description are taken from the item and the other four fields
 * are emptied. The views then refresh and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73392EmptyTrackInfoRunnable implements Runnable {
	final Radio73392 outer;
	final AudioItem item;

	Radio73392EmptyTrackInfoRunnable(Radio73392 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
