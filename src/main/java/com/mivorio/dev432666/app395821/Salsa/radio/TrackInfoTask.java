package com.mivorio.dev432666.app395821.Salsa.radio;

import android.os.AsyncTask;

/**
 * Base of the background lookups of a track's info (StreamMetadataTask, MetadataFetchTask,
 * AssetInfoTask, UrlMetadataTask). A screen keeps the running one as its trackInfoTask and
 * cancels it with cancel(true); a cancelled task reports nothing. Results reach the callback on
 * the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Told the outcome of a lookup for the AudioItem the task was made for. A stream's status
     * comes as its StreamStatus; a file whose tags were read comes with StreamStatus.empty(), since
     * the file has no stream status.
     */
    public interface Callback {

        void showTrackInfo(AudioItem audioItem, StreamStatus info);

        void trackInfoNotAvailable(AudioItem audioItem);
    }

    final AudioItem item;
    final Callback callback;
    final TrackInfoCallback trackInfoCallback;

    TrackInfoTask(AudioItem item, Callback callback) {
        this.item = item;
        this.callback = callback;
        this.trackInfoCallback = null;
    }

    TrackInfoTask(TrackInfoCallback trackInfoCallback) {
        this.item = null;
        this.callback = null;
        this.trackInfoCallback = trackInfoCallback;
    }

    /** Hands a file's tags (null when unreadable) to whichever callback the task was made with. */
    void deliverTags(TrackInfo tags) {
        if (trackInfoCallback != null) {
            trackInfoCallback.onTrackInfo(tags);
        } else if (tags != null) {
            callback.showTrackInfo(item, StreamStatus.empty());
        } else {
            callback.trackInfoNotAvailable(item);
        }
    }
}
