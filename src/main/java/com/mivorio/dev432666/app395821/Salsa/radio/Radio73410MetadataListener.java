/*
 * Handles the outcome of a metadata fetch for one AudioItem. A result goes with the item to
 * outer.showTrackInfo, and some errors store the HTML.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73410MetadataListener implements MetadataFetchTask.ResultListener
{
  final Radio73410 outer;
  final AudioItem item;

  Radio73410MetadataListener(Radio73410 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only types -3 and -1 store the message in lastBadHtml; other error types are ignored.
    if ((errorCode == StreamMetadataTask.ERROR_NOT_STATUS_PAGE) || (errorCode == StreamMetadataTask.ERROR_NO_ANSWER))
		outer.lastBadHtml = html;
  }

  @Override
  public final void onResult(StreamStatus result)
  {
	  // Hands the stored item together with the result to showTrackInfo.
	  outer.showTrackInfo(item, result);
  }
}
