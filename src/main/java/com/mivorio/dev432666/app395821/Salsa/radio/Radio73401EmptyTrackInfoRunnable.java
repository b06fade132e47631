/*
 * Shows dialog 2 for an AudioItem that has no fetched metadata. After dialog 3 is removed and the
 * track info cleared, title and description come from the item and the other four fields are set
 * to empty strings.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73401EmptyTrackInfoRunnable
implements Runnable
{
	final Radio73401 radio;
	final AudioItem item;

	Radio73401EmptyTrackInfoRunnable(Radio73401 radio, AudioItem item)
	{
		this.radio=radio;
		this.item=item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
