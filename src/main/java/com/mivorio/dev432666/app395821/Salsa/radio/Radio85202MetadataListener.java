/*
 * Listener for one item's metadata fetch on Radio85202. Results go to radio.showStreamInfo with
 * the stored item, and errors can only change lastBadHtml.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio85202MetadataListener
	implements MetadataFetchTask.ResultListener {

	final Radio85202 radio;

	final AudioItem item;

	Radio85202MetadataListener(
		Radio85202 radio,
		AudioItem item) {

		this.radio = radio;

		this.item = item;
	}


	@Override
	public final void onResult(
		StreamStatus result)

	{

		radio.showStreamInfo(
			item,
			result);
	}


	@Override
	public final void onError(
		String html,

		int code)

	{

		// Only codes -1 and -3 keep the returned text
		switch (code) {
			// The empty block has no break, so ERROR_NO_ANSWER falls through to the shared
			// assignment below.
			case StreamMetadataTask.ERROR_NO_ANSWER: {
			}

			case StreamMetadataTask.ERROR_NOT_STATUS_PAGE: {

				radio.lastBadHtml = html;
				break;
			}
		}
	}

}
