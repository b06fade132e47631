/*
 * Shows one station's track list with a player bar and keeps it in step with a playback service, a
 * cache service and a playlist-manager service. onCreate either builds the playlist straight from
 * string-array resources or asks the manager to load or expand it, and the manager's broadcasts
 * later replace the playlist field and hand it to the player through syncServicePlaylist. onStart
 * binds the player and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so service-driven UI updates only arrive between those two calls. Ringtone-style actions
 * pass through a write-settings check and then a storage-permission check, with pendingRequestCode
 * and pendingItemIndex carrying the request across each asynchronous answer.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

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
 * Activity that lists this radio's tracks above a small player bar. It binds to AudioService for
 * playback and talks to Radio73420_PlaylistManager through local broadcasts. The list's Playlist
 * and the service's Playlist can be separate objects. Most commands first check isSameAs, so
 * they only reach the service when the service holds this list.
 */
public class Radio73420 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of the activity; only isParentReachable reads it, always with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Lowercasing the literal "Radio" gives "radio", so this always returns "radio_event" whatever
     * the station.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and cleared again in onPause, so it is
     * true only between a configuration-change retain and the next pause.
     */
    private boolean configChanging;
    /**
     * Filled in by playerConnection and cleared only in onDestroy, not on unbind, so every reader
     * checks it for null and may still hold the old service object after onStop.
     */
    private AudioService audioService;
    /**
     * True while the track-info dialog (id 2) is up. The dialog's OK and cancel handlers clear it,
     * and it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings and trackInfoScrollY hold what onPrepareDialog writes into dialog
     * 2. They are filled either by showTrackInfoDialog or by the tag callback in onPrepareDialog
     * and survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView in pixels. It is captured in onSaveInstanceState,
     * restored after layout, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The item whose info lookup is running behind progress dialog 3. Non-null means a lookup is
     * in flight; it is saved as a parcelable so the lookup can start again after recreation.
     */
    AudioItem pendingItem;
    private PlayerType streamType = PlayerType.STREAM;
    private boolean autoPlayFirst;
    /**
     * Track index to play once both the playlist and the service exist; -1 means none. It comes
     * from the launch intent's "AutoPlayTrack" extra on a first create only.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true only for
     * lists built through the playlist manager.
     */
    private boolean needsRefresh;
    /**
     * Held only while the refresh item is in the menu, so the refresh-animation helpers can act on
     * it; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that stopRefreshAnimation ran before the menu existed, so onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the resource arrays describe a list the manager has to expand. When true, the list
     * is loaded and saved through Radio73420_PlaylistManager instead of being built in place.
     */
    private boolean playlistExpandable;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView titleView;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Text and icon color for the player bar; applyToolbarTheme overwrites both this and
     * accentTint from the theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int accentTint = 0xdfffffff;
    /**
     * URI of the last live stream whose metadata came back null. differsFromLastBad compares
     * against it so the same failing stream is not fetched again; it is kept in the saved state
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The list this screen shows. After onServiceConnected or a manager broadcast it may be the
     * very object the service plays, so changes to it can reach playback directly.
     */
    private Playlist playlist;

    /**
     * Request code (1 to 3) and track index of a ringtone, notification or alarm action that is
     * waiting for a permission answer; -1 in both means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private CacheLoader cacheLoader;
    private int toolbarColor;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, and it
     * stays apart from the permission request codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * serviceBound becomes true on connection, while bindPending is set as soon as bindService is
     * called. Checking both in onStart and onStop keeps a second bind from starting and makes sure
     * a bind still in progress is undone.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These three flags gate both the context-menu entries and the handlers for groups 1 to 3, so
     * an entry is only handled when the same flag also let it be added.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * canShare gates the context-menu share entry, showShareAction the toolbar share action.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Toggled by each blinker tick so the elapsed-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Each tick flips the time view's visibility; stopBlinking ends the ticks and makes the view
     * visible again, so the text is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so posting to it moves task callbacks onto
     * the main thread before they touch views or show dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * The running info lookup, if any. The progress dialog's cancel handler and onDestroy cancel
     * it, and each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text put in the title view, saved across recreation; the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;
    private CacheSyncTask cacheTask;
    /**
     * Set by cacheConnection. The context-menu download and delete handlers fall back to starting
     * AudioCacheService with an intent whenever cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Station shown in share texts; -1 until onCreate fills in the default station.
     */
    int stationIndex = -1;

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself every 1000 ms
     * only while the service reports playing. Once playback stops or the service is gone, the
     * chain ends until startTimer or updateProgressUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (null != progressBar) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means the service has nothing to report, so the clock shows
                    // 0:00 instead of a formatted time.
                    if (-1 != currentTime) {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int currentTime = audioService.getPosition();
                    if (-1 != currentTime) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Connection to the player Service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through a reference whose get() can return null,
            // which is why everything below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateProgressUi();
            // A service already paused on this list when the bind completes gets the paused blink
            // right away, since no STATE_CHANGED broadcast will arrive for that earlier pause.
            if (null != audioService && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Playlist is posted before audio service is started, so if the service wasn't running,
            // the playlist wasn't passed to the service.  Pass the playlist to the service now.
            if (null != playlist && null != audioService) {
                final Playlist currentPlaylist = audioService.getPlaylist();

                if (null != currentPlaylist && 0 != currentPlaylist.size()) {
                    // Service has a playable playlist.
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Adopts the service's own object so that both sides share one playlist;
                        // later index and mode changes then reach playback without another
                        // hand-off.
                        playlist = currentPlaylist;
                        // Every path that hands this list to the service also sets player type 3
                        // and turns auto-play off, here and in the handlers below.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Notify the UI.
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Service isn't initialized.  Pass the playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A launch-requested track wins over autoPlayFirst; both flags are cleared and the
                // method returns so only one playTrack call is made per bind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on each cache-service connection, calling selectFile before mergeAndDelete in
            // that order, each with its own fixed file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio73420_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the binding, so nothing keeps a loader tied to a service that
            // is gone.
            cacheLoader = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album empty, artist "Ann", year
     * "1999" gives "Song (Ann, 1999)"; with album "Live" it gives "Song (Live, Ann, 1999)". A
     * shareable URI is appended after a space. With no title the URI alone is used. Any non-empty
     * label is wrapped in the listening_to string, otherwise "" is returned.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Format: title (album, artist, year)
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

                label = text;
            } else {
                final String url = item.uri;

                if (null != url && 0 < url.length()) {
                    label = item.uri;
                }
            }
        }
        // An empty label returns "" rather than a "listening to" sentence with nothing in it,
        // which lets callers test length() == 0.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Resolves the stored file name through the cache service before checking the file system;
     * false when the service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with the
     * player's state, off the main thread. The activity field has to be assigned before execute,
     * because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio73420 activity;

        @Override
        protected final Object doInBackground(Object[] objArray) {
            // Becomes true as soon as any cache record changes, so that onPostExecute redraws the
            // list only when something actually moved.
            boolean rslt = false;
            final Playlist playlist = activity.playlist;
            if (null != playlist && null != activity.cacheService) {
                // The network permission is read once per pass and used for every track.
                final boolean enqueueEnabled = NetworkState.isWifiConnected();

                // With a player bound, the pass also corrects play states. Without one, the else
                // branch below only checks whether cached files still exist.
                if (activity.audioService != null) {
                    final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, the current item is the empty item, so
                    // isCurrent is decided against it and the playing-state updates below are
                    // skipped.
                    final AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            final String fromUri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A record marked available whose file has vanished is switched to
                                // unavailable; the check runs on every pass.
                                if (cacheItem.available) {
                                    // Verify that file can be opened.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(fromUri, false);
                                        rslt = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that file can be opened.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    rslt = true;
                                }

                                final CacheItem.CacheState s = cacheItem.state;
                                // Queued items are only handed to the downloader when Wi-Fi is
                                // connected, and never when they are live streams or not
                                // downloadable.
                                if (enqueueEnabled && s == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Enqueue file for download.
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    rslt = true;
                                }
                            }

                            // Update state of playing item.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the player is neither playing nor paused, the current
                                    // item's cache state is left alone and the loop moves on.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(fromUri, status);
                                rslt = true;
                            }
                        }
                    }
                } else {
                    // Unbound player: only the availability checks run, with the same outcomes as
                    // above, and play states are left unchanged.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            final String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.available) {
                                    // Verify that file can be opened.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        // The file is still there, so nothing changed for this
                                        // record and the trailing rslt assignment is skipped.
                                        continue;
                                    }
                                    // File no longer exists.
                                    activity.cacheService.setAvailable(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Verify that file can be opened.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                rslt = true;
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(rslt);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled pass or a torn-down list skips the redraw even if records changed.
            if (!isCancelled() && changed && null != activity.trackList) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Back from the system write-settings screen: when the grant is now in place, the stored
        // request goes on to the storage-permission step; when it is not, the stored request is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveWithPermissionCheck(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Replaces whatever the service held, so pressing play on this screen
                        // takes over playback from any other list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        // Start playback.
                        final int currentTrack = null != playlist ? playlist.getCurrentIndex() : 0;
                        final Intent intent =
                                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra(
                                "com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        final Intent intent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        final Intent intent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // isPlayingPlaylist is true only with a bound service, so audioService is
                    // non-null inside this branch.
                    if (isPlayingPlaylist()) {
                        final Intent intent =
                                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Change "playing" track.
                        if (null != playlist) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        final Intent intent =
                                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Change "playing" track.
                        if (null != playlist) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, with a toast naming the new mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each press moves one step through OFF → ONE_TRACK → ALL_TRACKS → OFF. With
                    // no playlist the mode counts as OFF, so the first press selects ONE_TRACK.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Track info: remembers the item and opens progress dialog 3; onPrepareDialog then
            // starts the lookup for pendingItem.
            case 6: {
                // Show track info.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1:
                // Set as ringtone.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        saveWithPermissionCheck(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                // Set as notification sound.
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        saveWithPermissionCheck(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                // Set as alarm sound.
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        saveWithPermissionCheck(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioitem = playlist.getItem(itemIndex);
                        if (audioitem != null) {
                            String s = formatTrackLabel(audioitem);
                            // An item with neither title nor URI is shared as "listening to" plus
                            // the station name.
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download-then-play. A PendingIntent that later starts AudioService on this track is
            // handed to the cache service, so playback begins when the download finishes, even
            // with this screen gone.
            case 11:
                // Enqueue file for download and play it when the download completes.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // overwriting one built earlier for another track, since PendingIntents
                        // with equal intents and request codes are shared.
                        final int generatedId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String tag = audioItem.title;
                        final Intent playerIntent = new Intent(
                                "com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playerIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                                itemIndex);
                        playerIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playerIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playerIntent.putExtra(
                                "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio73420_PlaylistManager.getPrefsKeyPrefix());
                        if (null != tag && !tag.isEmpty()) {
                            playerIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", tag);
                        }

                        // The play intent also carries a PendingIntent that asks the playlist
                        // manager to load this list's JSON file, so the service can rebuild the
                        // list on its own; it gets its own request code too.
                        final Intent loadIntent =
                                Radio73420_PlaylistManager.createLoadIntent(this, "Radio73420_playlist.json");
                        playerIntent.putExtra(
                                "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent
                                .getService(this, generatedId, playerIntent, 0);
                        // Without a PendingIntent nothing can start playback later, so the request
                        // stops here with an error toast.
                        if (null == pendingIntent) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise the download request
                        // is sent by intent with AUTOPLAY true and the same PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            // Issue request to cache service.
                            final Intent intent =
                                    new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download only: same checks as above, but no play intent and AUTOPLAY false when
            // going through an intent.
            case 12:
                // Enqueue file for download.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            // Issue request to cache service.
                            final Intent intent =
                                    new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download only works through a bound cache service; without one nothing
            // happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the chosen track, the same way as a plain list tap.
            case 14:
            case 15:
                // Set position to the selected track, then issue the play command.
                playTrack(itemIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Issue the pause command for the current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Issue the stop command for the current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Restart from zero. On the current track of the playing list playback is stopped
                // and the saved progress reset; on any other track only the saved progress is
                // reset, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    // The list is redrawn only when a progress value or the playback actually
                    // changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete file from cache and download directory.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Issue request to clear cache.
                            final Intent intent =
                                    new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks the manager to load this station's saved JSON file. A cached copy older than maxAge
     * milliseconds is not accepted, so 0 forces a fresh expansion. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.action.LOAD", null, this,
                Radio73420_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73420_playlist.json");
        intent.putExtra(
                "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the player bar and list, restores saved fields, then either starts an
        // asynchronous load or builds the playlist at once. Binding to the services happens later,
        // in onStart.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio73420_activity_title);

        // The stub is replaced by the radio controls layout. An inflated id of -1 lets the
        // inflated view keep its own id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // Dereferenced without a null check, so the layout set by setContentView must contain this
        // recycler.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStationId(this);
        }

        boolean trackInfoPending = false;
        // Restores the state written in onSaveInstanceState; keys and defaults have to match that
        // method's.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either an open info dialog or a lookup still in flight counts as pending; this later
            // forces a fresh playlist load instead of a cached one.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are honored only on a first create, so recreation after rotation does not
        // replay the requested track.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // The manager is already busy, so no second request is sent: its broadcast will deliver
        // the list. A first create still works out whether the list is expandable so the refresh
        // item appears.
        if (Radio73420_PlaylistManager.isLoadingOrExpanding(this)) {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio73420_track_types, R.array.Radio73420_track_files);

                needsRefresh = playlistExpandable;
            }

            if (Radio73420_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio73420_track_types, R.array.Radio73420_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // Only cache for one day unless the track info is showing or being loaded.
                long maxAge = !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built straight from the resource arrays on the
                // main thread, with the saved shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio73420/radio_playlist_395821_432666_73420";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                        R.array.Radio73420_track_files, R.array.Radio73420_track_titles,
                        R.array.Radio73420_track_descriptions, R.array.Radio73420_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, so lists built here and in expandPlaylist
                // carry the same id.
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();

                updateTrackList();
            }
        }

        // The volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the text color from the toolbar theme, since no toolbar swatch has arrived
        // yet.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Show metadata dialog
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK or cancel stops
                                        // onSaveInstanceState from reopening the dialog after
                                        // recreation.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog ends the lookup and removes the dialog,
                        // so a later showDialog(3) builds a new one.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio73420.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (null != share) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != share) {
                    // Show Send action.
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Show drawable as icon in toolbar.
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation request made before the menu existed is applied now that
            // refreshMenuItem is known.
            if (progressPending) {
                stopRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rslt = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh playlist.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                rslt = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rslt = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rslt = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rslt = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rslt = true;
                }
                break;

            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                rslt = true;
                break;

            case R.id.share:
                // Share text: the service's now-playing text plus a shareable URI when it has a
                // track, else the list's current item, else "listening to" plus the station name.
                String s = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String track = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is treated like empty
                    // text.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, track);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.hasShareableUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = formatTrackLabel(playlist.getCurrentItem());
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", s);
                startActivity(shareIntent);

                rslt = true;
                break;
        }

        if (!rslt) {
            if (super.onOptionsItemSelected(item)) {
                rslt = true;
            }
        }

        return rslt;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so that a later refresh or re-creation can restore the list
        // position and current track.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each field below follows the same rule: its heading, divider and text are shown only
            // when the value is non-empty and hidden with GONE otherwise; a missing title shows
            // the track_has_no_title string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get server metadata rather than file tags, unless the last fetch
                // for this same URI already failed, in which case an empty status is shown without
                // a new request.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        // Get metadata from stream.
                        this.pendingItem = item;
                        final StreamMetadataTask streamTask = new StreamMetadataTask(item, new TrackInfoTask.Callback() {
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus metadata) {
                                // A null result records the URI so that the next info request for
                                // this stream skips the network.
                                if (metadata == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfoDialog(item, metadata);
                            }

                            @Override
                            public void trackInfoNotAvailable(AudioItem audioItem) {
                                showTrackInfo(audioItem, null);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, StreamStatus.empty());
                    return;
                }
                this.pendingItem = item;
                // Shared by the asset and URL lookups. It clears the lookup state at once, then
                // posts the dialog change to the main thread; a blank tag title falls back to the
                // item's title.
                final TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // Tags that can't be read (a null info) count as missing tags.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist's folder. Example: folder
                        // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
                        // leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                final UrlMetadataTask remoteTask = new UrlMetadataTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Dialog 3 with no item to look up, for example restored after the lookup already
            // ended, is simply removed.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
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
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setItemAsSound(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setItemAsSound(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setItemAsSound(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status = Radio73420_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (null != pendingItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState
                        .putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState
                .putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the player type preference each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to the playback Service.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent intent = new Intent(
                    "com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null; onStop unregisters it and sets it back to
        // null, so start/stop cycles never stack registrations.
        if (null == audioReceiver) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter
                    .addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver =
                    new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                    new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                    new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the bar up to date at once if the service is already bound; otherwise
        // onServiceConnected does it.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on every stop unless the manager is already saving or expanding it,
        // which would produce the same file.
        if (playlistExpandable && !Radio73420_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, so no connection outlives the
        // visible period.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the next lookups find them again; a null titleView also
        // lets updateProgressUi reset the title text after a restart.
        titleView = null;
        progressBar = null;

        startRefreshAnimation();
        // The blink and the progress updates restart from onServiceConnected after the next bind.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio73420_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Set position to the selected track, then issue the play command.
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);

            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only devices with a phone radio, or with no telephony manager at all, are offered
            // the ringtone entry.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * False for a null URI and for the URI whose last metadata fetch came back null.
     */
    private boolean differsFromLastBad(final String urlString) {
        return null != urlString && !urlString.equals(lastBadHtml);
    }

    /**
     * The lookup behind the progress dialog is over: clears the task and its item so the finished
     * request is neither saved in the instance state nor cancelled by the progress dialog.
     */
    void stopProgressBar() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Restarts the once-a-second position updates; progressUpdater reposts itself only while the
     * service plays.
     */
    void startTimer() {
        if (currentTimeView != null) {
            // Removing the callback before posting keeps a single update chain running however
            // often this is called.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.post(progressUpdater);
        }
    }

    /**
     * Clears the fetch state at once, while the dialog changes are posted to the main thread.
     * Metadata that is null or the StreamStatus.empty() object (compared by reference) leaves only
     * the item title and description. Otherwise the title becomes the item title, two line
     * separators, then the song title, and the status lists online state, listeners, peak, maximum
     * and bitrate, one per line.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamStatus meta) {
        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String title;
                    String status;

                    if (meta != null && meta != StreamStatus.empty()) {
                        // Example: title "Station" and song "Tune" with a "\n" separator give
                        // "Station\n\nTune".
                        final String sep = System.getProperty("line.separator");
                        title = meta.getSongTitle().length() > 0
                                ? item.title + sep + sep + meta.getSongTitle() : item.title;
                        StringBuilder sb =
                                new StringBuilder(getString(meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners)));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(meta.peakListeners)));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_max_listeners,
                                Integer.valueOf(meta.maxListeners)));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(meta.bitrate)));
                        status = sb.toString();
                    } else {
                        title = item.title;
                        status = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the list and the service's list, which may be different objects, and
     * stores it under "PLAYLIST_MODE" so getShuffleMode and new lists pick it up.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setter rather than a field, then updates the list and stores it
     * under "REPEAT_MODE"; unlike shuffle it is not applied to newly built lists, which start with
     * repeat off.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick repeated presses replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and cancel, telling them apart by the button value; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when none is
     * fully visible) and, with a list present, its player state and current index.
     */
    private void savePlaybackState() {
        if (null != listLayoutManager) {
            int firstVisibleItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == firstVisibleItem) {
                firstVisibleItem = 0;
            }

            SharedPreferences audioPrefs = getPreferences(Context.MODE_PRIVATE);
            if (null != audioPrefs) {
                SharedPreferences.Editor editor = audioPrefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * Attaches a new adapter or swaps the list into the existing one, scrolls to the saved row,
     * then handles any pending auto-play. The auto-play step only runs once both the list and the
     * service exist, so onServiceConnected covers the other order.
     */
    private void updateTrackList() {
        if (null == trackList) {
            return;
        }

        if (null == trackList.getAdapter()) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio73420);

            trackList.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll the list, if necessary.
        final SharedPreferences audioPrefs = getPreferences(Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            final int listIndex = audioPrefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // If audio was requested at launch, honor that request now.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts the track only when the service is idle or paused on another list, so an
                // already playing list is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; without it the list's mode, then the service's, then SEQUENTIAL
     * is used. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode rslt = null;
        SharedPreferences audioPrefs = getAudioPreferences();
        String savedMode = audioPrefs != null ? audioPrefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            rslt = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (rslt == null) {
            if (playlist != null) {
                rslt = playlist.shuffleMode;
            } else if (audioService != null) {
                rslt = audioService.getShuffleMode();
            } else {
                rslt = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return rslt;
    }

    /**
     * True only when both a bound service and a list exist and the service's list counts as the
     * same as this one under isSameAs.
     */
    private boolean isPlayingPlaylist() {
        boolean rslt = false;
        if (audioService != null && playlist != null) {
            rslt = playlist.isSameAs(audioService.getPlaylist());
        }
        return rslt;
    }

    // Pass the playlist to the service, preserving the position of the item the service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Marks the track current, pushes the list to the service and sends a play intent with the
     * index. Without an adapter item or a service nothing is sent, but the index has still moved.
     */
    private void playTrack(final int trackIndex) {
        // Set current track in playlist.
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start playback.
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem audioitem = (null != adapter) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (null != audioitem && null != audioService) {
            // Update service playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Set position to the selected track, then issue the play command.
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // A null titleView makes updateProgressUi refresh the title text for the new track.
            titleView = null;

            if (!serviceBound) {
                // Connect to the playback Service.
                bindPending = true;
                // Not yet bound: binds with the same play intent, and onServiceConnected will
                // refresh the bar when the connection arrives.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Valid sound types are 1, 2 and 4; any other value throws, so callers map request code 3 to
     * type 4 first.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Hands the item to SetRingtoneService after checks in order: external storage mounted, list
     * present, index valid, not a live stream, and telephony available for ringtones (type 1).
     * Each failed check shows its own toast.
     */
    private void setItemAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request first so that both the rationale dialog and the later permission answer
     * can find it. With the permission already granted the sound is set at once and the request
     * cleared.
     */
    private void saveWithPermissionCheck(int codeToSet, int positionToSet) {
        pendingRequestCode = codeToSet;
        pendingItemIndex = positionToSet;

        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(
                        this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

            // The rationale dialog asks first; only OK sends the real permission request, while
            // any other button or a cancel drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio73420.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        codeToSet);
            }
        } else {
            switch (codeToSet) {
                case 1:
                    setItemAsSound(positionToSet, 1);
                    break;

                case 2:
                    setItemAsSound(positionToSet, 2);
                    break;

                case 3:
                    setItemAsSound(positionToSet, 4);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void setTrackTitle(String text) {
        // Saving the text lets onCreate show the same title after recreation even before a service
        // update.
        statusText = text;
        if (null == titleView) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M apps could write system settings without asking, so the check only runs
        // on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Keeps the request, then offers the system write-settings screen; onActivityResult carries on
     * from there, and declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int codeToSet, int positionToSet) {
        pendingRequestCode = codeToSet;
        pendingItemIndex = positionToSet;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Looks the view up lazily, since onStop does not clear it but the player bar may not exist
     * yet.
     */
    private void setCurrentTimeText(final String text) {
        if (null == currentTimeView) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The blink can stop while the text is hidden, so it is always made visible again.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing unless the service is playing this list. It refreshes the title only when
     * titleView was cleared, shows the position, restarts the once-a-second updates while playing
     * and sets the play/pause buttons.
     */
    void updateProgressUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == titleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int currentTime = audioService.getPosition();
                setCurrentTimeText(-1 != currentTime ? TimeFormatter.format(currentTime) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Playing another list counts as not playing here, so this screen shows play rather than
        // pause.
        final boolean playing = isPlaying && isPlayingPlaylist();

        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            final int visibility = playing ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            final int visibility = playing ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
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
     * Applies the playlist manager's answers: loaded or expanded lists replace the shown one, a
     * failed load falls back to expansion, and expansion results and errors end the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // passToService is decided against the list's previous playlist, before it is
                // replaced just below. The loaded list keeps the current repeat mode and gets
                // the current shuffle mode.
                boolean passToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio73420_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // syncServicePlaylist has to see the old list, so it runs before the field is
                    // replaced.
                    syncServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateTrackList();
                    // A freshly loaded list is written back at once through the manager.
                    savePlaylist();
                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    // If the service is paused on the list just loaded, the paused blink is shown,
                    // as onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy: the list is built again from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean passToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio73420_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    syncServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateTrackList();
                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expansion is over, so the refresh action view goes back to its normal state
                // whether or not a list came back.
                startRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error ends the refresh animation; loading and saving
                    // errors and other statuses leave the UI as it is.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Turns the player's broadcasts into player-bar updates and ignores all of them unless the
     * service is playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Ignore broadcasts unless this playlist is playing.
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

                // Update the player state.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is starting: shows its text, shows pause, and resets the bar and
                    // clock to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: resets the bar, shows play, and clears the title unless it already
                    // shows the no_track string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: shows play and blinks the clock until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Each state change redraws the list so row indicators match the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek jumps the bar and clock to the new position at once instead of waiting
                // for the next one-second tick.
                if (progressBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text is shown as the no_track string. Non-empty text is
                // blanked while the service is stopped and the title does not already show
                // no_track, which matches the Stopped handler.
                if (null == title || 0 == title.length()) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);

            } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // Player errors replace the title with the message when one is given.
                final String message = intent.getStringExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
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
     * Hands the list object to the manager through its static setter before starting the save, so
     * the service writes this exact object to the JSON file.
     */
    private void savePlaylist() {
        // Save the playlist.
        final Intent saveIntent =
                new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.action.SAVE",
                        null, this, Radio73420_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73420_playlist.json");
        Radio73420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a rebuild of the list from the resource arrays. An empty list carrying the name, id
     * and modes is handed to the manager, which expands it, saves it afterwards and answers with
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio73420_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio73420/radio_playlist_395821_432666_73420";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Radio73420_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra(
                "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio73420_track_files);
        intent.putExtra(
                "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio73420_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio73420_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio73420_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73420_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Shows the refresh action view while the manager works; the PLAYLIST_EXPANDED handler or
        // an expansion error returns it to normal.
        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu is known; otherwise it sets
     * progressPending so onCreateOptionsMenu applies it later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always clears progressPending, so a pending
     * request cannot be replayed later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * -1 takes the text color from the toolbar theme, any other value is used as given. The color
     * is then applied to the play, pause and stop icons and to the title and clock text.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.accentColor = textColor;
        }

        // The tint starts as the text color and is replaced by the theme's accent when the toolbar
        // theme resolves.
        this.accentTint = this.accentColor;

        final int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            this.accentTint =
                    ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeId), this.accentColor);
        }

        final ImageView playImage = findViewById(R.id.play);
        if (null != playImage) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = findViewById(R.id.pause);
        if (null != pauseImage) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = findViewById(R.id.track_title);
        if (null != titleText) {
            titleText.setTextColor(accentColor);
        }

        final TextView currentTimeText = findViewById(R.id.time_current);
        if (null != currentTimeText) {
            currentTimeText.setTextColor(accentColor);
        }
        final ImageView stopImage = findViewById(R.id.stop);
        if (null != stopImage) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
