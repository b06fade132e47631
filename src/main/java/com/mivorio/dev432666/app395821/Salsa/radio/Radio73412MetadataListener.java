/*
 * Routes one item's metadata fetch outcome to the activity: results go to handleTrackInfo, and
 * some error strings are kept.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

final class Radio73412MetadataListener implements TrackInfoFetcher.ResultCallback {
	final Radio73412 outer;

	final AudioItem item;


	Radio73412MetadataListener(Radio73412 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus streamStatus) {
		outer.handleTrackInfo(item, streamStatus);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -3 and -1 keep the string in lastBadHtml; -2 and any other code leave it as it
		// was.
		switch (i) {
			case -3:
			case -1:
				outer.lastBadHtml = s;
				break;

			case -2:
			default:
				break;
		}
	}
}
