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
 * The jobs of the station screens of group 7, each tried on every screen as a user would from
 * the start screen (StationDriver).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationGroup7Test {

    private static final String SONG = "http://127.0.0.1:8765/files/song.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {"Radio200219"}, {"Radio250806"}, {"Radio264100"}, {"Radio264101"}, {"Radio264102"}});
    }

    private final String name;
    private StationDriver station;

    public StationGroup7Test(String name) {
        this.name = name;
    }

    @Before
    public void open() {
        station = StationDriver.open(name);
    }

    @After
    public void close() {
        DataSource.reset();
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
        assertTrue(station.isShown(R.id.pause));
        assertEquals("Salsa Live", station.text(R.id.track_title));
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

    /** Whether by MetadataFetchTask or by StreamMetadataTask, the stream's own info still shows. */
    @Test
    public void anUnreadableStatusPageShowsTheStreamWithoutStatus() {
        StreamServerStub.stop();
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "The live stream".equals(infoText(R.id.description_text))));
        assertEquals("Salsa Live", infoText(R.id.title_text));
        assertEquals(null, infoText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAFile() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "A remote file".equals(infoText(R.id.description_text))));
        assertEquals("Salsa Song", infoText(R.id.title_text));
        // Radio200219 and Radio264100 read the tags through their TrackInfoCallback ($16); the
        // others show a file's own title and description only.
        boolean tags = name.equals("Radio200219") || name.equals("Radio264100");
        assertEquals(tags ? "Artist A" : null, infoText(R.id.artist_text));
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
