package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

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
 * The jobs of the station screens other than Radio73391 (Radio73391Test), each screen opened
 * from the start screen through StationDriver. A screen's row holds what its own code does
 * differently: what its track info of a file shows (FileInfo); what it does when the stream's
 * status page can't be read (the toast it gives, if any, and whether it still shows the track,
 * without figures); whether it shares (its share entries are off in its own code).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest {

    /** What a screen's track info of a remote file shows besides the item's description. */
    enum FileInfo {
        /** The item's own title; no tags. */
        ITEM,
        /** The item's own title and the file's other tags (artist). */
        ITEM_AND_TAGS,
        /** The file's tags, its title too. */
        TAGS
    }

    /**
     * The remote file's URL, which also appears in the expected share text.
     */
    private static final String SONG = "http://127.0.0.1:8765/files/song.mp3";
    private static final String TAG_TITLE = "Noche de Son";
    private static final String TAG_ARTIST = "Grupo Malecon";
    /**
     * Short aliases that keep the table rows readable; each row reads name, FileInfo, toast, SHOWN
     * or CLOSED, SHARES or NO_SHARE.
     */
    private static final FileInfo ITEM = FileInfo.ITEM;
    private static final FileInfo ITEM_AND_TAGS = FileInfo.ITEM_AND_TAGS;
    private static final FileInfo TAGS = FileInfo.TAGS;
    /**
     * Null means the screen shows no toast at all, because assertEquals(null, latestToast) only
     * passes when no toast was shown.
     */
    private static final String NO_TOAST = null;
    private static final boolean SHOWN = true;
    private static final boolean CLOSED = false;
    private static final boolean SHARES = true;
    private static final boolean NO_SHARE = false;

    /**
     * Each test is named after its station.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][]{
                {"Radio73392", ITEM, NO_TOAST, CLOSED, SHARES},
                {"Radio73394", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73395", ITEM, "Could not get the selected track.", CLOSED, SHARES},
                {"Radio73396", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73397", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73398", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73399", ITEM_AND_TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio73400", ITEM, "Unknown network error.", CLOSED, SHARES},
                {"Radio73401", TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio73403", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73405", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73406", ITEM_AND_TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio73407", TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio73408", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73409", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73410", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73411", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73413", ITEM_AND_TAGS, NO_TOAST, SHOWN, NO_SHARE},
                {"Radio73414", ITEM_AND_TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio73415", TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio73416", ITEM_AND_TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio73417", TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio73419", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio73420", TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio81340", TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio81342", TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio85198", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio85199", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio85201", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio85202", TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio85203", ITEM_AND_TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio97135", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio161579", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio200216", TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio200217", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio200218", ITEM_AND_TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio200219", ITEM_AND_TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio250806", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio264100", ITEM_AND_TAGS, NO_TOAST, SHOWN, SHARES},
                {"Radio264101", ITEM, NO_TOAST, SHOWN, SHARES},
                {"Radio264102", ITEM, NO_TOAST, SHOWN, SHARES}});
    }

    private final String name;
    private final FileInfo fileInfo;
    private final String unreadableStatusToast;
    private final boolean unreadableStatusShowsTrack;
    private final boolean shares;
    private StationDriver station;
    /** The screen's own titles of its live stream [0] and remote file [1]. */
    private String[] titles;

    /**
     * The parameters arrive in the same order as the columns of a table row.
     */
    public StationScreensTest(String name, FileInfo fileInfo, String unreadableStatusToast,
            boolean unreadableStatusShowsTrack, boolean shares) {
        this.name = name;
        this.fileInfo = fileInfo;
        this.unreadableStatusToast = unreadableStatusToast;
        this.unreadableStatusShowsTrack = unreadableStatusShowsTrack;
        this.shares = shares;
    }

    @Before
    public void open() {
        station = StationDriver.open(name);
        // Titles come from the screen's own array, named after the station, so the expected values
        // follow that screen's resources.
        titles = station.strings(name + "_track_titles");
    }

    @After
    public void close() {
        StationDriver.close();
    }

    @Test
    public void opensFromTheStartScreenAndListsTheExpandedPlaylist() {
        assertEquals(station.string(name + "_activity_title"), station.screen.getTitle().toString());
        assertEquals(5, station.trackCount());
        assertEquals(titles[0], station.rowTitle(0));
        assertEquals("Salsa Stand-in Song", station.rowTitle(4));
    }

    @Test
    public void playsPausesAndStopsWithTheControls() {
        station.click(R.id.play);
        assertTrue(station.audio().isPlaying());
        assertEquals(titles[0], station.audio().getCurrentItem().title);
        station.click(R.id.pause);
        // Pausing must show the play control again.
        assertTrue(station.audio().isPaused() && station.isShown(R.id.play));
        station.click(R.id.stop);
        assertTrue(station.audio().isStopped());
    }

    @Test
    public void theIndicatorsCycleRepeatAndToggleShuffle() {
        station.click(R.id.play);
        // Each click on repeat moves to the next state in the order single, all, off, so after
        // three clicks repeat is back off.
        for (String toast : new String[]{"Repeating the current track", "Repeating all tracks", "Repeat is off"}) {
            station.click(R.id.indicator_repeat);
            assertEquals(toast, station.latestToast());
        }
        station.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", station.latestToast());
        station.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", station.latestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() {
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        // The status lookup runs in the background, and infoText stays null until the dialog shows
        // that view, so the test waits for up to 5 s.
        assertTrue(station.await(() -> station.infoText(R.id.shoutcast_text) != null));
        assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: "
                + StreamServerStub.MAX_LISTENERS + "\nBitrate: " + StreamServerStub.BITRATE + " kbps",
                station.infoText(R.id.shoutcast_text));
        String[] title = station.infoText(R.id.title_text).split("\n\n");
        assertEquals(titles[0], title[0]);
        assertTrue(title[1], Arrays.asList(StreamServerStub.SONGS).contains(title[1]));
    }

    @Test
    public void trackInfoOfARemoteFile() {
        // Registers tags for the file's URL with Robolectric's metadata retriever, so a screen
        // that reads tags gets them without fetching the file.
        DataSource song = DataSource.toDataSource(SONG);
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, TAG_TITLE);
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, TAG_ARTIST);
        assertTrue(station.contextMenu(1, R.string.audio_context_menu_track_info));
        assertTrue(station.await(() -> "A remote file".equals(station.infoText(R.id.description_text))));
        // TAGS shows the tag title. ITEM and ITEM_AND_TAGS show the item's own title.
        assertEquals(fileInfo == TAGS ? TAG_TITLE : titles[1], station.infoText(R.id.title_text));
        // Only ITEM leaves the artist view unshown, which gives null.
        assertEquals(fileInfo == ITEM ? null : TAG_ARTIST, station.infoText(R.id.artist_text));
    }

    @Test
    public void trackInfoWhenTheStatusPageCannotBeRead() {
        StationDriver.serveNotFound();
        assertTrue(station.contextMenu(0, R.string.audio_context_menu_track_info));
        // Waits until the progress dialog of the lookup has been removed.
        assertTrue(station.await(() -> !station.lookingUp()));
        assertEquals(unreadableStatusToast, station.latestToast());
        // A CLOSED screen shows no track info, so the title is null. Either way no server figures
        // appear.
        assertEquals(unreadableStatusShowsTrack ? titles[0] : null, station.infoText(R.id.title_text));
        assertNull(station.infoText(R.id.shoutcast_text));
    }

    @Test
    public void sharesATrackFromTheContextMenu() {
        // contextMenu returns false when the menu has no entry with the share title.
        assertEquals(shares, station.contextMenu(1, R.string.audio_context_menu_share));
        assertEquals(shares ? "Listening to " + titles[1] + " " + SONG : null, station.sharedText());
    }

    @Test
    public void refreshSavesTheListThatAReopeningLoads() {
        File saved = station.screen.getFileStreamPath(name + "_playlist.json");
        // The file must already exist, because opening the screen saved it, and it is deleted so
        // that the refresh has to write it again.
        assertTrue(saved.delete());
        station.option(R.id.refresh);
        assertTrue(saved.exists());
        // With no playlist from the server only the saved list can fill the screen.
        StationDriver.serveNotFound();
        StationDriver again = StationDriver.openFromStartScreen(name);
        assertEquals(5, again.trackCount());
        assertEquals("Salsa Stand-in Song", again.rowTitle(4));
    }
}
