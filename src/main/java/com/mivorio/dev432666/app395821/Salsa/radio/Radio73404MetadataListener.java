/*
 * Forwards a metadata result for one AudioItem to Radio73404.access$3100, or stores the failure
 * string.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73404MetadataListener
  implements MetadataFetchTask.ResultListener
{
  final Radio73404 radio;
  final AudioItem item;

  Radio73404MetadataListener(Radio73404 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamStatus metaInfo)
  {
    Radio73404.access$3100(radio, item, metaInfo);
  }

  @Override
  public final void onFailure(String result, int resultCode)
  {
    // Codes -3 and -1 keep the result string in lastBadHtml; any other code leaves it unchanged.
    if ((resultCode == -3) || (resultCode == -1))
    {
      radio.lastBadHtml = result;
    }
  }
}
