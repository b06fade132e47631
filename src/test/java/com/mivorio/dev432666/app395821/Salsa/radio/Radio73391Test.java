/*
 * Drives the Radio73391 screen through StationDriver, opened fresh before each test and closed
 * after it. The tests cover the title and track list, the playback buttons, shuffle and repeat,
 * the track-info dialog for stream, remote and asset tracks, sharing, and the refresh that saves
 * the list. Rows are zero-based: 0 is Salsa Live, 1 Salsa Song, 2 Salsa Sample. Tests that need
 * the servers gone call StreamServerStub.stop, and tests that seed metadata do it through
 * Robolectric's DataSource keys.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Radio73391Test {

    /**
     * The remote song's URL is both the data-source key for its metadata and the text expected in
     * the share.
     */
    private static final String SONG = "http://127.0.0.1:8765/files/song.mp3";

    private StationDriver station;

    @Before
    public void open() {
        station = StationDriver.open("Radio73391");
    }

    @After
    public void close() {
        // Resets Robolectric's data-source state, such as the file-descriptor transform set in
        // trackInfoOfAnAsset, so it does not carry into later tests.
        DataSource.reset();
        StationDriver.close();
    }

    @Test
    public void opensFromTheStartScreenAndListsTheExpandedPlaylist() {
        assertEquals("Salsa 73391", station.screen.getTitle().toString());
        // The M3U entry is expanded into the stand-in server's stream and song.
        assertEquals(5, station.trackCount());
        // Five rows: the three array tracks, then the two from the M3U entry, whose song is the
        // last row.
        assertEquals("Salsa Live", station.rowTitle(0));
        assertEquals("Salsa Stand-in Song", station.rowTitle(4));
    }

    @Test
    public void controlsPlayPauseStopAndSkipThroughTheService() {
        station.click(R.id.play);
        assertTrue(station.audio().isPlaying());
        assertTrue(station.isShown(R.id.pause));
        assertEquals("Salsa Live", station.audio().getCurrentItem().title);
        // Moves the main looper's clock 2.1 s ahead, which the elapsed time shows as 0:02.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", station.text(R.id.time_current));

        station.click(R.id.pause);
        assertTrue(station.audio().isPaused());
        assertTrue(station.isShown(R.id.play));
        // Next and prev work while paused, moving between rows 0 and 1.
        station.click(R.id.next);
        assertEquals("Salsa Song", station.audio().getCurrentItem().title);
        station.click(R.id.prev);
        assertEquals("Salsa Live", station.audio().getCurrentItem().title);
        station.click(R.id.stop);
        assertTrue(station.audio().isStopped());
        // Stop resets the elapsed time shown to 0:00.
        assertEquals("0:00", station.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        station.clickTrack(1);
        station.option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, station.audio().getShuffleMode());
        station.option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, station.audio().getPlaylist().repeatMode);
        // The repeat indicator turns ALL_TRACKS to OFF and says so in a toast; the shuffle
        // indicator likewise reports shuffle off.
        station.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, station.audio().getPlaylist().repeatMode);
        assertEquals("Repeat is off", station.latestToast());
        station.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", station.latestToast());
        station.option(R.id.goto_current_track);
        assertEquals("No track is playing", station.latestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() {
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        // The info is not there at once, so the test polls with await before reading it.
        assertTrue(station.await(() -> station.infoText(R.id.shoutcast_text) != null));
        assertTrue(station.infoText(R.id.shoutcast_text).startsWith("Online\nListeners: 0 (0 unique)"));
        assertTrue(station.infoText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertTrue(station.infoText(R.id.title_text).startsWith("Salsa Live\n\n"));
    }

    @Test
    public void trackInfoOfARemoteFileAndTheErrorWhenTheStreamCannotBeRead() {
        // Registers a title under the song's URL, the key the lookup for row 1 is served by.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "A remote file".equals(station.infoText(R.id.description_text))));
        assertEquals("Salsa Song", station.infoText(R.id.title_text));
        // With the server stopped, asking for row 0's info ends in the error toast.
        StreamServerStub.stop();
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "Could not get the track info.".equals(station.latestToast())));
    }

    @Test
    public void trackInfoOfAnAsset() throws IOException {
        // The asset's tags are keyed by its place in the app's asset file. (Each lookup gets a test
        // of its own: Robolectric prepares a managed dialog only when it is first shown.)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = station.screen.getAssets().openFd("salsa_sample.mp3");
        // The transform keeps only the offset, so any descriptor opened on the same asset yields
        // the same key.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sample");
        assertTrue(station.contextMenu(2, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "A file in the app".equals(station.infoText(R.id.description_text))));
        assertEquals("Salsa Sample", station.infoText(R.id.title_text));
    }

    @Test
    public void sharesATrackFromTheContextMenuAndFromTheOptions() {
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_share));
        // Shared text is Listening to, then the title, then the track's URL.
        assertEquals("Listening to Salsa Song " + SONG, station.sharedText());
        station.clickTrack(0);
        // The share option shares the track picked in the list, here row 0.
        station.option(R.id.share);
        assertTrue(station.sharedText().startsWith("Listening to Salsa Live"));
    }

    @Test
    public void refreshExpandsTheListAndTheNextOpeningLoadsTheSavedOne() {
        // Refresh expands the list again and saves it, leaving the manager's status SAVED.
        station.option(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Radio73391_PlaylistManager.getStatus(station.screen));
        // With the server gone only the saved list can fill the screen.
        StreamServerStub.stop();
        // A second driver opened through the start screen; its row 4 still holds the song from the
        // M3U entry, read from the file the refresh saved.
        StationDriver again = StationDriver.openFromStartScreen("Radio73391");
        assertEquals(5, again.trackCount());
        assertEquals("Salsa Stand-in Song", again.rowTitle(4));
    }
}
