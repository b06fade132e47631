/*
 * Fallback that closes dialog 3 and opens dialog 2 for an item, with only its title and
 * description filled in.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73412EmptyTrackInfoRunnable implements Runnable {
	final Radio73412 outer;

	final AudioItem item;


	Radio73412EmptyTrackInfoRunnable(Radio73412 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTable();
		outer.updateTrackInfoViews();
		outer.trackInfoTitle = item.title;
		// Empty strings, not null, replace any values left from a previous track before
		// dynamicAddTableRows runs.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.dynamicAddTableRows();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
