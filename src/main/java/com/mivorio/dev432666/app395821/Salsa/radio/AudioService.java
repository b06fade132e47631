package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the current Playlist with a MediaPlayer. The screens start it with the audio actions
 * (START, PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREV) and bind to it through ServiceBinder.
 * Every change of state, track, now-playing text or position, and every error, is sent through
 * LocalBroadcastManager. When a track completes, the playlist's repeat and shuffle modes choose
 * the next one. Asset tracks are opened relative to the playlist's folder; remote files and live
 * streams by their URL.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * The player's state; the screens compare it and read its name from the STATE extra.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The running service, for the playlist managers' static hooks.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /**
     * Set by the screens (3) and by the PLAYER_TYPE extra; sent back with every state change.
     */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServiceBinder<AudioService> binder;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /**
     * A DOWNLOAD_THEN_PLAY request waits here for its playlist to be loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistNotLoadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new ServiceBinder<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            readPlayerType(intent);
            if (ACTION_PLAY.equals(action)) {
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    waitForPlaylist(intent, playlistId, trackIndex);
                } else {
                    play(trackIndex);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
                stopSelf(startId);
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (playlistNotLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistNotLoadedReceiver);
            playlistNotLoadedReceiver = null;
        }
        if (runningService.get() == this) {
            runningService = new WeakReference<AudioService>(null);
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist. A play
     * request waiting for that playlist then starts.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist its expansion has just
     * built. A play request waiting for that playlist then starts.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist loadedPlaylist) {
        final AudioService service = runningService.get();
        if (service != null && loadedPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(loadedPlaylist);
                }
            });
        }
    }

    private void onPlaylistArrived(Playlist loadedPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loadedPlaylist.id)) {
            int trackIndex = pendingTrackIndex;
            clearPendingPlay();
            playlist = loadedPlaylist;
            play(trackIndex);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the list to play from. With auto-play on, the list's current track starts.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (autoPlay) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    /**
     * Whether a list handed over by setPlaylist starts playing at once. Off unless set.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The playback position in milliseconds, or -1 when no track is loaded.
     */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track from the network (a remote file or a live stream) is loaded.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
    }

    /**
     * True while a track is loaded in the player (preparing, playing or paused).
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /**
     * The title of the loaded track (its URI when it has no title), or "" when stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track last started, which is kept after it stops.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Stops and releases the player; the position goes back to 0.
     */
    public void stopPlayback() {
        clearPendingPlay();
        boolean wasStopped = state == PlaybackState.Stopped;
        releasePlayer();
        nowPlayingText = "";
        if (!wasStopped) {
            setState(PlaybackState.Stopped);
            sendPosition(0);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Resumes the paused track when trackIndex names it; otherwise starts trackIndex, or the
     * list's first track when trackIndex is not in the list.
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = 0;
        }
        if (state == PlaybackState.Paused && trackIndex == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(trackIndex), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(trackIndex);
        }
    }

    /**
     * Makes trackIndex the list's current track and starts preparing it. An index outside the
     * list stops playback.
     */
    private void playTrack(int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            stopPlayback();
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        AudioItem item = playlist.getItem(trackIndex);
        currentItem = item;
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                String folder = playlist.folder;
                if (folder != null && folder.length() > 0) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A track downloaded to the audio cache plays from its file.
                File cached = new File(AudioCacheMap.EMPTY.createFilePath(item.uri));
                player.setDataSource(cached.exists() ? cached.getPath() : item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_error_unable_to_play, nowPlayingText));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes (ONE_TRACK plays the same
     * one again); where it does not move on (the last track with repeat OFF), playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_error_unable_to_play, nowPlayingText));
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A play request for a playlist the service does not hold: the title is shown while the
     * request's load intent asks the playlist manager for the saved list, which arrives through
     * onPlaylistLoaded. If the manager reports it not loaded, an error is sent.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int trackIndex) {
        stopPlayback();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            nowPlayingText = title;
            Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
            broadcastManager.sendBroadcast(textIntent);
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            playlistNotLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    clearPendingPlay();
                    fail(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_error_playlist_not_loaded));
                }
            };
            broadcastManager.registerReceiver(playlistNotLoadedReceiver,
                    new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED"));
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingPlay();
                fail(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_error_playlist_not_loaded));
            }
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (playlistNotLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistNotLoadedReceiver);
            playlistNotLoadedReceiver = null;
        }
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
