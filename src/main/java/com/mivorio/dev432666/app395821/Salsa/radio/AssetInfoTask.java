package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the app's assets, executed with the file's
 * AssetFileDescriptor (closed when done). Reports through a TrackInfoCallback (the tags, or null
 * when unreadable) or a TrackInfoTask.Callback (see TrackInfoTask).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetInfoTask(AudioItem item, Callback callback) {
        super(item, callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
            try {
                afd.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo tags) {
        deliverTags(tags);
    }
}
