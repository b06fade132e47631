/*
 * Applies a TrackInfo result to Radio81345's track fields: title and description come from the
 * AudioItem, artist, album and year from the TrackInfo; dialog 3 is removed and dialog 2 shown.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81345TrackInfoCallback implements TrackInfoCallback
{
	final Radio81345 radio;
	final AudioItem item;

	Radio81345TrackInfoCallback(Radio81345 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		Radio81345.access$5200(this.radio);
		this.radio.trackTitle = this.item.title;
		// A null TrackInfo empties artist, album and year; the dialog still opens.
		if(trackInfo != null)
		{
			this.radio.trackArtist = trackInfo.artist;
			this.radio.trackAlbum = trackInfo.album;
			this.radio.trackYear = trackInfo.year;
		}
		else
		{
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio81345.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio81345.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
