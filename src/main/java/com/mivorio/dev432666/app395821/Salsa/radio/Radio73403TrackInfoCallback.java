/*
 * Copies a track-info result for one AudioItem into the Radio73403 fields. Title and description
 * come from the item. Artist, album and year come from the TrackInfo, or are empty when it is
 * null.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73403TrackInfoCallback
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		// Runs after showingTrackInfo is set, whereas the empty-track runnable calls it before any
		// field is filled.
		outer.updateTrackInfoState();
		outer.showDialog(2);
	}

	Radio73403TrackInfoCallback(Radio73403 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	final AudioItem item;
	final Radio73403 outer;
}
