/*
 * Runs a radio playlist screen that lists tracks, binds to AudioService and sends play, pause,
 * stop, previous and next to it as intents. The playlist is built at once from array resources,
 * or, when those resources mark it expandable, loaded or expanded in the background by
 * Radio85198_PlaylistManager. That manager's results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns the service's state, position, text and
 * error broadcasts into updates of the title, time, seek bar and buttons, and a blink timer
 * flashes the time while paused. Row context menus open a track info dialog, set a track as a
 * ringtone, notification or alarm sound after permission checks, share it, or drive the audio
 * cache. The service binding and all three receivers are set up in onStart and released in onStop,
 * so the controls follow the service only while the screen is visible.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter. Every UI handler therefore routes through the
 * members of this one object and shares the playlist, audioService and cacheService fields.
 */
public class Radio85198 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //
    // Member variables.
    //
    private static boolean trackInfoEnabled = true;

    /**
     * One checker held statically and shared by every instance of this activity; isParentReachable
     * consults it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The playlist behind the list. It can be swapped for the service's own copy when the two
     * match (onServiceConnected), or for the manager's freshly loaded or expanded playlist
     * (PlaylistManagerReceiver). Code must therefore read this field again rather than keep an
     * older reference.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind that is still pending is released too,
     * and it clears both. onStart checks both, so a second bindService is never issued while one
     * is in flight.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Set and cleared by cacheConnection; cacheService is only usable while the connection is up.
     */
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheLoader cacheHandle;
    private CacheSyncTask cacheRefreshTask;

    /**
     * These two fields remember which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * playlist row a permission request is for. They must survive a trip through the system
     * settings screen or the runtime permission dialog. -1 means no request is pending; every path
     * that finishes or abandons the request resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType mediaType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Defaults that stay in force until applyThemeColor replaces them. onCreate calls
     * applyThemeColor(-1), and these values survive only if the toolbar theme attribute resolves
     * to 0.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * True when the track resources describe a playlist that the manager service must expand
     * rather than one built in place. It decides whether onRestart reloads and onStop saves, and
     * it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once the playlist and the connected service are both
     * present. onServiceConnected and refreshList clear it after acting, so the start happens at
     * most once.
     */
    private boolean needsPlaylistLoad;
    /**
     * Set when the activity is handing off state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * progressPending asks for the refresh item's progress view to be expanded as soon as that
     * menu item exists. refreshPending keeps the refresh item in the options menu at all. Both are
     * written to and read from the saved instance state.
     */
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refreshPending
     * removed it from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * These flags gate both the context menu entries and the handling of their selection. With
     * these initial values, share is the only one of the four offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the action bar or is removed.
     */
    private boolean shareVisible = true;

    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text passed to setStatusText. It is kept even when no title view exists yet, saved
     * across recreation, and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Flips on every blink tick so the time view alternates between hidden and shown.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity. Task callbacks use it to post dialog
     * changes so they run later through its message queue.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index of a track that the launching intent asked to play, or -1. It is read only on a fresh
     * start with no saved state, and it is reset to -1 as soon as onServiceConnected or
     * refreshList has acted on it, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    //
    // Fields for the list adapter.
    //
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Connection to the audio service.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service; the result is checked for null below
            // before any call on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist hand-over so the controls reflect whatever the service is
            // already doing.
            updatePlayerStatus();

            // onStop stops the blink timer, so a reconnect to a service that is still paused on
            // this playlist has to start it again here.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service has no playlist, or an empty one, it is given ours without auto-play.
            // If it already holds the same playlist, the activity adopts the service's copy
            // instead, so both share one object and the list shows the service's current index. A
            // different playlist on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                if (srvPlaylist == null || srvPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(srvPlaylist)) {
                    // Use the service's copy of the playlist.
                    playlist = srvPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(srvPlaylist);
                    }
                }

                // Play a track requested by the starting intent.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistLoad = false;
                }
                else if (needsPlaylistLoad) {
                    playTrack(0);
                    needsPlaylistLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // cacheBound is set before the cache file calls, and selectFile is called before
            // mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio85198_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache handle is dropped together with the connection, so nothing keeps using a
            // handle from a service that is gone.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Blinks the time text while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // With titleBlinkOn false the view is hidden and the flag becomes true, so the
                // next tick shows it again.
                timeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service about once a second while it plays and writes the position into the seek
     * bar and time text. It stops rescheduling itself once isPlaying turns false. A position of -1
     * means the service has none, and the time then reads 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar present, the runnable reposts itself on the seek bar and
                // returns; otherwise it updates only the time text and reposts on the time view.
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update again in a second while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update again in a second while playing.
                    timeView.postDelayed(this,  1000);
                }
            }
        }
    };

    /**
     * -1 until onCreate fills in the default station; the share actions fall back to this
     * station's name.
     */
    int stationId = -1;
    /**
     * True while the track info dialog (id 2) is showing; its OK and cancel handlers clear it. It
     * is saved so the dialog comes back after recreation. When set at startup, onCreate asks the
     * manager for a playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. It is saved while the dialog shows,
     * restored into the scroll view by onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. onPrepareDialog hides the heading, rule and text of
     * any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means a fetch is under way; it is
     * parcelled into the saved state, and onCreate reads it back to tell that a fetch was in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled by onDestroy or by cancelling the progress dialog,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Holds what the last failed metadata fetch reported; shouldFetchMetadata skips a fetch whose
     * address equals it. It is kept across recreation under its own key.
     */
    volatile String lastBadHtml;

    //
    // Android life cycle.
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, because the receivers registered in onStart and removed in onStop all go
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set a toolbar title.
        setToolbarTitle(R.string.Radio85198_activity_title);

        // The controls stub is replaced by the radio controls layout. An inflated id of -1
        // (View.NO_ID) lets the inflated views keep their own ids, so the play, pause, stop, title
        // and time lookups below can find them.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and cached, and gets this activity as its click listener,
        // so onClick tells them apart by view id.
        if (playButton == null) {
            // Get play controls.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Create a recycler view and a layout manager, then give them to it.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full layout pass when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // True when a track info fetch was in progress at the time the state was saved. It forces
        // a fresh playlist load below, just as a showing info dialog does.
        boolean gotInfo = false;
        if (savedInstanceState != null) {
            // Restore saved state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gotInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Writing the saved text back through setStatusText also puts it into the title view
            // at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A notification may ask for a track to be played.
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch reads the AutoPlayTrack extra. On recreation the request was
            // already consumed by the earlier instance, so it becomes -1.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistLoad = false;
        // Only load playlist if there is not already a playlist
        // manager operation underway.
        if (!Radio85198_PlaylistManager.isLoading(this)) {
            // For an expandable playlist, onCreate only starts a background load; the list is
            // filled later, when PlaylistManagerReceiver gets PLAYLIST_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio85198_track_types,
                    R.array.Radio85198_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Worked value: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the
                // maximum age. While the info dialog is shown or a fetch was pending, 0 is passed
                // instead.
                long maxAge = showingTrackInfo || gotInfo ? 0L : 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            }
            else {
                // A fixed playlist built from the track resources.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // Unique key to identify the playlist, as stored on device.
                builder.name = "Radio85198/radio_playlist_395821_432666_" + Integer.toString(85198);
                Playlist.PlaylistExpander trackBuilder = builder
                        .addTracks(this,
                                R.array.Radio85198_track_files,
                                R.array.Radio85198_track_titles,
                                R.array.Radio85198_track_descriptions,
                                R.array.Radio85198_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // A playlist manager operation is underway.
            if (savedInstanceState == null) {
                // Only on a fresh start is the refresh item tied to expandability; on recreation
                // the refreshPending value restored above is kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio85198_track_types,
                        R.array.Radio85198_track_files);
                refreshPending = playlistExpandable;
            }

            // Show progress while it is still expanding.
            if (Radio85198_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The default display's rotation is stored so later code can compare against it.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize the control colors from the theme.
        applyThemeColor(-1);
    }

    /**
     * Points the recycler view at the current playlist, creating the adapter on first use and
     * handing the new playlist to the existing adapter afterwards. It then scrolls back to the row
     * stored by savePosition, which defaults to row 0. With the service connected it also consumes
     * a pending start request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create an adapter with the playlist data for the view.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio85198);
            recyclerView.setAdapter(adapter);
        }
        else {
            // Give the existing adapter the new playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position if there exists one from before.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }

        // If already connected to the service, start any requested track.
        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped, or is paused on
            // another playlist. In every case the request is cleared so it is not replayed.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no launch request and no pending load, the method returns here and
                // needsPlaylistLoad is left as it is.
                if (!needsPlaylistLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The first track starts only if the service is still preparing or is paused on
                // another playlist. A service already playing something is never interrupted.
                if (audioService.getState() == AudioService.PlaybackState.Preparing
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a load request is consumed once the service was
            // available, whether or not a track started.
            needsPlaylistLoad = false;
        }
    }

    /**
     * Asks the manager service to read the playlist from its JSON file with the given maximum age.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.action.LOAD",
                null, this, Radio85198_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio85198_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Only an expandable playlist is refreshed on return to the screen. If the manager last
     * expanded it, it is expanded again, which also saves it. If it was last saved, it is reloaded
     * from disk with a one-day maximum age. Any other manager status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio85198_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload from disk if it is at least a day old.
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Binds to the audio service once and registers the three local receivers. Each receiver is
     * null-checked, so a repeated onStart without an onStop does not register it twice; onStop
     * unregisters each one and nulls it so the next onStart registers it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mediaType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                // Bind to the service so we can communicate.
                Intent bindIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
                        null, this, AudioService.class);
                bindIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);

                serviceBinding = true;
                bindService(bindIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts, all with the default category.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs with whatever service reference exists at this point. When the bind is still
        // pending, onServiceConnected calls it again.
        updatePlayerStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Refreshes the title, time and play/pause buttons from the service, but only while the
     * service holds this screen's playlist. Otherwise the controls are left as they are.
     */
    private void updatePlayerStatus() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only while titleView is unset. playTrack and onStop clear
                // it, so the next update writes the now-playing text once, and setStatusText then
                // caches the view.
                if (titleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing before posting keeps a single copy of progressRunnable
                        // scheduled, even when this method runs several times in a row.
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when a service is connected, a playlist exists and the service's playlist counts
     * as the same by isSameAs. Receivers and controls use it to ignore playback that belongs to
     * another screen.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause, so refreshList can restore it after
        // recreation or a reload.
        super.onPause();

        // Save the scroll position in the list.
        savePosition();
        configChanging = false;
    }

    /**
     * Worked value: "Radio".toLowerCase() is "radio", so the name is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio85198_activity_title);
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row as "listIndex". When
     * no row is fully visible, the -1 that findFirstCompletelyVisibleItemPosition returns is
     * stored as 0. The playlist's player state name and current index are stored alongside. commit
     * writes synchronously.
     */
    private void savePosition() {
        // Save the scroll position in the list.
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pedit = prefs.edit();
                if (pedit != null) {
                    pedit.putInt("listIndex", first);
                    if (playlist != null) {
                        pedit.putString("playerState", playlist.playerState.name());
                        pedit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    pedit.commit();
                }
            }
        }
    }

    /**
     * Marks a configuration change in progress before returning the superclass's retained object
     * unchanged; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Notes that a configuration change is underway.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes what onStart set up. An expandable playlist is saved unless the manager is already
     * saving. The cache sync task is cancelled, the audio service is unbound, and all three
     * receivers are unregistered. The blink and the polling are stopped, and cached title and seek
     * bar views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save is skipped while the manager is already saving, so two saves of the same file
            // do not overlap.
            if (!Radio85198_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        titleView = null;
        seekBar = null;
        // Also clears progressPending, so a pending request for the progress view does not carry
        // into the next start.
        stopRefreshAnimation();
    }

    /**
     * Saves the track info state and the menu flags that onCreate restores. The item being fetched
     * is written only when a fetch is in progress, so a missing key reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only when the info dialog is showing and its view exists.
        // Otherwise the key is absent and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info fetch so its result is not delivered to a destroyed activity, and
     * drops the fetched item and the service reference before the superclass finishes.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the content ad into the same layout once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Handles the player control buttons.
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the activity's playlist to the service and starts the play action at the
            // playlist's current index, or at 0 when there is no playlist. Without a connected
            // service, a tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // When the service plays this playlist, previous is sent to the service. Otherwise
                // only the local cursor moves back and the rows are redrawn, without starting
                // playback. With no playlist at all, an error toast is shown.
                if (isCurrentPlaylist()) {
                    Intent bindIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(bindIntent);
                }
                else if (playlist != null) {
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

            else if (id == R.id.next) {
                // Mirrors previous: the service advances when it owns this playlist; otherwise the
                // local cursor advances as a manual step and the rows are redrawn.
                if (isCurrentPlaylist()) {
                    Intent bindIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(bindIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL,
                // and each press toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Check by repeat type.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. With no playlist or no repeat
                // mode set, the current mode counts as OFF, so the first press selects ONE_TRACK.
                switch (mode) {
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
                }
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track arrays and save it
     * afterwards. The new playlist is seeded through setCurrentPlaylist with the same name key,
     * source, shuffle mode, repeat mode and id that onCreate gives a fixed playlist. The result
     * arrives as PLAYLIST_EXPANDED, which also ends the refresh animation started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio85198_PlaylistManager.class);
        Playlist.PlaylistExpander builder
                = new Playlist.PlaylistExpander(this);
        // Unique key to identify the playlist.
        builder.name = "Radio85198/radio_playlist_395821_432666_" + Integer.toString(85198);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio85198_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio85198_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio85198_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio85198_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio85198_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio85198_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist rather than as an intent extra,
     * and the intent names only the target JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.action.SAVE",
                null, this, Radio85198_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio85198_playlist.json");
        Radio85198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * If the refresh item already exists, its action view is expanded now. Otherwise
     * progressPending is set, and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Start once the menu item exists.
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the refresh item's action view when it exists, and clears any pending request in
     * either case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    //
    // Options menu.
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets up the options menu from the pending flags. The share item is pinned to the action
        // bar with its icon, or removed when shareVisible is false. The refresh item is kept only
        // while refreshPending holds.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress view requested before the menu existed is started here, now that
            // refreshMenuItem is set.
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the refresh, share, mode, go-to-track and stop items. handled records whether an
     * item was consumed here; items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the expand starts, so refreshList can return to
            // it when the rebuilt playlist arrives.
            case R.id.refresh: {
                savePosition();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;

            // The share text is built in order of preference. The first choice is the service's
            // now-playing text plus the current item's shareable address. Next comes getShareText
            // for the playlist's current item. Last is the station name. For example, a playing
            // title "Song" with a shareable uri gives listening_to("Song") followed by a space and
            // the uri.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    // Include the track address in the shared message.
                    if (trackItem != null && trackItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + trackItem.uri;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getShareText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            } break;

            // The shuffle items leave handled false, so after changing the mode they are also
            // passed to the superclass, and its answer is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This item only ever shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    // Send intent to service to stop.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
        }

        // Reports true when this method or the superclass consumed the item, and false otherwise.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object. It stores the mode name under PLAYLIST_MODE, where getShuffleMode reads it back
     * first. The menu items pass a null status and change the mode silently; the button passes a
     * message, which is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                pl.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor pedit = prefs.edit();
            if (pedit != null) {
                pedit.putString("PLAYLIST_MODE", mode.name());
                pedit.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Sets the mode through the service and on the local playlist, and stores its name under
     * REPEAT_MODE. It toasts only when a non-empty status is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor pedit = prefs.edit();
            if (pedit != null) {
                pedit.putString("REPEAT_MODE", mode.name());
                pedit.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * A single Toast is reused, so rapid presses replace its text instead of queuing a row of
     * toasts.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the track info dialog (id 2) and the fetch progress dialog (id 3). Each is built
     * once per id; onPrepareDialog refills it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent and kept in a field, so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear the flag, so a recreated activity
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes dialog 3,
                // so the next request builds a fresh one. Without a running task the cancel
                // changes nothing here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the dialog that is about to be shown. For dialog 3 it starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of the five sections (artist, album, year, listener statistics,
                // description) shows its heading, rule and text only when its value is non-empty.
                // Otherwise all three are set to GONE. For example, an empty trackInfoArtist hides
                // the artist heading, line and text. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView
                                    = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the view has been laid out
                                // with its new text. A scroll set before layout would not take
                                // effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for trackInfoItem by one of three routes, each of which ends in
            // showTrackInfo. A live stream gets a metadata fetch unless its address equals
            // lastBadHtml, in which case empty info is shown directly. An asset is read through
            // AssetInfoTask, and anything else through UrlMetadataTask. With no item, only the
            // progress dialog is removed.
            case 3: {
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (shouldFetchMetadata(trackItem.uri)) {
                            // Fetch the stream's metadata.
                            trackInfoItem = trackItem;
                            // On success the listener passes the stream status to showTrackInfo.
                            // On error it only records the reported text in lastBadHtml.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(StreamStatus info) {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // The stream is not fetched again; onResult follows with
                                    // empty info.
                                    lastBadHtml = html;
                                }
                            });
                            trackInfoTask = metadataTask;
                            metadataTask.execute(trackItem.uri);
                            return;
                        }
                        showTrackInfo(trackItem, StreamStatus.empty());
                        return;
                    }

                    // Set again so the fetch counts as in progress while the task runs;
                    // showTrackInfo clears it.
                    trackInfoItem = trackItem;
                    final TrackInfoTask.Callback fetchListener = new TrackInfoTask.Callback() {
                        @Override
                        public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                            Radio85198.this.showTrackInfo(trackItem, info);
                        }

                        @Override
                        public void trackInfoNotAvailable(AudioItem audioItem) {
                            Radio85198.this.showTrackInfo(trackItem, StreamStatus.empty());
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackItem, fetchListener);
                        trackInfoTask = assetTask;
                        try {
                            final String url = trackItem.uri;
                            String parentPath = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined with the item uri. For
                            // example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String uri = parentPath != null && !"".equals(parentPath)
                                    ? parentPath + "/" + url : url;

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(afd);
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, StreamStatus.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Read the track info from its address.
                    UrlMetadataTask urlTask = new UrlMetadataTask(trackItem, fetchListener);
                    trackInfoTask = urlTask;
                    urlTask.execute(trackItem.uri);
                    return;
                }

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Clears the task and item at once, then posts the dialog work. That work removes the progress
     * dialog, builds the title and listener statistics from the result, blanks artist, album and
     * year, and takes the description from the item. It then resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamStatus.empty() is compared by reference, so only that exact object
                    // counts as no info.
                    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Append the description, if we have it, to the track title.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + trackInfo.getSongTitle()
                                : item.title;

                        // online == 0 picks the offline text; any other value picks the online
                        // text. Below it follow lines for current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each separated by the platform
                        // line separator.
                        String status = getString(trackInfo.online == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);

                        trackInfoShoutcast = status +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show a dialog.
                    showingTrackInfo = true;
                    showDialog(2);

                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info fields, so values from an earlier track do not remain.
     */
    void dismissLoading() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * The fetch is over: the task and item are cleared, so a state save no longer records a
     * fetch in progress and the progress dialog has nothing to cancel.
     */
    void refreshTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New track info starts at the top of the dialog's scroll view.
     */
    void updateTrackViews() {
        trackInfoScrollY = 0;
    }

    // True unless the address is the one that last gave bad metadata.
    private boolean shouldFetchMetadata(String url) {
        // A null address never fetches.
        return url != null && !url.equals(lastBadHtml);
    }

    //
    // Public methods overriding a base class.
    //

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary color of -1 leaves the controls background unchanged. The theme color is then
     * passed on to applyThemeColor either way, where -1 again means "resolve from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = ((LinearLayout) findViewById(R.id.music_controls));
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    // Colors the player controls; -1 takes the color from the toolbar theme.
    private void applyThemeColor(int themeColor) {
        // If the toolbar theme attribute resolves to 0, this.themeColor keeps its previous value,
        // which starts as the field default.
        if (themeColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }

        // The accent color starts as the theme color and is replaced only when the toolbar theme
        // attribute exists.
        accentColor = this.themeColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.themeColor);
        }

        // SRC_IN paints each icon in the flat theme color; the title and time texts get the same
        // color.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button is shown and play hidden only when the given flag is true and the service
     * holds this screen's playlist. For example, a service paused on another playlist leaves play
     * visible. Missing buttons are looked up and cached here.
     */
    private void updatePlayPauseButtons(boolean playerIsReady) {
        boolean showPlayerButtons = playerIsReady && isCurrentPlaylist();

        // Show or hide the play and pause buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayerButtons) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayerButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, appends a space and the
     * uri when the item has a shareable address, and wraps the result in listening_to. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". An item
     * without a title uses its uri alone. A null item, or one with neither title nor uri, returns
     * "" so the caller can fall back to the station name.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String trackName = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean appendArtist = artist != null && artist.length() > 0;
                boolean appendAlbum = album != null && album.length() > 0;
                boolean appendYear = year != null && year.length() > 0;

                if (appendArtist || appendAlbum || appendYear) {
                    trackName = trackName + " (";
                    if (appendArtist) {
                        trackName = trackName + artist;
                        if (appendAlbum) {
                            trackName = trackName + ", " + album;
                        }
                        if (appendYear) {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else if (appendAlbum) {
                        trackName = trackName + album;
                        if (appendYear) {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else if (appendYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                }

                if (item.hasShareableUrl()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + item.uri;
                }

                text = trackName;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        if (text.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The text is stored even when the title view does not exist yet, so onSaveInstanceState and
     * the Stopped handling still see it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * The time view is looked up and cached on first use; until it exists, the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor to the index, then starts that track on the service. Nothing
     * further happens when the adapter has no item at that index or no service reference exists.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Hand the current playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Look the title view up again when the status is updated.
                titleView = null;

                // Bind to the service if not already bound, else update the status.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerStatus();
                }
            }
        }
    }

    /**
     * A named preferences file, unlike the per-activity file that savePosition writes through
     * getPreferences. The shuffle and repeat modes live here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: the stored preference, then the local playlist,
     * then the service, then SEQUENTIAL. A stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Brings the service's playlist state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                Playlist.ensureInitialized();
                if (!srvPlaylist.matches(playlist)) {
                    if (!srvPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise that item is searched in the new playlist, first as an
                    // item and then by uri. For example, a current item that moved from row 3 to
                    // row 5 gives index 5. If it is not found, the index is -1 and the new
                    // playlist's cursor is left as it was.
                    int index = srvPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(srvPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the new list
                // shows the same playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A path counts as cached only with a connected cache service, a non-empty path, and a file at
     * the location the cache service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    //
    // List adapter listener methods.
    //

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. The group id encodes the action and the item id encodes the
     * row, and onContextItemSelected decodes both. The track info entry is added only when the row
     * has an item. The ringtone entry also needs a phone, and each sound or share entry needs its
     * allowed flag. Invalid rows get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Set the menu title, the name of the pressed item.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row. Every known group that breaks
     * out of the switch still reaches the final return true, so it reports the item handled even
     * when its checks failed; only unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();
        if (trackPosition != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The three sound groups share one flow. Without permission to write system
                // settings, the settings screen is requested first; with it, the storage
                // permission check follows and then the sound is set.
                case 1:
                    // Set as ringtone.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, trackPosition);
                        }
                        else {
                            requestWriteSettings(1, trackPosition);
                        }
                        return true;
                    }
                    break;

                case 2:
                    // Set as notification sound.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, trackPosition);
                        }
                        else {
                            requestWriteSettings(2, trackPosition);
                        }
                        return true;
                    }
                    break;

                case 3:
                    // Set as alarm sound.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, trackPosition);
                        }
                        else {
                            requestWriteSettings(3, trackPosition);
                        }
                        return true;
                    }
                    break;

                case 4:
                    // Share.
                    if (shareAllowed) {
                        Intent intent = null;
                        int resId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackPosition);
                            if (audioItem != null) {
                                String text = getShareText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // Showing the progress dialog triggers onPrepareDialog case 3, which
                            // starts the fetch for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download, then play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps each download's play
                            // PendingIntent distinct. Equal intents under one request code would
                            // otherwise share a single PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                                    trackPosition);
                            serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
                                        pl.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio85198_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                            }
                            // The manager's load intent for the playlist file travels inside the
                            // play intent as a second PendingIntent with its own request code.
                            Intent loadIntent = Radio85198_PlaylistManager.createLoadIntent(this,
                                    "Radio85198_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                            if (pendingIntent != null) {
                                // With a bound cache service the download is started directly;
                                // otherwise the cache service is started with a DOWNLOAD intent
                                // that carries the same autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With a bound cache service the download starts directly; otherwise
                            // it is requested through an intent without autoplay.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancel download.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(trackPosition);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop are sent only when the service plays this playlist and the row is
                // valid; the service's auto-play is turned off first.
                case 16:
                    // Pause the current track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isValidIndex(trackPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 17:
                    // Stop the current track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isValidIndex(trackPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                // For the track the service owns, playback is stopped before the stored progress
                // is reset to 0. For any other row only the progress is reset, which needs a bound
                // cache service. The rows are redrawn when anything changed.
                case 18:
                    // Reset the playback progress.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isValidIndex(trackPosition);
                        boolean modifiedStatusList = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackPosition), 0);
                            }
                            modifiedStatusList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackPosition), 0);
                            modifiedStatusList = true;
                        }

                        if (modifiedStatusList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            // Without a bound cache service, deletion is requested through a
                            // DELETE intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then offers to open the system screen for this app's write-settings
     * permission. The answer comes back to onActivityResult with request code 50. Any other
     * button, or cancelling the dialog, drops the request.
     */
    private void requestWriteSettings(int type, int position) {
        // Ask the user to allow writing system settings.
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // Open the system settings screen for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, 50);
                                break;

                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Has three outcomes. With storage permission already granted, the sound is set at once and
     * the request is cleared. If a rationale should be shown, an explanatory dialog comes first
     * and its OK asks for the permission. Otherwise the permission is requested directly. The
     * request code equals the sound type, so onRequestPermissionsResult can map cases 1 to 3 back
     * to the sound type.
     */
    private void checkStoragePermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio85198.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case AlertDialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Forget the request once it has been handled.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One handler serves both buttons; its which argument tells them apart.
     */
    private void showPermissionDialog(String message,
                   DialogInterface.OnClickListener buttonHandler,
                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dlg = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create();

        dlg.show();
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasPhone() {
        boolean showMenuOption = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            int type = mgr.getPhoneType();
            showMenuOption = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return showMenuOption;
    }

    /**
     * Before Android M there is no separate write-settings permission, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Maps request codes 1 to 3 back to ringtone, notification and alarm, and sets the sound for
     * the stored row when the first result is granted. An empty result array, which a cancelled
     * request produces, does nothing. Every branch, including the superclass one, ends by clearing
     * the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is still recorded, the storage check continues with it; if not, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row
     * holds an item, that the item is not a live stream, and, for a ringtone, that the device has
     * a phone. Each failing check shows its own toast. When all pass, SetRingtoneService is
     * started with the item, the playlist folder and the sound type.
     */
    private void setRingtone(int trackPosition, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackPosition)
                        ? playlist.getItem(trackPosition) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // Broadcast receivers.
    //

    // Receives the audio service's broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isCurrentPlaylist is also false with no service or no playlist, so every broadcast
            // is dropped until both exist and match.
            if (!isCurrentPlaylist()) {
                // Ignore broadcasts about another playlist.
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; valueOf throws for a
                // missing or unknown one.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the pause button, stops the blink and resets the progress to
                    // 0:00 while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            // Reset the progress.
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and time and shows play. It blanks the title
                    // unless the title already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Reset the progress.
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    case Playing:
                        // updatePlayerStatus also restarts the once-a-second progress polling for
                        // the track now playing.
                        updatePlayerStatus();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the tracks in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped and the
                // title shows something other than no_track, the incoming text is replaced by "",
                // so a stopped player keeps a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setStatusText(text);
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title text.
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is reported.
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the current one and
     * keeps the current repeat and shuffle modes. A playlist that could not be loaded is expanded
     * from resources instead. Errors stop the refresh animation only when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean pushToService = false;
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced. Afterwards isSameAs would compare
                // the service's playlist with the new one. The service gets the new playlist when
                // it has none or is holding the old version of ours.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    pushToService = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The repeat and shuffle modes read above are copied onto the new playlist. The
                // service state is synced before the field changes, because syncServicePlaylist
                // compares against the old playlist.
                Playlist pl = Radio85198_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    syncServicePlaylist(pl);
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Present the updated list.
                    refreshList();
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerStatus();

                    // The blink restarts when the service is paused on the new playlist.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the track resources;
                // PLAYLIST_EXPANDED follows.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for a loaded playlist, without a save here, since the expand
                // request already asks the manager to save afterwards.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    pushToService = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio85198_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    syncServicePlaylist(pl);
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshList();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85198.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws for an
                    // unknown name.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache records of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. It must be set before execute, since
         * doInBackground dereferences it without a check.
         */
        Radio85198 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean itemDbChanged = false;

            if (currentPlaylist != null && radio.cacheService != null) {
                // Queued items are downloaded only while Wi-Fi is connected.
                boolean downloadEnabled = NetworkState.isWifiConnected();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist
                            = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // Only when the service holds this playlist is its current item compared with
                    // each row.
                    AudioItem currentItem = isCurrentPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = radio.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (radio.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                            // A record marked available but whose file is gone is marked
                            // unavailable. A record in the DOWNLOADED state but not yet available
                            // is marked available when its file exists, or reset to NONE when it
                            // does not.
                            if (cacheItem.available) {
                                // A record marked available is reset when the
                                // file has gone from disk.
                                if (!radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    // The cached file is gone.
                                    radio.cacheService.setAvailable(uri, false);
                                    itemDbChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.cacheService.setAvailable(uri, true);
                                }
                                else {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemDbChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.cacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                itemDbChanged = true;
                            }
                        }

                        // The current item's record follows the player. Playing gives STREAMING or
                        // PLAYING depending on isStreaming, and paused gives PAUSED. In any other
                        // state the record is left as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            // Match the state of the player.
                            CacheItem.CacheState newState;
                            if (radio.audioService.isPlaying()) {
                                newState = radio.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            }
                            else if (radio.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            radio.cacheService.setStatus(uri, newState);
                            itemDbChanged = true;
                        }
                    }
                }
                else {
                    // Without a connected audio service, only file availability is reconciled;
                    // player states are not touched.
                    int size = radio.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (radio.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                            if (cacheItem.available) {
                                if (radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.cacheService.setAvailable(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.cacheService.setAvailable(uri, true);
                                }
                                else {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            itemDbChanged = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            // Reports whether any record changed, so onPostExecute redraws the list only when
            // needed.
            return new Boolean(itemDbChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread and redraws the rows only when records changed,
            // the task was not cancelled and the recycler view still exists.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && radio.recyclerView != null) {
                // Refresh the list.
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
