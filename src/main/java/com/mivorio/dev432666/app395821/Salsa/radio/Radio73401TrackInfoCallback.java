/*
 * Fills the Radio73401 track fields from the item and an optional TrackInfo, then refreshes the
 * views and shows dialog 2 once dialog 3 is removed.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73401TrackInfoCallback
implements TrackInfoCallback
{
	final Radio73401 radio;
	final AudioItem item;

	Radio73401TrackInfoCallback(Radio73401 radio, AudioItem item)
	{
		this.radio=radio;
		this.item=item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info clears artist, album and year to empty strings, so no values from an earlier
		// track remain.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		// Runs after the fields are filled and showingTrackInfo is set, while the empty-track
		// runnable calls it before any field is assigned.
		radio.prepareTrackDialog();
		radio.showDialog(2);
	}
}
