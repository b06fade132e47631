package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the station screens of group 6, each screen opened from the start screen as a user
 * would: its list, the controls, track info, sharing and refreshing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationGroup6Test {

    private static final String SONG = "http://127.0.0.1:8765/files/song.mp3";

    /** Each station, and whether its info dialog shows a file's tags (the others show its title). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][]{{"Radio85203", true}, {"Radio97135", false},
                {"Radio161579", false}, {"Radio200216", true}, {"Radio200217", false},
                {"Radio200218", true}});
    }

    private final String name;
    private final boolean showsFileTags;
    private StationDriver station;

    public StationGroup6Test(String name, boolean showsFileTags) {
        this.name = name;
        this.showsFileTags = showsFileTags;
    }

    @Before
    public void open() {
        station = StationDriver.open(name);
    }

    @After
    public void close() {
        StationDriver.close();
    }

    @Test
    public void opensFromTheStartScreenAndListsTheExpandedPlaylist() {
        assertEquals("Salsa Radio " + name.substring(5), station.screen.getTitle().toString());
        assertEquals(5, station.trackCount());
        assertEquals("Salsa Live", station.rowTitle(0));
        assertEquals("Salsa Stand-in Song", station.rowTitle(4));
    }

    @Test
    public void playPauseAndStopWithTheControls() {
        station.click(R.id.play);
        assertTrue(station.audio().isPlaying());
        assertTrue(station.isShown(R.id.pause));
        station.click(R.id.pause);
        assertTrue(station.audio().isPaused());
        assertTrue(station.isShown(R.id.play));
        station.click(R.id.stop);
        assertTrue(station.audio().isStopped());
        assertEquals("0:00", station.text(R.id.time_current));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() {
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> infoText(R.id.shoutcast_text) != null));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Online\nListeners: "));
        assertTrue(infoText(R.id.title_text).startsWith("Salsa Live\n\n"));
    }

    @Test
    public void trackInfoOfAStreamThatCannotBeReadShowsItsTitleAlone() throws IOException {
        // Unlike Radio73391, these screens open the info dialog without the status figures. The
        // port stays held, by a server that closes every connection unanswered.
        StreamServerStub.stop();
        try (ServerSocket silent = new ServerSocket(StreamServerStub.DEFAULT_PORT, 50,
                InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        silent.accept().close();
                    }
                } catch (IOException closed) {
                    // The test is over.
                }
            }).start();
            assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
            assertTrue(station.await(() -> "Salsa Live".equals(infoText(R.id.title_text))));
            assertNull(infoText(R.id.shoutcast_text));
        }
    }

    @Test
    public void trackInfoOfAFile() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orquesta");
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "A remote file".equals(infoText(R.id.description_text))));
        assertEquals("Salsa Song", infoText(R.id.title_text));
        assertEquals(showsFileTags ? "Orquesta" : null, infoText(R.id.artist_text));
    }

    @Test
    public void sharesATrack() {
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_share));
        assertEquals("Listening to Salsa Song " + SONG, station.sharedText());
    }

    @Test
    public void refreshSavesTheExpandedListForTheNextOpening() {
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
