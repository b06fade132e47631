/*
 * Drives a radio screen that lists tracks and streams, plays them through a bound AudioService,
 * and mirrors playback in play, pause and stop controls, a time label and the list. onCreate
 * either builds the playlist directly from resource arrays or, when the list is expandable, asks
 * Radio200218_PlaylistManager to load it. That service answers with local broadcasts that replace
 * the list and sync it into the player. onStart binds the player and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the two must stay paired.
 * Context menu entries open a track info dialog, set ringtones through a permission chain, or
 * drive the audio cache.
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
 * Listens for clicks on the control buttons, and for item clicks and context menu requests from
 * the PlaylistAdapter that updateList creates with this activity as both listeners.
 */
public class Radio200218 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
  /** Name used for tracking analytics events */
  private static final String ANALYTICS_NAME = "Radio";

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key must match in
   * both places, or the value comes back as null, false or zero after recreation.
   */
  private static final String BUNDLE_STATUS_TEXT = "StatusText";

  /**
   * Holds startProgressWhenReady, so a refresh that started before the options menu existed shows
   * its progress once the menu is rebuilt.
   */
  private static final String BUNDLE_START_PROGRESS_WHEN_RECREATED = "StartProgressWhenActionReady";

  private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

  /**
   * Despite its name, this key stores the AudioItem whose info lookup was pending, as a
   * Parcelable, so onCreate can resume the lookup dialog.
   */
  private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

  /**
   * Scroll offset of the track info dialog, read live from its scroll view when state is saved.
   */
  private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";

  private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

  private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";

  private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";

  private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

  private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  /**
   * Stores lastBadHtml, the URI of the last stream whose metadata lookup failed, so a recreated
   * screen does not retry it.
   */
  private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";

  /**
   * Whether the options menu keeps its refresh action. It is saved because onCreate only
   * recomputes it in some branches.
   */
  private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";

  /**
   * Saved so that a recreated screen, while the playlist manager is still running, keeps the
   * expandable flag from before.
   */
  private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Preference keys in the file returned by getPrefs. Each stores the name() of a Playlist enum
   * constant and is read back with Enum.valueOf in getStoredMode.
   */
  private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

  private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

  /**
   * Playlist file name handed to the playlist manager for the LOAD, SAVE and EXPAND requests and
   * for createLoadIntent. All four must use the same name to reach the same file.
   */
  private static final String PLAYLIST_FILENAME = "Radio200218_playlist.json";

  /**
   * Cache file that the cache service selects on connection, before it merges the file named below
   * into it.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";

  /**
   * Passed to mergeAndDelete once the cache service connects.
   */
  private static final String MERGED_CACHE_FILENAME = "Radio200218_cache.dat";
  /**
   * Keys in the activity's own getPreferences store, written by savePlaybackState.
   * PREFS_LIST_INDEX is read back by updateList to restore the list's scroll position.
   */
  private static final String PREFS_PLAYER_STATE = "playerState";
  private static final String PREFS_CURRENT_TRACK = "currentTrack";
  private static final String PREFS_LIST_INDEX = "listIndex";
  /**
   * Request codes for the storage permission request. setSoundWithPermission and
   * onRequestPermissionsResult also use them to pick the sound type: 1 ringtone, 2 notification, 3
   * alarm.
   */
  private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
  private static final int PERMISSION_WRITE_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_WRITE_ALARM_SOUND = 3;
  /**
   * Request code for the system write settings screen. onActivityResult matches it to continue the
   * pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Id 3 is the progress dialog
   * shown while a lookup runs, and id 2 shows the result.
   */
  private static final int GET_TRACK_INFO_DIALOG = 3;
  private static final int TRACK_INFO_DIALOG = 2;

  /** Context menu groups */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  /**
   * Group ids of the context menu entries. Each entry's item id carries the list position, so
   * onContextItemSelected reads the action from the group and the track from the item id.
   */
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_PLAY_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_PLAY_ONLY = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESET_PLAYED = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. Passed as the maximum age of the saved playlist
   * when loading in onCreate and onRestart.
   */
  private static final long ONE_DAY_MILLISECS = 86400000L;
  /**
   * -1 means no station yet. onCreate replaces it with the default station id, which the share
   * actions use for their fallback text.
   */
  int stationId = -1;
  private static boolean enabled = true;
  private int toolbarColor;
  /**
   * Pending sound request, -1 when none. Both fields are set before a permission dialog or the
   * settings screen opens and are cleared on every way out, so the request can finish when the
   * result comes back.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Last text passed to setTrackTitle, even when the view is missing. It is saved in the bundle
   * and compared with the no_track string when playback stops.
   */
  private String statusText;
  /**
   * Reread from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private Toast toast = null;
  /**
   * Starting icon color. applyToolbarTheme replaces it in onCreate and again when a toolbar swatch
   * arrives.
   */
  private int toolbarIconColor = -536870913;
  private int toolbarAccentColor = -536870913;
  /**
   * Static, so one checker is shared by every instance of this screen.
   */
  private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
  private AudioService audioService;
  /**
   * audioServiceBound turns true when the connection callback runs. bindingRequested turns true as
   * soon as bindService is called, so onStart does not bind twice and onStop unbinds even before
   * the callback arrives.
   */
  private boolean audioServiceBound = false;
  private boolean bindingRequested = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Context menu options. The ringtone, notification and alarm entries are added only when their
   * flag is true, and share starts enabled.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped by each blink tick, so the time label alternates between visible and invisible.
   */
  private boolean timeVisible = false;
  /**
   * Created with the no-argument constructor while the activity is constructed, so it posts to the
   * main thread's looper. Lookup callbacks use it to get back to the UI.
   */
  private final Handler handler = new Handler();
  /**
   * Content view of the track info dialog. onPrepareDialog fills it and onSaveInstanceState reads
   * its scroll offset.
   */
  private View trackInfoView;
  /**
   * Text shown in the track info dialog's sections. It is kept in fields and in the bundle so the
   * dialog can be redrawn the same way after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up. Callbacks compare the reported item with it by identity
   * and drop results once it has been cleared or replaced.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Marked volatile so a write from one thread is seen by the next read on another.
   */
  volatile String lastBadHtml;
  /**
   * True when the track list comes from the playlist manager rather than being built in onCreate.
   * onStop saves and onRestart reloads only in that case.
   */
  private boolean playlistExpandable;
  /**
   * Asks updateList or the service connection to start track 0. onCreate sets it to false and each
   * check resets it.
   */
  private boolean autoPlayFirst;
  private int lastRotation = -1;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Track index requested by the launching intent, or -1. The first place that sees it with both a
   * playlist and a service consumes it.
   */
  private int autoPlayTrack = -1;
  private boolean showShareAction = true;
  /**
   * The list this screen shows. It may be replaced by the service's own instance when both are the
   * same list, or by a list the manager loaded.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item from the options menu, or null before the menu is built or when the action was
   * removed. updateRefreshAction and hideRefreshAction expand and collapse it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when progress was requested before refreshMenuItem existed. onCreateOptionsMenu checks it
   * and replays the request.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open. Its OK button and cancel clear it, and it is saved
   * in the bundle.
   */
  boolean showingTrackInfo;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Cancelled in onStop, so a background cache check does not outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Set when the cache service connects and cleared when it disconnects. Context menu actions call
   * the service directly while it is set, and otherwise send intents.
   */
  private CacheLoader cacheBinding;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * Connection to the player. Once connected it refreshes the controls, shares the playlist with
   * the service, and runs any pending autoplay request.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName cls, IBinder service)
    {
      // The binder holds the service through serviceReference, whose get() may yield null, so
      // every later step checks audioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioServiceBound = true;
      refreshPlaybackUi();
      if((audioService != null))
      {
        // If the service is paused on this same list, the time label resumes blinking to show the
        // pause.
        if(isPlayingCurrentPlaylist())
        {
          if(audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if(blinkController != null)
            {
              blinkController.start();
            }
          }
        }
      }

      if((playlist != null) && (audioService != null))
      {
        Playlist audioPlaylist = audioService.getPlaylist();
        // A service with no tracks takes this screen's list, with autoplay off, so it starts
        // nothing by itself.
        if((audioPlaylist == null) || (audioPlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if(playlist.isSameAs(audioPlaylist))
        {
          // When both lists are the same, this screen adopts the service's instance so that both
          // see one current index and state. The adapter is pointed at it too.
          playlist = audioPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if(audioListAdapter != null)
          {
            audioListAdapter.setPlaylist(audioPlaylist);
          }
        }

        // Example: launched with AutoPlayTrack 2 while the service is paused on another list, so
        // track 2 plays. If the service is already playing, nothing restarts. Either way the
        // request is used up.
        if(autoPlayTrack >= 0)
        {
          if(audioService.isStopped()
              || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if(autoPlayFirst)
        {
          // Starts the first track when autoplay of the first entry was requested and no specific
          // track was.
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its reference until onDestroy.
      audioServiceBound = false;
    }
  };

  /**
   * Connection to the cache service. It selects the cache file and then merges the second file
   * into it, in that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName cls, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // Selects the file before the merge, so mergeAndDelete acts on this screen's cache file.
      audioCacheService.selectFile(CACHE_FILENAME);
      final String mergedCacheName = MERGED_CACHE_FILENAME;
      audioCacheService.mergeAndDelete(mergedCacheName);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Dropping cacheBinding along with the flag leaves no stale handle after a disconnect.
      cacheBinding = null;
    }
  };

  /** Blinks the current time while playback is paused */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable()
  {
    // One blink step. With timeVisible starting false, the first tick hides the label, the next
    // shows it, and so on until blinkController.stop() runs.
    @Override
    public final void run()
    {
      // Ticks are ignored until the time label has been looked up by setCurrentTime.
      if(currentTimeView != null)
      {
        if(timeVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        timeVisible = !timeVisible;
      }
    }
  });

  /** Updates the seek bar and current time once a second while playing */
  private Runnable progressUpdater = new Runnable()
  {
    // Writes the player position to the seek bar and time label, then schedules itself again 1000
    // ms later, but only while the service reports playing.
    @Override
    public final void run()
    {
      if(audioService != null)
      {
        if(seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the player has no position, so the label shows 0:00.
          if(position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if(audioService.isPlaying())
          {
            // Schedules itself only while playing. After a pause or stop the chain ends, and
            // refreshPlaybackUi restarts it.
            seekBar.postDelayed(Radio200218.this.progressUpdater, 1000L);
          }

          // Returns so the label-only path below does not run a second update or post a second
          // callback.
          return;
        }

        // With no seek bar, only the time label is updated, and the next tick is posted on that
        // label.
        int position = audioService.getPosition();
        if(position != -1)
        {
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          setCurrentTime("0:00");
        }

        if(audioService.isPlaying())
        {
          currentTimeView.postDelayed(Radio200218.this.progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  protected boolean isDetailActivity()
  {
    // A list screen, not a detail screen.
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from a string array resource.
    return getResources().getStringArray(com.mivorio.dev432666.app395821.Salsa.radio.R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared checker whether a parent screen can be reached under the given key.
    return navigationChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.Radio200218_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return ANALYTICS_NAME;
  }

  /**
   * Example: "Radio" becomes "radio_event".
   */
  private static String getAnalyticsEventName()
  {
    return ANALYTICS_NAME.toLowerCase() + "_event";
  }

  /**
   * Builds the controls and list, restores saved state, then chooses how the playlist is made:
   * loaded by the playlist manager, built from resource arrays, or left to a manager that is
   * already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.mivorio.dev432666.app395821.Salsa.radio.R.string.Radio200218_activity_title);
    // The controls layout is inflated into the stub. setInflatedId(-1) passes View.NO_ID, so the
    // inflated view keeps its own id.
    ViewStub musicControlsStub = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.music_controls);
    if(musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(com.mivorio.dev432666.app395821.Salsa.radio.R.layout.radio_controls);
      musicControlsStub.setInflatedId(-1);
      if(musicControlsStub.inflate() == null)
      {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Each control is looked up once and wired to onClick. The null checks cover layouts without
    // that button.
    if(playButton == null)
    {
      playButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.play);
    }

    if(playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if(pauseButton == null)
    {
      pauseButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause);
    }

    if(pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    if(stopButton == null)
    {
      stopButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop);
    }

    if(stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // The list uses a vertical LinearLayoutManager. The adapter is attached later by updateList,
    // once a playlist exists.
    recyclerView = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoringTrackInfo = false;
    if(stationId == -1)
    {
      stationId = StationNames.getDefaultStationId(this);
    }

    if(savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
      // restoringTrackInfo is true when the dialog was open or a lookup was pending. It selects a
      // maximum age of zero for the playlist load below.
      restoringTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
      if(pendingTrackInfoItem != null)
      {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
      // Putting the saved title back keeps the controls from showing an empty title until the
      // service reports again.
      statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
      if(statusText != null)
      {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_RECREATED);
      needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    // Intent extras are read only on first creation, so rotating the screen does not replay an
    // autoplay request.
    if(intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;
    // While the manager is running, starting another load could overlap with it, so only the
    // refresh state is set up here.
    boolean managingPlaylist = Radio200218_PlaylistManager.isRunning(this);
    if(!managingPlaylist)
    {
      playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_types, com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_files);
      if(playlistExpandable)
      {
        needRefreshAction = true;
        // Example: a normal start passes 86,400,000 ms, one day. When the track info dialog is
        // showing or being restored, 0 is passed instead.
        long maxAgeMilliseconds = !showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLISECS : 0L;
        loadPlaylist(maxAgeMilliseconds);
      }
      else
      {
        // A non-expandable list is built directly from four parallel resource arrays. Shuffle
        // comes from the preferences, repeat starts OFF, and the id is this class name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio200218/radio_playlist_395821_432666_200218";
        expander = expander.addTracks(this, com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_files, com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_titles, com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_descriptions, com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        playlist = expander.build();
        updateList();
      }
    }
    else
    {
      // After recreation, the flags restored from the bundle are kept.
      if(savedInstanceState == null)
      {
        playlistExpandable =
            Playlist.isExpandable(this, com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_types, com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_files);
        needRefreshAction = playlistExpandable;
      }

      // If the manager is expanding, progress is shown, or deferred until the menu exists.
      if(Radio200218_PlaylistManager.isExpanding(this))
      {
        updateRefreshAction();
      }
    }

    // The volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
    {
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarTheme take the icon color from the toolbar theme.
    applyToolbarTheme(-1);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void onStart()
  {
    // Binds the player once per start and registers the three receivers. onStop reverses each
    // step.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if(!audioServiceBound && !bindingRequested)
    {
      bindingRequested = true;
      // The bind intent names the START action and player type 3. BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null. onStop unregisters it and nulls
    // the field, so every start registers exactly once.
    if(audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if(setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if(playlistManagerReceiver == null)
    {
      // Playlist manager results. LOADED, EXPANDED, NOT_LOADED and ERROR change the screen, and
      // SAVED is received with no action.
      IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Updates the controls right away from an already connected service. On first bind, the
    // connection callback does this instead.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart()
  {
    // Coming back to an expandable list, it is refreshed to match the manager: EXPANDED expands
    // again, and SAVED reloads with a one-day maximum age. Other statuses leave it alone.
    super.onRestart();
    if(playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Radio200218_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if(status == PlaylistStatus.SAVED)
      {
        loadPlaylist(ONE_DAY_MILLISECS);
      }
    }
  }

  /**
   * Asks the manager service to load the named file if it is no older than the given age. The
   * answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.action.LOAD", null, this, Radio200218_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Teardown mirrors onStart: save the playlist, cancel the cache check, unbind, unregister, then
   * stop blinking and drop cached views.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if(playlistExpandable)
    {
      // A save already in progress is not started twice.
      if(!Radio200218_PlaylistManager.isSaving(this))
      {
        savePlaylist();
      }
    }

    if(cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds whenever bindService was called, even if the connection never arrived, because the
    // system keeps the binding until unbindService.
    if(audioServiceBound || bindingRequested)
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      bindingRequested = false;
    }

    if(audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if(setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if(playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Leaves the time label visible and ends the update chain, so nothing ticks while the screen
    // is stopped.
    if(blinkController != null)
    {
      blinkController.stop();
    }

    if(currentTimeView != null)
    {
      currentTimeView.setVisibility(View.VISIBLE);
      currentTimeView.removeCallbacks(progressUpdater);
    }

    // Clearing the cached views makes them be looked up again. A null trackTitleView also lets
    // refreshPlaybackUi set the title again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Hands the current list to the manager first, then starts the SAVE request with the shared file
   * name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.action.SAVE", null, this, Radio200218_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio200218_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stores the list's scroll position and playback fields every time the screen leaves the
   * foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Handles the control buttons. Play, pause and stop send intents to the service. Previous and
   * next go to the service only when it is playing this list. Shuffle and repeat change the stored
   * modes.
   */
  @Override
  public void onClick(View v)
  {

    if(v == null)
    {
      return;
    }

    final int viewId = v.getId();
    if(viewId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.play)
    {
      // Play hands this list to the service and starts the service at the list's current index, or
      // at 0 when there is no list.
      if(audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if(viewId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause)
    {
      if(audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if(viewId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop)
    {
      if(audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if(viewId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.prev)
    {
      // When the service is on another list, only this list's position moves, and the rows are
      // redrawn to show the new current entry.
      if(isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if(playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if(viewId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.next)
    {
      if(isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if(playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    }
    else if(viewId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
      Playlist.ShuffleMode mode = getPlaylistMode();
      if(mode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_shuffle_is_on));
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_shuffle_is_off));
      }
    }
    else if(viewId == com.mivorio.dev432666.app395821.Salsa.radio.R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Example: pressing it twice
      // from OFF ends at ALL_TRACKS.
      Playlist.RepeatMode mode = getRepeatMode();
      switch(mode)
      {
        case OFF:
        {
          mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.repeating_current_song));
          break;
        }

        case ONE_TRACK:
        {
          mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.repeating_all_songs));
          break;
        }

        case ALL_TRACKS:
        {
          mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if(position < 0)
    {
      return;
    }

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Builds the menu. Share is shown as an action with an icon, or removed when showShareAction is
   * false. Refresh is kept only when needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev432666.app395821.Salsa.radio.R.menu.radio_list_options_menu, menu);
    if(showShareAction)
    {
      MenuItem shareItem = menu.findItem(com.mivorio.dev432666.app395821.Salsa.radio.R.id.share);
      if(shareItem != null)
      {
        shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null)
        {
          shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.mivorio.dev432666.app395821.Salsa.radio.R.drawable.ic_share_black_24dp);
        }

      }
    }
    else
    {
      menu.removeItem(com.mivorio.dev432666.app395821.Salsa.radio.R.id.share);
    }

    if(needRefreshAction)
    {
      // Keeps the refresh item for updateRefreshAction. A progress request made before the menu
      // existed is replayed now.
      refreshMenuItem = menu.findItem(com.mivorio.dev432666.app395821.Salsa.radio.R.id.refresh);
      if(startProgressWhenReady)
      {
        updateRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(com.mivorio.dev432666.app395821.Salsa.radio.R.id.refresh);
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
    boolean itemHandled = false;
    switch(item.getItemId())
    {
      case com.mivorio.dev432666.app395821.Salsa.radio.R.id.goto_current_track:
      {
        Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
        itemHandled = true;
        break;
      }

      // Refresh stores the scroll position and then asks the manager to rebuild the list from
      // resources.
      case com.mivorio.dev432666.app395821.Salsa.radio.R.id.refresh:
      {
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        itemHandled = true;
        break;
      }

      case com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop:
      {
        if(audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        itemHandled = true;
        break;
      }

      case com.mivorio.dev432666.app395821.Salsa.radio.R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, null);
        break;
      }

      case com.mivorio.dev432666.app395821.Salsa.radio.R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, null);
        break;
      }

      // The repeat entries count as handled only when a list exists. Otherwise the item is passed
      // to the base class.
      case com.mivorio.dev432666.app395821.Salsa.radio.R.id.repeat_mode_off:
      {
        if(playlist != null)
        {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          itemHandled = true;
        }

        break;
      }

      case com.mivorio.dev432666.app395821.Salsa.radio.R.id.repeat_mode_single:
      {
        if(playlist != null)
        {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          itemHandled = true;
        }

        break;
      }

      case com.mivorio.dev432666.app395821.Salsa.radio.R.id.repeat_mode_all:
      {
        if(playlist != null)
        {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          itemHandled = true;
        }

        break;
      }

      // Share text is chosen in order: the service's now playing text plus the item's shareable
      // URL, then this list's current item, then "listening to" with the station name.
      case com.mivorio.dev432666.app395821.Salsa.radio.R.id.share:
      {
        String nowPlaying = "";
        if((audioService != null) && audioService.hasTrack())
        {
          String trackName = audioService.getNowPlayingText();
          // Leaves out the placeholder no_track text, so sharing never quotes "no track".
          if((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_track)))
          {
            nowPlaying = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to, trackName);
          }

          AudioItem info = audioService.getCurrentItem();
          if((info != null) && info.hasShareableUrl())
          {
            if(nowPlaying.length() > 0)
            {
              nowPlaying = nowPlaying + " ";
            }

            nowPlaying = nowPlaying + info.uri;
          }
        }
        else if((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        if(nowPlaying.length() == 0)
        {
          nowPlaying = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to, StationNames.getName(this, stationId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        itemHandled = true;
        break;
      }
    }

    if(!itemHandled)
    {
      // Items not handled here go to the base class, whose result is returned.
      return super.onOptionsItemSelected(item) ? true : false;
    }

    return true;
  }

  /**
   * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by " " and
   * the URL when shareable. An empty title falls back to the URL alone. The result goes
   * through the listening_to format, or is empty when there is no text.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if(item != null)
    {
      String title = item.title;
      if((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Example: title "Song", album "B", no artist or year, gives "Song (B)". A title with none
        // of the three gets no parentheses.
        if(hasArtist || hasAlbum || hasYear)
        {
          title = title + " (";
          if(hasArtist)
          {
            title = title + artist;
            if(hasAlbum)
            {
              title = title + ", " + album;
            }

            if(hasYear)
            {
              title = title + ", " + year;
            }
          }
          else if(hasAlbum)
          {
            title = title + album;
            if(hasYear)
            {
              title = title + ", " + year;
            }
          }
          else if(hasYear)
          {
            title = title + year;
          }

          title = title + ")";
        }

        // The URL is appended only when the item says it is shareable.
        if(item.hasShareableUrl())
        {
          if(title.length() > 0)
          {
            title = title + " ";
          }

          title = title + item.uri;
        }

        text = title;
      }
      else
      {
        String url = item.uri;
        if((url != null) && (url.length() > 0))
        {
          text = item.uri;
        }
      }
    }

    return text.length() > 0 ? getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to, text) : "";
  }

  /**
   * Applies the repeat mode to the service and the list, then stores its name with a synchronous
   * commit, so getRepeatMode reads it back at once.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if(audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if(playlist != null)
    {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(PREFS_REPEAT_MODE, mode.name());
        editor.commit();
      }

    }

    if((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * Sets shuffle on this list and on the service's list, which can be a different object, then
   * stores the mode name.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if(playlist != null)
    {
      playlist.shuffleMode = mode;
    }

    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if(audioPlaylist != null)
    {
      audioPlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(PREFS_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }

    if((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * Reuses one Toast, so quick repeated presses replace the shown text instead of queueing
   * messages.
   */
  private void showToast(String text)
  {
    if((text != null) && (text.length() > 0))
    {
      if(toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Called with toolbar colors. A layer color of -1 leaves the controls' background as it was, and
   * the text color is passed on to applyToolbarTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int layerColor, int textColor)
  {
    if(layerColor != -1)
    {
      toolbarColor = layerColor;
      LinearLayout controlsLayout = this.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.music_controls);
      if(controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(textColor);
  }

  private void applyToolbarTheme(int actionBarTextColor)
  {
    // -1 means no color was supplied, so the toolbar theme's text color is used.
    // An opaque white int also equals -1 and takes this path.
    if(actionBarTextColor == -1)
    {
      // If the attribute resolves to no theme, toolbarIconColor keeps its earlier value.
      int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev432666.app395821.Salsa.radio.R.attr.toolbar_theme);
      if(theme != 0)
      {
        actionBarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        toolbarIconColor = actionBarTextColor;
      }

    }
    else
    {
      toolbarIconColor = actionBarTextColor;
    }

    // The accent defaults to the icon color and is refined from the toolbar theme when one
    // resolves.
    toolbarAccentColor = toolbarIconColor;
    int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev432666.app395821.Salsa.radio.R.attr.toolbar_theme);
    if(theme != 0)
    {
      Context baseColor = ThemeUtils.getThemedContext(this, theme);
      toolbarAccentColor = ThemeUtils.getAccentColor(baseColor, toolbarIconColor);
    }

    // Tints the play, pause and stop icons and colors the title and time labels with the same icon
    // color.
    ImageView playIcon = this.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.play);
    if(playIcon != null)
    {
      playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = this.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause);
    if(pauseIcon != null)
    {
      pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = this.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.track_title);
    if(trackTitle != null)
    {
      trackTitle.setTextColor(toolbarIconColor);
    }

    TextView currentTime = this.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.time_current);
    if(currentTime != null)
    {
      currentTime.setTextColor(toolbarIconColor);
    }

    ImageView stopIcon = this.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop);
    if(stopIcon != null)
    {
      stopIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads the content ad into the same layout that onCreate used.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.contentAdLayout));
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onDestroy()
  {
    // Cancels the lookup and clears the pending item, so a late callback fails its identity check
    // and shows nothing on a dead screen.
    if(trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is retaining the instance. onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // A pending lookup item is saved so onCreate can resume the progress dialog.
    if(pendingTrackInfoItem != null)
    {
      outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }

    outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read live from the dialog, and only while it is showing.
    if(showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.scrollview);
      if(scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }

    }

    outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_RECREATED, startProgressWhenReady);
    outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(BUNDLE_STATUS_TEXT, statusText);
  }

  @Override
  protected void setContentView()
  {
    setContentView(com.mivorio.dev432666.app395821.Salsa.radio.R.layout.audio_main);
  }

  /**
   * Clears the track info fields before a new track's values are set.
   */
  void clearTrackInfo()
  {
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
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /**
   * The dialog is prepared for a finished lookup: clears the task and item, so the request is
   * neither saved in the instance state nor cancelled by the progress dialog.
   */
  void prepareTrackInfoDialog()
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * Shows stream info. The task and pending item are cleared at once, and the dialog work is
   * posted to the handler so it runs on the main thread whatever thread calls this.
   */
  void showTrackInfo(AudioItem info, StreamStatus streamStatus)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if(handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(GET_TRACK_INFO_DIALOG);
          // Status that is null or the object from StreamStatus.empty() gives just the item title
          // and an empty Shoutcast section.
          if((streamStatus != null) && (streamStatus != StreamStatus.empty()))
          {
            String emptyJoin = System.getProperty("line.separator");
            String title = streamStatus.getSongTitle();
            // Example: item title "Station" and song "Tune" give "Station", two line separators,
            // then "Tune". An empty song title leaves only "Station".
            if(title.length() > 0)
            {
              title = info.title + emptyJoin + emptyJoin + title;
            }
            else
            {
              title = info.title;
            }

            trackInfoTitle = title;
            // An online value of 0 selects the offline text. Listener counts and bitrate follow,
            // one per line.
            String shoutcast = getString(streamStatus.online == 0 ? com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_status_offline
                : com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_status_online) + emptyJoin;
            shoutcast = shoutcast + getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + emptyJoin;
            shoutcast = shoutcast + getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_peak_listeners, streamStatus.peakListeners) + emptyJoin;
            shoutcast = shoutcast + getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_max_listeners, streamStatus.maxListeners) + emptyJoin;
            shoutcast = shoutcast + getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.metadata_bitrate, streamStatus.bitrate);
            trackInfoShoutcast = shoutcast;
          }
          else
          {
            trackInfoTitle = info.title;
            trackInfoShoutcast = "";
          }

          // Streams fill no artist, album or year, so those sections are hidden. The description
          // comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = info.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          hasNewBadHtml(info.uri);
        }
      });
    }
  }

  /**
   * True when the URI differs from the last failed one. Example: lastBadHtml "u" and uri "u" give
   * false, so no network request is made and the status is shown empty.
   */
  private boolean hasNewBadHtml(String html)
  {
    return (html != null) && !html.equals(lastBadHtml);
  }

  /**
   * The legacy dialog API creates each dialog once and reuses it. Content is filled in
   * onPrepareDialog every time showDialog runs.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog d;
    switch(id)
    {
      case TRACK_INFO_DIALOG:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated without a parent and kept in trackInfoView for filling and for saving the
        // scroll offset.
        trackInfoView = factory.inflate(com.mivorio.dev432666.app395821.Salsa.radio.R.layout.audio_track_info, null);
        d = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev432666.app395821.Salsa.radio.R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                // Both OK and cancel clear the flag, so a recreated screen does not reopen the
                // dialog.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }

      case GET_TRACK_INFO_DIALOG:
      {
        // An indeterminate progress dialog. Cancelling it cancels the running lookup and removes
        // the dialog, so the next showDialog creates it fresh.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if(trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }
        });
        d = progressDialog;
        break;
      }

      default:
        d = super.onCreateDialog(id);
    }
    return d;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs every time a dialog is shown. For the result dialog it fills the sections, and for the
    // progress dialog it starts the lookup.
    super.onPrepareDialog(id, dialog);
    if(id == TRACK_INFO_DIALOG)
    {
      if(showingTrackInfo && (trackInfoView != null))
      {
        TextView textView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.title_text);
        if(textView != null)
        {
          String title = trackInfoTitle;
          // A missing or empty title shows the track_has_no_title text.
          if((title != null) && (title.length() > 0))
          {
            textView.setText(title);
          }
          else
          {
            textView.setText(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.track_has_no_title));
          }

        }

        // Each section (artist, album, year, Shoutcast, description) shows its heading, divider
        // and text together when its text is non-empty, and hides all three otherwise.
        View heading = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.artist_heading);
        View line = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.artist_line);
        textView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.artist_text);
        String text = trackInfoArtist;
        if((text != null) && (text.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null)
          {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }

          if(line != null)
          {
            line.setVisibility(View.GONE);
          }

          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }

        }

        heading = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.album_heading);
        line = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.album_line);
        textView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.album_text);
        text = trackInfoAlbum;
        if((text != null) && (text.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null)
          {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }

          if(line != null)
          {
            line.setVisibility(View.GONE);
          }

          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }

        }

        heading = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.year_heading);
        line = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.year_line);
        textView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.year_text);
        text = trackInfoYear;
        if((text != null) && (text.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null)
          {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }

          if(line != null)
          {
            line.setVisibility(View.GONE);
          }

          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }

        }

        heading = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.shoutcast_heading);
        line = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.shoutcast_line);
        textView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.shoutcast_text);
        text = trackInfoShoutcast;
        if((text != null) && (text.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null)
          {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }

        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }

          if(line != null)
          {
            line.setVisibility(View.GONE);
          }

          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }

        }

        heading = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.description_heading);
        line = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.description_line);
        textView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.description_text);
        text = trackInfoDescription;
        if((text != null) && (text.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }

          if(textView != null)
          {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable, after layout, when the
            // scroll view can scroll. This happens only when a description is present.
            final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.scrollview);
            if(scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }

        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }

          if(line != null)
          {
            line.setVisibility(View.GONE);
          }

          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }

        }

      }

    }
    else if(id == GET_TRACK_INFO_DIALOG)
    {
      // Starts the lookup for the pending item. Streams use StreamMetadataTask, assets use
      // AssetInfoTask, and other items use UrlMetadataTask.
      AudioItem info = pendingTrackInfoItem;
      if(info != null)
      {
        if(info.type.isLiveStream())
        {
          if(hasNewBadHtml(info.uri))
          {
            pendingTrackInfoItem = info;
            StreamMetadataTask task = new StreamMetadataTask(info, new TrackInfoTask.Callback()
            {
              @Override
              public final void showTrackInfo(AudioItem info, StreamStatus streamStatus)
              {
                // Drops results for an item that is no longer pending, for example after the user
                // cancelled.
                if(info == pendingTrackInfoItem)
                {
                  Radio200218.this.showTrackInfo(info, streamStatus);
                }
              }

              @Override
              public final void trackInfoNotAvailable(AudioItem info)
              {
                if(info == pendingTrackInfoItem)
                {
                  // Remembers the failing URI, so the next request for the same stream skips the
                  // network.
                  lastBadHtml = info.uri;
                  Radio200218.this.showTrackInfo(info, StreamStatus.empty());
                }
              }

              // Not called: StreamMetadataTask reports every failure through trackInfoNotAvailable.
              public final void onNetworkError(AudioItem info)
              {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                  }
                });
              }
            });
            trackInfoTask = task;
            task.execute(new String[] { info.uri });
          }
          else
          {
            // A stream that failed last time gets its dialog at once, with no status section.
            showTrackInfo(info, StreamStatus.empty());
          }
        }
        else
        {
          pendingTrackInfoItem = info;
          TrackInfoCallback listener = new TrackInfoCallback()
          {
            @Override
            public final void onTrackInfo(TrackInfo trackInfo)
            {
              // Tags that can't be read (null) take the no-metadata path. A file's tags have no
              // description or image, so the item's description stands in.
              if(trackInfo == null)
              {
                onNoMetadata(info);
              }
              else
              {
                onTrackInfo(info, trackInfo.title, trackInfo.artist, trackInfo.album, trackInfo.year, trackInfo.genre, info.description, null);
              }
            }

            // Without tags, the title section shows the item title, then the description after two
            // line separators. A null title becomes empty.
            public final void onNoMetadata(AudioItem info)
            {
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  String emptyJoin = System.getProperty("line.separator");
                  String title = info.title;
                  String desc = info.description;
                  if(title == null)
                  {
                    title = "";
                  }

                  if((desc != null) && (desc.length() != 0))
                  {
                    title = title + emptyJoin + emptyJoin + desc;
                  }

                  trackInfoTitle = title;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = info.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });
            }

            // Builds a combined text from the tags for the Shoutcast section, while the title
            // section shows the item's own title. Example: tag title "T", artist "A", year "1999"
            // give "T", "A" and "1999", each separated by two line separators.
            public final void onTrackInfo(AudioItem info, String title, String artist, String album, String year, String genre, String description, String imageUrl)
            {
              pendingTrackInfoItem = null;
              trackInfoTask = null;
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  String emptyJoin = System.getProperty("line.separator");
                  String info_ = info.title;
                  String title_ = title;
                  if(title_ == null)
                  {
                    title_ = "";
                  }

                  if((artist != null) && (artist.length() != 0))
                  {
                    title_ = title_ + emptyJoin + emptyJoin + artist;
                  }

                  if((album != null) && (album.length() != 0))
                  {
                    title_ = title_ + emptyJoin + emptyJoin + album;
                  }

                  if((year != null) && (year.length() != 0))
                  {
                    title_ = title_ + emptyJoin + emptyJoin + year;
                  }

                  if((description != null) && (description.length() != 0))
                  {
                    title_ = title_ + emptyJoin + emptyJoin + description;
                  }

                  if((genre != null) && (genre.length() != 0))
                  {
                    title_ = title_ + emptyJoin + emptyJoin + genre;
                  }

                  // Trimming removes leading separators. Example: a null tag title with artist "A"
                  // gives two separators then "A", which trims to "A".
                  title_ = title_.trim();
                  trackInfoTitle = info_;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoShoutcast = title_;
                  trackInfoDescription = description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });

            }

            // Not called: the tag tasks report an unreadable file as null tags.
            public final void onError(AudioItem info, String status)
            {
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(GET_TRACK_INFO_DIALOG);
                }
              });
            }
          };
          // Asset items are read through a file descriptor from the app's assets. Anything else is
          // fetched by URI.
          if(info.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            try
            {
              String fileName = info.uri;
              String item = fileName;
              // Example: playlist folder "music" and uri "a.mp3" open "music/a.mp3". A null or
              // empty folder uses the uri alone.
              if((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder))
              {
                item = playlist.folder + "/" + fileName;
              }

              // openFd throws IOException for a missing asset or for one stored compressed.
              AssetFileDescriptor f = getAssets().openFd(item);
              task.execute(new AssetFileDescriptor[] { f });
            }
            catch(IOException e)
            {
              // On failure the pending state is cleared and the progress dialog is removed, so the
              // screen does not wait forever.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if(handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                  }
                });
              }

            }
          }
          else
          {
            UrlMetadataTask task = new UrlMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { info.uri });
          }
        }
      }
      else
      {
        // With no pending item, for example after recreation without one, the progress dialog is
        // removed straight away.
        if(handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          });
        }
      }
    }
  }

  /**
   * Shows the playlist in the list, restores the saved scroll position, and then handles a pending
   * autoplay request once both a playlist and a service exist.
   */
  private void updateList()
  {
    if(recyclerView == null)
    {
      return;
    }
    else if(recyclerView.getAdapter() == null)
    {
      // The first call creates the adapter with this activity as item click and context menu
      // listener. Later calls only swap in the list.
      recyclerView.setAdapter(new PlaylistAdapter(this, Radio200218.this, Radio200218.this, playlist, com.mivorio.dev432666.app395821.Salsa.radio.R.layout.audio_list_row_radio200218));
    }
    else
    {
      PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if(audioListAdapter != null)
      {
        audioListAdapter.setPlaylist(playlist);
      }
    }

    // Scrolls to the index stored by savePlaybackState, or 0 when none is stored.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if(prefs != null)
    {

      final int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
      if(layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if((playlist != null) && (audioService != null))
    {
      if(autoPlayTrack >= 0)
      {
        Playlist serviceList = audioService.getPlaylist();
        boolean isSameList = playlist.isSameAs(serviceList);
        // Autoplay fires only when the service is stopped, or is paused on a different
        // list. Either way the request is used up once.
        if(audioService.isStopped() || (audioService.isPaused() && !isSameList))
        {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else if(!autoPlayFirst)
      {
        // With no autoplay requested there is nothing left to do. autoPlayFirst is already false.
        return;
      }
      else
      {
        Playlist serviceList = audioService.getPlaylist();
        boolean isSameList = playlist.isSameAs(serviceList);
        // Plays the first track when the service is still preparing, or is paused on a different
        // list.
        if(audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !isSameList))
        {
          playTrack(0);
        }
      }

      autoPlayFirst = false;
    }
  }

  /**
   * Shows refresh progress by expanding the refresh item's action view. Without the item,
   * startProgressWhenReady records the request, which onCreateOptionsMenu replays.
   */
  private void updateRefreshAction()
  {
    boolean needsProgress = refreshMenuItem == null;
    if(refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    startProgressWhenReady = needsProgress;
  }

  /**
   * Collapses the progress view and drops any deferred request.
   */
  private void hideRefreshAction()
  {
    if(refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Asks the manager to build the list from the four resource arrays and save it afterwards. The
   * result comes as PLAYLIST_EXPANDED or an ERROR broadcast.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio200218_PlaylistManager.class);
    // The template carries only name, source, modes and id. Its tracks come from the resource
    // array ids in the extras.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio200218/radio_playlist_395821_432666_200218";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = this.getClass().getName();
    Radio200218_PlaylistManager.setPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_files);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_titles);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_descriptions);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev432666.app395821.Salsa.radio.R.array.Radio200218_track_types);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    this.updateRefreshAction();
  }

  /**
   * Moves this list to the index and starts that track in the service. If the adapter has no item
   * there or no service is connected, only the list index changes.
   */
  private void playTrack(int trackIndex)
  {
    if(playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem detail = null;
    PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if(audioListAdapter != null)
    {
      detail = (AudioItem) audioListAdapter.getItem(trackIndex);
    }

    if((detail == null) || (audioService == null))
    {
      return;
    }
    else
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view lets refreshPlaybackUi write the new track's title.
      trackTitleView = null;
      // When not bound, the same play intent is used to bind, and the connection callback then
      // refreshes the controls.
      if(!audioServiceBound)
      {
        bindingRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }

    }
  }

  /**
   * Updates the title, time and buttons, but only when the service holds this list, so controls
   * never show another list's playback.
   */
  private void refreshPlaybackUi()
  {
    if(audioService != null)
    {
      if(isPlayingCurrentPlaylist())
      {
        String currentTimeText;
        if(audioService.hasTrack())
        {
          if(trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getPosition();
          if(currentPosition != -1)
          {
            currentTimeText = TimeFormatter.format(currentPosition);
          }
          else
          {
            currentTimeText = "0:00";
          }

          setCurrentTime(currentTimeText);
          // Removing before posting keeps exactly one update chain when this runs again while
          // playing.
          if(audioService.isPlaying() && (currentTimeView != null))
          {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }

        }
        else
        {
          currentTimeText = "0:00";
          setCurrentTime(currentTimeText);
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }

    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // True only when a service and a playlist exist and the playlist is the same as the service's.
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  private void setCurrentTime(String currentTime)
  {
    if(currentTimeView == null)
    {
      currentTimeView = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.time_current);
    }

    if(currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTrackTitle(String title)
  {
    // statusText is updated even when the view is missing, so it can be saved and compared later.
    statusText = title;
    if(trackTitleView == null)
    {
      trackTitleView = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.track_title);
    }

    if(trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Pause shows only while this list is playing. Play and pause are never visible together.
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();
    if(playButton == null)
    {
      playButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.play);
    }

    if(playButton != null)
    {
      if(showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if(pauseButton == null)
    {
      pauseButton = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause);
    }

    if(pauseButton != null)
    {
      if(showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The stored preference wins. Without one the mode comes from this list, then the service, and
   * defaults to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = getStoredMode(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.class);
    if(mode == null)
    {
      if(playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if(audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

    }

    return mode;
  }

  private void savePlaybackState()
  {
    if(layoutManager != null)
    {
      // Saves the first fully visible row. NO_POSITION (-1), for example with an empty list, is
      // stored as 0.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstVisibleItem == RecyclerView.NO_POSITION)
      {
        firstVisibleItem = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null)
        {
          editor.putInt(PREFS_LIST_INDEX, firstVisibleItem);
          if(playlist != null)
          {
            editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getPrefs()
  {
    // Shared preferences named by the package prefix plus "AudioActivity". They hold the repeat
    // and shuffle modes.
    return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio." + "AudioActivity", MODE_PRIVATE);
  }

  private <T extends Enum<T>> T getStoredMode(String key, Class<T> type)
  {
    SharedPreferences prefs = getPrefs();
    String name = prefs != null ? prefs.getString(key, null) : null;
    if(name != null)
    {
      // Enum.valueOf throws IllegalArgumentException when the stored name is not a constant of the
      // type.
      return Enum.valueOf(type, name);
    }

    return null;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = getStoredMode(PREFS_REPEAT_MODE, Playlist.RepeatMode.class);
    if((mode == null) && (playlist != null))
    {
      mode = playlist.repeatMode;
    }

    // Falls back to the list's mode, then to OFF, so callers always get a value.
    return mode != null ? mode : Playlist.RepeatMode.OFF;
  }

  /** Hands the loaded playlist to the audio service, keeping the service's current track */
  private void syncServicePlaylist(Playlist newList)
  {
    // With no service list, newList is handed over directly. Otherwise the service's current track
    // is carried into newList before the swap.
    if((audioService != null) && (newList != null))
    {
      Playlist serviceList = audioService.getPlaylist();
      if(serviceList != null)
      {
        Playlist.ensureInitialized();
        // When the service list differs from this screen's old list and is not the same as
        // newList, the service keeps its own list and the method returns.
        if(!serviceList.matches(playlist))
        {
          if(!serviceList.isSameAs(newList))
          {
            return;
          }

          int index = serviceList.getCurrentIndex();
          // If the service list's index no longer points at the playing item, the item is searched
          // for in newList, first as an object and then by URI.
          if((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null)
            {
              index = newList.indexOf(currentItem);
              if(index == -1)
              {
                index = newList.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          // An index not found (-1) or out of range leaves newList's current index as it was.
          if(newList.isValidIndex(index))
          {
            newList.setCurrentIndex(index);
          }
        }

        // Copies the player state, so the new list reports the service's actual state.
        newList.playerState = audioService.getState();
      }

      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  /**
   * Checks that external storage is mounted, that a valid item exists, that it is not a live
   * stream, and that a ringtone has telephony. Then SetRingtoneService is asked to set the sound.
   */
  private void setRingtoneFromItem(int index, int type)
  {
    String state = Environment.getExternalStorageState();
    if(Environment.MEDIA_MOUNTED.equals(state))
    {
      if(playlist != null)
      {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if(item != null)
        {
          if(item.type.isLiveStream())
          {
            Toast.makeText(this, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

      }
      else
      {
        Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void setSoundWithPermission(int permission, int index)
  {
    // Records the request first, so the dialog callbacks and onRequestPermissionsResult can finish
    // it.
    permissionRequestCode = permission;
    pendingTrackIndex = index;
    if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says to explain, a confirm dialog comes first. Only its positive button
      // requests the permission.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch(which)
            {
              // Any button other than positive falls into the negative case and drops the pending
              // request.
              default:
              case DialogInterface.BUTTON_NEGATIVE:
              {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }

              case DialogInterface.BUTTON_POSITIVE:
              {
                ActivityCompat.requestPermissions(Radio200218.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permission);
      }
    }
    else
    {
      // With the permission already granted, the code selects the sound type: 1 ringtone, 2
      // notification, 3 alarm. The pending request is then cleared.
      int type = -1;
      switch(permission)
      {
        case PERMISSION_WRITE_EXTERNAL_STORAGE:
        {
          type = RingtoneManager.TYPE_RINGTONE;
          setRingtoneFromItem(index, type);
          break;
        }

        case PERMISSION_WRITE_NOTIFICATION_SOUND:
        {
          type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtoneFromItem(index, type);
          break;
        }

        case PERMISSION_WRITE_ALARM_SOUND:
        {
          type = RingtoneManager.TYPE_ALARM;
          setRingtoneFromItem(index, type);
          break;
        }
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Names the sound for messages. Types other than ringtone, notification and alarm throw
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int typeTextResId;
    switch(type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        typeTextResId = com.mivorio.dev432666.app395821.Salsa.radio.R.string.ringtone;
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION:
      {
        typeTextResId = com.mivorio.dev432666.app395821.Salsa.radio.R.string.notification_sound;
        break;
      }

      case RingtoneManager.TYPE_ALARM:
      {
        typeTextResId = com.mivorio.dev432666.app395821.Salsa.radio.R.string.alarm_sound;
        break;
      }

      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return getString(typeTextResId);
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means no phone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonClickListener)
        .setNegativeButton(android.R.string.cancel, buttonClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // Each code maps to its sound type and uses the stored track index. An empty grantResults,
    // such as a cancelled request, sets nothing.
    switch(requestCode)
    {
      case PERMISSION_WRITE_EXTERNAL_STORAGE:
      {
        if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          int position = pendingTrackIndex;
          int type = RingtoneManager.TYPE_RINGTONE;
          setRingtoneFromItem(position, type);

        }

        break;
      }

      case PERMISSION_WRITE_NOTIFICATION_SOUND:
      {
        if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          int position = pendingTrackIndex;
          int type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtoneFromItem(position, type);

        }

        break;
      }

      case PERMISSION_WRITE_ALARM_SOUND:
      {
        if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          int position = pendingTrackIndex;
          int type = RingtoneManager.TYPE_ALARM;
          setRingtoneFromItem(position, type);

        }

        break;
      }

      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // The pending request is cleared after every result, granted or not.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the settings screen, permission is checked again. If granted, the stored request
    // continues to the storage permission step.
    if(requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
    {
      if(this.canWriteSettings())
      {
        if((permissionRequestCode != -1) && (pendingTrackIndex != -1))
        {
          setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSettings()
  {
    // Before Android M, apps need no separate grant to write system settings, so this returns
    // true.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    else
    {
      return true;
    }
  }

  /**
   * Stores the request, then offers to open the system screen that grants this package permission
   * to write settings.
   */
  private void requestWriteSettings(int permission, int index)
  {
    permissionRequestCode = permission;
    pendingTrackIndex = index;
    String message = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch(which)
        {
          default:
          case DialogInterface.BUTTON_NEGATIVE:
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }

          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Positions outside the list get no menu.
    if((playlist == null) || !playlist.isValidIndex(position))
    {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if(item != null)
    {
      menu.setHeaderTitle(item.title);
      // Track info is offered only when the item exists. Ringtone also needs telephony.
      menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_title);
    }

    if(ringtoneMenuEnabled && hasTelephony())
    {
      menu.add(CONTEXT_MENU_RINGTONE, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_ringtone);
    }

    if(notificationMenuEnabled)
    {
      menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_notification_sound);
    }

    if(alarmMenuEnabled)
    {
      menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_alarm_sound);
    }

    if(shareMenuEnabled)
    {
      menu.add(CONTEXT_MENU_SHARE, position, 0, com.mivorio.dev432666.app395821.Salsa.radio.R.string.audio_context_menu_share);
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id carries the list position. -1 means an item not built by this screen's context
    // menu and goes to the base class.
    int position = menuItem.getItemId();
    if(position != -1)
    {
      int type = menuItem.getGroupId();
      boolean cancelled;
      // Track info is the only group handled outside the switch.
      if(type != CONTEXT_MENU_GET_TRACK_INFO)
      {
        switch(type)
        {
          case CONTEXT_MENU_RINGTONE:
          {
            if(ringtoneMenuEnabled)
            {
              // Sound entries first make sure settings can be written, then storage permission is
              // checked inside setSoundWithPermission.
              if(canWriteSettings())
              {
                setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE, position);
              }
              else
              {
                requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE, position);
              }

              return true;
            }

            break;
          }

          case CONTEXT_MENU_NOTIFICATION_SOUND:
          {
            if(notificationMenuEnabled)
            {
              if(canWriteSettings())
              {
                setSoundWithPermission(PERMISSION_WRITE_NOTIFICATION_SOUND, position);
              }
              else
              {
                requestWriteSettings(PERMISSION_WRITE_NOTIFICATION_SOUND, position);
              }

              return true;
            }

            break;
          }

          case CONTEXT_MENU_ALARM_SOUND:
          {
            if(alarmMenuEnabled)
            {
              if(canWriteSettings())
              {
                setSoundWithPermission(PERMISSION_WRITE_ALARM_SOUND, position);
              }
              else
              {
                requestWriteSettings(PERMISSION_WRITE_ALARM_SOUND, position);
              }

              return true;
            }

            break;
          }

          case CONTEXT_MENU_SHARE:
          {
            if(shareMenuEnabled)
            {
              Intent intent = null;
              if(playlist != null)
              {
                AudioItem item = playlist.getItem(position);
                if(item != null)
                {
                  // Shares the item's text, or "listening to" with the station name when the item
                  // gives no text.
                  String listeningTo = buildNowPlayingText(item);
                  if(listeningTo.length() == 0)
                  {
                    listeningTo = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to, StationNames.getName(this,
                        stationId));
                  }

                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                }
                else
                {
                  Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              if(intent != null)
              {
                startActivity(intent);
              }
            }

            break;
          }

          case CONTEXT_MENU_PLAY:
          case CONTEXT_MENU_PLAY_ONLY:
          {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }

          case CONTEXT_MENU_PAUSE:
          {
            if((audioService == null) || (playlist == null))
            {
              return true;
            }

            // The cancelled flag holds whether the service plays this list. Pause is sent only
            // when it does and the position is the current track.
            cancelled = playlist.isSameAs(audioService.getPlaylist()) ? true : false;
            if(cancelled && playlist.isCurrentIndex(position))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }

            return true;
          }

          case CONTEXT_MENU_STOP:
          {
            if((audioService == null) || (playlist == null))
            {
              return true;
            }

            // Same rule for stop: only the current track of the list the service is playing.
            cancelled = playlist.isSameAs(audioService.getPlaylist()) ? true : false;
            if(cancelled && playlist.isCurrentIndex(position))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }

            return true;
          }

          case CONTEXT_MENU_DOWNLOAD:
          {
            if(playlist != null)
            {
              AudioItem audioInfo = playlist.getItem(position);
              // Only downloadable items that are not live streams are queued, through the bound
              // cache service or a DOWNLOAD intent.
              if((audioInfo != null) && audioInfo.isDownloadable() && !audioInfo.type.isLiveStream())
              {
                if(audioCacheService != null)
                {
                  audioCacheService.download(audioInfo.uri);
                }
                else
                {
                  Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioInfo.uri);
                  intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
            return true;
          }

          case CONTEXT_MENU_CANCEL_DOWNLOAD:
          {
            if((playlist != null) && (audioCacheService != null))
            {
              AudioItem audioInfo = playlist.getItem(position);
              if(audioInfo != null)
              {
                audioCacheService.cancelDownload(audioInfo.uri);
              }
            }

            break;
          }

          // Downloads the track and passes a PendingIntent that plays it once the download
          // finishes. The intent carries the track index, playlist id, manager prefix, title, and
          // a nested intent that reloads the playlist file.
          case CONTEXT_MENU_PLAY_DOWNLOAD:
          {
            if(playlist != null)
            {
              AudioItem audioInfo = playlist.getItem(position);
              if((audioInfo != null) && audioInfo.isDownloadable() && !audioInfo.type.isLiveStream())
              {
                // Each PendingIntent gets its own request code from IdGenerator, because intents
                // differing only in extras would otherwise be treated as one PendingIntent.
                int autoPlayIntentId = IdGenerator.next();
                Playlist theList = playlist;
                String autoPlayTitle = audioInfo.title;
                Intent autoPlayIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
                autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
                autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                if(theList != null)
                {
                  autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", theList.id);
                }

                autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio200218_PlaylistManager.getPrefix());
                if((autoPlayTitle != null) && !autoPlayTitle.isEmpty())
                {
                  autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", autoPlayTitle);
                }

                Intent playlistIntent = Radio200218_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                autoPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayIntentId, autoPlayIntent, 0);
                if(autoPlayPendingIntent != null)
                {
                  if(audioCacheService != null)
                  {
                    audioCacheService.startDownload(audioInfo.uri, false, true, autoPlayPendingIntent);
                  }
                  else
                  {
                    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioInfo.uri);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                    this.startService(intent);
                  }
                }
                else
                {
                  Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              }
            }

            return true;
          }

          case CONTEXT_MENU_DELETE:
          {
            if(playlist != null)
            {
              // Deletes the cached file through the bound service, or through a DELETE intent when
              // not bound.
              AudioItem audioInfo = playlist.getItem(position);
              if(audioInfo != null)
              {
                if(audioCacheService != null)
                {
                  audioCacheService.deleteCachedFile(audioInfo.uri);
                }
                else
                {
                  Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                      null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioInfo.uri);
                  startService(intent);
                }
              }

            }

            break;
          }

          case CONTEXT_MENU_RESET_PLAYED:
          {
            if(audioService == null || playlist == null)
            {
              return true;
            }

            boolean changed = false;
            // When this is the service's current track, playback stops before its saved progress
            // is reset to 0. Other tracks only have their progress reset, and only when the cache
            // service is bound.
            if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if(audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(position), 0);
              }

              changed = true;
            }
            else if(audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(position), 0);
              changed = true;
            }

            if(changed)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }

            break;
          }

          default:
          {
            return super.onContextItemSelected(menuItem);
          }
        }

      }
      else if(playlist != null)
      {
        // Records the item and shows the progress dialog. onPrepareDialog then starts the actual
        // lookup.
        AudioItem info = playlist.getItem(position);
        if(info != null)
        {
          boolean isStream = info.type.isLiveStream();
          pendingTrackInfoItem = info;
          showDialog(GET_TRACK_INFO_DIALOG);
        }
      }

      return true;
    }

    return super.onContextItemSelected(menuItem);
  }

  /**
   * Checks the cache records for every track in the background against the files on disk and the
   * player's state, then redraws the list if anything changed. The activity field must be set
   * before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio200218 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean cacheUpdated = false;
      if((playlist != null) && (activity.audioCacheService != null))
      {
        // Read once per run. It decides whether queued downloads are started.
        final boolean networkAvailable = NetworkState.isAvailable();
        if(activity.audioService != null)
        {
          Playlist serviceList = activity.audioService.getPlaylist();
          boolean isSameList = activity.playlist.isSameAs(serviceList);
          // When the service plays another list, the current item is the object from
          // AudioItem.empty(), which each track is compared with instead.
          AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          // The loop checks isCancelled on every pass, so onStop's cancel ends it between tracks.
          for(int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem detail = activity.playlist.getItem(i);
            if(detail != null)
            {
              String theUrl = detail.uri;
              boolean isCurrentItem = detail.isSameAs(currentItem);
              if(activity.audioCacheService.isTracked(theUrl))
              {
                CacheItem item = activity.audioCacheService.getCacheItem(theUrl);
                if(item.available)
                {
                  // A cached file counts as present only with a non-empty path
                  // that exists on disk. Otherwise the item is marked unavailable.
                  boolean foundInCache = (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)
                      && (new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
                  if(!foundInCache)
                  {
                    activity.audioCacheService.setAvailable(theUrl, false);
                    cacheUpdated = true;
                  }
                }
                else if(item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED record becomes available again if its file exists, and is reset
                  // to NONE otherwise.
                  boolean foundInCache = (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)
                      && (new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
                  if(foundInCache)
                  {
                    activity.audioCacheService.setAvailable(theUrl, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(theUrl, CacheItem.CacheState.NONE);
                  }

                  cacheUpdated = true;
                }

                CacheItem.CacheState state = item.state;
                // Queued tracks start downloading only while the network is up, and only if they
                // are downloadable and not live streams.
                if(networkAvailable && (state == CacheItem.CacheState.QUEUED))
                {
                  if(detail.isDownloadable() && !detail.type.isLiveStream())
                  {
                    activity.audioCacheService.download(detail.uri);
                  }
                }
                else if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                {
                  // A record marked PLAYING or STREAMING that is not the service's current track
                  // on this list is set to STOPPED.
                  if(!isSameList || !isCurrentItem)
                  {
                    activity.audioCacheService.setStatus(theUrl, CacheItem.CacheState.STOPPED);
                    cacheUpdated = true;
                  }
                }

              }

              // The current track's record follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if(isSameList && isCurrentItem)
              {
                if(activity.audioService.isPlaying())
                {
                  if(activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(theUrl, CacheItem.CacheState.STREAMING);
                    cacheUpdated = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(theUrl, CacheItem.CacheState.PLAYING);
                    cacheUpdated = true;
                  }
                }
                else if(activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(theUrl, CacheItem.CacheState.PAUSED);
                  cacheUpdated = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run, and no playback states are touched.
          int size = activity.playlist.size();
          for(int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem detail = activity.playlist.getItem(i);
            if(detail != null)
            {
              String theUrl = detail.uri;
              if(activity.audioCacheService.isTracked(theUrl))
              {
                CacheItem item = activity.audioCacheService.getCacheItem(theUrl);
                if(item.available)
                {
                  boolean foundInCache = (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)
                      && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                  if(!foundInCache)
                  {
                    activity.audioCacheService.setAvailable(theUrl, false);
                    cacheUpdated = true;
                  }
                }
                else if(item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean foundInCache = (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)
                      && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                  if(foundInCache)
                  {
                    activity.audioCacheService.setAvailable(theUrl, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(theUrl, CacheItem.CacheState.NONE);
                  }

                  cacheUpdated = true;
                }
              }
            }
          }
        }
      }
      else if(activity.playlist != null)
      {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }

      return new Boolean(cacheUpdated);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The list is redrawn only when a record changed and the task was not cancelled.
      Boolean cacheUpdated = (Boolean) result;
      if(!isCancelled() && cacheUpdated && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }

      }
    }
  }

  /**
   * Receives player broadcasts and ignores them unless the service is playing this screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String actionName = intent.getAction();
      if(!isPlayingCurrentPlaylist())
      {
        return;
      }

      if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(actionName))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
        intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant, or valueOf throws.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch(state)
        {
          // Preparing shows the new title, shows the pause button, stops blinking and resets the
          // position to 0:00.
          case Preparing:
          {
            if(audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if(blinkController != null)
            {
              if(currentTimeView != null)
              {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if(seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }

          case Stopped:
          {
            // The seek bar is looked up here if onStop had cleared it.
            if(seekBar == null)
            {
              seekBar = findViewById(com.mivorio.dev432666.app395821.Salsa.radio.R.id.seekbar);
            }

            if(seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if(blinkController != null)
            {
              if(currentTimeView != null)
              {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            // Clears the title after a stop, unless it already shows no_track.
            if((statusText != null) && !statusText.equals(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }

          case Playing:
          {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if(blinkController != null)
            {
              if(currentTimeView != null)
              {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          }

          // Paused shows the play button and starts the time label blinking.
          case Paused:
          {
            updatePlayPauseButtons(false);
            if(blinkController != null)
            {
              blinkController.start();
            }
            break;
          }

          default:
            break;
        }

        // Every state change redraws the rows so they show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }

      }
      else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(actionName))
      {
        if(seekBar != null)
        {
          // The position from the broadcast updates the seek bar when present, and the time label
          // in either case.
          int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String time = TimeFormatter.format(position);
          setCurrentTime(time);
        }
        else
        {
          int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
          String time = TimeFormatter.format(position);
          setCurrentTime(time);
        }

      }
      else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName))
      {
        String title = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While stopped with a real title showing, the title is cleared
        // instead.
        if((title == null) || (title.length() == 0))
        {
          title = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_track);
        }
        else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.no_track)))
        {
          title = "";
        }

        setTrackTitle(title);

      }
      else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(actionName))
      {
      }
      else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(actionName))
      {
        // Error text replaces the title. A missing message leaves the title unchanged.
        String message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
        if(message != null)
        {
          setTrackTitle(message);
        }

      }

    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String actionName = intent.getAction();
      if("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(actionName))
      {

      }
      else if("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(actionName))
      {

      }

    }
  }

  /**
   * Applies playlist manager results: a loaded or expanded list replaces this screen's list, a
   * failed load falls back to expanding, and an expand error ends the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the list is replaced. True when the service has no list or holds the
        // same one as this screen.
        boolean isNewPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        // Modes are read before the swap, so the stored preferences win over what the loaded file
        // holds.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedList = Radio200218_PlaylistManager.getPlaylist();
        if(loadedList != null)
        {
          // Runs before the assignment below, because syncServicePlaylist compares the service's
          // list with the old playlist.
          syncServicePlaylist(loadedList);
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Radio200218.this.updateList();
          // The loaded list is saved straight back through the manager.
          Radio200218.this.savePlaylist();
          if(isNewPlayer)
          {
            audioService.setPlaylist(Radio200218.this.playlist);
            audioService.playerType = 3;
          }

          // If the service is paused on this list, the time label starts blinking.
          refreshPlaybackUi();
          if((audioService != null) && isPlayingCurrentPlaylist())
          {
            AudioService.PlaybackState state = audioService.getState();
            if(state == AudioService.PlaybackState.Paused)
            {
              if(blinkController != null)
              {
                blinkController.start();
              }
            }
          }

        }

      }
      else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved list, so it is rebuilt from resources.
        expandPlaylist();
      }
      else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same swap as for a loaded list, without the extra save, since the expand request already
        // asked the manager to save afterwards.
        boolean isNewPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedList = Radio200218_PlaylistManager.getPlaylist();
        if(loadedList != null)
        {
          syncServicePlaylist(loadedList);
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Radio200218.this.updateList();
          if(isNewPlayer)
          {
            audioService.setPlaylist(Radio200218.this.playlist);
            audioService.playerType = 3;
          }

        }

        // Progress ends whether or not a list arrived.
        Radio200218.this.hideRefreshAction();
      }
      else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {

      }
      else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio200218.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
        if(status != null)
        {
          // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch(playlistStatus)
          {
            case ERROR_EXPANDING:
            {
              // Only an expand error ends the refresh progress. Load and save errors change
              // nothing.
              Radio200218.this.hideRefreshAction();
              break;
            }

            default:
            case ERROR_LOADING:
            case ERROR_SAVING:
            {
              break;
            }
          }
        }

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

}
