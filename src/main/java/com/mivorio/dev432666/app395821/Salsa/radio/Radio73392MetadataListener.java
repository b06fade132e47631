/*
 * Passes a fetched StreamStatus and its AudioItem to Radio73392.showTrackInfo. For errors, the
 * switch stores html in lastBadHtml for two StreamMetadataTask codes and ignores every other code.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73392MetadataListener implements MetadataFetchTask.ResultListener {
	final Radio73392 outer;
	final AudioItem item;

	Radio73392MetadataListener(Radio73392 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
		case StreamMetadataTask.ERROR_NO_ANSWER:
			// Keep the response for these error codes
			outer.lastBadHtml = html;
			break;
		}
	}

}
