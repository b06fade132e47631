package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of the station screens of group 2, each tried from the start screen as Radio73391Test
 * tries them: list, controls, track info of the live stream and of a file (and when the stream
 * cannot be read), share, refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationGroup2Test {

    private static final String SONG = "http://127.0.0.1:8765/files/song.mp3";

    /**
     * Each station with what its own code does beyond Radio73391's: whether its file lookup shows
     * the file's tags, and the toast it gives when the stream's status page cannot be read (null:
     * it shows the item's own info instead).
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {"Radio73399", true, null},
                {"Radio73400", false, "Unknown network error."},
                {"Radio73401", true, null},
                {"Radio73403", false, null},
                {"Radio73405", false, null},
                {"Radio73406", true, null}});
    }

    private final String name;
    private final boolean showsTags;
    private final String streamErrorToast;
    private StationDriver station;
    private HttpServer notFound;

    public StationGroup2Test(String name, boolean showsTags, String streamErrorToast) {
        this.name = name;
        this.showsTags = showsTags;
        this.streamErrorToast = streamErrorToast;
    }

    @Before
    public void open() {
        station = StationDriver.open(name);
    }

    @After
    public void close() {
        StationDriver.close();
        if (notFound != null) {
            notFound.stop(0);
        }
    }

    @Test
    public void opensFromTheStartScreenAndListsTheExpandedPlaylist() {
        assertEquals("Salsa " + name.substring(5), station.screen.getTitle().toString());
        assertEquals(5, station.trackCount());
        assertEquals("Salsa Live", station.rowTitle(0));
        assertEquals("Salsa Stand-in Song", station.rowTitle(4));
    }

    @Test
    public void playsPausesAndStopsWithTheControls() {
        station.click(R.id.play);
        assertTrue(station.audio().isPlaying());
        assertEquals("Salsa Live", station.audio().getCurrentItem().title);
        station.click(R.id.pause);
        assertTrue(station.audio().isPaused());
        assertTrue(station.isShown(R.id.play));
        station.click(R.id.stop);
        assertTrue(station.audio().isStopped());
    }

    @Test
    public void showsTrackInfoOfTheLiveStreamFromTheStandInServer() {
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> infoText(R.id.shoutcast_text) != null));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Online\nListeners: 0 (0 unique)"));
        assertTrue(infoText(R.id.title_text).startsWith("Salsa Live\n\n"));
    }

    @Test
    public void showsTrackInfoOfAFile() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Grupo Malecon");
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "A remote file".equals(infoText(R.id.description_text))));
        assertEquals(showsTags ? "Grupo Malecon" : null, infoText(R.id.artist_text));
    }

    @Test
    public void saysWhenTheStreamStatusCannotBeRead() throws IOException {
        // The stand-in gives way to a server that has no status page (other runs on this machine
        // may start their own stand-in once the port is free).
        StreamServerStub.stop();
        notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", StreamServerStub.DEFAULT_PORT), 0);
        notFound.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        notFound.start();
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        if (streamErrorToast != null) {
            assertTrue(station.await(() -> streamErrorToast.equals(station.latestToast())));
        } else {
            assertTrue(station.await(() -> "Salsa Live".equals(infoText(R.id.title_text))));
            assertEquals(null, infoText(R.id.shoutcast_text));
        }
    }

    @Test
    public void sharesATrack() {
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_share));
        assertEquals("Listening to Salsa Song " + SONG, station.sharedText());
    }

    @Test
    public void refreshSavesTheListThatTheNextOpeningLoads() {
        station.option(R.id.refresh);
        // With the server gone only the saved list can fill the screen.
        StreamServerStub.stop();
        StationDriver again = StationDriver.openFromStartScreen(name);
        assertEquals(5, again.trackCount());
        assertEquals("Salsa Stand-in Song", again.rowTitle(4));
    }

    private String infoText(int viewId) {
        Dialog dialog = station.latestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null
                && dialog.findViewById(viewId).getVisibility() == View.VISIBLE
                ? StationDriver.text(dialog.getWindow().getDecorView(), viewId) : null;
    }
}
