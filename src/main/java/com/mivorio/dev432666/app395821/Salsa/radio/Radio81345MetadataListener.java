/*
 * Callback for one item's stream metadata lookup. onSuccess passes the StreamStatus and the stored
 * item to radio.showTrackInfo, and onError may keep the error text on the radio.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81345MetadataListener implements StreamMetadataTask.ResultCallback
{
	final Radio81345 radio;
	final AudioItem item;

	Radio81345MetadataListener(Radio81345 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onSuccess(StreamStatus streamStatus)
	{
		this.radio.showTrackInfo(this.item, streamStatus);
	}

	@Override
	public final void onError(String errorText, int errorValue)
	{
		// Error values -3 and -1 keep errorText in radio.lastBadHtml. Every other error is
		// ignored.
		switch(errorValue)
		{
		case -3:
		case -1: radio.lastBadHtml = errorText; break;
		// Nothing is stored for any other value.
		default: return;
		}
	}
}
