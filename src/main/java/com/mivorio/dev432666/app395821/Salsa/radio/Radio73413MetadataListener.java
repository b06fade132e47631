/*
 * Forwards one item's metadata fetch result to showTrackInfoDialog, paired with the item given at
 * construction, and records the returned html for two error codes.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73413MetadataListener implements MetadataFetchTask.ResultListener{
	final Radio73413 radio;
	final AudioItem item;

	Radio73413MetadataListener(Radio73413 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus info) {
		radio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the description in lastBadHtml; other codes are ignored.
		switch (errorCode) {
		case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
		case StreamMetadataTask.ERROR_NO_ANSWER:
			// A later matching error overwrites the html kept from an earlier one.
			radio.lastBadHtml = html;
			break;
		}
	}
}
