/*
 * Shows a playlist in a RecyclerView and drives AudioService with started-service intents for
 * play, pause, stop, skip and row commands. A non-expandable playlist is built at once from
 * resource arrays. An expandable one is loaded or expanded by Radio73417_PlaylistManager, which
 * returns it through a static shared slot and a local broadcast that PlaylistManagerReceiver
 * handles. onStart binds the service and registers the receivers, and onStop undoes both, so
 * AudioServiceReceiver updates the controls only in between and only while the service holds an
 * equal playlist. Track details flow from a progress dialog (id 3) that starts a lookup to an info
 * dialog (id 2).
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev432666.app395821.Salsa.radio.AudioService.PlaybackState;
import com.mivorio.dev432666.app395821.Salsa.radio.CacheItem.CacheState;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.AdvanceReason;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.RepeatMode;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own play, pause and stop buttons, and to row clicks and row context menus raised
 * by PlaylistAdapter. The context menu item ids it builds are playlist indexes.
 */
public class Radio73417 extends MivorioActivity
implements View.OnClickListener,
           PlaylistAdapter.ItemClickListener,
           PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;

    /**
     * One checker is shared by every instance; isParentReachable asks it about this activity with
     * the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. It can be replaced by the service's equal instance on connect, or by the
     * manager's shared playlist after a load or expand. The adapter, the service and savePlaylist
     * all read this field, so after swapping it the adapter must be given the new list as well.
     */
    private Playlist playlist;

    /**
     * Set from the binder on connect and cleared only in onDestroy, so it can still point at the
     * service while serviceBound is false after a disconnect.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheLoader;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceStarting is raised when bindService is requested and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * which keeps one bind per start and stop pair.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * Background cache check that onStop cancels; its onPostExecute skips the redraw once
     * cancelled.
     */
    private CacheSyncTask cacheTask;

    /**
     * Turns AudioService broadcasts into changes of the title, time text, seek bar, play or pause
     * button and the blinking time view. Every action is dropped when the service's playlist
     * differs from the shown one, so playback of another list never alters these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            // STATE_CHANGED always ends with a full row redraw, so each row's play state matches
            // the new service state.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // STATE must carry the name of a PlaybackState constant. Enum.valueOf throws on null
                // or on an unknown name.
                switch(PlaybackState.valueOf(state)) {
                // Preparing shows the service's now-playing text and the pause button at once, and
                // resets the seek bar and time to zero, so a new track starts from a clean
                // progress display before any POSITION_CHANGED arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Playing refreshes title and time from the service through updateNowPlaying,
                // which also restarts the once-a-second progressUpdater, and ends any blinking
                // left over from a pause.
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused leaves the last position on screen and makes the time view blink through
                // progressBlinker until another state stops it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                case Stopped:
                    // onStop clears seekBar, so it is looked up again here before being reset.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // statusText holds the last title passed to setTrackTitle. A stopped player
                    // blanks the title, except when it already reads the no_track text, which then
                    // stays on screen.
                    if (statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // recyclerView is assigned in onCreate and must exist here; the receiver is only
                // registered later, in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, default 0, goes to the seek bar when one is bound and
                // always to the time text through TimeFormatter; without a seek bar only the text
                // changes.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A real text is replaced by an empty
                // title while the service is stopped and the current title isn't no_track,
                // matching the blanking done for a Stopped state, so a late text broadcast doesn't
                // bring the old title back.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                           audioService.getState() == PlaybackState.Stopped &&
                           statusText != null &&
                           ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of loadPlaylist, expandPlaylist and savePlaylist. The new list itself
     * doesn't travel in the intent; it is read from Radio73417_PlaylistManager.getSharedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Callback for loadPlaylist()
                boolean autoPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));

                // Defaults
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The repeat mode comes from the list being replaced, OFF when unknown, and the
                // shuffle mode from getPlaylistMode. Both are read before the swap so the loaded
                // list inherits the modes the user had, not the ones stored with it.
                ShuffleMode shuffleMode = getPlaylistMode();

                // autoPlay, computed above against the old list, is true when the service has no
                // playlist or an equal one; only then is the new list pushed to the service below.
                Playlist newList = Radio73417_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    // Must run while playlist still holds the old list, because
                    // syncServicePlaylist compares the service's list with it to decide whether to
                    // move the new list's current index onto the playing track.
                    syncServicePlaylist(newList);
                    playlist = newList;

                    // These assignments overwrite whatever modes were stored with the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();

                    // Writes the list back through the manager with the modes just applied; the
                    // PLAYLIST_SAVED callback that follows changes nothing here.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes title, time and buttons for the new list; a paused track resumes
                    // blinking, as it does after binding.
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() &&
                            audioService.getState() == PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Callback for loadPlaylist() when there is no saved playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Callback for expandPlaylist()
                boolean autoPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));

                // Same adoption as for PLAYLIST_LOADED, but without savePlaylist, since
                // expandPlaylist already asks the manager to save after expanding.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio73417_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    syncServicePlaylist(newList);
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list arrived, so the refresh spinner started by
                // expandPlaylist stops here in both cases.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Callback for savePlaylist()
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must hold a PlaylistStatus constant name, or valueOf throws. Only an
                // expand error stops the refresh spinner, since only expandPlaylist starts it.
                String status = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    // Expanding
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    // Loading
                    case ERROR_LOADING:
                        break;
                    // Saving
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Compares each playlist row's cache record with the files on disk and with the service's
     * playback, updating records in the cache service off the main thread. It then redraws the
     * rows on the main thread if anything changed. The radio field must be set before execute,
     * because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio73417 radio;

        @Override
        protected Boolean doInBackground(Object[] ignored) {
            // Becomes true on any record update; onPostExecute uses it to skip redraws when
            // nothing changed.
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Queued downloads start only while on Wi-Fi; the rest of the check runs on any
                // network.
                boolean downloadEnabled = NetworkState.isWifiConnected();
                if (radio.audioService != null) {
                    boolean playingThisList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another list is playing, an empty item stands in, so isSameAs is
                    // false for every row and no row is treated as playing.
                    AudioItem playingTrack = playingThisList ?
                        radio.audioService.getCurrentItem() : AudioItem.empty();
                    // The row count is taken once. Each pass rechecks cancellation, so onStop can
                    // end the loop early, returning whatever has changed so far.
                    int trackCount = radio.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            return changed;
                        }
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            // itemPlaying marks the row of the service's current item. It is used
                            // both to clear stale PLAYING and STREAMING states and to set the
                            // current row's state further down.
                            boolean itemPlaying = item.isSameAs(playingTrack);

                            // Check if existing items marked as available are still actually
                            // available
                            if (radio.audioCacheService.isTracked(url)) {
                                // Only URLs the cache service tracks have a record. Untracked rows
                                // skip the file checks but can still get a playing state further
                                // down.
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                // An item marked available stays so only if it has a file name
                                // and that file exists. Any failure marks it
                                // unavailable.
                                if (cacheItem.available) {
                                    boolean wasCached = true;
                                    if (radio.audioCacheService != null && cacheItem != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (! file.exists()) {
                                                wasCached = false;
                                            }
                                        }
                                        else {
                                            wasCached = false;
                                        }
                                    }

                                    // Clearing availability counts as a change, so the row is
                                    // redrawn afterwards.
                                    if (! wasCached) {
                                        // If not, make it non-cached
                                        radio.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Check if this Downloaded item is no longer actually
                                    // downloaded
                                    boolean isCached = true;
                                    // A DOWNLOADED record that isn't yet available is settled by
                                    // the same file check. An existing file makes it available,
                                    // and a missing file or empty name resets it to NONE. Either
                                    // outcome counts as a change.
                                    if (radio.audioCacheService != null && cacheItem != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (! file.exists()) {
                                                isCached = false;
                                            }
                                        }
                                        else {
                                            isCached = false;
                                        }
                                    }

                                    if (isCached) {
                                        // If it is downloaded, make it available
                                        radio.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        // If it's not cached after all, set it to removed
                                        radio.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read after the checks above, from the same record
                                // object, and drives the queue and playback updates that follow.
                                CacheState state = cacheItem.state;
                                // Example: a QUEUED row while on Wi-Fi starts a download only if
                                // the item is downloadable and not a live stream. Off Wi-Fi, or
                                // for a live stream, the QUEUED state stays as it is.
                                if (downloadEnabled && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                }
                                // Items still marked as playing that aren't playing any more
                                else if (state == CacheState.PLAYING ||
                                         state == CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // when this list isn't the one playing or the row isn't the
                                    // current item.
                                    if (! playingThisList || ! itemPlaying) {
                                        radio.audioCacheService.setStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set the state for the currently playing track
                            if (playingThisList && itemPlaying) {
                                // The current row gets STREAMING or PLAYING while the service
                                // plays, and PAUSED while it is paused; a stopped service leaves
                                // the record untouched here.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service there is no playing row, so this pass runs only
                    // the same file checks on tracked rows.
                    int trackCount = radio.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            return changed;
                        }
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    boolean isCached = true;
                                    if (radio.audioCacheService != null && cacheItem != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (! file.exists()) {
                                                isCached = false;
                                            }
                                        }
                                        else {
                                            isCached = false;
                                        }
                                    }

                                    if (! isCached) {
                                        radio.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean isCached = true;
                                    if (radio.audioCacheService != null && cacheItem != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (! file.exists()) {
                                                isCached = false;
                                            }
                                        }
                                        else {
                                            isCached = false;
                                        }
                                    }

                                    if (isCached) {
                                        radio.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // After a cancel, AsyncTask calls onCancelled instead of this method, so the check
            // only covers a cancel that arrives in between. A false result skips the redraw.
            if (! isCancelled()) {
                if (changed && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Mirrors the last title set through setTrackTitle even while no title view is bound. It is
     * saved in the instance state and compared with no_track by the receiver.
     */
    private String statusText;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one showing instead of queueing another.
     */
    private Toast toast = null;

    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Each flag decides both whether onCreateItemContextMenu adds the entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * These two fields remember a sound request while permission prompts are open; -1 in either
     * means no request. The type is 1, 2 or 3, as in the context menu groups, and it also serves
     * as the runtime permission request code.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    private boolean shareVisible = true;

    /**
     * Flipped on each progressBlinker tick; the time view is shown when the value was true before
     * the flip.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there; lookup
     * callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();

    // Info dialog
    private View trackInfoView;
    /**
     * The fields below fill dialog 2 in onPrepareDialog. They are written to and read from the
     * instance state, so an open info dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel. It also makes
     * onCreate load the saved playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. It is saved under GettingTrackInfo, so a recreated
     * progress dialog can start the lookup again in onPrepareDialog. It is cleared when the lookup
     * ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL whose stream status lookup last failed. hasNewHtml then skips the network request for
     * that URL and the empty info is shown at once.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that the manager loads or expands. It decides
     * whether onStop saves, whether onRestart refreshes and whether the refresh action appears.
     */
    private boolean playlistExpandable;

    /**
     * Cleared in onCreate. While it is true, binding or refreshing the list plays track 0 once.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    /**
     * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * starts the animation then. It is also saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the menu; it is set for expandable lists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    // Window rotation handling
    private int rotation = -1;

    /**
     * Request code of the write-settings screen; onActivityResult matches it.
     */
    private static final int REQUEST_CODE_CANWRITESETTINGS = 50;
    /**
     * Holds -1 until onCreate picks the default station. The station's name fills the share text
     * when no track text is available.
     */
    int stationId = -1;
    /**
     * Row to play once the service is ready, taken from the AutoPlayTrack extra of a fresh start;
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // the null checks below cover an empty reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist checks, so the controls reflect the service
            // even while the list is still loading.
            updateNowPlaying();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() &&
                    audioService.getState() == PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // If the playlist isn't loaded yet, we can't do anything
            if (playlist == null || audioService == null) {
                return;
            }

            // See if the service has a playlist we can just adopt
            Playlist svcPlaylist = audioService.getPlaylist();
            // An empty or missing service list is replaced by ours without starting playback. The
            // service's own list is adopted only when it is non-empty and equal to ours.
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
                // Nope, just give it what we have
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(svcPlaylist)) {
                // The service had an equivalent playlist, so just adopt that one
                playlist = svcPlaylist;
                // Adopting the service's instance means shuffle, repeat and current index changes
                // made here apply to the very list the service plays, and the adapter is pointed
                // at it too.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(svcPlaylist);
                }
            }

            // Any autoplays?
            if (autoPlayTrack >= 0) {
                // A row from the launch intent takes precedence over autoPlayFirst. Both flags are
                // cleared, so the start happens once.
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes and audioService keeps its reference; playTrack binds again
            // when it sees serviceBound false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73417_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. start is called when playback
     * pauses. Every stop in this file is followed by making the view visible, since a stop can
     * land on an invisible tick.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Pulls the position from the service and reposts itself every 1000 ms while the service
     * plays, so the chain ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Time update should continue when service is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                // Time update should continue when service is playing
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio73417_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored. Play, pause and stop go to the service. Previous and next go to
        // the service only when it plays this list; otherwise they just move this list's
        // selection.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list before each play, so pressing play always starts
                    // from the shown list, at its current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                                        (playlist != null ?
                                         playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",
                                        3);
                    startService(playIntent);

                    // Analytics
                    String event = Radio73417.getAnalyticsEvent();
                    String eventDetail = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Send pause intent
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service isn't playing this list, previous moves only the local
                // selection and redraws the rows; without a list it shows error_no_playlist.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Example: with a different list playing, next only advances this playlist's
                // current index with reason MANUAL and redraws; nothing starts playing until play
                // is pressed.
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL,
                // including null, switches to SEQUENTIAL.
                ShuffleMode mode = getPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, counting a missing list or
                // mode as OFF. For example, ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                switch (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu for list items
        int index = item.getItemId();
        // Item ids are playlist indexes and group ids select the action, matching the entries
        // added in onCreateItemContextMenu. An item without an id goes to the superclass.
        if (index != View.NO_ID) {
            switch (item.getGroupId()) {
            // Ringtone
            case 1:
                // A disabled entry breaks out of the switch and still returns true at the end, as
                // do the other cases that break.
                if (! ringtoneAllowed) {
                    break;
                }
                // Setting a sound needs the system write-settings permission first. When it is
                // granted, the storage check follows; otherwise the settings screen is requested
                // and onActivityResult resumes the request.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
                return true;
            // Notification
            case 2:
                if (! notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
                return true;
            // Alarm
            case 3:
                if (! alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
                return true;
            // Share
            case 4: {
                if (! shareAllowed) {
                    break;
                }

                Intent intent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // buildNowPlayingText returns an empty string for an item with neither
                        // title nor URL; the share then falls back to listening_to with the
                        // station name.
                        String txt = buildNowPlayingText(item2);
                        if (txt.length() == 0) {
                            txt = getString(R.string.listening_to,
                                            StationNames.getName(this,
                                                                  stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, txt);
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            }
            // Info; the track info is fetched when the progress dialog is prepared
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // onPrepareDialog for id 3 reads pendingItem to choose and start the
                        // lookup, so it must be set before showDialog.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download and play
            case 11: {
                // Download and play: the cache service is given a PendingIntent that starts
                // AudioService with this row's index once the download completes. That
                // PendingIntent also carries a nested PendingIntent that loads
                // Radio73417_playlist.json through the manager.
                if (playlist == null) {
                    break;
                }
                AudioItem item2 = playlist.getItem(index);
                // Rows that can't be downloaded, and live streams, break here without any message.
                if (item2 == null || ! item2.isDownloadable() || item2.type.isLiveStream()) {
                    break;
                }

                // A fresh request code keeps this PendingIntent distinct from earlier ones, since
                // PendingIntents that differ only in their extras are otherwise matched as the
                // same one.
                int requestCode = IdGenerator.next();

                Playlist curPlaylist = playlist;
                String title = item2.title;

                // The autoplay intent is for after the download is complete
                Intent autoPlayIntent =
                    new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                               null,
                               this,
                               AudioService.class);
                autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
                autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                if (curPlaylist != null) {
                    autoPlayIntent.putExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", curPlaylist.id);
                }
                autoPlayIntent.putExtra(
                    "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio73417_PlaylistManager.getActionPrefix());
                if (title != null && ! title.isEmpty()) {
                    autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                }

                // Use the playlist manager intent to load the playlist
                Intent playlistLoadIntent =
                    Radio73417_PlaylistManager.newLoadIntent(this, "Radio73417_playlist.json");
                // The load intent gets its own request code from IdGenerator, for the same reason.
                autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                PendingIntent autoPlayPI = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                // Without a PendingIntent nothing is downloaded; the error toast is shown and the
                // item still counts as handled.
                if (autoPlayPI == null) {
                    Toast.makeText(this,
                                   R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service gets the download directly. Otherwise a DOWNLOAD intent
                // carrying the URI and the autoplay PendingIntent starts the service.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(item2.uri, false, true, autoPlayPI);
                }
                else {
                    Intent downloadIntent =
                        new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                            item2.uri);
                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                            autoPlayPI);
                    startService(downloadIntent);
                }

                // Analytics
                String event = Radio73417.getAnalyticsEvent();
                String eventDetail = getActivityTitleForAnalytics();
                return true;
            }
            // Download
            case 12: {
                // Plain download: the same checks as above but no autoplay. Without a bound cache
                // service, the DOWNLOAD intent sets AUTOPLAY to false.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && ! item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        }
                        else {
                            Intent downloadIntent =
                                new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                                    item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancel download
            case 13: {
                // Cancelling works only through a bound cache service; this case has no intent
                // fallback.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    audioCacheService.cancelDownload(item2.uri);
                }
                break;
            }
            // Play
            case 14:
            case 15: {
                // Both play groups start the row through playTrack, which also makes it this
                // list's current index.
                playTrack(index);

                // Analytics
                String event = Radio73417.getAnalyticsEvent();
                String eventDetail = getActivityTitleForAnalytics();
                return true;
            }
            // Pause playback
            case 16:
                // Pause acts only when the service plays this list and the row is its current
                // index; otherwise it breaks and still counts as handled. Stop below follows the
                // same rule.
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }

                if (playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                       null,
                                       this,
                                       audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            // Stop playback
            case 17:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Reset the stored playback position
            case 18: {
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                boolean changed = false;
                // Example: resetting the playing row stops playback and sets its progress to 0.
                // Resetting any other row only sets its progress to 0, which needs the bound cache
                // service. Rows are redrawn only when something was reset.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index),
                                                              0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index),
                                                          0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete download
            case 19: {
                // A cached file is deleted through the bound cache service, or through a DELETE
                // intent with the row's URI when none is bound.
                if (playlist == null) {
                    break;
                }
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item2.uri);
                    }
                    else {
                        Intent deleteIntent =
                            new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                              item2.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcasts from the services and the manager are registered through this
        // LocalBroadcastManager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73417_activity_title);

        // Inflate the music controls layout
        ViewStub stub = findViewById(R.id.music_controls);

        // The controls layout is put into the stub. With the inflated id set to NO_ID, the
        // inflated root keeps the id it has in radio_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // An inflate that yields no view hides the stub.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Bind the active view elements
        if (playButton == null) {
            // Only the three transport buttons get this activity as their click listener here.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize recycler view and layout manager
        this.recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because the receivers, playTrack and other
        // methods use recyclerView without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Default title ID
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // Handle state restoration
        boolean trackInfoLoading = false;
        // Restores what onSaveInstanceState wrote; the keys, including LastBad7Html, must stay
        // identical on both sides.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");

            pendingItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running; trackInfoLoading then makes the
            // playlist load below accept whatever is on disk.
            if (pendingItem != null) {
                trackInfoLoading = true;
            }
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check Intent
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after a rotation doesn't
        // queue the autoplay row again.
        if (intent != null && savedInstanceState == null) {
            // Auto-play track index passed
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Generate new or load existing playlist
        if (! Radio73417_PlaylistManager.isLoadingOrExpanding(this)) {
            // A load or expand the manager is already running is not repeated; its result arrives
            // through PlaylistManagerReceiver once onStart has registered it. Expandability is
            // decided from the track types and files arrays.
            playlistExpandable =
                Playlist.isExpandable(this,
                           R.array.Radio73417_track_types,
                           R.array.Radio73417_track_files);

            // If the playlist is expandable, we need to do either a load or
            // expand, depending on if there is a saved state. If it's
            // non-expandable, we're safe to just expand from resources.
            if (playlistExpandable) {
                needRefreshAction = true;
                long ttl;
                if (showingTrackInfo || trackInfoLoading) {
                    ttl = 0; // Always load whatever is on disk
                }
                else {
                    // 86400000 ms is 24 hours; it is passed to the manager as the maximum age of
                    // the saved list.
                    ttl = 86400000;
                }
                loadPlaylist(ttl);
            }
            else {
                // Construct the playlist using the PlaylistExpander
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name, source, modes and class-name id set here are the same values
                // expandPlaylist uses, so both paths produce lists with equal identifiers.
                expander.name = "Radio73417/radio_playlist_395821_432666_73417";

                expander = expander.addTracks(this,
                                      R.array.Radio73417_track_files,
                                      R.array.Radio73417_track_titles,
                                      R.array.Radio73417_track_descriptions,
                                      R.array.Radio73417_track_types);
                expander.source  = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from the saved preference, while repeat always starts OFF
                // on this path.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                // Creates the adapter and, if the service is already bound, handles any autoplay.
                refreshPlaylistView();
            }
        }
        else {
            // A load or expand is already running; on a fresh start, work out
            // whether the refresh button should show up.
            if (savedInstanceState == null) {
                // On recreation the saved needRefreshAction and playlistExpandable values are kept
                // instead.
                playlistExpandable =
                    Playlist.isExpandable(this,
                               R.array.Radio73417_track_types,
                               R.array.Radio73417_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand shows the refresh spinner; a running load doesn't.
            if (Radio73417_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Route the volume keys to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad banner
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Window rotation handling
        WindowManager wmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is recorded once, at creation.
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the default toolbar foreground color
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 is the busy dialog shown while details
        // are fetched. The inflated trackInfoView is kept so that onPrepareDialog and
        // onSaveInstanceState can read its fields and scroll position.
        switch (id) {
        case 2:
            trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears the flag, so a later recreation
                            // doesn't show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
        case 3:
            ProgressDialog busyDialog = new ProgressDialog(this);
            busyDialog.setMessage(getString(R.string.getting_track_info));
            busyDialog.setIndeterminate(true);
            busyDialog.setOnCancelListener(
                                           new DialogInterface.OnCancelListener() {
                                               @Override
                                               public void onCancel(DialogInterface dialog) {
                                                   // Cancelling interrupts the lookup and removes the
                                                   // dialog, so a later request creates it afresh. With
                                                   // no task running, the cancel only closes the
                                                   // dialog.
                                                   if (pendingTask != null) {
                                                       pendingTask.cancel(true);
                                                       pendingTask = null;
                                                       pendingItem = null;
                                                       removeDialog(3);
                                                   }
                                               }
                                           });
            return busyDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When share is visible it is always placed on the bar with its icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshItem lets startRefreshAnimation expand its action view; a spinner
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up the ad banner
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled with interruption, and the references to it, its item and
        // the service are dropped before the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled decides whether the superclass also sees the item. The shuffle cases leave it
        // false, so the superclass gets those items as well.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // goto_current_track only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh: {
            // Reload playlist after the current state is saved
            savePlaylistState();
            // The scroll position is stored first so refreshPlaylistView can restore it once the
            // expanded list arrives.
            expandPlaylist();

            // Analytics
            String event = Radio73417.getAnalyticsEvent();
            String eventDetail = getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.repeat_mode_all:
            if (playlist != null) {
                RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                RepeatMode repeat =
                    Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;
        case R.id.share: {
            String text = "";
            // The share text is built from the first source available. It uses the service's
            // now-playing text wrapped in listening_to plus a shareable URL, or else the shown
            // list's current item, or else listening_to with the station name. For example, title
            // T with a shareable URI u gives listening_to(T), a space, then u.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    ! title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null &&
                    item2.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item2.uri;
                }
            }
            else if (playlist != null &&
                       playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            Intent eventIntent = new Intent(Intent.ACTION_SEND);
            eventIntent.setType("text/plain");
            eventIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(eventIntent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current scroll position and playlist state
        savePlaylistState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set. Each
        // section's heading, line and text are shown together when its value is non-empty and
        // hidden together otherwise. An empty title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                    trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title =
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutCastHead =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastText =
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHead != null) {
                        shoutCastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutCastHead != null) {
                        shoutCastHead.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHead =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, once the scroll view has
                        // laid out its new text; only the description section does this.
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. Live streams query the stream status
            // page, assets are read from the APK through a file descriptor, and any other item is
            // read from its URL. Each result handler shown here clears the pending fields and
            // removes this dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Shoutcast stream: query the server status page unless it
                    // already failed for this URL
                    if (hasNewHtml(item.uri)) {
                        // When the URL is the one that last failed, hasNewHtml is false and the
                        // empty info is shown without a request.
                        pendingItem = item;
                        StreamMetadataTask task =
                            new StreamMetadataTask(item, new TrackInfoTask.Callback() {
                                    @Override
                                    public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                        Radio73417.this.showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void trackInfoNotAvailable(AudioItem audioItem) {
                                        // A failed status lookup records the URL, so the next
                                        // request for it skips the network.
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, StreamStatus.empty());
                                    }
                                });
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        // The return skips the non-stream paths below.
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Tags that can't be read come as null.
                            if (info == null) {
                                // Unreadable tags arrive as null and fall back to showing only the
                                // title and description.
                                onTrackInfoFailed();
                                return;
                            }
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            trackInfoTitle = info.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            // Tag data has no stream status, so that section stays hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        public void onTrackInfoFailed() {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    };

                if (item.isAsset()) {
                    // Asset
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String path = item.uri;
                        // A non-empty folder prefixes the asset path, e.g. folder "audio" and
                        // url "x.mp3" open "audio/x.mp3".
                        if (playlist != null && playlist.folder != null &&
                            ! "".equals(playlist.folder)) {
                            path = playlist.folder + "/" + path;
                        }
                        // openFd works only for assets stored uncompressed. Any IOException takes
                        // the catch below, which posts the dialog removal and shows the title-only
                        // info.
                        AssetFileDescriptor asset = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{asset});
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        showTrackInfo(item, StreamStatus.empty());
                                    }
                                });
                        }
                    }
                    return;
                }

                // Remote stream
                UrlMetadataTask task = new UrlMetadataTask(listener);
                pendingTask = task;

                task.execute(new String[]{item.uri});
                return;
            }
            // No item, as after a cancel, just removes the busy dialog on the next pass of the
            // message loop.
            if (handler != null) {
                handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the pendingType values passed to requestPermissions, and 3
        // becomes type 4 for setAsRingtone. The pending request is cleared after any result,
        // granted or not.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission to write shared storage granted
                setAsRingtone(pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission to write shared storage granted
                setAsRingtone(pendingTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission to write shared storage granted
                setAsRingtone(pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists refresh. After an expand the list is expanded again, and after a
        // save it is loaded with a maximum age of 86400000 ms; any other status leaves the list
        // alone.
        if (playlistExpandable) {
            // Playlist may have changed, so refresh it
            AdManager.reset();

            PlaylistStatus status = Radio73417_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a lookup runs; its presence tells onCreate that a lookup
        // was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing. Otherwise nothing is
        // written under TrackInfoScrollY, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with the same PLAYER_TYPE extra the other requests carry.
        // serviceStarting is set first, so onStop unbinds even when the connection never arrived.
        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;

            Intent intent =
                new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
                           null,
                           this,
                           AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",
                            3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when missing. onStop unregisters and nulls
        // all three, so every start registers them afresh.
        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Fills in the title and time if the service is already bound; on a first start it returns
        // at once and onServiceConnected does the work.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist and release the service connection
        if (playlistExpandable) {
            // A save or expand already running is not doubled by a second save.
            if (! Radio73417_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption ends the background loop at its next row check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, and clears serviceStarting so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Reset the current track UI
        trackTitleView = null;
        // Dropping the cached views makes the next use look them up again. A null trackTitleView
        // also makes updateNowPlaying reload the title from the service.
        seekBar = null;

        // Reset the refresh action
        stopRefreshAnimation();
        // The blink and the progress updates restart from onServiceConnected after the next bind.
        if (timeCurrentView != null) {
            // Removing the posted updater ends its self-rescheduling chain while the activity is
            // stopped.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 leaves the controls' background unchanged. The foreground is applied
        // either way, with -1 meaning the theme's color.
        if (bgColor != -1) {
            toolbarColor = bgColor; // For music controls
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Foreground color
        applyToolbarColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored and permission is read again from the
        // system. When granted, a pending request continues with the storage permission step.
        if (requestCode == Radio73417.REQUEST_CODE_CANWRITESETTINGS) {
            if (canWriteSettings()) {
                // We got permission; can we handle a pending request?
                if (pendingType != -1 &&
                    pendingTrackIndex != -1) {
                    // Check the shared external storage permission and set it as the ringtone
                    requestRingtonePermission(pendingType, pendingTrackIndex);
                }
            }
            else {
                // No permission; the pending request is no longer valid
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        String event = Radio73417.getAnalyticsEvent();
        String eventDetail = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group ids set here are the ones onContextItemSelected switches on, and every item id
        // is the row index. The ringtone entry also needs a phone radio, or a telephony service
        // that can't be obtained.
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row that has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set ringtone
            TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (ringtoneAllowed &&
                (manager == null ||
                 manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            // Set notification sound
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            // Set alarm sound
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void expandPlaylist() {
        // Asks the manager to expand the list from the four resource arrays and save it to
        // Radio73417_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
        // refresh spinner runs until then.
        Intent loadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.action.EXPAND",
                                       null,
                                       getApplicationContext(),
                                       Radio73417_PlaylistManager.class);

        // A list built without any addTracks call is put into the shared slot before the intent is
        // started; it carries this screen's name, id and modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73417/radio_playlist_395821_432666_73417";
        expander.source  = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio73417_PlaylistManager.setSharedPlaylist(expander.build());

        loadIntent.putExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Radio73417_track_files);
        loadIntent.putExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Radio73417_track_titles);
        loadIntent.putExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio73417_track_descriptions);
        loadIntent.putExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Radio73417_track_types);
        loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                            "Radio73417_playlist.json");
        loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read Radio73417_playlist.json no older than the given age.
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR comes back, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long oldestAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Radio73417_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                            "Radio73417_playlist.json");
        loadIntent.putExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestAgeMillis);

        startService(loadIntent);
    }

    /**
     * The list to save travels through the shared slot, which is set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73417.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Radio73417_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                            "Radio73417_playlist.json");
        Radio73417_PlaylistManager.setSharedPlaylist(playlist);

        startService(saveIntent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing
    // track selected if the service plays an equivalent playlist
    private void syncServicePlaylist(Playlist newList) {
        // Example: the service plays a list equal to the new one, but with the track at index 4 of
        // its order, while the new list has it at index 2. Index 4 is kept only if it still points
        // at the service's current item. Otherwise the new list is searched by item, then by URI,
        // and index 2 becomes its current index. A service list unrelated to both lists returns
        // early.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.ensureInitialized();
                // Callers run this before assigning newList to playlist, so this compares the
                // service's list with the one shown until now.
                if (! oldList.matches(playlist)) {
                    // The currently playing playlist isn't the one we're
                    // showing, but may be an equivalent one that is
                    // indexed differently.
                    if (! oldList.isSameAs(newList)) {
                        return;
                    }
                    // Get the playing item from old list
                    int indexToPlay = oldList.getCurrentIndex();
                    if (indexToPlay == -1 ||
                        ! AudioItem.areSame(oldList.getItem(indexToPlay),
                                            audioService.getCurrentItem())) {
                        // The old list isn't indexed to the current track
                        AudioItem player = audioService.getCurrentItem();
                        if (player != null) {
                            indexToPlay = newList.indexOf(player);
                            if (indexToPlay == -1) {
                                indexToPlay = newList.indexOfUri(player.uri);
                            }
                        }
                        else {
                            indexToPlay = -1;
                        }
                    }

                    // Set that index as the current track
                    if (newList.isValidIndex(indexToPlay)) {
                        newList.setCurrentIndex(indexToPlay);
                    }
                }
                // The new list records the service's state, which savePlaylistState later writes
                // by name.
                newList.playerState = audioService.getState();
            }
            // Reached when the service had no list, or when its list matches the shown one or
            // equals the new one.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only hand it the current list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_radio73417));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaylistState; when none was saved, the list scrolls to the
        // top.
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Java's && binds tighter than ||, so autoplay runs when the service is stopped,
                // or when it is paused on a different list; a playing service is not interrupted
                // here. For example, a service paused on this same list gets no autoplay.
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (! autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible.
            // playlist.playerState must be non-null here, since its name is written. commit writes
            // synchronously, so the values are stored before onPause returns.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateNowPlaying() {
        // Does nothing until the service is bound and plays this list. The title is reloaded only
        // while trackTitleView is null, and the buttons always follow the service.
        if (audioService == null) {
            return;
        }

        if (! isCurrentPlaylistPlaying()) {
            return;
        }

        if (audioService.hasTrack()) {
            // Update UI with current track
            if (trackTitleView == null) {
                String trackName = audioService.getNowPlayingText();
                setTrackTitle(trackName);
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            }
            else {
                setTimeText("0:00");
            }

            // Start service progress updater if the service is playing
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing before posting keeps a single updater chain even when this runs
                    // several times.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts; e.g. "Song", artist "A",
     * year "1999" gives "Song (A, 1999)". A shareable URL is appended after a space. Without a
     * title only the URL is used. A non-empty result is wrapped in listening_to; a null item, or
     * one with neither title nor URL, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String titleText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Without an artist, the album leads. For example, title T, album B and year
                    // 2001 give "T (B, 2001)", and a year alone gives "T (2001)".
                    titleText = trackTitle + " (";
                    if (hasArtist) {
                        titleText = titleText + artist;
                        if (hasAlbum) {
                            titleText = titleText + ", " + album;
                        }
                        if (hasYear) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            titleText = titleText + album;
                            if (hasYear) {
                                titleText = titleText + ", " + year;
                            }
                        }
                        else if (hasYear) {
                            titleText = titleText + year;
                        }
                    }
                    titleText = titleText + ")";
                }
                else {
                    titleText = trackTitle;
                }

                // A titled item gets its URI only when hasShareableUrl holds, while a title-less
                // item below uses its URI without that check.
                if (item.hasShareableUrl()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText = titleText + item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    titleText = item.uri;
                }
            }
        }

        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a list equal to the shown one, whether that list is playing,
        // paused or stopped.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this list; any other case shows
        // play. Missing button references are looked up here first.
        boolean enable = isPlaying;
        enable = enable && isCurrentPlaylistPlaying();

        // Control visibility of play and pause buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String url) {
        // A null URL counts as not new. Any other URL is new unless it equals the last failed one.
        if (url != null && ! (url.equals(lastBadHtml))) {
            return true;
        }
        return false;
    }

    /**
     * Clears the track info fields before a new track's values are set.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New track info starts at the top of the dialog's scroll view.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: clears the task and item so the finished request is neither saved in
     * the instance state nor cancelled by the progress dialog.
     */
    void updateTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    void showTrackInfo(AudioItem item, StreamStatus data) {
        // Also called from lookup callbacks; the dialog work is posted to the main-thread handler.
        // null, or the StreamStatus.empty() instance, shows only the item title. Otherwise the
        // song title follows after two line breaks, and the info text lists the online state,
        // current and unique listeners, peak, maximum and bitrate on separate lines.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        String titleText;
                        String infoText;
                        if (data == null || data == StreamStatus.empty()) {
                            titleText = item.title;
                            infoText = "";
                        }
                        else {
                            String newLine = System.getProperty("line.separator");
                            titleText = (data.getSongTitle().length() > 0 ?
                                         item.title + newLine + newLine + data.getSongTitle() :
                                         item.title);
                            // Any non-zero online value counts as online.
                            int resId = (data.online != 0 ?
                                         R.string.metadata_status_online :
                                         R.string.metadata_status_offline);
                            infoText =
                                getString(resId) + newLine +
                                getString(R.string.metadata_current_listeners,
                                          data.currentListeners,
                                          data.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                          data.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                          data.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                          data.bitrate);
                        }

                        trackInfoTitle = titleText;
                        trackInfoShoutcast = infoText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        hasNewHtml(item.uri);
                    }
                });
        }
    }

    private ShuffleMode getPlaylistMode() {
        // A saved PLAYLIST_MODE wins and must name a ShuffleMode constant, or valueOf throws.
        // Without one, the shown list's mode is used even if it is null; with no list, the
        // service's mode is used, and otherwise SEQUENTIAL.
        ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            result = ShuffleMode.valueOf(savedMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void setShuffleMode(ShuffleMode mode, String extra) {
        // The shown list and the service's list get the mode separately, as they may be different
        // objects. The mode is then saved, so getPlaylistMode returns it next time.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (extra != null && extra.length() > 0) {
            showToast(extra);
        }
    }

    private void setRepeatMode(RepeatMode mode, String extra) {
        // The service, the shown list and the REPEAT_MODE preference all get the mode; a null or
        // empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (extra != null && extra.length() > 0) {
            showToast(extra);
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener lsnr,
                                      DialogInterface.OnCancelListener cancelLsnr) {
        // One listener serves both buttons and tells them apart by its which argument.
        AlertDialog dialog =
            new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, lsnr)
            .setNegativeButton(android.R.string.cancel, lsnr)
            .setOnCancelListener(cancelLsnr)
            .create();
        dialog.show();
    }

    private void requestRingtonePermission(final int type, final int trackIndex) {
        // The pending pair is stored first because the prompts below are asynchronous, and the
        // type also serves as the permission request code. Without storage permission, a rationale
        // dialog may come first, and cancel or negative clears the request. With permission
        // already held, the sound is set at once, with type 3 passed on as 4, and the request is
        // cleared.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs the shared external storage permission
        if (ContextCompat
            .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch(which) {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 ActivityCompat.requestPermissions(
                                                                                   Radio73417.this,
                                                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   pendingType);
                                                 break;
                                             case DialogInterface.BUTTON_NEGATIVE:
                                             default:
                                                 pendingType = -1;
                                                 pendingTrackIndex = -1;
                                                 break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             pendingType = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else {
            // Already granted; set the sound right away
            switch (type) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
            }

            // Pending request is no longer valid
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so the result is true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (! Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        // The positive button opens the system write-settings screen for this package with
        // REQUEST_CODE_CANWRITESETTINGS, so that onActivityResult can continue; negative or cancel
        // drops the pending request.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch(which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                         intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                         startActivityForResult(intent, Radio73417.REQUEST_CODE_CANWRITESETTINGS);
                                         break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                         pendingType = -1;
                                         pendingTrackIndex = -1;
                                         break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     pendingType = -1;
                                     pendingTrackIndex = -1;
                                 }
                             });
    }

    /**
     * Always returns radio_event, built from the fixed type Radio in lower case.
     */
    private static String getAnalyticsEvent() {
        String activityType = "Radio";
        String type = activityType.toLowerCase();
        return type + "_event";
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // -1 means the theme's toolbar text color, and the current value is kept when the theme
        // attribute doesn't resolve. The accent starts equal to the text color and is replaced by
        // the theme's accent when available. Only the text color is applied to the controls below.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this,
                                                            R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor =
                    ThemeUtils.getTextColor(
                           ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            textColor = color;
        }
        accentColor = textColor;

        int themeId = ThemeUtils.getThemeResId(this,
                                                        R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor =
                ThemeUtils.getAccentColor(
                       ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // Foreground color
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrackText = findViewById(R.id.track_title);
        if (currentTrackText != null) {
            currentTrackText.setTextColor(textColor);
        }
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsRingtone(int index, int type) {
        // The checks run in order: mounted external storage, a loaded list, a valid index with an
        // item, not a live stream, and, for type 1, a device with a phone radio. Each failure
        // shows a toast naming the reason. Success hands the item, the list's folder and the type
        // to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        TelephonyManager manager =
                            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (type == 1 &&
                            manager != null &&
                            manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM",
                                    item);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Types 1, 2 and 4 map to their names, and any other value throws
        // IllegalArgumentException. The callers in this file pass only 1, 2 or 4.
        int resId;
        switch (type) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void startRefreshAnimation() {
        // When the menu item doesn't exist yet, the request is remembered and onCreateOptionsMenu
        // carries it out.
        if (refreshItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String trackName) {
        // statusText changes even when no title view is found, so it can be saved and restored
        // later.
        statusText = trackName;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackName);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The index becomes the list's current track before anything else, so the selection moves
        // even with no service bound. The item is read through the adapter, and a missing item
        // ends the call without playback.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            (AudioItem)adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service gets this list and a PLAY intent for the index, and trackTitleView is
            // cleared so the title is reloaded. When unbound, the same intent is used to bind, and
            // onServiceConnected then refreshes the UI.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity's own getPreferences file that keeps listIndex.
        return getSharedPreferences(
                                    "com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }
}
