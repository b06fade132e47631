/*
 * Relays a StreamStatus for one AudioItem to Radio81340.showTrackInfo, and stores the failing URL
 * on two error codes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio81340MetadataListener implements MetadataFetchTask.ResultListener {
	
	final Radio81340 radio;
	final AudioItem item;
	
	Radio81340MetadataListener(Radio81340 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	} // constructor
	
	@Override
	public final void onResult(StreamStatus result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only -3 and -1 store the string in lastBadUrl; ERROR_HTTP_STATUS (-2) leaves it
		// unchanged.
		if (errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER) {
			radio.lastBadUrl = url;
		}
	}
	
}
