package com.mivorio.dev432666.app395821.Salsa.radio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, executed with the file's URL. Reports through a
 * TrackInfoCallback (the tags, or null when unreadable) or a TrackInfoTask.Callback (see
 * TrackInfoTask).
 */
public class UrlMetadataTask extends TrackInfoTask<String, TrackInfo> {

    public UrlMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    public UrlMetadataTask(AudioItem item, Callback callback) {
        super(item, callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo tags) {
        deliverTags(tags);
    }
}
