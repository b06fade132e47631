/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it action intents, with the service's playlist and this screen's playlist kept in step.
 * Playback state comes back through local broadcasts, and AudioServiceReceiver turns them into
 * title, time, seek bar, button and blink updates. Loading, expanding and saving the playlist run
 * in Radio200217_PlaylistManager, which hands each result over through its static current playlist
 * plus a broadcast. onStart binds the service and registers the receivers, and onStop undoes both.
 * Context menu actions cover track info dialogs, sharing, cache requests and setting sounds behind
 * permission checks.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every user action lands in this class and is routed to the playlist or
 * the service from here.
 */
public class Radio200217 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds a station id despite its name: it is passed to StationNames.getName when share text
     * has nothing better. It stays -1 until onCreate fills it from
     * StationNames.getDefaultStationId, and a value already set is not replaced.
     */
    int accentColor = -1;
    /**
     * When true, the first track is to be started as soon as both the playlist and the bound
     * service exist; onCreate sets it false, and updateList and the service connection clear it
     * once handled.
     */
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state so the title survives
     * recreation, and stop handling compares it with the no-track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Set when a non-configuration instance is handed over and reset to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. When the service already holds the same list, the connection
     * callback swaps in the service's instance so changes reach playback directly.
     */
    private Playlist playlist;
    private CacheLoader cacheHelper;

    /**
     * Every broadcast registration and unregistration goes through this local manager, which
     * onCreate creates before onStart uses it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Filled from the binder in playbackConnection and cleared in onDestroy. Binding finishes
     * asynchronously after onStart, so most methods check it for null before use.
     */
    private AudioService audioService;
    private boolean audioCacheBound;
    /**
     * Filled only by cacheConnection; every use checks for null and falls back to starting the
     * cache service with an intent where needed.
     */
    private AudioCacheService audioCacheService;
    /**
     * The title and seek bar references are nulled in onStop and found again lazily, so stale
     * views from before a restart are not written to.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private static boolean enabledByDefault = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default text and tint colors until applyToolbarColors replaces them with the theme's text
     * color or a swatch accent.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested marks a
     * bindService call still in flight. Together they stop onStart from binding twice and let
     * onStop unbind even before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context menu entries: an entry for ringtone, notification, alarm or
     * share is both offered and acted on only while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the next blink tick applies; it flips after each tick so the time text alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from lookup callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track resources must be expanded by the playlist manager. In that case the
     * playlist is loaded from and saved to its json file instead of being built in place in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Null until onCreateOptionsMenu runs, and also when no refresh action is offered.
     * startRefreshAnimation checks it to decide whether to expand the item now or queue the
     * request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Queued refresh-progress request: set when a refresh starts before the menu exists and
     * replayed by onCreateOptionsMenu. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true exactly when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Toggles the visibility of the current time to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing can blink until setCurrentTimeText has looked up the time view.
            if (timeCurrentView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                    timeCurrentView.setVisibility(visibility);
                } else {
                    visibility = View.INVISIBLE;
                    timeCurrentView.setVisibility(visibility);
                }

                // Flipped after each tick, so two ticks make one full shown-hidden cycle.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the playback broadcasts registered in onStart: state changes, position, now-playing
     * text, track change and error. Every broadcast is dropped unless the service is playing this
     * screen's playlist, so another player's events cannot alter this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the state extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // A new track is starting: show its title, switch to the pause button, stop
                    // any pause blink and reset the seek bar and time to zero before real
                    // positions arrive.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi also restarts the once-a-second progressUpdater loop, which
                    // ends by itself when playback stops.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // The position is left where playback halted; showing the play button and
                    // blinking the time marks the pause.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title only when one is set and it is not the no-track
                        // placeholder, so that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Row looks depend on the new playback state, so the whole list is rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0. The value goes through TimeFormatter into
                // the time text and also moves the seek bar when one is held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");

                // Missing or empty text shows the no-track placeholder. Non-empty text arriving
                // while the service is stopped is blanked when the current title is set and not
                // the placeholder, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // Only the error broadcast gets here; TRACK_CHANGED is received but leaves the UI
                // as it is. An error message, when present, replaces the title.
                String errMsg = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (errMsg != null)
                    setTrackTitle(errMsg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. The broadcast carries no playlist: loaded and
     * expanded lists are fetched from Radio200217_PlaylistManager.getCurrentPlaylist. A failed
     * load falls back to expanding from resources, and errors only matter when an expansion fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean savedPlaybackTrack = false;

            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether the service plays this playlist (or none) so it can be handed the new one
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        savedPlaybackTrack = true;
                }

                // Every loaded playlist keeps the current repeat mode, whatever was saved with it.
                // Shuffle comes from getShuffleMode.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager's static current playlist holds the result; if it is null the screen
                // keeps its old list and nothing else changes.
                Playlist p = Radio200217_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    // Must run before the field is replaced, because it compares the service's
                    // playlist with the old one to decide whether to carry the current index over
                    // into the loaded list.
                    syncRuntimeAndRestored(p);
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    updateList();
                    // Saved straight away so the file holds the repeat and shuffle modes just
                    // applied.
                    savePlaylist();

                    // When the service had no playlist or was playing the old one, it is pointed
                    // at the new instance and tagged as the radio player.
                    if (savedPlaybackTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    // Restarts the time blink when the service is paused on this list, since the
                    // fresh UI refresh does not do that by itself.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt by expanding the
                // resources, which also starts the refresh progress.
                refreshPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case but without saving here; the expand request
                // already asked the manager to save after expanding.
                boolean startedPlayback = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        startedPlayback = true;
                }

                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist p = Radio200217_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    syncRuntimeAndRestored(p);
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    updateList();

                    if (startedPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Ends the refresh progress whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and only an expansion error
                // changes the screen, by stopping the refresh progress. PLAYLIST_SAVED never
                // reaches this branch.
                String statusString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles each tracked cache entry with the files
     * on disk and with what the service is playing. It returns whether any entry changed, so
     * onPostExecute can rebind the list. All state is read through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio200217 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started only while NetworkState reports a mobile
                // connection.
                boolean cellAvailable = NetworkState.isMobileConnected();
                boolean playlistChanged = false;

                if (activity.audioService != null) {
                    // When the service plays a different playlist, the current track becomes
                    // AudioItem.empty(), so no row here counts as current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = !samePlaylist ? AudioItem.empty() : activity.audioService.getCurrentItem();
                    int numTracks = activity.playlist.size();

                    // Cancellation is checked once per track, so onStop's cancel(true) ends the
                    // walk at the next item.
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentUrl = track.isSameAs(currentTrack);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);

                                // An item marked available stays available only when its cached
                                // file exists. Otherwise it is flagged
                                // unavailable.
                                if (item.available) {
                                    // The entry is flagged unavailable when its file is gone, and
                                    // the list is marked changed.
                                    boolean canUseCachedFile = activity.cachedFileExists(item.fileName);

                                    if (!canUseCachedFile) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item not yet flagged available is promoted when
                                    // the file exists. Otherwise its state
                                    // is reset to NONE.
                                    boolean canUseCachedFile = activity.cachedFileExists(item.fileName);

                                    // Either outcome changes the entry, so the list is marked
                                    // changed whether the file was found or not.
                                    if (canUseCachedFile)
                                        activity.audioCacheService.setAvailable(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // A queued item starts downloading only if it is downloadable and
                                // not a live stream. An item still marked playing or streaming
                                // that is no longer the service's current track is set to STOPPED.
                                if (cellAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        activity.audioCacheService.download(track.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentUrl)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Any other service state leaves
                            // the entry untouched, and continue skips marking a change.
                            if (samePlaylist && isCurrentUrl) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                activity.audioCacheService.setStatus(url, newState);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run; playing and
                    // queued states are not touched.
                    int numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);

                                if (item.available) {
                                    boolean canUseCachedFile = activity.cachedFileExists(item.fileName);

                                    // A file that still exists means nothing changed, so continue
                                    // skips marking the list as changed.
                                    if (!canUseCachedFile)
                                        activity.audioCacheService.setAvailable(url, false);
                                    else
                                        continue;

                                    playlistChanged = true;
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUseCachedFile = activity.cachedFileExists(item.fileName);

                                    if (canUseCachedFile)
                                        activity.audioCacheService.setAvailable(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }

                return new Boolean(playlistChanged);
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Without a cache service or playlist there is nothing to reconcile, so the list is
            // reported unchanged.
            return new Boolean(false);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task never rebinds the list, even if its walk had finished.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio200217_activity_title);
    }

    /**
     * Track info dialog contents. All are saved in onSaveInstanceState and read back in onCreate,
     * so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and
     * onPrepareDialog reads it to start the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; onDestroy and the progress dialog's cancel both cancel it.
     */
    TrackInfoTask infoLoader;
    /**
     * URI of the last live stream whose metadata lookup failed; isNewHtml compares against it so
     * that stream is not queried again. volatile makes a write from another thread visible to
     * later reads.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, captured on save and applied once the
     * description is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Lower-cases the type and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Finishes a sound request begun in setSoundWithPermission: the request code names the sound
     * type and pendingTrackIndex the row. An empty grant array counts as a denial. The pending
     * code and row are cleared after every result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int returnCode, Intent data) {
        // Back from the system write-settings page: if the grant now exists, the stored request
        // moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, returnCode, data);
    }

    /**
     * Before Android M there is no runtime grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A primary of -1 means no swatch color, so the controls keep their background; the accent
     * then sets the control text colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        int color = primary;

        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(accent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Cancels a running lookup so its callbacks do not open dialogs for a destroyed activity, then
     * drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup runs, so onCreate can tell from its presence that the progress
        // dialog was up.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio200217_activity_title);

        // The controls sit in a ViewStub. NO_ID lets the inflated root keep the id from its own
        // layout, so later lookups find the inflated views.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();

            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already held, and every click lands in onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset station id, filled from the default station.
        if (accentColor == -1)
            accentColor = StationNames.getDefaultStationId(this);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title right away, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // restart a track; -1 means no request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, its result broadcast will bring the
        // playlist, so no new request is made here.
        if (!Radio200217_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio200217_track_types, R.array.Radio200217_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A track info view or lookup being restored passes 0 as the maximum age;
                // otherwise a saved file up to 24 hours old is accepted, since 1000 * 60 * 60 * 24
                // is 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24; // 24 hours
                loadPlaylist(maxAgeMillis);
            } else {
                // Resources that need no expansion are turned into a playlist right here and shown
                // at once, with no file round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio200217/radio_playlist_395821_432666_200217";

                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Radio200217_track_files,
                        R.array.Radio200217_track_titles, R.array.Radio200217_track_descriptions,
                        R.array.Radio200217_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();

                updateList();
            }
        } else {
            // On a fresh start while a manager job runs, the expandable flag is recomputed; after
            // recreation the saved flags stand. A running expansion resumes the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio200217_track_types, R.array.Radio200217_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio200217_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Lets the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Binds the playback service and registers the three local receivers. Each step is skipped
     * when already done, so a repeated onStart never binds or registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and the radio player type ride along with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the UI if the service is already bound; otherwise onServiceConnected does it
        // once binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio200217_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in flight is unbound too, since bindService was already called with
        // playbackConnection.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinker != null)
            blinker.stop();

        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            // Removes the pending progressUpdater runnable so its once-a-second updates stop while
            // the activity is hidden.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position, player state and current index for updateList to use
        // later.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio200217_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when sharing is
        // turned off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only for expandable playlists. A refresh started before the menu
        // existed left startProgressWhenReady set, and the progress starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the superclass also sees them after the mode is
        // set.
        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                // Saves the scroll position and player state before the expansion replaces the
                // list.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text plus, for non-asset items, the item URI;
                // without a service track it uses the playlist's current item, and last of all
                // names the station. Example: title "Song" and URI "u" give the listening_to
                // string filled with "Song u".
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no-track placeholder never counts as a title to share.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && !item2.isAsset()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
            } else
                handled = true;
        }

        return handled;
    }

    /**
     * Expands the refresh item's action view as the progress indicator. With no menu item yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu to replay; a successful
     * start clears the flag.
     */
    private void startRefreshAnimation() {
        boolean queueAction = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else
            queueAction = true;

        startProgressWhenReady = queueAction;
    }

    /**
     * Collapses the progress view if the menu exists and drops any queued start, so a later menu
     * build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                dialog = dlg;
                break;

            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so a new one is built next time.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Copies the service position into the seek bar and time text, and reposts itself a second
     * later only while the service plays, so a pause or stop ends the loop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * restores the saved scroll row. When both playlist and service exist, a pending auto-play
     * request is handled and cleared.
     */
    private void updateList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio200217));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            // listIndex is written by savePlaybackState; a missing value scrolls to the top.
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());

                // The track is started only if the service has no track, or if it is paused on a
                // different playlist. The request is consumed even when nothing is played.
                if (!audioService.hasTrack() || (audioService.isPaused() && playlistChanged))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.hasTrack() || (audioService.isPaused() && playlistChanged))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the row current, hands the playlist to the service and starts the PLAY action with the
     * index. If the service is not bound yet, the same intent is used to bind and
     * onServiceConnected refreshes the UI. Nothing is sent when the adapter has no item at that
     * index or no service is known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forgets the title view, because updatePlaybackUi writes the title only when the view
            // is not yet held; the new track's title then shows.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the saved shuffle mode and shows the new state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, naming each new mode in a
            // toast.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Syncs the title, time, progress loop and buttons with the service, but only while it plays
     * this screen's playlist. The title is written only when the view was not yet looked up, so a
     * title already shown stays.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingPlaylist())
            return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();

            if (position != -1)
                setCurrentTimeText(TimeFormatter.format(position));
            else
                setCurrentTimeText("0:00");

            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before reposting keeps a single progress loop running, however often
                // this method is called.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");

        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the sound type and row, then needs WRITE_EXTERNAL_STORAGE. With it, the sound is set
     * at once and the pending state cleared; without it, a rationale dialog or the system request
     * follows and onRequestPermissionsResult finishes. The type doubles as the permission request
     * code.
     */
    private void setSoundWithPermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, since the dialog answers after
                                        // this method has returned.
                                        ActivityCompat.requestPermissions(Radio200217.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            switch (type) {
                case RINGTONE_PERMISSIONS_REQUEST:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSIONS_REQUEST:
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings page for this
     * package; onActivityResult resumes the stored request under SETTINGS_REQUEST_CODE. Cancel or
     * back drops it.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            // Nothing to fill when the info dialog is not meant to show or its view was never
            // built.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView textView = trackInfoView.findViewById(R.id.title_text);

            if (textView != null)
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied through post so it runs after the new
                    // text has been laid out.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            final AudioItem pendingItem = this.pendingItem;

            // With no item to look up, the dialog is removed and an error shown through the
            // handler, after preparation returns.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            Toast.makeText(Radio200217.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return;
            }

            if (pendingItem.type.isLiveStream()) {
                // A stream that failed before skips the query and shows the basic item info
                // directly.
                if (isNewHtml(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    TrackInfoTask.Callback metadataListener = new TrackInfoTask.Callback() {
                        @Override
                        public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                            Radio200217.this.showTrackInfo(pendingItem, info);
                        }

                        @Override
                        public void trackInfoNotAvailable(AudioItem audioItem) {
                            // Remembers the failing stream so the next request for it goes
                            // straight to the basic info.
                            lastBadHtml = pendingItem.uri;
                            Radio200217.this.showTrackInfo(pendingItem, StreamStatus.empty());
                        }
                    };

                    StreamMetadataTask metadataTask = new StreamMetadataTask(pendingItem, metadataListener);
                    infoLoader = metadataTask;
                    metadataTask.execute(new String[]{pendingItem.uri});
                } else
                    showTrackInfo(pendingItem, StreamStatus.empty());
            } else {
                this.pendingItem = pendingItem;

                // Shared by the asset and the URL lookups
                TrackInfoTask.Callback infoListener = new TrackInfoTask.Callback() {
                    @Override
                    public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                        Radio200217.this.showTrackInfo(pendingItem, info);
                    }

                    @Override
                    public void trackInfoNotAvailable(AudioItem audioItem) {
                        infoLoader = null;
                        Radio200217.this.pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio200217.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    Toast.makeText(Radio200217.this, R.string.getting_track_info_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };

                // Asset paths are relative to the playlist folder when one is set: folder "music"
                // and URI "a.mp3" open "music/a.mp3".
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(pendingItem, infoListener);
                    infoLoader = assetTask;

                    try {
                        String path = pendingItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;

                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;

                        AssetFileDescriptor afd = getAssets().openFd(path);

                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        // A missing asset clears the lookup and reports the error on the UI
                        // thread.
                        e.printStackTrace();

                        infoLoader = null;
                        this.pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                                    Toast.makeText(Radio200217.this, R.string.error_getting_audio_file_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    UrlMetadataTask metadataTask = new UrlMetadataTask(pendingItem, infoListener);
                    infoLoader = metadataTask;
                    metadataTask.execute(new String[]{pendingItem.uri});
                }
            }
        }
    }

    /**
     * Ends the lookup and, on the UI thread, swaps the progress dialog for the info dialog.
     * Without stream status only the item title shows; with it the song title follows after a
     * blank line and the online status, listener counts and bitrate fill the stream section.
     * Artist, album and year are left empty.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        infoLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // Null or the empty status shows the item title alone with no stream section.
                    if (info == null || info == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info fields before a new track's values are set.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * The views show new track info from the top of the dialog's scroll view.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The display now shows a finished lookup: clears the loader and item, so the request is
     * neither saved in the instance state nor cancelled by the progress dialog.
     */
    void startTrackInfoDisplay() {
        infoLoader = null;
        pendingItem = null;
    }

    /**
     * True when the URL is non-null and differs from the last failed stream; a null URL never
     * counts as new.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * False without a cache service or with an empty name; otherwise the service turns the stored
     * file name into a path that is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when service and playlist both exist and the service's playlist is the same list
     * as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An item id of -1 carries no row, so it goes to the superclass.
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        if (groupId == CONTEXT_SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    // The progress dialog's onPrepareDialog starts the lookup for this item.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
            }

            return true;
        }

        switch (groupId) {
            case CONTEXT_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Without the write-settings grant the user is sent to the system page first;
                    // with it the storage permission step follows.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_PERMISSIONS_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, index);
                    }
                }
                return true;

            case CONTEXT_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, index);
                    }
                }
                return true;

            case CONTEXT_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_PERMISSIONS_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, index);
                    }
                }
                return true;

            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            String nowPlaying = buildNowPlayingText(item2);

                            // A row with nothing to describe falls back to naming the station.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case CONTEXT_SAVE_TO_CACHE:
                // Downloads the track and lets the cache service fire a PLAY intent for this row
                // when done. That intent carries the playlist id, the manager prefix and a pending
                // load intent, so the service can reload the saved playlist before playing. Each
                // pending intent gets its own IdGenerator request code so one does not replace
                // another.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int autoplayRequestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String autoplayTitle = audioItem.title;

                        Intent autoplayIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
                        autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (p != null)
                            autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", p.id);

                        autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio200217_PlaylistManager.getActionPrefix());

                        if (autoplayTitle != null && !autoplayTitle.isEmpty())
                            autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", autoplayTitle);

                        Intent requestIntent = Radio200217_PlaylistManager.newLoadIntent(this, "Radio200217_playlist.json");
                        PendingIntent requestPendingIntent = PendingIntent.getService(this, IdGenerator.next(), requestIntent, 0);
                        autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", requestPendingIntent);

                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);

                        if (autoplayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                // Without a bound cache service the download is requested by
                                // starting the service with the same data as extras.
                                String fromUri = audioItem.uri;

                                Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", fromUri);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case CONTEXT_QUEUE_FOR_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Live streams and non-downloadable items are not queued.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            String fromUri = audioItem.uri;

                            Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", fromUri);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            case CONTEXT_CANCEL_QUEUE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case CONTEXT_PLAY:
            case CONTEXT_PLAY_PLAYLIST:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_PAUSE:
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case CONTEXT_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case CONTEXT_RESET_POSITION:
                // If the row is the current track of the playing list, playback stops first; its
                // saved cache progress is reset to 0 when a cache service is bound, and the list
                // is refreshed.
                if (audioService != null && playlist != null) {
                    boolean doReset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);

                        doReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        doReset = true;
                    }

                    if (doReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case CONTEXT_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private void setSoundFromItem(int trackIndex, int type) {
        // Needs mounted external storage, a valid row that is not a live stream and, for
        // ringtones, a phone radio; then hands the item, the playlist folder and the
        // RingtoneManager type to SetRingtoneService. Every failure shows a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Context menu group ids; each action has its own value, which onContextItemSelected switches
     * on.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_SAVE_TO_CACHE = 11;
    private static final int CONTEXT_QUEUE_FOR_CACHE = 12;
    private static final int CONTEXT_CANCEL_QUEUE = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_PLAYLIST = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_POSITION = 18;
    private static final int CONTEXT_DELETE_FROM_CACHE = 19;

    /**
     * Permission request codes that double as sound types in setSoundWithPermission: 1, 2 and 3
     * stand for ringtone, notification and alarm.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;

    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Tags the service's playerType and the intents sent to it as coming from this radio player.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * -1 means no sound request is pending; code and row are set together and cleared together on
     * every outcome.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's, then stores it
     * under PLAYLIST_MODE so getShuffleMode and later playlists pick it up. commit writes
     * synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;

        if (p != null)
            p.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter and the local playlist by its field; it is
        // stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Reuses one Toast, so quick repeated taps replace the message instead of queuing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists yet, so the saved state and
     * stop checks see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved PLAYLIST_MODE, then this screen's playlist, then the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);

            if (name != null)
                mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Pause shows only while the service plays this screen's playlist and play in every other
     * case, so at most one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    // A color of -1 means the text color comes from the toolbar theme
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else
            this.toolbarTextColor = color;

        // The tint starts as the text color and becomes the theme accent when a toolbar theme
        // exists, while the buttons and texts below take the text color.
        this.tintColor = this.toolbarTextColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }

        ImageView image = findViewById(R.id.play);

        if (image != null)
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        image = findViewById(R.id.pause);

        if (image != null)
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        textView = findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        image = findViewById(R.id.stop);

        if (image != null)
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager to load the saved json; minAge travels as the maximum age in milliseconds.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylist(long minAge) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.action.LOAD", null, this, Radio200217_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio200217_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);

        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with one built from name, modes and id without adding
     * tracks, then asks the manager to expand the track resource arrays and save the result.
     * PLAYLIST_EXPANDED or an expansion error later stops the progress.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio200217_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio200217/radio_playlist_395821_432666_200217";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio200217_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio200217_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio200217_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio200217_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio200217_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio200217_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is set just before
     * the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200217.PlaylistManager.action.SAVE", null, this, Radio200217_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio200217_playlist.json");
        Radio200217_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Carries the service's current track and state over into a newly loaded playlist
    private void syncRuntimeAndRestored(Playlist restored) {
        if (audioService != null && restored != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.ensureInitialized();

                // When the service's list differs from the screen's but is the same list as the
                // restored one, its current index is carried over. If that index does not point at
                // the playing item, the item is looked up in the restored list by identity, then
                // by URI. Example: a stale index 4 for URI u, with u at 2 in the restored list,
                // makes 2 current.
                if (!current.matches(playlist)) {
                    // A service playing some other list keeps it untouched.
                    if (!current.isSameAs(restored))
                        return;

                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = restored.indexOf(item);

                            if (index == -1)
                                index = restored.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }

                    if (restored.isValidIndex(index))
                        restored.setCurrentIndex(index);
                }

                // The restored list takes over the service's playback state before the service is
                // pointed at it.
                restored.playerState = audioService.getState();
            }

            audioService.setPlaylist(restored);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as listIndex, plus the
     * playlist's player state and current index, in the activity's private preferences that
     * updateList reads back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Title "T", album "A" and year "Y" give "T (A, Y)", and a non-asset item appends a space and
     * its URI. With no title the URI alone is used. An empty result makes the caller fall back to
     * the station name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            trackTitle = item.title;

            if (hasAlbum || hasArtist || hasYear) {
                trackTitle += " (";

                if (hasAlbum) {
                    trackTitle += album;

                    if (hasArtist)
                        trackTitle += ", " + artist;

                    if (hasYear)
                        trackTitle += ", " + year;
                } else if (hasArtist) {
                    trackTitle += artist;

                    if (hasYear)
                        trackTitle += ", " + year;
                } else if (hasYear) {
                    trackTitle += year;
                }

                trackTitle += ")";
            }

            if (!item.isAsset())
                trackTitle = ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + item.uri;
        } else if (item != null) {
            String url = item.uri;

            if (url != null && url.length() > 0)
                trackTitle = item.uri;
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Adopts the service's playlist when it is the same list, so screen and service share one
        // instance, and hands this playlist over when the service has none or an empty one. A
        // pending auto-play request is then handled as in updateList.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // Restarts the pause blink, which a fresh bind would otherwise not show.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(p);
                }

                if (autoPlayTrackIndex >= 0) {
                    if (!audioService.hasTrack()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; serviceBindRequested stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Row to start once the service is ready; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file first and then calls mergeAndDelete with this screen's
            // own cache file name, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio200217_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheHelper = null;
        }
    };

}
