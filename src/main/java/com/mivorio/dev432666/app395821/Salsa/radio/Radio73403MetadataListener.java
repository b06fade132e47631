/*
 * Relays stream-metadata callbacks for one item to Radio73403: a result goes to showTrackInfo
 * together with the captured item, while an error may store its text in lastBadHtml.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73403MetadataListener
  implements MetadataFetchTask.ResultListener
{

	Radio73403MetadataListener(Radio73403 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus trackinfo)
	{
		outer.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
		if (errorCode != StreamMetadataTask.ERROR_NOT_STATUS_PAGE)
		{
			// Reached for every code but ERROR_NOT_STATUS_PAGE.
			if (errorCode != StreamMetadataTask.ERROR_NO_ANSWER)
			{
				return;
			} else
			{
				outer.lastBadHtml = html;
				return;
			}
		} else
		{
			outer.lastBadHtml = html;
			return;
		}
	}

	final AudioItem item;
	final Radio73403 outer;
}
