/*
 * Runs a radio playlist screen. It binds to AudioService for playback and to AudioCacheService for
 * cached files, and takes playback state, position, now-playing text and errors from local
 * broadcasts. A separate receiver takes load and expand results from Radio85199_PlaylistManager.
 * The playlist field is the state the parts share: it is built from resource arrays, or loaded and
 * expanded by the manager service; the RecyclerView shows it through a PlaylistAdapter, and it is
 * handed to the audio service before each play request. onStart binds the player and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so broadcasts and service state reach
 * this screen only between those two calls. Row context menus lead to a track info dialog, to
 * setting a track as a ringtone, notification or alarm sound behind permission flows, to sharing,
 * and to cache and download actions.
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
 * The activity is its own click listener for the transport buttons. It also receives row clicks
 * and context-menu creation from PlaylistAdapter, so every row action returns to the methods of
 * this class.
 */
public class Radio85199 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created on first use and then reused, so a quick run of messages replaces the text of one
     * toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarColor. onCreate calls it with -1, and
     * onToolbarSwatchReady calls it again with the swatch text color.
     */
    private int primaryColor = (int) 0xdfffffff;
    private int secondaryColor = (int) 0xdfffffff;
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch color is not -1; it is then
     * painted behind the music controls.
     */
    private int toolbarColor;
    private static boolean ready = true;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Copies audio service broadcasts into the controls. An instance is registered in onStart and
     * unregistered in onStop, so it runs only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a list other than this screen's are dropped, so playback started
            // elsewhere leaves these controls alone. The check is false while the service is
            // unbound.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // The paused blink may have left the time INVISIBLE, so stopping the
                        // blinker is always paired with forcing the view visible again.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A track being prepared starts from zero: the seek bar and time are reset,
                    // and the buttons show the playing layout before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the field. In
                        // other branches a null seek bar is just skipped.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text, so a no-track message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the one state that starts the blinker; every other state stops
                        // it and restores visibility.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // All rows are redrawn after any state change, because the adapter may mark the
                // current row by the player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION value feeds both the seek bar and TimeFormatter.format, so
                // both are in the same unit; a missing extra reads as 0 and shows as zero time.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text falls back to the no_track string.
                String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // A stopped player clears the status instead of showing the new text.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the title; an ERROR broadcast with no
                // message leaves the title as it was.
                String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    /**
     * Null while unregistered. onStart tests for null so that a receiver is never registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Applies the manager service's results to this screen: a loaded or expanded list replaces the
     * shown one, and a failed load leads to an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because isSameAs must
                // compare the service list with the list shown until now. It is true when the
                // service has no list yet or holds the shown one.
                final boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // A freshly loaded list keeps the current repeat mode, and shuffle comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the list back through a static slot rather than through the
                // broadcast; null means nothing was stored, and the whole update is then skipped.
                Playlist list = Radio85199_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    // The playlist field still refers to the list shown until now. The sync below
                    // compares the service list against that old list.
                    syncServicePlaylist(list);
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The adapter is refreshed before the save, so the view and the saved copy
                    // both reflect the new list. savePlaylist hands this list to the manager
                    // through its pending slot.
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service held the old list, or none, it is given the new list so
                    // that it keeps playing what the screen shows. A service playing an unrelated
                    // list is left alone.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // The rows and controls were just redrawn, so the paused blink is restarted to
                    // match a paused player.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but no save is started here, because
                // expandPlaylist already asked the manager to save after expanding.
                final boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio85199_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    syncServicePlaylist(list);
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list came back, so the refresh action always collapses
                // when an expansion ends.
                stopRefreshing();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING changes
                // the screen, by ending the refresh progress started in expandPlaylist.
                String name = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {}
    }



    /**
     * Reconciles the cache service's records with the playlist on a background thread and returns
     * whether any record changed. The owner field must be set before execute, since every step
     * reads the activity through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio85199 owner;

        protected final Object doInBackground(Object[] paramArrayOfObject) {
            boolean isChanged = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Queued items are started only when NetworkState reports a Wi-Fi connection;
                // without Wi-Fi they stay QUEUED for a later pass.
                boolean downloadingEnabled = NetworkState.isWifiConnected();

                if (owner.audioService != null) {
                    // When the service plays some other list, currentItem is AudioItem.empty(), so
                    // no item of this list counts as the current track.
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = owner.playlist.size();

                    for (int i = 0; i < cnt; ++i) {
                        // Checked before each item, so a cancel(true) from onStop ends the loop at
                        // the next item rather than after the whole list.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // A cached flag is dropped when the file is gone. A
                            // DOWNLOADED entry becomes cached if its file exists, and is reset to
                            // NONE otherwise.
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // A record flagged available whose file is gone loses the flag. A
                                // DOWNLOADED record that is not flagged gets the flag if the file
                                // exists, and is reset to NONE if it does not. Both cases count as
                                // a change.
                                if (cacheItem.available) {
                                    if (!owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setAvailable(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setAvailable(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED item is sent for download only if it is downloadable
                                // and not a live stream; otherwise it stays queued.
                                if (downloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING and STREAMING are kept only for the service's
                                    // current track. For example, a row left PLAYING after the
                                    // service moved to another list is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }

                            // The current track's record is set from the service on every pass:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. A
                            // stopped player changes nothing here.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only file availability is reconciled. Each continue
                    // skips the change flag when the record was already right.
                    int cnt = owner.playlist.size();

                    for (int i = 0; i < cnt; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // For example: available with its file present leads to continue;
                                // available with the file missing clears the flag; DOWNLOADED sets
                                // the flag or NONE; any other state leads to continue.
                                if (cacheItem.available) {
                                    if (!owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setAvailable(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setAvailable(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                isChanged = true;
                            }
                        }
                    }
                }
            }

            // The boxed result is cast back to Boolean in onPostExecute.
            return new Boolean(isChanged);
        }

        protected final void onCancelled() {}

        protected final void onPostExecute(Object object) {
            Boolean isChanged = (Boolean)object;

            // Rows are redrawn only when the pass finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && isChanged && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop.
     * serviceBindPending is true from each bindService call until onStop. Together they keep
     * onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Null until the player connection is made, and again after onDestroy; every use outside the
     * connection callback checks it, or checks a predicate that already tested it.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder gives a reference to the service rather than the service itself, and its
            // get() result is stored as is.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Playlist hand-over on connect. An empty service gets this list with auto-play off. A
            // service already holding a matching list becomes the owner: this screen and its
            // adapter switch to the service's copy, so both show the same index and state. A
            // different non-empty list is left in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's own copy of the matching playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launch intent wins over playFirstPending. Both are
                // cleared so that the start happens only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the cache service is pointed at audio_cache.dat, and then mergeAndDelete
        // is called with this screen's own cache file name.
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio85199_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache loader is dropped together with the binding flag.
            cacheLoader = null;
        }
    };

    /**
     * -1 means no station yet. onCreate fills in the default station id, which is used for the
     * "listening to" share text when no track text exists.
     */
    int stationId = -1;
    /**
     * permissionRequest holds the menu group (1 ringtone, 2 notification, 3 alarm) that is waiting
     * for a permission, and pendingTrackIndex holds its row; -1 in both means nothing is pending.
     * They are always set and cleared together.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Inflated in onCreateDialog for dialog 2, and read by onPrepareDialog and onSaveInstanceState
     * to fill the dialog or save its scroll.
     */
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * The track info fields are written to the instance state and read back in onCreate, so an
     * open info dialog shows the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The item whose info dialog 3 is fetching. It is saved as GettingTrackInfo, so a lookup
     * interrupted by recreation is known again in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Mirrors the title text so it can be saved as StatusText and compared with the no_track
     * string in the receivers.
     */
    private String statusText;
    /**
     * Uri of the last stream whose metadata came back empty; that stream is not queried again. The
     * field is volatile, so a write from one thread is seen by the others.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a list that the manager service must expand. It
     * chooses between loading or expanding through the service and building the list in place.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu is created and after the item is removed,
     * and the refresh progress methods check it.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * then applies it.
     */
    private boolean progressWhenReady;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * These flags decide which row context-menu entries are added and acted on; as set here only
     * share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Which visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted from the
     * lookup callbacks run there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, -1 when none. It is consumed once, either
     * when the service connects or when the list view is refreshed.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private boolean needRefreshAction;
    /**
     * The cache sync task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * These views are looked up lazily. onStop clears trackTitleView and seekBar, so they are
     * found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    private LocalBroadcastManager broadcastManager;


    /**
     * The shared test behind most UI updates: true only when the service is bound and holds a list
     * that isSameAs this screen's list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the view up on first use, and does nothing when the layout has no time view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when no title view exists, so the value is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean visible) {
        // The pause button appears only when playing is requested and the service plays this
        // screen's list. For example, visible true while the service plays another list still
        // shows play and hides pause.
        boolean onState = (visible && isPlayingPlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (onState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (onState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the controls from the service, but only for this screen's list.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the view field is null; playTrack clears that
                // field to force it. Otherwise the title is left to the broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 means none, and is shown as 0:00.
                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting leaves a single updater chain, which then repeats
                    // every 1000 ms.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips the time view's visibility. Callers that stop the blinker force the view
        // back to VISIBLE themselves.
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and stops posting itself when the service is no
     * longer playing. It runs on the seek bar when one is cached, and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A null uri counts as bad. For example, with lastBadUrl "x" the uri "x" gives false and "y"
     * gives true.
     */
    private boolean isDifferentFromLastBad(String theUrl) {
        return theUrl != null && !theUrl.equals(lastBadUrl);
    }

    /**
     * False without a cache service or with an empty name; otherwise true when a file exists at
     * the path the cache service builds for the name.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Aligns the current index of a new playlist with what the audio service is playing, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only the service's list matters here: with no service nothing happens, and with a
        // service that has no list the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service list still matches the list shown until now, no index work is
                // done. Otherwise the service must already hold the new list, or this method
                // returns without handing it over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when the item at that index is the one
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // the same item and then by uri. For example, index 4 holding a different
                    // item, with the playing item found at 2, gives 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or an index out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so state saved from it later
                // matches the player.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means "use the toolbar theme's text color". Any other value is used directly as the
     * primary color, and the secondary color becomes the theme accent for it, or the primary color
     * when there is no toolbar theme.
     */
    private void applyToolbarColor(int baseColor) {
        if (baseColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = baseColor;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // SRC_IN paints the filter color only where the icon is opaque, so the icon shape stays
        // and only its color changes.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The toast is created once with empty text and then
        // reused.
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
     * Asks the manager service to build the list from the four resource arrays and save it to
     * Radio85199_playlist.json afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR,
     * and the refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio85199_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio85199/radio_playlist_395821_432666_85199";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The same name and id are set where onCreate builds the list in place.
        expander.id = getClass().getName();
        // The descriptor reaches the manager through its static pending slot, filled before the
        // start request is sent.
        Radio85199_PlaylistManager.setPendingPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85199_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85199_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85199_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85199_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio85199_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and swaps its list on later calls, then scrolls to the
     * listIndex saved by savePlaybackState; 0 when none was saved.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        PlaylistAdapter adapter;
        if (playlistView.getAdapter() == null) {
            // The activity is passed in the context and listener slots, since it implements both
            // PlaylistAdapter listener interfaces.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85199));
        } else {
            adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending start runs only if the service is stopped, or is paused on another
                // list, so ongoing playback is not cut off. The pending value is cleared either
                // way; for example autoPlayTrack 2 while the service plays is dropped without
                // playing.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Called from the lookup callbacks. The dialog work is posted to the UI handler, which removes
     * progress dialog 3, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // Cleared at once, so a later cancel of the progress dialog finds no task, and the
        // finished request is not saved in the instance state.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String trackInfoShoutText = "";
                    // Null info and the shared empty status, compared by identity, both give the
                    // item title alone with no stream statistics.
                    if (info == null || info == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String property = System.getProperty("line.separator");
                        // A song title is appended after a blank line. For example, item "Jazz"
                        // and song "Tune" give "Jazz", the separator twice, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + property + property + info.getSongTitle()) : item.title;
                        // The statistics text is built from six pieces: online or offline status,
                        // current and unique listeners, and peak listeners, each followed by a
                        // separator. Maximum listeners and bitrate are appended after that.
                        String[] strArr = new String[6];
                        strArr[0] = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        strArr[1] = property;
                        strArr[2] = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        strArr[3] = property;
                        strArr[4] = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        strArr[5] = property;
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < 6; i++) {
                            sb.append(strArr[i]);
                        }
                        trackInfoShoutText = sb.toString();

                        trackInfoShoutText += getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + property
                                + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    }
                    trackInfoShoutcast = trackInfoShoutText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info fields, so values from an earlier track do not remain.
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
     * The lookup is over: the task and item are cleared, so the finished request is neither
     * saved in the instance state nor cancelled by the progress dialog.
     */
    void updateTrackInfoState() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Shared preferences for the PLAYLIST_MODE and REPEAT_MODE keys. They are separate from the
     * activity-private getPreferences(Context.MODE_PRIVATE) store used for "listIndex", "playerState" and
     * "currentTrack".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE preference wins. Without one, the shown list's mode is used, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the mode to the shown list, to the service's list and to the PLAYLIST_MODE
     * preference, so getPlaylistMode returns it from then on. A toast appears only when text is
     * given; the menu items pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServiceList = null;
        if (audioService != null) {
            audioServiceList = audioService.getPlaylist();
        }
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the preference is stored before this method
                // returns.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service, the shown list and the REPEAT_MODE preference are all set; as with shuffle, a
     * toast appears only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Saves the first fully visible row as listIndex, and the list's player state and current
     * index when a list exists. Nothing is saved while the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, which is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Before API 23 no runtime check exists for writing system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The argument is a RingtoneManager type: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or
     * TYPE_ALARM (4). Callers map menu group 3 to TYPE_ALARM before calling. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-stream item and
     * telephony for a ringtone. It shows a toast for the first check that fails; otherwise
     * SetRingtoneService gets the item, the list folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid row gives null, which leads to the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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

    // Shows the refresh progress, or remembers to show it once the menu item exists.
    private void startRefreshing() {
        boolean inProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            inProgress = false;
        }
        // If the menu item exists, the progress is shown now and the flag is cleared. If not, the
        // flag is set and onCreateOptionsMenu starts the progress when it creates the item.
        progressWhenReady = inProgress;
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Sets the list's current index first, then takes the item at that index from the adapter.
     * Nothing is started when the adapter has no such item or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // The service receives this list before the play action arrives, so TRACK_INDEX refers
            // to this list's rows.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service.
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                // When not yet bound, the play intent itself is used to bind; the UI then
                // refreshes in onServiceConnected.
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * The menu group doubles as the permission request code, so onRequestPermissionsResult can map
     * it back. For example, alarm group 3 gives request code 3, which later becomes TYPE_ALARM.
     * When the permission is already granted, the sound is set at once.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, int trackIndex) {
        permissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the platform reports that the user turned the request
            // down before; otherwise the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is clicked, which is the group stored when the dialog
                                        // opened.
                                        ActivityCompat.requestPermissions(
                                                Radio85199.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    default:
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A direct set is followed by no callback, so the pending request is cleared here.
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens this app's system page for writing settings. The outcome arrives in onActivityResult
     * under request code 50, which then continues with the storage step; the pending group and row
     * stay set until then.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent retry = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app alone.
                                retry.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(retry, 50);
                                break;
                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    protected void onUserLeaveHint() {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons and list, restores saved
     * dialog and status state, and then decides how the playlist is obtained before colors and ads
     * are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio85199_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id set in the radio_controls layout
            // instead of taking one from the stub.
            stub.setInflatedId(-1);
            // inflate returns the inflated root; when there is none the stub is hidden so it takes
            // no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        playlistView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change the list's own size, so it can
        // skip a full layout pass on updates.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The default station id is looked up only when the field is still unset.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }
        // True when an info dialog was open or an info lookup was running at save time; it chooses
        // the age limit for loading the saved list.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item counts as a pending dialog even when the dialog flag was false.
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra is honored only on a fresh start. Recreation, for example after a
            // rotation, does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager service is not running, this screen decides the source now. When it is
        // running, its broadcast will arrive later, so only the flags and the progress are
        // restored.
        if (!Radio85199_PlaylistManager.isRunning(this)) {
            // The track types and files arrays decide whether the manager must expand the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio85199_track_types, R.array.Radio85199_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Any saved copy is used while track info is being shown; otherwise it may be a day old.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays,
                // and shown without any service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio85199/radio_playlist_395821_432666_85199";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio85199_track_files,
                        R.array.Radio85199_track_titles, R.array.Radio85199_track_descriptions,
                        R.array.Radio85199_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags came from the saved state; only a fresh start works them
            // out again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio85199_track_types,
                        R.array.Radio85199_track_files);
            }
            // The refresh progress comes back if an expansion is still running.
            if (Radio85199_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    /**
     * Reads the player type preference, binds to the player unless bound or binding, registers
     * each receiver once, and refreshes the controls from whatever the service already holds.
     */
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The pending flag keeps a second onStart, or a playTrack before connection, from binding
        // again.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 go with the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * When the screen returns from a stop with an expandable list, the ad state is reset and the
     * list is synced again from the manager status: EXPANDED leads to a new expansion, and SAVED
     * to a load with a day's age limit. Other statuses change nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio85199_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // Scroll position and player state are saved each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. The list is saved, the cache task cancelled, the player unbound and the
     * receivers unregistered, so no broadcast reaches a stopped screen; the cached views are then
     * dropped.
     */
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving, so two saves of the same file
        // do not run at once.
        if (playlistExpandable && !Radio85199_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both bind flags are reset together, so the next onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        // The blink and the progress updates restart from onServiceConnected after the next bind.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The progress updater chain is broken here; it restarts only when updatePlaybackUi finds
        // the service playing.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cached views are looked up again lazily after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Cancels any info lookup so that it calls back into no destroyed activity, and drops the
     * service reference.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to load Radio85199_playlist.json with an age limit in milliseconds
     * (86400000 is one day). The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.action.LOAD", null,
                this, Radio85199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio85199_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current list to the manager's pending slot, then asks it to save that list to the
     * same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio85199.PlaylistManager.action.SAVE", null,
                this, Radio85199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio85199_playlist.json");
        Radio85199_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pins the share item to the bar with its icon when sharing is visible, and keeps the refresh
     * item only when the list is expandable. Progress deferred by startRefreshing is applied once
     * the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items marked not handled also reach the base class; the method returns false only when
     * neither this class nor the base class handled the item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = true;
        // This item only shows the no-current-track toast.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first, because refreshPlaylistView scrolls back to it
            // after the expansion.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            String text = "";
            // Share text is "listening to" with the now-playing text, plus the uri of a non-asset
            // item. For example, "Song X" from a remote stream gives the listening_to text, a
            // space, then the stream uri.
            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, track);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && !currentItem.isAsset()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a loaded track in the service, the list's current item is described by
                // buildTrackLabel instead.
                AudioItem currentItem = playlist.getCurrentItem();
                text = buildTrackLabel(currentItem);
            }
            // With no text from either source, the station name is shared.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(sharingIntent);
        } else if (itemId == R.id.shuffle_mode_on) {
            // The mode is stored here, and handled stays false so the base class also sees the
            // item.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // A repeat change needs a list. Without one the item goes to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.stop) {
            // The stop action goes to the service as a start command; nothing is sent while the
            // service is unbound.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            handled = false;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 is filled from the info fields, and dialog 3 starts the lookup for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream statistics, description) shows its
        // heading, divider and text only when its text is non-empty, and hides all three
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutText != null) {
                        shoutText.setText(trackInfoShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.GONE);
                    }
                    if (shoutText != null) {
                        shoutText.setVisibility(View.GONE);
                    }
                }
                final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text, when the saved offset can be reached. It is restored only when
                            // a description is shown.
                            scrollView.post(new Runnable(){
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses a lookup by item kind: live streams use StreamMetadataTask unless the uri
            // failed before, assets use AssetInfoTask on an asset descriptor, and other items use
            // UrlMetadataTask. With no item the dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streams that already failed to return metadata are not queried again.
                    if (isDifferentFromLastBad(item.uri)) {
                        // The item is kept so an instance save during the lookup can restore it.
                        pendingItem = item;
                        TrackInfoTask.Callback streamHandler = new TrackInfoTask.Callback() {
                            // An empty or null result records the stream as bad, so the next
                            // request for it skips the network query.
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                if (info == null || info == StreamStatus.empty()) {
                                    lastBadUrl = item.uri;
                                }
                                Radio85199.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void trackInfoNotAvailable(AudioItem audioItem) {
                                // Inside the callback this call reaches the callback's own
                                // showTrackInfo with null info, so the stream is marked bad as
                                // well before the dialog is shown.
                                showTrackInfo(audioItem, null);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(item, streamHandler);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        // Returns so that no second lookup starts below.
                        return;
                    }
                    // A stream that failed before shows its title and description without a new
                    // query.
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Callback infoHandler = new TrackInfoTask.Callback() {
                    @Override
                    public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                        Radio85199.this.showTrackInfo(item, info);
                    }

                    @Override
                    public void trackInfoNotAvailable(AudioItem audioItem) {
                        Radio85199.this.showTrackInfo(item, StreamStatus.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(item, infoHandler);
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        // For example, folder "music" and uri "a.mp3" give the asset path
                        // "music/a.mp3"; with no folder the uri is used alone.
                        String folder = playlist != null ? playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed in the package.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the lookup state is cleared and empty info is posted, so the
                        // progress dialog is replaced after this preparation returns.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    showTrackInfo(item, StreamStatus.empty());
                                }
                            });
                        }
                    }
                } else {
                    UrlMetadataTask urlTask = new UrlMetadataTask(item, infoHandler);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                }
            } else if (handler != null) {
                // With no item to look up, the progress dialog is removed on the next handler
                // turn, after the framework has finished showing it.
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The service gets this list before the play action. The current index, or 0
                // without a list, tells it which row to play.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list. Otherwise only the
                // list's index moves and the rows are redrawn, with no playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator steps on from the playlist's current repeat mode.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF to ONE_TRACK, to ALL_TRACKS, back to OFF; for example ONE_TRACK
                // becomes ALL_TRACKS with the repeating_all_songs toast.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A remote item then
     * adds a space and its uri. Without a title the uri alone is used. A non-empty result is
     * wrapped in listening_to; a null item, or one with no text, gives an empty string.
     */
    private String buildTrackLabel(AudioItem currentItem) {
        String currentTrackName = "";
        if (currentItem != null) {
            String currentTitle = currentItem.title;
            if (currentTitle == null || currentTitle.length() <= 0) {
                String currentUri = currentItem.uri;
                if (!(currentUri == null || currentUri.length() <= 0)) {
                    currentTrackName = currentItem.uri;
                }
            } else {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                currentTrackName = currentItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    currentTrackName = currentTrackName + " (";
                    // Only present parts appear, joined by commas. For example title "Song", album
                    // "B" and year "2001" with no artist give "Song (B, 2001)".
                    if (hasArtist) {
                        currentTrackName = currentTrackName + artist;
                        if (hasAlbum) {
                            currentTrackName = currentTrackName + ", " + album;
                            if (hasYear) {
                                currentTrackName = currentTrackName + ", " + year;
                            }
                        } else if (hasYear) {
                            currentTrackName = currentTrackName + ", " + year;
                        }
                    } else if (hasAlbum) {
                        currentTrackName = currentTrackName + album;
                        if (hasYear) {
                            currentTrackName = currentTrackName + ", " + year;
                        }
                    } else if (hasYear) {
                        currentTrackName = currentTrackName + year;
                    }
                    currentTrackName = currentTrackName + ")";
                }
                if (!currentItem.isAsset()) {
                    currentTrackName = (currentTrackName.length() > 0 ? currentTrackName + " " : currentTrackName) + currentItem.uri;
                }
            }
        }
        if (currentTrackName.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, currentTrackName);
    }

    /**
     * The group id carries the action and the item id carries the row, and onContextItemSelected
     * reads both back. Track info appears only when the row has an item; each sound entry needs
     * its allow flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no row and goes to the base class. Groups 6, 18 and 1 to 4 are
     * handled here, with cache and playback groups in the nested switch; any other group reaches
     * the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        // Showing dialog 3 runs onPrepareDialog, which starts the lookup for this
                        // pending item.
                        showDialog(3);
                    }
                }
            } else if (groupId == 18) {
                // Resets a track's saved cache progress to 0. When the row is the service's
                // current track of this list, playback is stopped first. Without a cache service
                // only that stop happens, and the rows are not redrawn.
                if (audioService != null && playlist != null) {
                    boolean cacheReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        cacheReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        cacheReset = true;
                    }
                    if (cacheReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                // Only starting playback is logged for analytics.
                boolean logEvent = false;
                switch(groupId) {
                    case 1:
                        // Each sound type first needs permission to write system settings, and
                        // then storage permission. For example, an alarm on API 23 or later
                        // without the settings grant opens the settings page (request 50), and
                        // then storage request code 3 follows.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(groupId, position);
                            } else {
                                requestWriteSettingsPermission(groupId, position);
                            }
                        }

                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(groupId, position);
                            } else {
                                requestWriteSettingsPermission(groupId, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(groupId, position);
                            } else {
                                requestWriteSettingsPermission(groupId, position);
                            }
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(position);
                                if (track != null) {
                                    String text = buildTrackLabel(track);
                                    // An item with no title or uri text falls back to the station
                                    // name.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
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
                        break;
                    default:
                        switch(groupId) {
                            // Download, then play: a PendingIntent wraps a PLAY request for this
                            // row, with list id, manager prefix, title and a nested PendingIntent
                            // that reloads the list file. It is handed to the cache service to
                            // fire after the download.
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(position);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        // PendingIntents that differ only in extras are treated as
                                        // the same one, so each gets its own request code from
                                        // IdGenerator.
                                        int requestCode = IdGenerator.next();
                                        Playlist theList = playlist;
                                        String thisTitle = track.title;
                                        Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);

                                        if (theList != null) {
                                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", theList.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio85199_PlaylistManager.getPrefix());
                                        if (thisTitle != null && !thisTitle.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", thisTitle);
                                        }
                                        Intent loadIntent = Radio85199_PlaylistManager.createLoadIntent(this, "Radio85199_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            String trackUri = track.uri;
                                            if (cacheService != null) {
                                                cacheService.startDownload(trackUri, false, true, pendingIntent);
                                            } else {
                                                // Without a bound cache service, the same download
                                                // is sent as a start command, with the auto-play
                                                // intent attached as an extra.
                                                Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", trackUri);
                                                serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                                serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                                startService(serviceIntent);
                                            }
                                            logEvent = true;
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                // A plain download, with no play afterwards; live streams and
                                // items that are not downloadable are skipped.
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(position);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        String trackUri = track.uri;
                                        if (cacheService != null) {
                                            cacheService.download(trackUri);
                                        } else {
                                            Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", trackUri);
                                            serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                                            startService(serviceIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // A cancel needs a bound cache service; without one this group
                                // does nothing.
                                if (playlist != null && cacheService != null) {
                                    AudioItem track = playlist.getItem(position);
                                    if (track != null) {
                                        String trackUri = track.uri;
                                        cacheService.cancelDownload(trackUri);
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                playTrack(position);
                                logEvent = true;
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of the
                                // list the service holds.
                                if (audioService != null) {
                                    boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                                    if (isPlaying) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    }
                                }
                                break;
                            case 17:
                                if (audioService != null) {
                                    boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                                    if (isPlaying) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    }
                                }
                                break;
                            case 19:
                                // Deletes the track's cached file, directly when bound and
                                // otherwise through a DELETE start command.
                                if (playlist != null) {
                                    AudioItem  track = playlist.getItem(position);
                                    if (track != null) {
                                        String trackUri = track.uri;
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(trackUri);
                                        } else {
                                            Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", trackUri);
                                            startService(serviceIntent);
                                        }
                                    }
                                }

                                break;
                            default:
                                handled = super.onContextItemSelected(item);
                                break;
                        }
                        break;
                }
                if (logEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        if (handled) {
            return true;
        }
        return false;

    }

    /**
     * Request codes 1 to 3 are the menu groups from requestStoragePermissionAndSet. A grant sets
     * the sound for the stored row, and a denial does nothing. The pending pair is cleared for
     * every code, including codes passed to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same string as the toolbar title.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio85199_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The outcome is read from canWriteSettings rather than from the result code. A grant goes
        // on to the storage step, but only when both pending values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(permissionRequest == -1 || pendingTrackIndex == -1)) {
                    requestStoragePermissionAndSet(permissionRequest, pendingTrackIndex);
                }
            } else {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch color, and the controls background is left as it was; the text color
     * still goes to applyToolbarColor, which reads -1 as the theme color.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is requested again into the same layout when the base class signals a
        // delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; the next onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


 /**
  * Dialog 2 is the info dialog, whose view is kept for filling and saving; OK and cancel both
  * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog, and cancelling it stops
  * the lookup.
  */
 @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated with no parent, because the dialog supplies its own container when
                // setView attaches it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Removing the dialog makes the next showDialog(3) create a fresh one.
                        // Nothing happens when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, matching onCreate, which treats its presence
        // as a pending lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is written and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
}
