/*
 * Passes a metadata fetch result to radio.showTrackInfo with its item; on error it keeps the
 * returned HTML in radio.lastBadHtml only for the not-a-status-page and no-answer codes, ignoring
 * others.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio97135TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Radio97135 radio;
	final AudioItem item;
	
	Radio97135TrackInfoResultListener( Radio97135 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult( StreamStatus track ) {
		radio.showTrackInfo( item, track );
	}

	@Override
	public final void onError( String html, int errorCode ) {
		if ( errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamMetadataTask.ERROR_NO_ANSWER )
			radio.lastBadHtml = html;
	}
}
