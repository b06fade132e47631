/*
 * Hands one item's metadata fetch outcome to the activity: a StreamStatus goes to showTrackInfo
 * with the item, and two error reasons store the returned html.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73419MetadataListener implements MetadataFetchTask.ResultListener {

   final Radio73419 radio;
   final AudioItem item;

   Radio73419MetadataListener(Radio73419 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamStatus info) {
      this.radio.showTrackInfo(this.item, info);
   }

   /**
    * Only reasons -3 and -1 keep the returned HTML. Every other error is ignored.
    */
   @Override
   public final void onError(String badHtml, int reason) {
      if (reason == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || reason == StreamMetadataTask.ERROR_NO_ANSWER) {
    	  // A later matching error overwrites the earlier html.
    	  this.radio.lastBadHtml = badHtml;
      }

   }
}
