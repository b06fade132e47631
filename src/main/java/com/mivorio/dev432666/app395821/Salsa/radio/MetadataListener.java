/*
 * Receives the results of a StreamMetadataTask for one AudioItem: loaded metadata goes to the
 * radio's handleMetadataResult together with that item, and other error codes are dropped without
 * any effect.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class MetadataListener
		implements StreamMetadataTask.Callback
{

	MetadataListener(Radio73418 radio, AudioItem newInfo) {
		super();
		this.radio = radio;
		this.newInfo = newInfo;
	}
	
	final Radio73418 radio;
	final AudioItem newInfo;
	
	@Override
	public void onMetadataError(String html, int errorCode) 
	{
		// only these error codes keep the response text
		if (errorCode == -1 || errorCode == -3)
		{
			radio.lastBadHtml = html;
			return;
		}
	}

	@Override
	public void onMetadataLoaded(StreamStatus trackInfo)
	{
		// The item fixed at construction is passed along, so the result stays tied to the item
		// that started the request.
		radio.handleMetadataResult(newInfo, trackInfo);
	}
}
