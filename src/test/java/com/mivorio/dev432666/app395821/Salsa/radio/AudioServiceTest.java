/*
 * Drives AudioService as a bound station screen does. setUp binds it and hands it a three-track
 * playlist (asset, remote file, live stream); each step after that is a start command from send,
 * followed by idling the main looper so the service's and shadow player's queued work runs.
 * ShadowMediaPlayer needs a MediaInfo registered for each data source, and its durations fix when
 * tracks complete and where positions land. The receiver keeps every broadcast and, separately,
 * each STATE extra in arrival order, so tests can assert the exact sequence of playback states.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by the intents the station screens build, as a bound screen sees it: its
 * state broadcasts and its members.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev432666.app395821.Salsa.radio.";
    /**
     * Used only as data-source keys for the shadow player, with 3000 ms and 60000 ms durations
     * registered in setUp.
     */
    private static final String REMOTE = "http://127.0.0.1:8080/salsa_remote.mp3";
    private static final String STREAM = "http://127.0.0.1:8000/live";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<String>();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Incremented by send, so each command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The shadow player needs media info for each source: the asset (by its offset), the URLs.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("salsa_sample.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);

        // Track order fixes the indices: 0 is the asset, 1 the remote file and 2 the stream. The
        // fourth array gives each track's kind.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("Radio73391", "Salsa");
        pe.addTracks(new String[]{"salsa_sample.mp3", REMOTE, STREAM},
                new String[]{"Sample", "Remote", "Live"}, new String[]{"", "", ""},
                new String[]{"asset", "remote", "stream"});
        playlist = pe.build();

        // As a screen's onStart binds and onServiceConnected hands over its list.
        Intent startIntent = new Intent(P + "audio.action.START", null, app, AudioService.class);
        startIntent.putExtra(P + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, startIntent).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(startIntent);
        service = (AudioService) binder.serviceReference.get();
        service.setPlaylist(playlist);
        // playerType is set on the instance as well, and autoplay is switched off before any
        // intent arrives.
        service.playerType = 3;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        // Resets the DataSource state so the descriptor transform does not carry into other tests.
        DataSource.reset();
    }

    /**
     * A negative index sends the bare action, with neither TRACK_INDEX nor PLAYER_TYPE.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 3);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling runs the work that the command posted to the main looper, including the
        // broadcasts the receiver records.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest NOW_PLAYING_TEXT among all broadcasts so far, or null when none carried
     * one.
     */
    private String lastText() {
        String text = null;
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
                text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            }
        }
        return text;
    }

    @Test
    public void aTrackDownloadedToTheCachePlaysFromItsFile() throws IOException {
        // AudioCacheMap.EMPTY gives the path the cache would use for REMOTE. An empty file there,
        // plus MediaInfo for that path, lets the test see the player opened the file rather than
        // the URL.
        File cached = new File(AudioCacheMap.EMPTY.createFilePath(REMOTE));
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records each shadow player as it is created. The last one is the player used for this
        // play.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        send(service.getPlayAction(), 1);
        assertEquals(DataSource.toDataSource(cached.getPath()), players.get(players.size() - 1).getDataSource());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsPausesSkipsAndStopsByTheScreensIntents() {
        send(service.getPlayAction(), 0);
        // A fresh play broadcasts Preparing and then Playing.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals(3, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals("Sample", lastText());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());

        // 500 ms of playback pass before the pause, so the paused position is exactly 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(500, service.getPosition());
        // Play on the paused track resumes it where it was.
        send(service.getPlayAction(), 0);
        assertEquals(500, service.getPosition());

        send(service.getNextAction(), -1);
        assertEquals("Remote", service.getNowPlayingText());
        // isStreaming is true for the remote file, not only for the live stream.
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Sample", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        // Each track change adds Preparing then Playing; the stop adds Stopped.
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing, Stopped]",
                states.toString());
        assertTrue(service.isStopped() && !service.hasTrack());
        // After stop there is no track, and the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void trackCompletionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // 2000 ms is the sample's full duration, so it completes. ONE_TRACK then keeps index 0 and
        // plays it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS the last track wraps round to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // 60000 ms is the stream's registered duration, so track 2 completes and wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat OFF playback stops after the last track.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        // With OFF, completion of the last track leaves the index at 2 and stops the service.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
        // Makes opening REMOTE throw, so the service broadcasts ERROR with "Unable to play "
        // followed by the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        send(service.getPlayAction(), 1);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Remote", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadThenPlayLoadsItsPlaylistAndPlaysTheTrack() {
        // Starts from a service with no playlist, as after a fresh start.
        service.setPlaylist(null);
        // As the screens' DOWNLOAD_THEN_PLAY entry builds it, fired by the cache after the download.
        Intent load = new Intent(P + "Radio73391.PlaylistManager.action.LOAD")
                .setClassName(app, P + "Radio73391_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 3);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Radio73391.PlaylistManager.");
        play.putExtra(P + "extra.TITLE", "Remote");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Before any list exists, the now-playing text already comes from the intent's TITLE
        // extra.
        assertEquals("Remote", lastText());
        // The service fires the PLAYLIST_LOAD_INTENT, which is recorded as a started service.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // The playlist manager's worker thread reports the loaded list.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
