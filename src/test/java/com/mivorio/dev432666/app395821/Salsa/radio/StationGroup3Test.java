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
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * The station screens of issue 9, each opened from the start screen through StationDriver: its
 * list, the controls, track info, sharing and refreshing. Their own paths: Radio73407 and
 * Radio73413 show a file's tags (TrackInfoCallback); Radio73408 and Radio73409 read the stream's
 * status with MetadataFetchTask; where the status page cannot be read, every one of them still
 * shows the track, without figures (Radio73391 shows an error instead).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationGroup3Test {

    private static final String SONG = "http://127.0.0.1:8765/files/song.mp3";

    @Parameters(name = "Radio{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {"73407", true}, {"73408", false}, {"73409", false},
                {"73410", false}, {"73411", false}, {"73413", true}});
    }

    private final String number;
    private final boolean readsFileTags;
    private StationDriver station;

    public StationGroup3Test(String number, boolean readsFileTags) {
        this.number = number;
        this.readsFileTags = readsFileTags;
    }

    @Before
    public void open() {
        station = StationDriver.open("Radio" + number);
    }

    @After
    public void close() {
        DataSource.reset();
        StationDriver.close();
    }

    @Test
    public void listsItsTracksAndPlaysPausesAndStopsWithTheControls() {
        assertEquals("Salsa " + number, station.screen.getTitle().toString());
        // The M3U entry is expanded into the stand-in server's stream and song.
        assertEquals(5, station.trackCount());
        assertEquals("Salsa Live", station.rowTitle(0));
        assertEquals("Salsa Stand-in Song", station.rowTitle(4));

        station.click(R.id.play);
        assertTrue(station.audio().isPlaying() && station.isShown(R.id.pause));
        station.click(R.id.pause);
        assertTrue(station.audio().isPaused() && station.isShown(R.id.play));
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
    public void trackInfoOfAFileShowsItsTagsWhereTheScreenReadsThem() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tito");
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "A remote file".equals(infoText(R.id.description_text))));
        assertEquals(readsFileTags ? "Tito" : null, infoText(R.id.artist_text));
    }

    @Test
    public void aStreamWhoseStatusCannotBeReadShowsTheTrackWithoutFigures() {
        StreamServerStub.stop();
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "Salsa Live".equals(infoText(R.id.title_text))));
        assertEquals(null, infoText(R.id.shoutcast_text));
    }

    @Test
    public void sharesATrackAndRefreshesItsPlaylist() {
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_share));
        assertEquals("Listening to Salsa Song " + SONG, station.sharedText());

        File saved = station.screen.getFileStreamPath("Radio" + number + "_playlist.json");
        saved.delete();
        station.option(R.id.refresh);
        assertTrue(saved.exists());
        assertEquals(5, station.trackCount());
    }

    private String infoText(int viewId) {
        Dialog dialog = station.latestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(viewId) : null;
        return view != null && view.getVisibility() == View.VISIBLE
                ? StationDriver.text(dialog.getWindow().getDecorView(), viewId) : null;
    }
}
