package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info tasks against the stand-in stream server, and a remote file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTest {

    /**
     * Callbacks of the shared TrackInfoTask callback each add two entries, the item first and then
     * the status or a marker string, so tests read positions 0 and 1.
     */
    private final List<Object> results = new ArrayList<Object>();

    private final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
        @Override
        public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
            results.add(audioItem);
            results.add(info);
        }

        @Override
        public void trackInfoNotAvailable(AudioItem audioItem) {
            results.add(audioItem);
            results.add("not available");
        }
    };

    @After
    public void stopServer() {
        // stop returns at once when no server is running, so this also holds after
        // downServerStream has already stopped it.
        StreamServerStub.stop();
    }

    @Test
    public void streamStatusGivesTheServersLiveFigures() throws Exception {
        String stream = "http://127.0.0.1:" + StreamServerStub.start(0) + "/stream";
        AudioItem item = new AudioItem("Station", "", stream, AudioItem.TrackType.STREAM);
        try (InputStream listening = new URL(stream).openStream()) {
            finish(new StreamMetadataTask(item, callback).execute(stream));
        }
        assertSame(item, results.get(0));
        StreamStatus info = (StreamStatus) results.get(1);
        // The server reports online as 1 while it is running.
        assertEquals(1, info.online);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(StreamServerStub.MAX_LISTENERS, info.maxListeners);
        assertEquals(StreamServerStub.BITRATE, info.bitrate);
        // The song turns over every SONG_MILLIS, so only membership in the playlist is checked.
        assertTrue(Arrays.asList(StreamServerStub.SONGS).contains(info.getSongTitle()));
    }

    @Test
    public void serverDownMeansTrackInfoNotAvailable() throws Exception {
        String stream = downServerStream();
        AudioItem item = new AudioItem("Station", "", stream, AudioItem.TrackType.STREAM);
        // Nothing answers on that port, so the connection fails and the task reports
        // trackInfoNotAvailable.
        finish(new StreamMetadataTask(item, callback).execute(stream));
        assertEquals(Arrays.<Object>asList(item, "not available"), results);
    }

    @Test
    public void fetchTaskReportsTheFailedStreamThenAnEmptyResult() throws Exception {
        String stream = downServerStream();
        finish(new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override
            public void onResult(StreamStatus streamStatus) {
                results.add(streamStatus);
            }

            @Override
            public void onError(String html, int errorCode) {
                results.add(html);
                results.add(errorCode);
            }
        }).execute(stream));
        assertEquals(Arrays.<Object>asList(stream, -1, StreamStatus.empty()), results);
    }

    @Test
    public void remoteFileTagsReachTheTrackInfoCallback() throws Exception {
        String url = "http://127.0.0.1:8765/files/a.mp3";
        // The shadow returns these tags only for this exact URL string; this test starts no
        // server.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new UrlMetadataTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                results.add(trackInfo);
            }
        }).execute(url));
        TrackInfo tags = (TrackInfo) results.get(0);
        assertEquals(Arrays.asList("Artist A", "Album B", "1999"),
                Arrays.asList(tags.artist, tags.album, tags.year));
    }

    /** The URL of a stream on a port where no server answers. */
    private static String downServerStream() throws Exception {
        // Port 0 lets the server pick a free port, and stopping it at once leaves no listener
        // there.
        int port = StreamServerStub.start(0);
        StreamServerStub.stop();
        return "http://127.0.0.1:" + port + "/stream";
    }

    /** Waits for the executed task, then lets its result reach the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 10 seconds for the background work and throws on timeout; idle then runs
        // the queued main-thread work, where the callbacks fill results.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
