/*
 * Opens Radio81345's dialog 2 for an AudioItem with only its title and description, emptying
 * artist, album, year and shoutcast.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81345EmptyTrackInfoRunnable implements Runnable
{
	final Radio81345 radio;
	final AudioItem item;

	Radio81345EmptyTrackInfoRunnable(Radio81345 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Radio81345.access$5200(this.radio);
		// access$5400 runs here before the fields are set; Radio81345TrackInfoCallback calls it
		// after showingTrackInfo is true.
		Radio81345.access$5400(this.radio);
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio81345.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
