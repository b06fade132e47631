package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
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

import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of the station screens of group 1, each tried on every screen as a user would from
 * the start screen (StationDriver).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationGroup1Test {

    private static final String SONG = "http://127.0.0.1:8765/files/song.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {"Radio73392"}, {"Radio73394"}, {"Radio73395"},
                {"Radio73396"}, {"Radio73397"}, {"Radio73398"}});
    }

    private final String name;
    private StationDriver station;

    public StationGroup1Test(String name) {
        this.name = name;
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
        assertEquals("Salsa " + name.substring(5), station.screen.getTitle().toString());
        assertEquals(5, station.trackCount());
        assertEquals("Salsa Live", station.rowTitle(0));
        assertEquals("Salsa Stand-in Song", station.rowTitle(4));
    }

    @Test
    public void playPauseAndStopWithTheControls() {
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
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() {
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> infoText(R.id.shoutcast_text) != null));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Online\nListeners: "));
        assertTrue(infoText(R.id.title_text).startsWith("Salsa Live\n\n"));
    }

    @Test
    public void trackInfoOfAFile() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "A remote file".equals(infoText(R.id.description_text))));
        assertEquals("Salsa Song", infoText(R.id.title_text));
    }

    @Test
    public void sharesATrack() {
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_share));
        assertEquals("Listening to Salsa Song " + SONG, station.sharedText());
    }

    @Test
    public void refreshSavesThePlaylistThatTheNextOpeningLoads() {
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
