/*
 * Shows one station's track list in a RecyclerView with play, pause and stop controls, and drives
 * a bound AudioService by sending it action intents. The service reports state, position,
 * now-playing text and errors through local broadcasts, which AudioServiceReceiver turns into
 * title, time and button updates. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved in the background by Radio73396_PlaylistManager, whose broadcasts are
 * handled by PlaylistManagerReceiver. The playlist field is shared by the activity, its adapter
 * and the service, and isSameAs checks decide whether the screen reflects the current playback.
 * Binding and receiver registration happen in onStart and are undone in onStop, while track info
 * dialog fields and refresh-progress flags survive recreation through the instance state.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.res.Resources;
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
 * Implements the button click listener and both adapter callbacks, so refreshAdapter can pass this
 * activity to PlaylistAdapter for row clicks and for building row context menus.
 */
public class Radio73396 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop, so a cache refresh never keeps running after the activity
     * stops being visible.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Set when cacheConnection connects and kept until the activity is gone; the cache menu
     * actions call it directly when it is set and otherwise send the equivalent intent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheLoader cacheBinder;
    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and isSameAs against the service's playlist decides whether playback events
     * apply to it.
     */
    private Playlist playlist;
    /**
     * The menu item whose action view shows refresh progress. It stays null until
     * onCreateOptionsMenu runs, and also when the refresh action is not offered.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    /**
     * serviceBinding becomes true as soon as bindService is called and serviceBound only when the
     * connection arrives; onStart binds only when both are false, so a bind still in flight is not
     * repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * Kept at this starting value when applyToolbarColors gets no palette color and the toolbar
     * theme attribute resolves to 0.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private View trackInfoView;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item; it is true
     * whenever the playlist is expandable, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu replays it once refreshItem has been found.
     */
    private boolean startProgressPending;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state, and the receiver
     * compares it with the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;
    private boolean blinkState = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, either in onServiceConnected or in refreshAdapter, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played as soon as the playlist and the service are both available;
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager instead of being built directly; it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and back to false in onPause.
     */
    private boolean pausedFlag;
    /**
     * These switches decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs phone service.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * -1 means nothing is pending. pendingRequestCode holds the menu group (1 ringtone, 2
     * notification, 3 alarm), and pendingTrackIndex holds the playlist position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the previous one instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Bound to the looper of the thread that constructs the activity; dialog removal and the
     * display of finished track info are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog restores it by posting a scrollTo once layout is done.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose status lookup reported nothing; isNewBad7Html compares
     * against it so that stream is not queried again. Being volatile, a write from one thread is
     * seen by the others.
     */
    volatile String lastBad7Html;
    /**
     * True while the track info dialog is up; its OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by showTrackInfo and drawn by onPrepareDialog; an empty or
     * null value hides that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The lookup behind the progress dialog; it is cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; non-null means a lookup is in progress. It is saved as a
     * parcelable, and after recreation onPrepareDialog for dialog 3 starts the lookup again from
     * it.
     */
    AudioItem pendingItem;

    private int lastRotation = -1;
    /**
     * -1 until onCreate asks StationNames for the default; the share actions use its name as
     * fallback text.
     */
    private int stationId = -1;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Supplies the audio_main layout for the base class's content setup.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73396_activity_title);

        // The controls stub is replaced by the radio_controls layout; an inflated id of -1 leaves
        // the inflated root with the id it has in that layout.
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(-1);
            View music = musicStub.inflate();
            if (music == null)
                musicStub.setVisibility(View.GONE);
        }


        // Each button is looked up only if not already known and gets this activity as click
        // listener only when the layout contains it, so a layout without one of them still works.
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
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter content
        // changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation picks the default station; the -1 check keeps an id that is
        // already set.
        if (stationId == -1)
            stationId = StationNames.getDefaultStationId(this);

        // True when a track info lookup was in progress at save time; together with
        // showingTrackInfo it makes loadPlaylist run with a maximum age of 0.
        boolean gettingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the controls at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extras are read only on first creation, so a recreated activity does not replay the
        // auto-play request it already handled.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, the playlist is either loaded asynchronously or built here;
        // when it is busy, the activity just waits for its broadcast.
        if (!Radio73396_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio73396_track_types, R.array.Radio73396_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, and 0 while
                // track info is shown or being fetched; it is passed to the manager as the
                // MAX_AGE_MILLISECS extra.
                loadPlaylist(showingTrackInfo || gettingInfo ? 0L : 24L * 60L * 60L * 1000L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the shuffle mode from preferences and repeat turned off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio73396/radio_playlist_395821_432666_73396";
                expander = expander.addTracks(this, R.array.Radio73396_track_files,
                        R.array.Radio73396_track_titles, R.array.Radio73396_track_descriptions, R.array.Radio73396_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // Shows the new playlist and may start auto-play if the service is already
                // connected.
                refreshAdapter();
            }
        }
        else
        {
            // On first creation the flags are computed here; on recreation the saved values for
            // playlistExpandable and needRefreshAction are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio73396_track_types, R.array.Radio73396_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshAction only records the request here, because the options menu has not
            // been created yet; onCreateOptionsMenu replays it.
            if (Radio73396_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 means no palette color is known yet, so the text color is read from the toolbar
        // theme.
        applyToolbarColors(-1);
    }

    /**
     * Uses -1 as "no palette color": the theme's text color is used instead, and if the theme
     * attribute resolves to 0 the current textColor stays. Because -1 is the sentinel, a palette
     * text color whose int value is -1 is treated as absent. The accent color is derived from the
     * text color through the same theme, and the play, pause, stop, title and time views are all
     * tinted with textColor.
     */
    private void applyToolbarColors(int textColorFromPalette)
    {
        if (textColorFromPalette == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                textColorFromPalette = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = textColorFromPalette;
            }
        }
        else
            textColor = textColorFromPalette;

        accentColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);
        imageView = findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A toolbar color of -1 leaves the controls background alone, but the text colors are always
     * applied again, either from the palette or from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColorFromPalette, int textColorFromPalette)
    {
        if (toolbarColorFromPalette != -1)
        {
            toolbarColor = toolbarColorFromPalette;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColorFromPalette);
    }

    /**
     * Every broadcast is ignored while the service plays a different playlist than this screen's,
     * so these controls only follow their own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the state extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops, and progress goes back to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        blinkTaskStop();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        blinkTaskStop();
                        break;
                    // The time text starts blinking to mark the pause; the Playing and Stopped
                    // cases stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    // The title is blanked only when it currently holds real text; a null title or
                    // the no_track text is left as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        blinkTaskStop();
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            ;
                        else
                            setTrackTitle("");
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // of each track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra is in milliseconds and is used both as seek bar progress
                    // and, formatted, as the time text.
                    int millis = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    setTimeText(TimeFormatter.format(millis));
                }
                else
                {
                    int millis = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(millis));
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked only when the
                // service is stopped and the title already holds real text; in every other case
                // the broadcast text is shown.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))
                    ;
                else
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one, in which case the service is given the new list below.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // A freshly loaded list does not carry the screen's settings, so the old repeat
                // mode and the preferred shuffle mode are copied onto it.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio73396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Must run before the field is replaced, because syncWithService compares the
                    // service's list with the old this.playlist.
                    syncWithService(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshAdapter(); // this may start playing back playlist
                    // The loaded list is saved again; the expanded case below does not do this, as
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service that is paused on this list gets its blinking time text back after
                    // the list is replaced.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist(); // if playlist not found, create one by expanding default automatic playlist
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio73396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    syncWithService(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshAdapter(); // this may start playing back playlist
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager had no current playlist to hand over.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Enum valueOf throws if the status extra names no known PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error ends the refresh progress; load and save errors
                        // change nothing here.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }


    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's reference; the steps below check
            // audioService for null before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                    blinkTask.start();
            }

            {
                // If the service already holds a non-empty copy of this list, the service's copy
                // is adopted so its current index and state show here. If the service has no list
                // or an empty one, this list is handed over. A different non-empty list is left
                // playing.
                if (playlist != null && audioService != null)
                {
                    Playlist playlistFromService = audioService.getPlaylist();
                    if (playlistFromService != null && playlistFromService.size() != 0)
                    {
                        if (playlist.isSameAs(playlistFromService)) // is this the same playlist
                        {
                            playlist = playlistFromService;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(playlistFromService);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // The launch request plays its track once and is then cleared; otherwise a
                    // pending request plays track 0.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack); // this will start playback if necessary;
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    }
                    else if (pendingAutoPlay)
                    {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // selectFile runs before mergeAndDelete, so the entries of Radio73396_cache.dat are
            // merged into the selected audio_cache.dat.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73396_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the flag and cacheBinder; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Starts a bind only when none is connected or pending; onStop resets both flags, so each
        // start binds once.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The player type extra is 3, the same value this activity assigns to
            // audioService.playerType everywhere.
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }


        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers it exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Refreshes the controls in case the service was already connected before this start.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves only an expandable list, and not while the manager is already saving or expanding.
        if (playlistExpandable && !Radio73396_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds any binding that was made, connected or still pending. serviceBinding is reset
        // with serviceBound so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered because the views they update are about to be released.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        blinkTaskStop();

        // The views are dropped so the next lookup finds them again; a null trackTitleView also
        // makes updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;

        // Stops the once-a-second refresh that was posted to this view.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressTask);

        // Collapses the progress view and clears startProgressPending, so no pending request
        // outlives the stop.
        hideRefreshAction();
    }

    /**
     * Asks the playlist manager service to read Radio73396_playlist.json; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.action.LOAD", null,
                this, Radio73396_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73396_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // The service is given this playlist first, then the play action starts at the
                // list's current index, or 0 when there is no list.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return;
                // When the service plays this list, the service itself moves back; otherwise only
                // the local list's current index moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                // Toggles between SEQUENTIAL and SHUFFLE, stores the choice in preferences and
                // shows a toast.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or repeat mode
                // counts as OFF.
                case R.id.indicator_repeat:
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeDefault())
                    {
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
                    return;
            }
        }
    }

    /**
     * Negative positions are ignored, so a click with no adapter position does nothing.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action as group id and the playlist position as item id, and
     * onContextItemSelected decodes both; no entries are added for a position outside the list.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);  // resource reference

            // The ringtone entry also needs a phone, since a ringtone cannot be used without one.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }

    /**
     * The item id is the playlist position given by onCreateItemContextMenu; -1 means the entry
     * does not belong to these row menus.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        boolean handled = true;
        if (index != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1: // ringtone
                    if (ringtoneEnabled)
                    {
                        // On API 23 and later, changing system sounds first needs the
                        // write-settings grant. Storage permission is asked after it. Group and
                        // position travel in pendingRequestCode and pendingTrackIndex.
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettings(1, index);
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettings(2, index);
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettings(3, index);
                    }
                    break;
                // The share text comes from getListeningText and falls back to the station name,
                // e.g. listening_to with the name of stationId when the item has neither title nor
                // URI.
                case 4: // share
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                String listeningTo = getListeningText(item);
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // The item is stored in pendingItem and the progress dialog 3 is shown;
                // onPrepareDialog for that dialog starts the actual lookup.
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            boolean isStream = item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Builds a chain for the cache service: a reload-playlist PendingIntent goes
                // inside the play intent, and the play intent is wrapped in a PendingIntent that
                // the cache service fires after downloading. Each one gets a new request code from
                // IdGenerator, because PendingIntent matching ignores extras, and with flags 0 an
                // earlier match would be reused with its old extras.
                case 11: // download to cache, and play track
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) // only downloadable items that are not live streams
                        {
                            int requestCode = IdGenerator.next();
                            Playlist thisPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", thisPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73396_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                            Intent loadIntent = Radio73396_PlaylistManager.createLoadIntent(this, "Radio73396_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // download is started as a DOWNLOAD intent with AUTOPLAY true and
                                // the play PendingIntent.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Downloads into the cache without playing; AUTOPLAY is false on the intent path.
                case 12: // download cached
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) // only downloadable items that are not live streams
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri);
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13: // cancel download
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                case 14: // play
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                case 16: // pause
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && (playlist.isCurrentIndex(index)))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && (playlist.isCurrentIndex(index)))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the cached progress of the track to 0. If the track is playing it is
                // stopped first. The rows are redrawn only when something changed.
                case 18: // clear
                    boolean refresh = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && (playlist.isCurrentIndex(index)))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent to
                // AudioCacheService.
                case 19: // clear cache
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(item.uri);
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        }

        // Unknown groups fall through to the base class.
        return handled || super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when visible and removed from
        // the menu otherwise.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is replayed now that the item can be found.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        boolean handled = true;
        switch (id)
        {
            // Saves the scroll and playback preferences, then asks the manager to rebuild the list
            // from the resource arrays.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String listeningTo = "";
                // Prefers what the service is playing: e.g. now-playing text "Song" with a
                // shareable item URI gives listening_to("Song") followed by a space and the URI.
                // Without a track in the service, the local list's current item is used through
                // getListeningText, and the station name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // get the item for the specified track
                    AudioItem item2 = playlist.getCurrentItem();
                    listeningTo = getListeningText(item2);
                }
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                break;
            // Shuffle items set the mode without a toast and leave handled false, so the base
            // class still sees the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat items need a playlist; without one they pass to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Only an expandable list is refreshed: status EXPANDED expands it again and SAVED reloads the
     * file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio73396_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 60L * 60L * 1000L);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll position and playback state every time the activity leaves the
        // foreground.
        savePreferences();
        pausedFlag = false;
    }

    /**
     * Returning from the system write-settings screen: if the grant is now present, the remembered
     * group and position move on to the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The permission request code is the menu group id, and pendingTrackIndex holds the
        // playlist position. The pending values are cleared after any result.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change before the base class
     * returns its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        pausedFlag = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is in progress; onCreate treats its presence as a lookup to
        // resume.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    /**
     * Dialogs 2 (track info) and 3 (waiting for info) are managed dialogs: created here once, then
     * refreshed by onPrepareDialog on every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: //  track info
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's inner views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                return (infoDialog);
            case 3: // wait for track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup and removes dialog 3, so the next request
                // builds it again and onPrepareDialog starts a new lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running lookup so its callback does not touch a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Fills the dialog only while it should be showing. Each of artist, album, year,
            // Shoutcast and description works the same way: a non-empty value shows its heading,
            // divider line and text, and an empty one hides all three.
            case 2: //  track info
                if (!showingTrackInfo)
                    break;
                if (trackInfoView == null)
                    break;
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // otherwise the saved offset could exceed the content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            // With no item, the lookup was cancelled or already finished, so the dialog is
            // removed; the removal is posted rather than done during its own preparation.
            case 3: // wait for track info
                if (pendingItem == null)
                {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    break;
                }
                final AudioItem item = pendingItem;
                boolean isStream = item.type.isLiveStream();
                // A live stream already known to give no status is shown at once with an empty
                // status; any other stream gets a StreamMetadataTask.
                if (isStream)
                {
                    if (!isNewBad7Html(item.uri))
                    {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoTask.Callback provider = new TrackInfoTask.Callback() {
                            @Override
                            public void showTrackInfo(final AudioItem item, final StreamStatus info)
                            {
                                Radio73396.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void trackInfoNotAvailable(final AudioItem item)
                            {
                                // Recording the URI makes the next request for this stream skip
                                // the lookup.
                                lastBad7Html = item.uri;
                                // Without the stream's status the track's own title still shows.
                                Radio73396.this.showTrackInfo(item, StreamStatus.empty());
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(item, provider);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoTask.Callback provider = new TrackInfoTask.Callback() {
                        @Override
                        public void showTrackInfo(final AudioItem item, final StreamStatus info)
                        {
                            Radio73396.this.showTrackInfo(item, info);
                        }

                        @Override
                        public void trackInfoNotAvailable(final AudioItem item)
                        {
                            // Unreadable tags still show the track's own title and description.
                            Radio73396.this.showTrackInfo(item, StreamStatus.empty());
                        }
                    };
                    // Asset paths are prefixed with the playlist folder, e.g. folder "music" and
                    // URI "a.mp3" give "music/a.mp3". If the file cannot be opened, the pending
                    // state is cleared and the progress dialog is removed.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(item, provider);
                        infoTask = task;
                        String path = item.uri;
                        Playlist playlist = this.playlist;
                        String folderName = playlist != null ? playlist.folder : null;
                        if (folderName != null && !"".equals(folderName))
                            path = folderName + "/" + path;
                        try
                        {
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Any other non-stream item is read from its URL.
                        UrlMetadataTask task = new UrlMetadataTask(item, provider);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
        }
    }

    /**
     * Clears the track info fields before a new track's values are set.
     */
    void resetTrackInfoState()
    {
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
    void updateTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: clears the task and item so the finished request is neither saved in
     * the instance state nor cancelled by the progress dialog.
     */
    void prepareTrackInfoDialog()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler. With no status
     * only the item's title is used. Otherwise the song title is added after two line separators,
     * e.g. "Station" and "Tune" give "Station", a blank line, then "Tune", and the Shoutcast
     * section lists online state, listeners, peak, maximum and bitrate. Artist, album and year are
     * cleared and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    if (info == null || info == StreamStatus.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String CRLF = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + CRLF + CRLF + info.getSongTitle() : item.title;
                        trackInfoShoutcast = "";
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + CRLF + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + CRLF + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + CRLF + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + CRLF + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBad7Html(item.uri);
                }
            });
    }

    /**
     * Expands the refresh item's progress view if the menu exists; otherwise it sets
     * startProgressPending so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    /**
     * startProgressPending is cleared whether or not the item exists, so a hidden progress view is
     * never replayed.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved under listIndex. A pending auto-play starts only when the service is stopped, or
     * paused on another list, so a track already playing or paused from this list is not
     * restarted. With no request, the method returns before touching pendingAutoPlay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73396);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (oldAdapter != null)
                oldAdapter.setPlaylist(playlist);
        }


        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            boolean serviceIsPlaying;
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                serviceIsPlaying = playlist.isSameAs(servicePlaylist); // is this the same playlist?
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsPlaying))
                    playTrack(autoPlayTrack); // this will set the playlist
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                serviceIsPlaying = playlist.isSameAs(servicePlaylist); // is this the same playlist?
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsPlaying))
                    playTrack(0); // this will set the playlist;
            }
            else
                return;
            pendingAutoPlay = false;
        }
    }

    /**
     * Places an empty base playlist with default settings in the manager, then asks it to fill the
     * list from the four resource arrays and save it to Radio73396_playlist.json. Progress shows
     * until PLAYLIST_EXPANDED or an expansion ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio73396_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73396/radio_playlist_395821_432666_73396";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio73396_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73396_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73396_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73396_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73396_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73396_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // data
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by playerConnection and cleared in onDestroy; most methods check it for null first.
     */
    private AudioService audioService;


    /**
     * Reschedules itself every 1000 ms only while the service is playing, on the seek bar when it
     * exists and otherwise on the time view. A position of -1 shows 0:00.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null)
                ;
            else if (seekBar != null)
            {
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTask, 1000);
            }
            else
            {
                int pos = audioService.getPosition();
                if (pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressTask, 1000);
            }
        }
    };

    /**
     * The current list is placed in the manager's shared slot before the SAVE request starts,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73396.PlaylistManager.action.SAVE", null, this, Radio73396_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73396_playlist.json");
        Radio73396_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Radio73396_activity_title));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Moves the list's current index first, then reads the item through the adapter, so the index
     * must be valid for the adapter. Playback starts only when both the item and the service
     * exist. trackTitleView is cleared so updatePlaybackUi reloads the title, and when no binding
     * is connected the same play intent is used to bind again.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is kept in statusText even when the view is missing, so it can be saved and
        // shown again later.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever details are non-empty. For example,
     * title "Song", artist "A", year "1999" gives "Song (A, 1999)", and a shareable URL is
     * appended after a space. Without a title, the URL alone is used. A non-empty result is wrapped
     * in the listening_to string; with no text an empty string is returned.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // appends the available details as "title (artist, album, year)"
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details += year;
                    }
                    else
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                // A shareable URL is appended after a space, e.g. "Song (A, 1999)" followed by the
                // item's URI.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }
        if (text.length() == 0)
            return text;
        return getString(R.string.listening_to, text);
    }

    /**
     * Hands the new list to the service. When the service's list no longer matches the old list
     * but is the same list as the new one, the service's current track is carried over: its own
     * index if it still points at the playing item, otherwise the new list is searched first by
     * item, then by URI. If the service holds some other list, nothing is changed. The player
     * state is copied into the new list.
     */
    private void syncWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with an empty path; otherwise checks the file at the
     * path the cache service gives.
     */
    private boolean isCachedFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static Playlist.RepeatMode getRepeatModeDefault()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Order of choice: the PLAYLIST_MODE preference, then the list's own mode, then the service's,
     * then SEQUENTIAL. valueOf throws if the stored name is not a known mode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);
        if (mode == null)
        {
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
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private preferences that hold listIndex.
     */
    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE));
    }


    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, and the
     * list's player state and current index; commit writes synchronously.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Updates the local list, the service's list and the preference together, so the three agree;
     * the toast shows only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Acts only while the service plays this list. The title is reloaded only when trackTitleView
     * is null, which happens after onStop or playTrack. The progress task is removed before being
     * posted, so only one once-a-second chain runs.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.removeCallbacks(progressTask);
                        timeCurrentView.postDelayed(progressTask, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingPlaylist()
    {
        // False without a service or a list, and when the service holds a different list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to the service, the local list and the REPEAT_MODE preference, then shows
     * the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Forced to false when the service plays another list; play and pause are then shown
        // exactly opposite to each other.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBad7Html(String lastUrl)
    {
        // True for a non-null URL that differs from the last stream with no info.
        return lastUrl != null && !lastUrl.equals(lastBad7Html);
    }

    /**
     * Each tick toggles the time view's visibility; blinkState only flips while the view exists.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Looks up the seek bar if needed and resets both it and the time text to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Stops only when the time view is known, and always leaves the view visible so a pause blink
     * cannot end hidden.
     */
    private void blinkTaskStop()
    {
        if (blinkTask != null && timeCurrentView != null)
        {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the group and position, then asks for confirmation. OK opens the system
     * write-settings screen for this package, answered in onActivityResult with
     * WRITE_SETTINGS_REQUEST; cancel or any other button clears the pending request.
     */
    private void requestWriteSettings(final int id, final int index)
    {
        pendingRequestCode = id;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * The same click listener serves both buttons, so callers tell them apart by the whichButton
     * value.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog d = builder.create();
        d.show();
    }

    /**
     * The activity result code for the write-settings screen, apart from the 1 to 3 codes used for
     * storage permission requests.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Before API 23 there is no runtime grant for system settings, so true is returned.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        else
            return (true);
    }

    private boolean hasPhoneService()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The menu group id doubles as the permission request code, so onRequestPermissionsResult can
     * map 1, 2 or 3 back to ringtone, notification or alarm. If the permission is already held,
     * the sound is set at once and the pending values are cleared. Otherwise the request goes out,
     * after an explanation dialog when the system suggests one.
     */
    private void requestStoragePermission(final int id, final int index)
    {
        pendingRequestCode = id;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio73396.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
            }
        }
        else // already have permission
        {
            switch (id)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a valid position, a non-live item, and phone service for the
     * ringtone type; each failure shows a toast. SetRingtoneService then gets the item, the
     * playlist folder and the RingtoneManager type, and answers with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        else if (playlist != null)
        {
            boolean valid = playlist.isValidIndex(index);
            AudioItem item = valid ? playlist.getItem(index) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                {
                    Intent intent2 = new Intent(this, SetRingtoneService.class);
                    intent2.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent2.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent2.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent2);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int action)
    {
        int resourceId;
        switch (action)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + action));
        }
        return (getString(resourceId));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into its layout again after the delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Matches the cache records with the files on disk and with playback, off the main thread.
     * Each change is counted in c, and onPostExecute redraws the list when the count is above
     * zero. The activity field must be set before execute, as doInBackground reads it without a
     * check.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
    {
        Radio73396 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                AudioService audioService;
                boolean isPlayingPlaylist;
                int c, n;

                // The value gates restarting QUEUED downloads.
                boolean allowCleanup = NetworkState.isMobileConnected();
                audioService = activity.audioService;
                if (audioService != null)
                {
                    AudioItem currentItem;
                    // When the service plays another list, an empty item is used so no row counts
                    // as current.
                    isPlayingPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    n = activity.playlist.size();
                    c = 0;
                    for (int i = 0; i < n; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean currentPlaying = item.isSameAs(currentItem);
                        boolean keepAvailable = false;
                        // An available entry whose file is gone becomes unavailable. A DOWNLOADED
                        // entry not marked available becomes available if its file exists and goes
                        // back to NONE if not; both cases count as a change.
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                            if (ci.available)
                            {
                                keepAvailable = activity.isCachedFilePresent(ci.fileName);
                                if (!keepAvailable)
                                {
                                    // change state to not available
                                    activity.audioCacheService.setAvailable(uri, false);
                                    c++;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                keepAvailable = activity.isCachedFilePresent(ci.fileName);
                                if (keepAvailable)
                                {
                                    // change state to available
                                    activity.audioCacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    // change state to not available
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                c++;
                            }
                            CacheItem.CacheState state = ci.state;
                            // QUEUED downloads are restarted only when the network check allows
                            // it, and only for downloadable items that are not live streams.
                            if (allowCleanup && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!isPlayingPlaylist || !currentPlaying))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                c++;
                            }
                        }
                        // The current row gets STREAMING or PLAYING while playing and PAUSED while
                        // paused, so its cache record matches the player.
                        if (isPlayingPlaylist && currentPlaying)
                        {
                            if (audioService.isPlaying())
                            {
                                AudioCacheService cacheService = activity.audioCacheService;
                                CacheItem.CacheState state;
                                if (audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                                cacheService.setStatus(uri, state);
                                c++;
                            }
                            else if (audioService.isPaused())
                            {
                                AudioCacheService cacheService = activity.audioCacheService;
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                cacheService.setStatus(uri, state);
                                c++;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and no playback states change.
                    n = activity.playlist.size();
                    c = 0;
                    for (int i = 0; i < n; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean keepAvailable = false;
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                            if (ci.available)
                            {
                                keepAvailable = activity.isCachedFilePresent(ci.fileName);
                                if (!keepAvailable)
                                {
                                    // change state to not available
                                    activity.audioCacheService.setAvailable(uri, false);
                                    c++;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                keepAvailable = activity.isCachedFilePresent(ci.fileName);
                                if (keepAvailable)
                                {
                                    // change state to available
                                    activity.audioCacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    // change state to not available
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                c++;
                            }
                        }
                    }
                }
                changed = c > 0;
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
