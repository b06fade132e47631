/*
 * Shows dialog 2 for an AudioItem with no metadata. Dialog 3 is removed, and track info is reset
 * and its state updated. Only title and description then come from the item, and the other four
 * fields are set empty.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73403EmptyTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.updateTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Radio73403EmptyTrackInfoRunnable(Radio73403 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	final AudioItem item;
	final Radio73403 outer;
}
