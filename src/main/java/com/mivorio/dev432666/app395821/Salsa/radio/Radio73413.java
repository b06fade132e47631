/*
 * Runs a radio playlist screen on Android: it shows the playlist in a RecyclerView, binds to
 * AudioService to play, pause, stop and step through tracks, and keeps the controls, title, time
 * text and list rows in step with the service's local broadcasts. The playlist is either built
 * directly from resource arrays or loaded and expanded in the background by
 * Radio73413_PlaylistManager, whose results arrive as broadcasts and are adopted into the shared
 * playlist field and offered to the service. onCreate builds the views and starts the first load
 * or expansion, onStart binds the service and registers the three receivers, onServiceConnected
 * reconciles the activity's playlist with the service's, and onStop saves the playlist, unbinds
 * and unregisters them again. A row's context menu leads to track info, fetched by a background
 * task behind a progress dialog, and to share, sound-setting and download actions that pass
 * through permission checks and the cache service.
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
import android.media.MediaMetadataRetriever;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Radio73413 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * dialog, onPrepareDialog restores it after layout, and every new result resets it to 0 so
     * fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track info dialog displays. fillTrackInfo or the file-tag
     * callback fills them, onPrepareDialog copies them into the views, and a null or empty value
     * hides the heading, divider and text of that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only while a request is pending, is
     * saved as "GettingTrackInfo" so a recreated activity can resume the request, and is what
     * onPrepareDialog reads when the progress dialog is shown.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled in onDestroy and when the user cancels the
     * progress dialog, and it is set back to null once a result has been handed to the dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata query came back null. The callback may write it
     * from the task's thread, so it is volatile; isNewHtml compares against it so that stream is
     * not queried again, and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen. The OK button and cancel both clear
     * it, onPrepareDialog does nothing when it is false, and onCreate uses it to choose the
     * maximum age of the saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no station has been chosen yet; onCreate replaces it with the default station,
     * whose name is the share text of last resort.
     */
    int stationId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text put in the title view, kept even when the view cannot be found so that it can be
     * saved and restored. The receiver compares it with the no_track string before blanking the
     * title on stop.
     */
    private String statusText;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads in the background, whether onRestart reloads, and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0, and either path
     * clears it once it has been acted on.
     */
    private boolean needsPlaylistLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, after which index changes made by the service show up in the list directly.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheRefreshTask;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * replays the request once refreshMenuItem is available.
     */
    private boolean progressPending;
    /**
     * Whether the refresh entry stays in the options menu; onCreateOptionsMenu removes it when
     * this is false.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so quick toggles of shuffle or repeat replace the text on
     * screen instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it runs posted work on the main thread; task callbacks post
     * dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while playing and writes it to the seek bar and
     * time text. It reschedules itself only while isPlaying() is true, so the loop ends by itself
     * on pause or stop, and refreshNowPlayingUi starts it again.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means there is no position. The bar still receives -1,
                    // which ProgressBar clamps to its minimum, and the time text reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Binding callbacks for AudioService. Connecting is what lets the activity and the service
     * agree on one playlist and start any track chosen before the bind completed.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service is reached through the binder's serviceReference. Every later use checks
            // audioService for null, because get() here is not known to be non-null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The flag is set before refreshNowPlayingUi because playTrackAt reads it to choose
            // between binding again and refreshing the UI.
            serviceBound = true;
            refreshNowPlayingUi();
            if ((audioService != null) && isPlayingCurrent()) {
                // A paused session blinks its time text; onStop stops the blink, so it is
                // restarted here after each bind.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // The service's instance is adopted only when it is the same playlist. A
                        // different playlist already in the service is left alone and keeps
                        // playing.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Going forward, use the service's playlist
                            playlist = servicePlaylist;
                            // Each time this activity hands a playlist to the service it also sets
                            // playerType to 3 and turns auto-play off; playTrackAt, onClick and
                            // the context actions repeat the same pair.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Service has no playlist; hand it ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A track chosen from the launching intent wins over needsPlaylistLoad.
                    // Resetting it to -1 keeps a later reconnect from starting it again.
                    if (autoPlayTrack >= 0) {
                        // We were started to handle selecting a track to play
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsPlaylistLoad = false;
                        return;
                    }
                    if (needsPlaylistLoad) {
                        playTrackAt(0);
                        needsPlaylistLoad = false;
                    }
                }
            }
        }

        // Only the flag is cleared; the audioService reference itself is dropped in onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart skips binding while either is true, and onStop unbinds when either is true
     * and clears both.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Binding callbacks for AudioCacheService. On connect the service is pointed at the shared
     * "audio_cache.dat" file and the activity's own "Radio73413_cache.dat" file is handed to
     * mergeAndDelete.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio73413_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Each flag gates both the menu entry added in onCreateItemContextMenu and the handling of its
     * group in onContextItemSelected; all start false.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    /**
     * shareAllowed gates the share entry in the context menu; shareVisible decides whether the
     * options-menu share item is pinned to the action bar or removed.
     */
    private boolean shareAllowed = false, shareVisible = false;
    private int toolbarColor;
    /**
     * Color used for the player icons and texts until applyThemeColor resolves one from the
     * toolbar theme; accentColor starts out equal to it.
     */
    private int themeColor = -536870913;
    private int accentColor = themeColor;
    /**
     * Visibility the time view takes on the next blink tick; it flips on every tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Each tick shows or hides the time text, so it blinks while playback is paused. The Paused
     * broadcast and the paused check after binding start it, and showTimeView stops it and leaves
     * the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshList acts on it first resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored rather than passed to
        // playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The group id of each added entry names the action and the item id carries the row
        // position; onContextItemSelected reads both. For example, a ringtone entry for row 4 is
        // group 1, item 4, and leads to chooseTrackAs(REQUEST_CODE_RINGTONE, 4).
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // The track info entry, group 6, is offered only when the row holds an item; otherwise
            // the menu just gets the generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone radio; hasPhoneService also answers true when no
            // TelephonyManager is available.
            if (ringtoneAllowed && hasPhoneService()) {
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
     * True only when the service is connected and holds a playlist that isSameAs the one shown.
     * The receivers use it to ignore broadcasts about other playlists, and the controls use it to
     * decide whether pause is shown.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the selection first, so the list reflects the choice even without a service. Playback
     * starts only when the adapter has an item at the position and the service is connected: the
     * service gets this playlist and a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            final AudioItem item = (AudioItem) adapter.getItem(position);
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
                    startService(intent);
                    // refreshNowPlayingUi sets the title only when this is null, so clearing it
                    // makes the new track's now-playing text appear; setTitleText looks the view
                    // up again.
                    titleView = null;
                    // When not yet bound, the bind uses the same play intent and
                    // onServiceConnected refreshes the UI; when bound, the UI is refreshed at
                    // once.
                    if (!serviceBound) {
                        serviceBinding = true;
                        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        refreshNowPlayingUi();
                    }
                }
            }
        }
    }

    /**
     * Builds the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved under "listIndex" by saveListPosition. A pending auto-play track, or else track 0,
     * is started only when the service is stopped, or paused on a different playlist. For example,
     * with the service paused on this same playlist, playingNow is true, nothing restarts, and
     * autoPlayTrack is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this,
                    this, playlist, R.layout.audio_list_row_radio73413));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preference file, separate from the named file
        // returned by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastYPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastYPosition);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean playingNow = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingNow)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsPlaylistLoad) {
                final boolean playingNow = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingNow)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so the method returns without touching needsPlaylistLoad.
                return;
            }
            needsPlaylistLoad = false;
        }
    }

    private void setTitleText(String text) {
        // statusText is stored before the view lookup so that it is kept, and saved in instance
        // state, even when the view is missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and cached; onStop leaves this field set, unlike titleView
        // and seekBar.
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Always returns "radio_event": "Radio" lower-cased, then "_" and "event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Named preference file holding "PLAYLIST_MODE" and "REPEAT_MODE"; it is shared by every
     * instance of this activity, unlike getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode for a newly built playlist: the saved name first, then the current
     * playlist's mode, then the service's, and SEQUENTIAL when there is neither. The saved name
     * goes through Enum.valueOf, so it must be the name of a ShuffleMode constant; any other
     * string throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode defaultShuffleMode() {
        // The saved mode is the default for every playlist
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row so refreshList can scroll back to it. NO_POSITION,
     * when no row is fully visible, is stored as 0, and the playlist's player state and current
     * index are saved alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);     // Save position
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());  // Save state
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); // Save current track
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered in onStop. Every
     * action is dropped unless the service is playing this activity's playlist, so broadcasts
     * about other playlists never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;         // Not the music you're looking for
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                // Update visual disposition during playback changes
                final String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for null or any other string.
                final AudioService.PlaybackState receivedState = AudioService.PlaybackState.valueOf(stateName);
                switch (receivedState) {
                    // onStop nulls seekBar, so the bar is looked up again here before it is reset.
                    // The title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        showTimeView();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and enables the controls,
                    // while the bar and time restart from zero.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        showTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // refreshNowPlayingUi also restarts the once-a-second position polling.
                    case Playing:
                    {
                        refreshNowPlayingUi();
                        // Visually set the change immediately
                        updateControls(true);
                        showTimeView();
                        break;
                    }
                    // Paused shows the play button and starts the blink; the next Playing or
                    // Stopped state stops it through showTimeView.
                    case Paused:
                        // Visually set the change immediately
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Refresh any row that has changed
                final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // No action
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Handles results from Radio73413_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's playlist with the current repeat mode and the default shuffle mode. LOADED also
     * saves it back.
     * NOT_LOADED falls back to expanding the playlist from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the new playlist goes to the service only
                // when the service has none or still holds the playlist shown until now.
                boolean bindPlaylistToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode carries over from the old playlist, OFF when there was none, while
                // shuffle comes from defaultShuffleMode, so a saved shuffle choice always wins.
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = defaultShuffleMode();
                // This local shadows the field, so the field is written through Radio73413.this
                // below.
                Playlist playlist = Radio73413_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    adoptPlaylist(playlist);
                    Radio73413.this.playlist = playlist;
                    Radio73413.this.playlist.repeatMode = repeatMode;
                    Radio73413.this.playlist.shuffleMode = shuffleMode;

                    refreshList();
                    // A loaded playlist is saved straight back through the manager; the expand
                    // branch does not need this because its request asks the manager to save after
                    // expanding.
                    saveNowPlayingPlaylist();
                    if (bindPlaylistToService) {
                        audioService.setPlaylist(Radio73413.this.playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlayingUi();
                    // Same paused-blink restart as after binding, since the new playlist may be
                    // the one the service has paused.
                    if ((audioService != null) && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestExpandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get playlist and adopt it immediately as the one to operate on
                boolean bindPlaylistToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = defaultShuffleMode();
                Playlist playlist = Radio73413_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    adoptPlaylist(playlist);

                    Radio73413.this.playlist = playlist;
                    Radio73413.this.playlist.repeatMode = repeatMode;
                    Radio73413.this.playlist.shuffleMode = shuffleMode;

                    // Show it in the list
                    refreshList();

                    // Now that it is fully expanded, switch the playlist being used by the service
                    // to the one we have just expanded
                    if (bindPlaylistToService) {
                        audioService.setPlaylist(Radio73413.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when getLoadedPlaylist returns null, so a failed hand-off
                // cannot leave it running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error
                // stops the spinner; save and load errors leave the screen as it is.
                final String statusName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * The playlist reaches the manager through its static setLoadedPlaylist, not through the
     * intent, so it is set before the service is started; the SAVE intent carries only the file
     * name.
     */
    private void saveNowPlayingPlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.action.SAVE", null, this,
                Radio73413_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73413_playlist.json");
        Radio73413_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache service's records in line with files on disk and the service's live state
     * for every track in the playlist, and returns a Boolean telling whether anything changed. The
     * activity field must be set before execute, because doInBackground dereferences it at once.
     * The loop checks isCancelled on each track, so cancel(true) in onStop ends it early.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Radio73413 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // See if anything about tracks in our playlist has changed while we were away
                final boolean queued = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    final boolean currentService =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for its
                    // item, so no track here counts as current.
                    final AudioItem currentItem = (currentService)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); ++trackIndex) {
                        final AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            final String trackFile = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            // If we have a cached state for this item, see if anything
                            // has changed with its download or local availability.
                            if (activity.cacheService.isTracked(trackFile)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(trackFile);
                                // A pinned entry whose file is gone is
                                // unpinned. A downloaded but unpinned entry is pinned
                                // when its file exists, and otherwise falls back to NONE.
                                if (cacheItem.available) {
                                    final boolean available = activity.hasCachedFile(cacheItem.fileName);
                                    if (!available) {
                                        // Unpin content if downloaded but unavailable now
                                        activity.cacheService.setAvailable(trackFile, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean available = activity.hasCachedFile(cacheItem.fileName);
                                    if (available) {
                                        activity.cacheService.setAvailable(trackFile, true);
                                    } else {
                                        activity.cacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads can start once the network is available
                                if (queued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!currentService || !currentTrack) {
                                        activity.cacheService.setStatus(trackFile, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update Playing vs. Streaming vs. Paused
                            if (currentService && currentTrack) {
                                final CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(trackFile, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); ++trackIndex) {
                        final AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            final String trackFile = item.uri;
                            // If we have a cached state for this item, see if anything
                            // has changed with its download or local availability.
                            if (activity.cacheService.isTracked(trackFile)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(trackFile);
                                if (cacheItem.available) {
                                    final boolean available = activity.hasCachedFile(cacheItem.fileName);
                                    if (available) {
                                        // The pinned file still exists, so nothing changes for
                                        // this track and changed is left alone.
                                        continue;
                                    }
                                    // Unpin content if downloaded but unavailable now
                                    activity.cacheService.setAvailable(trackFile, false);
                                } else {
                                    // Only DOWNLOADED entries need their file checked; every other
                                    // state is skipped without marking a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    final boolean available = activity.hasCachedFile(cacheItem.fileName);
                                    if (available) {
                                        activity.cacheService.setAvailable(trackFile, true);
                                    } else {
                                        activity.cacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cache = activity.cacheService;
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when at least one record changed and the list still exists.
            final boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                // Refresh any row that has changed
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives nothing of its own; onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is set only when
     * titleView is null, the time is shown at once, and polling is rescheduled after
     * removeCallbacks so that repeated calls never leave two polling chains running. The controls
     * end up showing pause exactly when the service reports playing.
     */
    private void refreshNowPlayingUi() {
        if ((audioService != null) && isPlayingCurrent()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    // At this point we have not set the title text, so grab new name
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeView != null)) {
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * False when the cache service is not connected or the path is null or empty; otherwise the
     * cache service maps the stored name to a full path and File.exists decides.
     */
    private boolean hasCachedFile(final String filePath) {
        return (cacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Cancels a pending info fetch and drops the item and service references before the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73413_activity_title);

        // The stub is filled with the radio_controls layout; setInflatedId(View.NO_ID) leaves the
        // inflated view with the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);      // Prevent space being taken up
            }
        }

        // Play, pause and stop are wired here; onClick dispatches on the view id.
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

        // audio_main must contain R.id.recycler, since the result is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // Restore existing track info dialog if we have been suspended from a dialog
        boolean gettingTrackInfo = false;
        // Restores the track info state, the title text and the refresh flags saved by
        // onSaveInstanceState. gettingTrackInfo becomes true when the dialog was showing or a
        // fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Cache last bad load so we don't keep reloading it
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If we were started from a notification, the tap action may be to start playing a track
        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistLoad = false;
        // When the manager is not already loading, an expandable playlist is requested from it in
        // the background, and any other playlist is built here from the resource arrays.
        if (!Radio73413_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio73413_track_types, R.array.Radio73413_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Load the saved playlist in the background; a fresh one is accepted after a restore
                final long usableAgeMilliseconds = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                requestPlaylistLoad(usableAgeMilliseconds);
            } else {
                // Create the playlist directly from resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio73413/radio_playlist_395821_432666_73413";
                final Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio73413_track_files,
                        R.array.Radio73413_track_titles, R.array.Radio73413_track_descriptions,
                        R.array.Radio73413_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = defaultShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                // Built synchronously, so refreshList can show it at once without waiting for a
                // broadcast.
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // A load is already running: a fresh start recomputes expandability from the
            // resources, while a restored instance keeps the saved flag. The spinner is shown if
            // the manager is expanding.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio73413_track_types, R.array.Radio73413_track_files);
            }
            if (Radio73413_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, according to the manager's saved
        // status: EXPANDED expands again, SAVED loads with a 24-hour limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            // Check the local playlist and expand or load it as necessary
            final PlaylistStatus status = Radio73413_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long usableAgeMilliseconds = 86400000L;
                requestPlaylistLoad(usableAgeMilliseconds);
            }
        }
    }

    /**
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver;
     * NOT_LOADED falls back to requestExpandPlaylist.
     */
    private void requestPlaylistLoad(final long usableAgeMilliseconds) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.action.LOAD", null, this,
                Radio73413_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73413_playlist.json");
        loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                usableAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's static loaded playlist with an empty playlist carrying the name, modes
     * and id, then sends the resource array ids so the manager can expand and save it. The result
     * comes back as PLAYLIST_EXPANDED, and the spinner runs until then or until an expansion
     * error.
     */
    private void requestExpandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio73413_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73413/radio_playlist_395821_432666_73413";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = defaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio73413_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio73413_track_files);
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio73413_track_titles);
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio73413_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio73413_track_types);
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73413_playlist.json");
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        updateRefreshMenuItem();
    }

    /**
     * Before the menu exists there is no item to animate, so the request is kept in
     * progressPending and replayed by onCreateOptionsMenu.
     */
    void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        // 50 is the code used by requestWriteSettings for the system write-settings screen. The
        // permission is checked again rather than trusting resultCode, and a pending sound request
        // continues into chooseTrackAs only when both pending values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    chooseTrackAs(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Backed out or refused; cancel request
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        boolean allowed = true;
        // The write-settings permission exists only from API 23; earlier versions always report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, so onCreate restarts the request only
        // in that case.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can only be read from the live dialog view while it is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save current non-playlist data
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Prepares a newly loaded playlist before it replaces the field. Its current index is aligned
     * with the service's playing item, the service's player state is copied onto it, and the
     * playlist is offered to the service. When the service holds an unrelated playlist the method
     * returns without offering anything.
     */
    private void adoptPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // This compares with the field, not the parameter. The callers run this before the
                // field is replaced, so it still holds the list shown until now.
                if (!servicePlaylist.matches(Radio73413.this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the one actually playing.
                    // Otherwise the new list is searched by item and then by uri: a playing item
                    // found at index 3 of the new list makes 3 the current index, and -1 leaves
                    // the index unchanged.
                    int playingTrack = servicePlaylist.getCurrentIndex();
                    if ((playingTrack == -1)
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        // Current track is not what is playing; check for track in new list
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingTrack = playlist.indexOf(currentItem);
                            if (playingTrack == -1) {
                                // Try to match file path
                                playingTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    if (playlist.isValidIndex(playingTrack)) {
                        playlist.setCurrentIndex(playingTrack);
                    }
                }
                // Copy dynamic playlist state
                playlist.playerState = audioService.getState();
            }
            // Offer the new playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Each start re-reads the player type, then binds and registers only what onStop released,
        // so start and stop calls stay balanced.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; onServiceConnected
            // completes the setup.
            final Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when absent; onStop unregisters them and sets
        // them back to null.
        if (audioReceiver == null) {
            final IntentFilter audioIf = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            audioIf.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIf.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            audioIf.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            audioIf.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            audioIf.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIf);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneIf = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneIf.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            ringtoneIf.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIf);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistIf = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIf.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIf.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIf.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIf.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73413.PlaylistManager.broadcast.ERROR");
            playlistIf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIf);
            }
        }
        // If the service is not yet connected this call does nothing, and onServiceConnected
        // refreshes the UI later.
        refreshNowPlayingUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the base class builds the retained object and is cleared again in
        // onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist in the background unless a save is already running
        if (playlistExpandable && !Radio73413_PlaylistManager.isSaving(this)) {
            saveNowPlayingPlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinds when the bind is done or still pending, so a bind started in onStart is always
        // released.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = serviceBinding = false;
        }
        // Unregister receivers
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

        // These views are looked up again on the next use, so nothing keeps references from this
        // stop.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The blink and the progress updates restart from onServiceConnected after the next bind.
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        // Stops the blink and leaves the time text visible, so a later start does not open on a
        // hidden time view.
        showTimeView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        // Play always hands this playlist to the service and starts it at the current index, or at
        // 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Always playlist; play first track if none playlisted
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local selection moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrent()) {
                // Skip to previous item
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Select item; no music started
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrent()) {
                // Advance to next item
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Select item; no music started
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : defaultShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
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

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, and saves it under "PLAYLIST_MODE" so defaultShuffleMode gives it to playlists built
     * later. The options-menu path passes a null message and shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        // Save default for all new Playlists in this Activity
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its setter, the local playlist directly, and the name is
     * saved under "REPEAT_MODE"; a null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save default for all new Playlists in this Activity
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty messages are ignored; the single Toast is created on first use and its text replaced
     * afterwards.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share in action bar
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept, and captured for the spinner, only while refreshPending is
        // true; a spinner requested earlier is started now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Reports that there is no current track; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The position is saved before the list is rebuilt by the expansion result.
            case R.id.refresh:
                saveListPosition();
                requestExpandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries fall through to the base class when there is no playlist.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                // Builds the share text from the service's track first: "listening to" plus the
                // now-playing text, then the uri when it is shareable, separated by a space.
                // Without a playing track it describes the local current item, and if the text is
                // still empty it names the station.
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries change the mode and still report unhandled, so the base class
            // also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The type is 1 for ringtone, 2 for notification and 4 for alarm, matching soundTypeName.
     * External storage must be mounted, live streams are refused, and ringtones also need a phone
     * radio; otherwise SetRingtoneService receives the item, the playlist folder and the type.
     * Every refusal is reported with a toast.
     */
    private void setAsSound(final int contextIndex, final int type) {
        final String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(contextIndex)) {
                    item = playlist.getItem(contextIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM",
                                item);
                        ringtoneIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage available.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 are valid; any other value, 3 included, throws
     * IllegalArgumentException.
     */
    private String soundTypeName(final int type) {
        String typeName = null;
        switch (type) {
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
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
     * New track info shows from the top of the dialog; onPrepareDialog puts the fields into the
     * views when the dialog is shown.
     */
    void updateTrackDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs on the task's callback, so the dialog work is posted to the main-thread handler. The
     * pending task and item are cleared first, so a later save does not restart the request.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamStatus metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids of the two managed dialogs, used with showDialog and removeDialog.
     */
    private static final int TRACK_INFO = 2;
    private static final int GET_TRACK_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            case TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(Radio73413.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio73413.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GET_TRACK_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and removes the managed
                // dialog, so the next showDialog creates and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_PROGRESS);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO:
            {
                // After the OK button or a cancel the flag is false and the views are left as they
                // are.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                // Each optional section, artist, album, year, stream status and description, shows
                // its heading, divider and text only when its string is non-empty, and hides all
                // three otherwise; a missing title shows track_has_no_title.
                final View titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    ((TextView) titleView).setText(
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final View artistView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        ((TextView) artistView).setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final View albumView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        ((TextView) albumView).setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                final View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final View yearView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        ((TextView) yearView).setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        ((TextView) shoutcastView).setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final View descriptionView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        ((TextView) descriptionView).setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position of the dialog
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
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GET_TRACK_PROGRESS:
            {
                // Preparing the progress dialog is what starts the fetch, so each
                // showDialog(GET_TRACK_PROGRESS) begins a new request for trackInfoItem.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried for stream status unless the uri is the last one
                    // that failed, in which case the dialog opens at once with an empty status.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final TrackInfoTask.Callback callback
                                    = new TrackInfoTask.Callback() {
                                @Override
                                public void showTrackInfo(final AudioItem requestItem,
                                                          final StreamStatus result) {
                                    if (result == null) {
                                        // Remember the failed stream so it isn't queried again
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfoDialog(item, (result != null) ? result : StreamStatus.empty());
                                }

                                @Override
                                public void trackInfoNotAvailable(final AudioItem requestItem) {
                                    // No info counts as a failed result, so the uri is recorded as
                                    // bad and the dialog still opens.
                                    showTrackInfo(requestItem, null);
                                }
                            };
                            final StreamMetadataTask streamTask = new StreamMetadataTask(item, callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, StreamStatus.empty());
                        }
                        return;
                    }
                    trackInfoItem = item;
                    // Fills the dialog from the tags of the file
                    final TrackInfoCallback callback
                            = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo result) {
                            // The request is finished, so the pending state is cleared before the
                            // fields are filled from the item and its tags.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
                            // A missing tag is null, which onPrepareDialog treats like an empty
                            // value.
                            if (result != null) {
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_PROGRESS);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor; the path is the playlist folder,
                    // a slash and the uri, so folder "music" and uri "a.mp3" give "music/a.mp3",
                    // while a null or empty folder uses the uri alone.
                    if (item.isAsset()) {
                        // Read an asset file and get its metadata tags
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            final String fileName = item.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            final String assetPath = ((folder != null) && !"".equals(folder))
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(
                                    new AssetFileDescriptor[]{
                                            Radio73413.this.getAssets().openFd(assetPath)}
                            );
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the request is dropped and the
                            // progress dialog removed, with nothing shown.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_PROGRESS);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Request file from a remote Url
                    final UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                } else {
                    // With no item to query, the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private CacheLoader cacheHandle;
    private View trackInfoView;

    /**
     * False for a null uri or the uri of the last failed stream, true otherwise.
     */
    private boolean isNewHtml(final String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Builds the title, then album, artist and year in parentheses, separated by commas, and
     * appends the uri when it is shareable; an item without a title is described by its uri alone.
     * For example, title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". The
     * result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                sb.append(item.title);
                final String itemAlbum = item.album;
                final String itemArtist = item.artist;
                final String itemYear = item.year;
                final boolean albumIsKnown = (itemAlbum != null) && (itemAlbum.length() > 0);
                final boolean artistIsKnown = (itemArtist != null) && (itemArtist.length() > 0);
                final boolean yearIsKnown = (itemYear != null) && (itemYear.length() > 0);
                if (albumIsKnown || artistIsKnown || yearIsKnown) {
                    sb.append(" (");
                    if (albumIsKnown) {
                        sb.append(itemAlbum);
                        if (artistIsKnown) {
                            sb.append(", ");
                            sb.append(itemArtist);
                        }
                        if (yearIsKnown) {
                            sb.append(", ");
                            sb.append(itemYear);
                        }
                    } else if (artistIsKnown) {
                        sb.append(itemArtist);
                        if (yearIsKnown) {
                            sb.append(", ");
                            sb.append(itemYear);
                        }
                    } else if (yearIsKnown) {
                        sb.append(itemYear);
                    }
                    sb.append(")");
                }
                if (item.hasShareableUrl()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                sb.append(item.uri);
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Used both as context request codes and as permission request codes; chooseTrackAs and
     * onRequestPermissionsResult map them to sound types 1, 2 and 4.
     */
    final static int REQUEST_CODE_RINGTONE = 1;
    final static int REQUEST_CODE_NOTIFICATION = 2;
    final static int REQUEST_CODE_ALARM = 3;
    /**
     * The track and request code waiting for a permission answer; -1 in both means nothing is
     * pending, and every answer or cancel clears them.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;

    /**
     * The group id picks the action and the item id is the track position. Items with id -1 go to
     * the base class. Cases that break out end at the final return true, so the selection counts
     * as handled even when a flag or a missing playlist stopped it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuEntryId = item.getItemId();
        if (menuEntryId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // Set As Ringtone
            {
                // Setting a sound needs the write-settings permission first; with it the request
                // goes on to the storage check, and without it the user is asked to grant it.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        chooseTrackAs(REQUEST_CODE_RINGTONE, menuEntryId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_RINGTONE, menuEntryId);
                    }
                    return true;
                }
                break;
            }
            case 2: // Set As Notification sound
            {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        chooseTrackAs(REQUEST_CODE_NOTIFICATION, menuEntryId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_NOTIFICATION, menuEntryId);
                    }
                    return true;
                }
                break;
            }
            case 3: // Set As Alarm sound
            {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        chooseTrackAs(REQUEST_CODE_ALARM, menuEntryId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_ALARM, menuEntryId);
                    }
                    return true;
                }
                break;
            }
            case 4: // Share Track
            {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(menuEntryId);
                        if (item2 != null) {
                            String trackLabel = describeItem(item2);
                            String shareText;
                            if (trackLabel.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            } else {
                                shareText = trackLabel;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 6: // Get Track Info
            {
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(menuEntryId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // Storing the item and showing the progress dialog starts the fetch,
                        // because onPrepareDialog reads trackInfoItem.
                        trackInfoItem = item2;
                        showDialog(GET_TRACK_PROGRESS);
                    }
                }
                break;
            }
            case 11: // Download Track
            {
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(menuEntryId);
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // The play intent and the playlist-load intent get separate ids from
                        // IdGenerator as PendingIntent request codes, so neither PendingIntent is
                        // reused for another request. The play intent names the track, player
                        // type, playlist id, manager prefix and title, so the service can start
                        // the track once the download finishes.
                        final int requestId = IdGenerator.next();
                        final Playlist audioPlaylist = playlist;
                        final String trackTitle = item2.title;
                        Intent startIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", menuEntryId);
                        startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio73413_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent = Radio73413_PlaylistManager.createLoadIntent(
                                this, "Radio73413_playlist.json");
                        startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent actionIntent = PendingIntent.getService(
                                this, requestId, startIntent, 0);
                        if (actionIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // download is sent as a DOWNLOAD intent with auto-play on.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false,
                                        true, actionIntent);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                        actionIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            case 12: // Download Track without playing
            {
                // Same download path without auto-play and without a play intent.
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(menuEntryId);
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                    item2.uri);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 13: // Cancel Download
            {
                // Cancelling works only through a connected cache service; without one the base
                // handling follows.
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem item2 = playlist.getItem(menuEntryId);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            }
            case 14: // Play Track
            case 15: // Start Track Now
            {
                playTrackAt(menuEntryId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {  // Pause Track
                // Pause and stop act only when this row is the current track of the service's
                // playlist, and either way the selection counts as handled.
                boolean playingPlaylistAndTrack = ((audioService != null)
                        && (playlist != null))
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuEntryId);
                if (playingPlaylistAndTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: {  // Stop Track
                boolean playingPlaylistAndTrack = ((audioService != null)
                        && (playlist != null))
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuEntryId);
                if (playingPlaylistAndTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 18: {  // Flush Track
                boolean unPinned = false;
                // The playing track is stopped first; then the track's cache progress is reset to
                // 0, and rows are redrawn only when that reset happened.
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean requestedPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuEntryId);
                    if (requestedPlayingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuEntryId), 0);
                        }
                        unPinned = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(menuEntryId), 0);
                        unPinned = true;
                    }
                    if (unPinned) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19: { // Delete Download
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(menuEntryId);
                    if (item2 != null) {
                        // Deletion goes to the connected cache service, or else is sent as a
                        // DELETE intent naming the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                            return true;
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                    item2.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request so it can be resumed after a permission answer. Without storage
     * permission it asks, after a rationale when the user refused before, and
     * onRequestPermissionsResult continues. With permission it maps the request code to a sound
     * type, for example REQUEST_CODE_ALARM (3) to type 4, and clears the pending state.
     */
    private void chooseTrackAs(final int requestCode, final int menuEntryId) {
        // Remember user's request when asking permission
        permissionRequestCode = requestCode;
        pendingTrackIndex = menuEntryId;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            boolean once = (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission));
            if (once) {
                // Permission was denied before; explain why it is needed and ask again
                showRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, which holds the
                                        // value stored above unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio73413.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE: {
                    setAsSound(menuEntryId, 1);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION: {
                    setAsSound(menuEntryId, 2);
                    break;
                }
                case REQUEST_CODE_ALARM: {
                    setAsSound(menuEntryId, 4);
                    break;
                }
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package after a rationale; the answer comes
     * back in onActivityResult with code 50. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        showRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // True unless the device reports that it has no phone radio
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one listener, which switches on buttonId; backing out goes to the cancel
     * listener.
     */
    private void showRationale(final String rationale,
                               DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to sound types 1, 2 and 4. An empty grantResults array, as in an
        // interrupted request, counts as denied, and the pending state is cleared for every code.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case REQUEST_CODE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play and pause swap visibility: pause shows only when enable is true and the service is
     * playing this playlist. For example, the Paused broadcast passes false, so play shows.
     */
    void updateControls(boolean enable) {
        // Pause is visible if the current track is the one that is playing
        final boolean shouldBePause = enable && isPlayingCurrent();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldBePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldBePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. A non-null status that is not the same object as
     * StreamStatus.empty() gives a title of the item title, two line separators and the song title
     * when that is non-empty, and a stream-status block of one line each for online state,
     * listeners, peak, maximum and bitrate. Otherwise only the item's title and description are
     * kept, and the other fields are cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus metadata) {
        String trackInfoString;

        if ((metadata != null) && (metadata != StreamStatus.empty())) {
            trackInfoTitle = metadata.getSongTitle();
            if (trackInfoTitle.length() > 0) {
                trackInfoTitle = item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            if (metadata.online != 0) {
                trackInfoString = getString(R.string.metadata_status_online) + System.getProperty("line.separator");
            } else {
                trackInfoString = getString(R.string.metadata_status_offline) + System.getProperty("line.separator");
            }
            trackInfoString += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + System.getProperty("line.separator");
            trackInfoString += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + System.getProperty("line.separator");
            trackInfoString += getString(R.string.metadata_max_listeners, metadata.maxListeners) + System.getProperty("line.separator");
            trackInfoString += getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = trackInfoString;
            trackInfoDescription = item.description;
        } else {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the activity title resource.
        return getString(R.string.Radio73413_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared helper that decides parent reachability for the "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int toolbarTextColor) {
        // -1 means no body color; the controls bar keeps its background, and the text color is
        // still applied.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            final LinearLayout controlsBar = findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarTextColor);
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text with one theme
     * color. A bodyColor of -1 reads the text color of the toolbar theme, and themeColor keeps its
     * old value when no theme is set; accentColor is derived from the same theme with themeColor
     * passed to getAccentColor.
     */
    private void applyThemeColor(int bodyColor) {
        // -1 means: take the color from the toolbar theme
        if (bodyColor == -1) {
            int themeStyleRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyleRes != 0) {
                bodyColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyleRes));
                themeColor = bodyColor;
            }
        } else {
            themeColor = bodyColor;
        }
        accentColor = themeColor;
        int colorAccentRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorAccentRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorAccentRes), themeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        // This local shadows the timeView field and only recolors the view.
        final TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The blink can leave the time text hidden, so it is stopped and the view made visible again;
     * nothing happens until the time view has been found.
     */
    private void showTimeView() {
        if ((blinkTimer != null) && (timeView != null)) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }
}
