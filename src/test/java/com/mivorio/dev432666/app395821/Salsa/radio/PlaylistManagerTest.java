/*
 * Works through static state held by Radio73391_PlaylistManager: the test sets its list directly,
 * runs manager intents one at a time through run(), and reads back the list and status. A receiver
 * registered in setUp records each broadcast in arrival order for assertBroadcasts. A loopback
 * HTTP server answers the M3U request during the expand and is stopped in a finally block before
 * the results are checked. The second half clears the list and loads the saved file, so the loaded
 * list can only come from disk.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Radio73391's playlist manager driven by the intents its screen builds: expand the station's
 * arrays (reading its M3U entry) for a play request waiting in AudioService, save, and load the
 * list back fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each action and broadcast name is this prefix plus "action." or "broadcast." and a short
     * name, which assertBroadcasts strips back off.
     */
    private static final String PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73391.PlaylistManager.";
    /**
     * Extra keys share one prefix that, unlike the actions, carries no station name.
     */
    private static final String EXTRA = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";
    private static final String FILENAME = "Radio73391_playlist.json";

    private Application context;
    /**
     * Filled by the receiver and cleared at the start of each run(), so it holds one intent's
     * broadcasts at a time.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandsTheStationArraysSavesAndLoadsTheListFresh() throws IOException {
        // The expand below relies on the station's type and file arrays passing this check.
        assertTrue(Playlist.isExpandable(context, R.array.Radio73391_track_types, R.array.Radio73391_track_files));
        HttpServer server = serveM3u("#EXTM3U\n#EXTINF:-1,Salsa Two\nhttp://127.0.0.1:8765/stream2\n"
                + "#EXTINF:215,Salsa Three\nhttp://127.0.0.1:8765/files/three.mp3\n");
        try {
            // As Radio73391.expandPlaylist: the bare list first, then EXPAND with the arrays.
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
            pe.name = "Radio73391/radio_playlist_395821_432666_73391";
            pe.source = Playlist.PlaylistSource.AUTOMATIC;
            // The same id goes into the play request below, which names the list it wants by this
            // id.
            pe.id = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73391";
            Radio73391_PlaylistManager.setPlaylist(pe.build());
            Intent expand = intent("EXPAND");
            // Each array extra is a resource id, not the contents; SAVE_AFTER_EXPANDING makes this
            // one run emit both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio73391_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio73391_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio73391_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio73391_track_types);
            expand.putExtra(EXTRA + "FILENAME", FILENAME);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // A screen's play request for the fourth track waits in AudioService for the list.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // With the media info provider above giving each source 60000 ms and no preparation
            // delay, the service can prepare the track it is asked for at once.
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            Intent play = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY");
            play.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", pe.id);
            play.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", 3);
            // Sent before the expand runs, so when it arrives the list has no fourth track yet.
            audio.onStartCommand(play, 0, 1);
            run(expand);
            // Track index 3 is zero-based, the fourth entry: after the three array tracks it is
            // the first M3U track, Salsa Two.
            assertEquals("Salsa Two", audio.getCurrentItem().title);
        } finally {
            server.stop(0);
        }
        // Order is checked too: the expanded broadcast must come before the saved one.
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Radio73391_PlaylistManager.getStatus(context));
        Playlist expanded = Radio73391_PlaylistManager.getPlaylist();
        assertEquals("com.mivorio.dev432666.app395821.Salsa.radio.Radio73391", expanded.id);
        // The M3U entry gives way to its tracks: -1 seconds is a live stream, a length a file.
        assertEquals("[STREAM Salsa Live, REMOTE Salsa Song, ASSET Salsa Sample, STREAM Salsa Two, "
                + "REMOTE Salsa Three]", describe(expanded));
        // The fourth entry carries the URL from the M3U body.
        assertEquals("http://127.0.0.1:8765/stream2", expanded.getUri(3));

        // Clearing the in-memory list makes the following load the only source of the list.
        Radio73391_PlaylistManager.setPlaylist(null);
        // 86400000 ms is one day, so a file saved moments ago loads as FRESH.
        run(load(FILENAME, 86400000L));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Radio73391_PlaylistManager.getStatus(context));
        // Compared with the expanded list kept from before the clear.
        assertTrue(Radio73391_PlaylistManager.getPlaylist().matches(expanded));
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, context, Radio73391_PlaylistManager.class);
    }

    private Intent load(String filename, long maxAgeMillis) {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", filename);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return load;
    }

    /** Runs the intent on the manager and delivers its local broadcasts. */
    private void run(Intent intent) {
        broadcasts.clear();
        // create, handleIntent and destroy do the service's work on this thread, so the intent is
        // fully handled when this returns.
        Robolectric.buildIntentService(Radio73391_PlaylistManager.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so nothing
        // reaches the list until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Keeps only the short name, e.g. PREFIX + "broadcast.PLAYLIST_SAVED" becomes
            // PLAYLIST_SAVED.
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    private static String describe(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            // Each track reads as its type and title, e.g. STREAM Salsa Live, and List.toString
            // gives the bracketed form asserted above.
            tracks.add(playlist.getItem(i).type + " " + playlist.getItem(i).title);
        }
        return tracks.toString();
    }

    /** The station's M3U entry, served on this machine's stand-in port. */
    private static HttpServer serveM3u(final String body) throws IOException {
        HttpServer server = null;
        // Another run on this machine may hold the station's port for a while.
        for (int attempt = 1; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (attempt == 60) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the wait as an IOException, the only checked exception
                    // this method declares.
                    throw new IOException(interrupted);
                }
            }
        }
        // Only /playlist.m3u is served; the stream and file URLs inside the body have no handler
        // here.
        server.createContext("/playlist.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length is the UTF-8 byte count, so the client reads exactly the
                // body.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        // Started before returning so it is already listening when the expand fetches the entry.
        server.start();
        return server;
    }
}
