package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73410$15 implements MetadataFetchTask.ResultListener
{
  final Radio73410 outer;
  final AudioItem item;

  Radio73410$15(Radio73410 paramRadio73410, AudioItem paramAudioItem)
  {
    outer = paramRadio73410;
    item = paramAudioItem;
  }

  @Override
  public final void onLoadError(String exception, int exceptionType)
  {
    // Only types -3 and -1 store the message in metadataError; other error types are ignored.
    if ((exceptionType == -3) || (exceptionType == -1))
		outer.metadataError = exception;
  }

  @Override
  public final void onLoadResult(TrackInfo2 result)
  {
	  // Passes on the item captured when this listener was made.
	  Radio73410.access$3100(outer, item, result);
  }
}
