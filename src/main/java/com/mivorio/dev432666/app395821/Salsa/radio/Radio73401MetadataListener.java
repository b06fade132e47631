/*
 * Routes the result of a metadata fetch for one AudioItem. A StreamStatus goes with the item to
 * radio.showTrackInfo, and an error may store the returned HTML.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73401MetadataListener
implements MetadataFetchTask.ResultListener
{
	final Radio73401 radio;
	final AudioItem item;

	Radio73401MetadataListener(Radio73401 radio, AudioItem item)
	{
		this.radio=radio;
		this.item=item;
	}

	@Override
	public final void onResult(final StreamStatus info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error)
	{
		switch (error)
		{
			// Only codes -3 and -1 keep the returned HTML in lastBad7Html; other codes are ignored.
			case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
			// The previous case has no statements and falls through, so both codes reach this
			// assignment.
			case StreamMetadataTask.ERROR_NO_ANSWER:
				radio.lastBad7Html = html;
			default:
			break;
		}
	}
}
