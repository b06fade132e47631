/*
 * Shows a radio playlist in a RecyclerView, with play, pause, stop, previous and next controls
 * that drive AudioService through intents and through the object obtained by binding it. onStart
 * binds AudioService and registers three local broadcast receivers, and onStop undoes both, so
 * service-driven updates to the title, time text, seek bar and buttons only arrive while the
 * activity is started. The playlist is either built directly from resource arrays in onCreate or
 * loaded and expanded by the Radio264101_PlaylistManager service, which reports back through
 * broadcasts; each path ends in setupPlaylistAdapter and in handing the list to the service. The
 * options and context menus lead to a track info dialog fed by background metadata tasks, share
 * intents, cache downloads, and a permission chain for setting a track as ringtone, notification
 * or alarm sound.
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
import android.support.v7.app.AlertDialog;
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
 * Implements the adapter's item-click and context-menu callbacks itself, so setupPlaylistAdapter
 * passes this activity as the context and as both listeners when it creates the PlaylistAdapter.
 */
public class Radio264101 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the cache file selected in the cache service when cacheConnection connects; the
     * entries of the older per-activity file "Radio264101_cache.dat" are handed to mergeAndDelete
     * right afterwards.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String TAG = "Radio";
    /**
     * Station index used for the share fallback text; -1 means none chosen yet, and onCreate
     * replaces it with StationNames.getDefaultStationId before anything reads it.
     */
    int stationId = -1;
    private static boolean enabledFlag = true;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Set-as type (1 ringtone, 2 notification, 3 alarm) kept across the permission dialog, the
     * runtime permission request and the system settings page; -1 whenever no such flow is
     * running.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row that the pending set-as flow applies to; it travels alongside
     * pendingRequestCode and is reset to -1 together with it at every exit of the flow.
     */
    private int pendingPermissionPosition = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none;
     * whichever of onServiceConnected and setupPlaylistAdapter first has both a playlist and the
     * service consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so a
     * finished or cancelled task is not touched again.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheRequest;
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation recorded at the end of onCreate from the default display; -1 until then or
     * when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Builds the event name from TAG: "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return TAG.toLowerCase() + "_event";
    }
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Set by playbackConnection's callbacks, so it only becomes true once the binding has actually
     * delivered the service.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, before the connection arrives; onStart checks it so a
     * second bind is not issued, and onStop unbinds when either flag is set so a bind still in
     * flight is also released.
     */
    private boolean bindRequested = false;
    /**
     * These four flags decide which set-as and share entries onCreateItemContextMenu adds and
     * which groups onContextItemSelected acts on; with the initial values here the ringtone,
     * notification and alarm entries are left out and share is added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * True when the playlist comes from the playlist manager's load or expand path rather than
     * being built directly in onCreate; it decides whether onStop saves the playlist file and
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should appear once the refresh menu item exists;
     * showRefreshProgress clears it again when it can expand the item at once, and it is saved in
     * the instance state.
     */
    private boolean progressRunning;
    /**
     * Next visibility the blink runnable applies to the time view; flipped on every tick.
     */
    private boolean progressVisible = false;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate when the playlist is
     * expandable and restored from the instance state.
     */
    private boolean refreshNeeded;
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264101_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TAG;
    }

    /**
     * Shared by all instances because it is static; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates: the title, the time text, the seek bar, the
     * play and pause buttons and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while the service holds another playlist, so a different
            // list playing elsewhere never changes this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a state name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button before sound starts, stops any paused-state
                    // blinking with the time view left visible, and resets the position display to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // progressBar is looked up again here because onStop sets it to null, and
                        // a Stopped broadcast can arrive before anything else has found it.
                        if (progressBar == null)
                            progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The "no track" text is left in place; any other title is blanked, so a
                        // stopped player shows an empty title rather than the last song.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // refreshPlaybackUi reads the title and position from the service and
                        // restarts the once-a-second progress updater while audio plays.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinker, which toggles the
                        // time view's visibility on each tick until another state stops it.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                }
                // The rows are redrawn after every state change so the adapter can reflect the new
                // playback state of the current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text from the SEEK_POSITION extra (0 when
                // missing); the seek bar is only moved when it has been found.
                if (progressBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text shows the "no track" string; otherwise,
                // while the service is stopped and the title is not already "no track", the new
                // text is blanked so the stopped display stays empty.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // A reported error message replaces the title; without the extra the title is left
                // as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the shown
     * playlist and is handed to the service when appropriate, a failed load starts an expansion,
     * and an error while expanding hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, because isSameAs has to compare against
                // the list shown until now; it is also true when the service holds no playlist at
                // all.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is carried over from the list shown until now. Shuffle mode is
                // carried over through getPlaylistMode.
                Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                // The loaded list comes through a static handoff in the manager rather than
                // through the intent; savePlaylistFile and expandPlaylist fill the same slot with
                // setLoadedPlaylist.
                Playlist newList = Radio264101_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    // applyLoadedPlaylist runs while the playlist field still holds the old list,
                    // which it needs in order to decide whether the service's list may be
                    // replaced.
                    applyLoadedPlaylist(newList);
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    setupPlaylistAdapter();
                    // The newly loaded list is written back right away, so the carried-over repeat
                    // and shuffle modes are stored with it.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the same value this activity sends as the PLAYER_TYPE
                        // extra in onStart, onClick and the context menu.
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blinker, so a service already paused on
                    // this list gets it started here.
                    if (audioService != null && isPlayingThisPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused && progressBlinker != null)
                            progressBlinker.start();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: the playlist is rebuilt from the resource arrays by an
                // expansion, which also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded branch, except that no save is requested here
                // (expandPlaylist asks the manager to save after expanding) and the playback UI is
                // not refreshed; the spinner is hidden whether or not a list arrived.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist newList = Radio264101_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    applyLoadedPlaylist(newList);
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    setupPlaylistAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; of
                    // the three cases, only ERROR_EXPANDING changes the UI.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each tracked cache entry in line with the
     * files on disk and with the service's playback state, returning whether any entry changed.
     * The activity field must be assigned before execute, because doInBackground dereferences it
     * first.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio264101 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both the playlist and the cache service are required; without the cache service
            // there are no entries to reconcile.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Queued downloads are only started while NetworkState.isWifiConnected returns
                // true; the other corrections run regardless of the network.
                boolean playbackAllowed = NetworkState.isWifiConnected();

                if (activity.audioService != null) {
                    // When the service plays another list, pItem is the empty item, so no row
                    // counts as current and no playing status is assigned.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem pItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(pItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An available entry whose file has vanished is marked
                                // unavailable; for example, a deleted cache file flips available
                                // from true to false on the next pass.
                                if (cacheItem.available) {
                                    // An available entry loses availability when
                                    // its file is gone from disk.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setAvailable(uri, true);
                                    else activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items start downloading only when they are downloadable
                                // and not live streams. PLAYING or STREAMING entries for any item
                                // other than the service's current one are set to STOPPED, so a
                                // stale playing marker does not survive a track change.
                                if (playbackAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && !(playing && current)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while audio
                            // runs and PAUSED while paused; a stopped service leaves its status as
                            // it is.
                            if (playing && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run: no downloads are started
                    // and no playback statuses are set.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setAvailable(uri, true);
                                    else activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else continue;
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }
            // The boxed result is read back by onPostExecute; true means at least one cache entry
            // was updated.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the list alone, and the adapter is only redrawn when an
            // entry changed.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives AudioService when binding completes, refreshes the controls, then reconciles
     * playlists: a service with no list gets this one, and a service holding a matching list has
     * its object adopted. Any pending autoplay runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is taken from the binder's serviceReference; the null checks that follow
            // cover the case where that reference yields nothing.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist())
                if (audioService.getState() == AudioService.PlaybackState.Paused && progressBlinker != null)
                    progressBlinker.start();

            // With no playlist yet (for example while the manager is still loading) there is
            // nothing to reconcile; setupPlaylistAdapter handles autoplay once the list arrives.
            if (playlist == null || audioService == null)
                return;

            {
                Playlist newList = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this playlist with autoplay
                // switched off, so binding alone starts no playback.
                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(newList)) {
                    playlist = newList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(newList);
                }

                if (autoPlayTrack >= 0) {
                    // The requested track only starts when the service is stopped, or when it is
                    // paused on a different list; for example, autoPlayTrack 2 while the service
                    // plays this list starts nothing, and the request is still cleared.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service; on connect it points the service at the shared cache file, and
     * on disconnect it drops the bound flag and any pending cache request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared file is selected first, and then mergeAndDelete is given the per-activity
            // file name, so the selection is already in place when the merge runs.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Radio264101_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Hands a freshly loaded playlist to the audio service, keeping the current track selected
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens; when the service holds no playlist the
        // new one is simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // Callers run this before the playlist field is replaced, so playlist is still
                // the list shown until now. If the service holds a different list, the new one
                // replaces it only when isSameAs matches; otherwise the method returns and the
                // other playlist is left alone.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;
                    // The index from the service's list is kept when it still points at the item
                    // the service reports. Otherwise the item is looked up in the new list, first
                    // as an item and then by URI; for example, a current item now at row 6 gives
                    // 6, and one not found gives -1, which leaves the new list's index unchanged.
                    int trackIndex = current.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                        } else trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The service's state is copied into the list so that savePlaybackState later
                // stores what the service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service's list matches the old playlist; in that case no
            // current index is carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when there is no cache service or the file name is null or empty; otherwise it checks
     * the path the cache service reports for that name on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Each tick flips the time view between visible and invisible; it is started on pause, and
     * every stop in this class also sets the view back to VISIBLE so it does not freeze hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread; the track info callbacks post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and the time text, then reposts itself after
     * 1000 ms while the service is playing, so the chain ends on its own once playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                int progress;
                if (progressBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000);
                } else {
                    progress = audioService.getPosition();
                    if (progress != -1) setCurrentTimeText(TimeFormatter.format(progress));
                    else setCurrentTimeText("0:00");
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Requests playback of track 0 once both the playlist and the service are present; onCreate
     * resets it, and the autoplay paths clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The sequence is: the base setup runs, then the controls are inflated and wired, the list
        // is prepared, saved dialog and menu state is restored, and finally the playlist is loaded
        // or built.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264101_activity_title);

        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            // setInflatedId(-1) keeps the inflated layout's own root id; a null inflation result
            // hides the stub.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(-1);
            View inflated = controlStub.inflate();
            if (inflated == null)
                controlStub.setVisibility(View.GONE);
        }

        // Each control found is routed to onClick; buttons missing from the layout are skipped.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationNames.getDefaultStationId(this);

        // This local is true when track info was showing or a lookup was pending, and it decides
        // the maximum age passed to loadPlaylist below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also refreshes statusText and the title
            // view together.
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // The launch extras are only read on a fresh start, so a recreation after rotation does
        // not replay the autoplay request.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);

            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is requested from the saved file, and
        // any other playlist is built here from the resource arrays and shown at once.
        if (!Radio264101_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264101_track_types, R.array.Radio264101_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally the saved list may be up to 86400000 ms (24 hours) old; when track info
                // was showing or pending, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio264101/radio_playlist_395821_432666_264101";
                // The expander reads the file, title, description and type arrays; name and id
                // match those used in expandPlaylist, so both paths produce lists with the same
                // identity fields.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio264101_track_files, R.array.Radio264101_track_titles, R.array.Radio264101_track_descriptions, R.array.Radio264101_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                setupPlaylistAdapter();
             }
         } else {
             // The manager is busy, so results will arrive through PlaylistManagerReceiver; on a
             // fresh start the expandable and refresh flags are recomputed, and the spinner is
             // shown if an expansion is running.
             if (savedInstanceState == null) {
                 playlistExpandable = Playlist.isExpandable(this, R.array.Radio264101_track_types, R.array.Radio264101_track_files);
                 refreshNeeded = playlistExpandable;
             }
             if (Radio264101_PlaylistManager.isExpanding(this)) {
                 showRefreshProgress();
             }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        {
            LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(this, adLayout);
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Passing -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * For the track info dialog it fills each section from the trackInfo fields, hiding the
     * heading, line and text of any empty field; for the progress dialog it starts the metadata
     * lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not meant to be showing or when its view has
            // not been inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            // The same pattern repeats for artist, album, year, stream statistics and description:
            // a non-empty value shows all three views, and an empty one hides them.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    // The scroll position is applied in a posted runnable, after the text has been
                    // laid out, so that the restored offset can be reached.
                    if (scrollView != null)
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live stream metadata is fetched unless this URI equals lastBadHtml, in which
                // case an empty status is shown at once; a failed fetch records the URI so the
                // next request for it skips the lookup.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus trackInfo) {
                                Radio264101.this.showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void trackInfoNotAvailable(AudioItem audioItem) {
                                lastBadHtml = item.uri;
                                Radio264101.this.showTrackInfo(item, StreamStatus.empty());
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(item, callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else showTrackInfo(item, StreamStatus.empty());
                } else {
                    pendingTrack = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void showTrackInfo(AudioItem trackItem, StreamStatus trackInfo) {
                            Radio264101.this.showTrackInfo(trackItem, trackInfo);
                        }

                        @Override
                        public void trackInfoNotAvailable(AudioItem trackItem) {
                            Radio264101.this.showTrackInfo(trackItem, StreamStatus.empty());
                        }
                    };
                    // Asset files are opened relative to the playlist folder; for example, folder
                    // "music" and URI "a.mp3" open "music/a.mp3". An IOException clears the
                    // pending lookup and removes the progress dialog through the handler.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(item, callback);
                        pendingTask = task;
                        try {
                            String file = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName))
                                file = folderName + "/" + file;
                            task.execute(getAssets().openFd(file));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                        }
                    } else {
                        // Any other item that is neither a live stream nor an asset has its
                        // metadata read from its URI.
                        UrlMetadataTask task = new UrlMetadataTask(item, callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Asks the playlist manager service to load "Radio264101_playlist.json" with the given maximum
     * age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.action.LOAD", null, this, Radio264101_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio264101_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the dialog has been created once.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be visible; dismissing or cancelling the dialog
     * clears it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; it is saved in the instance state so the lookup restarts
     * after recreation, and it is cleared once a result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream for which no metadata could be obtained; isNewBadHtml compares
     * against it.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Pressing OK or cancelling clears showingTrackInfo, so a later recreation does
                // not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears its state;
                // without a pending task the cancel does nothing further.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * False for a null URI or for the URI recorded in lastBadHtml; true otherwise.
     */
    boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the track info fields before a new track's values are set.
     */
    void resetTrackInfoFetch() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * The lookup is over: clears the task and track so the finished request is neither saved in
     * the instance state nor cancelled by the progress dialog.
     */
    void updateLastTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * New track info starts at the top of the dialog's scroll view.
     */
    void showTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler so the dialogs
     * are only touched on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String stats = "";
                    // Compared by identity with the shared empty instance. Any other StreamStatus
                    // fills the stream statistics.
                    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // A song title from the stream is appended to the item title after a blank
                        // line; otherwise the item title is used alone.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle(); // Title + song name
                        else
                            trackInfoTitle = item.title;
                        // The statistics are one line each: online or offline (any non-zero online
                        // value counts as online), current and unique listeners, peak, maximum and
                        // bitrate.
                        stats = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else
                        trackInfoTitle = item.title;
                    // Without stream metadata stats stays empty, which hides the statistics
                    // section in onPrepareDialog.
                    trackInfoShoutcast = stats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so that onPrepareDialog fills the views
                    // instead of returning early.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Creates the adapter or hands it the new list, restores the scroll position saved by
     * savePlaybackState, and then runs any pending autoplay once the service is present.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264101));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // The saved "listIndex" defaults to row 0 when nothing has been stored yet.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads as stopped, or else paused on a different
            // list; a service playing or paused on this list is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                playTrack(0);
        } else return;
        autoPlayPending = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when there is a
     * playlist, its player state name and current index, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences.Editor editor;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
                editor = settings.edit();
            else
                editor = null;

            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, kept apart from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode takes priority; otherwise it falls back to the playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws when the saved name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlaybackPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's list (often the same object), stores
     * it under "PLAYLIST_MODE", and shows the message only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        if (audioService != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null)
                current.shuffleMode = mode;
        }
        SharedPreferences settings = getPlaybackPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through its own setter, while the playlist field is updated
     * directly; the mode is also stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences settings = getPlaybackPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps the list position and player state even when the activity is
        // then destroyed without onStop.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status re-runs the
        // expansion, a SAVED status reloads with the 24 hour maximum age, and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio264101_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is only written when a lookup is running, so onCreate finds null
        // otherwise.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is stored both in the bundle and in trackInfoScrollY, so a later
        // onPrepareDialog in the same instance uses it too.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
                outState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollview.getScrollY());
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }
        if (id != -1)
            return getString(id);
        throw new IllegalArgumentException("Invalid type: " + type);

    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isTelephonyPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid row with an item, not
     * a live stream, and phone capability for the ringtone type. Only when all pass is
     * SetRingtoneService started with the item, the folder and the type.
     */
    private void setAsRingtone(final int pos, final int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null)
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyPhone() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always true below API 23; from API 23 it depends on the app's write-settings grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // type is the request code: 1 ringtone, 2 notification sound, 3 alarm sound
    private void checkPermissionThenSetAs(final int type, final int pos) {
        // Stored first because the permission request and the rationale dialog both finish
        // asynchronously, in onRequestPermissionsResult or in the dialog listeners.
        pendingRequestCode = type;
        pendingPermissionPosition = pos;

        if (ContextCompat.checkSelfPermission(Radio264101.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio264101.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the set-as type (1 to 3), so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for. The row position comes back through pendingPermissionPosition.
                                ActivityCompat.requestPermissions(Radio264101.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                });
            } else {
                // Without a rationale the permission is requested directly, with the set-as type
                // as the request code.
                ActivityCompat.requestPermissions(Radio264101.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the storage permission already granted, types 1 to 3 map to ringtone,
            // notification and alarm; any other value only resets the pending fields.
            switch (type) {
                case 1:
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the set-as types; a denial or an empty result does nothing, and the
     * pending fields are reset in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Opens the system write-settings page for this package; the result returns to
     * onActivityResult under SHOW_SETTINGS_PAGE_FOR_RESULT, where the chain continues with the
     * storage permission check.
     */
    private void checkSettingsPermissionThenSetAs(final int type, final int pos) {
        pendingRequestCode = type;
        pendingPermissionPosition = pos;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                        startActivityForResult(intent, SHOW_SETTINGS_PAGE_FOR_RESULT);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    private static final int SHOW_SETTINGS_PAGE_FOR_RESULT = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SHOW_SETTINGS_PAGE_FOR_RESULT:
                // After the settings page the grant is re-checked; when it was given and the
                // pending row and type survived, the flow goes on to the storage check, otherwise
                // it is abandoned.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionPosition != -1)
                        checkPermissionThenSetAs(pendingRequestCode, pendingPermissionPosition);
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * False without a service or a playlist; true when the service's list isSameAs the one shown
     * here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled so its callback does not post dialog changes into a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Does nothing unless the service plays this list. The title is only re-read when titleView is
     * null, as after onStop or playTrack, and the progress updater is removed before being
     * reposted so that only one repeating chain runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound only once per start; PLAYER_TYPE 3 travels with the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Use this to receive messages from the service

            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            // Each receiver is registered only when not already present, and onStop unregisters it
            // and sets it to null so the next onStart registers a fresh one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date with a service bound in an earlier start, before any new
        // broadcast arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, to avoid queueing a second write behind it.
        if (playlistExpandable && !Radio264101_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while a bind is only requested as well as when it has completed releases the
        // connection in both cases.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (progressBlinker != null)
            progressBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The cached title view and seek bar are dropped so they are looked up again after
        // restart, which also makes refreshPlaybackUi re-read the title.
        titleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    /**
     * The intent only carries the file name; the list itself is passed through the manager's
     * static setLoadedPlaylist slot before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.action.SAVE", null, this, Radio264101_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio264101_playlist.json");
        Radio264101_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // An empty list with the same name, source, modes and id as in onCreate is placed in the
        // manager's slot, and the resource array ids are sent so the manager can fill it and save
        // it after expanding.
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio264101.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264101_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio264101/radio_playlist_395821_432666_264101";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist newList = expander.build();
        Radio264101_PlaylistManager.setLoadedPlaylist(newList);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264101_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264101_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264101_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264101_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio264101_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * When the menu has not been created yet, progressRunning stays true and onCreateOptionsMenu
     * calls this again once the refresh item exists.
     */
    private void showRefreshProgress() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            progressRunning = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareVisible) {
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

        // The refresh item is kept only when refreshNeeded, and a spinner requested before the
        // menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshProgress();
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
        boolean handled = false;
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh stores the list position first, then starts a new expansion, which shows
                // the spinner.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // The share text prefers the service's now-playing text plus the URI of a
                // non-asset item, then the playlist's current item, and finally the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && !currentItem.isAsset()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // stationId is the station index chosen in onCreate.
                    String name = StationNames.getName(this, stationId);
                    message = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item is also passed to the superclass
            // after the mode has been set.
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled)
            if (!super.onOptionsItemSelected(item))
                return false;
        return true;
    }

    /**
     * statusText is updated even when the view cannot be found, so the title still survives
     * recreation through the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The time view is looked up lazily, and nothing is written while it is missing from the
     * layout.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing only counts for this list; exactly one of the play and pause buttons is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // A background of -1 leaves the control bar's color unchanged, while the text color is
        // always passed on, with -1 meaning the theme's color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor) {
        // With -1 the icon color comes from the toolbar theme's text color, and stays at its
        // previous value when no theme is set; the tint is then derived from the theme's accent
        // color.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarIconColor = textColor;
            }
        } else {
            toolbarIconColor = textColor;
        }

        toolbarTint = toolbarIconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarIconColor);
        }

        // The icon color is applied to the play, pause and stop icons and to the title and time
        // text, so they match the toolbar.
        ImageView v = findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(toolbarIconColor);
        tv = findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(toolbarIconColor);

        v = (ImageView) findViewById(R.id.stop);
        if (v != null)
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service is playing this list, the previous action goes to the service;
            // otherwise only the local selection moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved or derived
            // mode.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // The group id encodes the action and the item id the row, which onContextItemSelected
        // reads back; the track info entry is only added when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && isTelephonyPhone())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 and any unknown group go to the superclass; every group handled here
        // returns true.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // The set-as groups first need the write-settings grant; when it is missing
                    // they go through the settings page before the storage permission is checked.
                    if (ringtoneAllowed)
                        if (canWriteSettings())
                            checkPermissionThenSetAs(1, itemId);
                        else
                            checkSettingsPermissionThenSetAs(1, itemId);
                    break;
                case 2: // notification
                    if (notificationAllowed)
                        if (canWriteSettings())
                            checkPermissionThenSetAs(2, itemId);
                        else
                            checkSettingsPermissionThenSetAs(2, itemId);
                    break;
                case 3: // alarm
                    if (alarmAllowed)
                        if (canWriteSettings())
                            checkPermissionThenSetAs(3, itemId);
                        else
                            checkSettingsPermissionThenSetAs(3, itemId);
                    break;
                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String message = buildNowPlayingText(shareItem);
                                // An item that yields no text falls back to the station name, as
                                // in the options menu share.
                                if (message.length() == 0) {
                                    String name = StationNames.getName(this, stationId);
                                    message = getString(R.string.listening_to, name);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Storing the item and opening the progress dialog is enough to start
                            // the lookup, because onPrepareDialog runs it.
                            pendingTrack = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // download and play when cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator.next keep the play
                            // PendingIntent and the nested load PendingIntent distinct; the play
                            // intent carries the playlist id, manager prefix and title, so the
                            // service can rebuild the list when the download finishes.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio264101_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                            Intent loadIntent = Radio264101_PlaylistManager.getLoadIntent(this, "Radio264101_playlist.json");
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // The download runs through the bound cache service when one is
                                // present, and otherwise through a DOWNLOAD intent with the same
                                // autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 14: // start service
                case 15: // stop service
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 12: // add to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Only downloadable items that are not live streams are queued,
                                // either directly or through a DOWNLOAD intent with autoplay off.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri);
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // remove from cache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cachedItem = playlist.getItem(itemId);
                        if (cachedItem != null)
                            audioCacheService.deleteCachedFile(cachedItem.uri);
                    }
                    break;
                case 16:
                    // Pause and stop apply only when the service plays this list and the row is
                    // its current item.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop service
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: {// clear progress
                    boolean cleared = false;
                    if (audioService != null && playlist != null) {
                        boolean selectionIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        // For the current item of this list, playback is stopped before the stored
                        // progress is set to 0; for any other row only the progress is reset. Both
                        // need the cache service, and the rows are redrawn only when something was
                        // cleared.
                        if (selectionIsCurrent && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            cleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19: {// delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The cached file is deleted directly when the cache service is bound,
                            // and otherwise through a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else return super.onContextItemSelected(item);
        return true;
    }

    /**
     * Selects the row in the playlist, then, when the adapter has an item there and the service is
     * present, hands the list over and starts playback at that index. If not yet bound, the play
     * intent is reused for binding; otherwise the controls are refreshed, with titleView reset so
     * the title is re-read.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio264101.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the URI for
     * non-asset items; for example, title "Song", artist "A", no album, year "1999" and URI "u1"
     * give "Song (A, 1999) u1". An item without a title falls back to its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {

        String details = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String by = item.artist;
                String ofAlbum = item.album;
                String ofYear = item.year;
                boolean haveBy = by != null && by.length() > 0;
                boolean haveOf = ofAlbum != null && ofAlbum.length() > 0;
                boolean haveYear = ofYear != null && ofYear.length() > 0;
                if (haveBy || haveOf || haveYear)
                    title += " (";
                if (haveBy) {
                    title += by;
                    if (haveOf)
                        title += ", " + ofAlbum;
                    if (haveYear)
                        title += ", " + ofYear;
                } else if (haveOf) {
                    title += ofAlbum;
                    if (haveYear)
                        title += ", " + ofYear;
                } else if (haveYear)
                    title += ofYear;
                if (haveBy || haveOf || haveYear)
                    title += ")";
                if (!item.isAsset()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                details = title;
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    details = item.uri;
            }
        }
        // The result is wrapped in the listening_to format, or empty when details is empty.
        return details.length() > 0 ? getString(R.string.listening_to, details) : "";
    }
}
