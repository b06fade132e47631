package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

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
 * The station screens of group 5, each opened from the start screen and driven through its jobs
 * with StationDriver, as Radio73391Test does for its screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationGroup5Test {

    private static final String SONG = "http://127.0.0.1:8765/files/song.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {"81340"}, {"81342"}, {"85198"}, {"85199"}, {"85201"}, {"85202"}});
    }

    private final String id;
    private StationDriver station;

    public StationGroup5Test(String id) {
        this.id = id;
    }

    @Before
    public void open() {
        station = StationDriver.open("Radio" + id);
    }

    @After
    public void close() {
        StationDriver.close();
    }

    @Test
    public void listsPlaysSharesAndRefreshesItsTracks() {
        assertEquals("Station " + id, station.screen.getTitle().toString());
        // The M3U entry is expanded into the stand-in server's stream and song.
        assertEquals(5, station.trackCount());
        assertEquals("Salsa Stand-in Song", station.rowTitle(4));

        station.click(R.id.play);
        assertTrue(station.audio().isPlaying());
        assertEquals("Station " + id + " Live", station.audio().getCurrentItem().title);
        station.click(R.id.pause);
        assertTrue(station.audio().isPaused());
        station.click(R.id.stop);
        assertTrue(station.audio().isStopped());

        assertTrue(station.contextMenu(1, R.string.audio_context_menu_share));
        assertEquals("Listening to Station " + id + " Song " + SONG, station.sharedText());

        station.option(R.id.refresh);
        assertEquals(5, station.trackCount());
        assertEquals("Station " + id + " Live", station.rowTitle(0));
    }

    @Test
    public void showsTheStreamsFiguresThenAFilesInfo() {
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> infoText(R.id.shoutcast_text) != null));
        assertTrue(infoText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertTrue(infoText(R.id.title_text).startsWith("Station " + id + " Live\n\n"));

        // Robolectric fills a managed dialog only when it creates it.
        station.screen.removeDialog(2);
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "A remote file".equals(infoText(R.id.description_text))));
    }

    @Test
    public void withoutTheStatusPageTheStreamsInfoShowsWithoutFigures() {
        // Unlike Radio73391 (a toast), these screens show the stream's own title and description.
        StreamServerStub.stop();
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "The live stream".equals(infoText(R.id.description_text))));
        assertEquals("Station " + id + " Live", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));
    }

    @Test
    public void aFilesInfoShowsItsTags() {
        // These screens read the file's tags through a TrackInfoCallback of their own.
        assumeTrue(Arrays.asList("81340", "81342", "85202").contains(id));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Grupo Malecon");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "Grupo Malecon".equals(infoText(R.id.artist_text))));
        assertEquals("1999", infoText(R.id.year_text));
    }

    private String infoText(int viewId) {
        Dialog dialog = station.latestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null
                && dialog.findViewById(viewId).getVisibility() == View.VISIBLE
                ? StationDriver.text(dialog.getWindow().getDecorView(), viewId) : null;
    }
}
