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
 * Activity for one fixed radio playlist. It binds to AudioService for playback and mirrors the
 * service's state in the control bar and the track list. The local playlist and the service queue
 * count as the same playlist when isSameAs matches, and every playlist built here takes this
 * class's name as its id.
 */
public class Radio73416 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Context menu group ids. Each menu item carries its type as the group id and the track position
   * as the item id, which onContextItemSelected reads back. The three tone types also serve as
   * runtime permission request codes, so onRequestPermissionsResult can tell which tone was asked
   * for.
   */
  private static final int CONTEXTTYPE_RINGTONE = 1 ;
  private static final int CONTEXTTYPE_NOTIFICATION_SOUND = 2 ;
  private static final int CONTEXTTYPE_ALARM_SOUND = 3 ;
  private static final int CONTEXTTYPE_SHARE = 4 ;
  /**
   * Groups 11 to 19 select the download, cache and scheduled-playback branches of
   * onContextItemSelected; they never collide with the tone and share ids, which also act as
   * permission request codes.
   */
  private static final int CONTEXTTYPE_DOWNLOADPLAY = 11 ;
  private static final int CONTEXTTYPE_DOWNLOAD=12 ;
  private static final int CONTEXTTYPE_DOWNLOADCANCEL = 13 ;
  private static final int CONTEXTTYPE_IMMEDIATEPLAY=14 ;
  private static final int CONTEXTTYPE_SCHEDULEDPLAY=15 ;
  private static final int CONTEXTTYPE_SCHEDULEDPAUSE = 16 ;
  private static final int CONTEXTTYPE_SCHEDULEDSTOP = 17 ;
  private static final int CONTEXTTYPE_SCHEDULEDRESETPOSITION=18 ;
  private static final int CONTEXTTYPE_DELETECACHEDFILE = 19 ;
  /**
   * Choosing this item stores the track and shows progress dialog 3, whose onPrepareDialog starts
   * the lookup.
   */
  private static final int CONTEXTTYPE_TRACKINFO = 6 ;
  /**
   * Stays -1 until onCreate asks StationNames for the default station; the id only feeds the
   * fallback share text "listening to <station name>".
   */
  int stationId = -1;

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it with
   * the "material" key.
   */
  private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
  private static boolean enabled=true ;

  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it survives
   * onStop and an unbind; every use checks it for null because it is unset until the first
   * connection.
   */
  private AudioService audioService ;
  private CacheLoader cacheServiceHolder ;
  /**
   * Set by cacheConnection; while it is null, the download and delete actions fall back to
   * starting AudioCacheService with intents.
   */
  private AudioCacheService audioCacheService ;
  private LocalBroadcastManager localBroadcastManager ;
  /**
   * Cancelled with interruption and cleared in onStop.
   */
  private CacheSyncTask cacheTask ;
  private boolean cacheServiceBound ;
  /**
   * The buttons are looked up lazily, both in onCreate and in updateControls, which keeps exactly
   * one of play and pause visible.
   */
  private ImageButton playButton ;
  private ImageButton pauseButton ;
  private ImageButton stopButton ;
  /**
   * Null doubles as a request to refresh the title: updateProgress rewrites the title only when
   * this is null, and playTrack and onStop clear it so the next update pulls the service's
   * now-playing text.
   */
  private TextView trackTitleView ;
  /**
   * Besides showing the time, this view hosts the progressUpdater callbacks and is the view the
   * blink timer hides and shows.
   */
  private TextView currentTimeView ;
  /**
   * Looked up only when a Stopped state arrives and cleared in onStop; while it is null,
   * progressUpdater posts itself on currentTimeView instead.
   */
  private SeekBar seekBar ;
  /**
   * Read from the podcast preferences on every onStart.
   */
  private PlayerType streamType=PlayerType.STREAM ;
  /**
   * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu starts
   * the spinner and clears it. Survives recreation through the saved instance state.
   */
  private boolean startProgressWhenReady ;
  /**
   * Whether the options menu keeps its refresh item; true only for an expandable playlist.
   */
  private boolean needRefreshAction ;
  /**
   * True while dialog 2 should show results. onPrepareDialog leaves dialog 2 empty when this is
   * false, and onCreate loads the playlist with a zero maximum age when it was saved as true.
   */
  boolean showingTrackInfo ;
  private View trackInfoView ;
  /**
   * Scroll offset of dialog 2's scroll view, saved while the dialog shows and reapplied once its
   * description is laid out.
   */
  int trackInfoScrollY ;
  /**
   * These six strings are the content of dialog 2. showTrackInfo fills them, onPrepareDialog
   * copies them into the views, and the instance state carries them across recreation so the
   * dialog can be redrawn without a new lookup.
   */
  String trackInfoTitle ;
  String trackInfoAlbum ;
  String trackInfoArtist ;
  String trackInfoYear ;
  String trackInfoShoutcast ;
  String trackInfoDescription ;
  /**
   * The item whose details are being fetched; non-null only while a lookup runs. It is saved as a
   * parcelable, and its presence on restore tells onCreate that a lookup was interrupted.
   */
  AudioItem gettingTrackInfoItem ;
  /**
   * The running lookup task, cancelled by the progress dialog's cancel listener and in onDestroy.
   */
  TrackInfoTask trackInfoTask ;
  /**
   * Saved and restored under its own key; a live-stream uri equal to this value skips the metadata
   * fetch and shows the item with an empty status.
   */
  volatile String lastBadHtml ;
  /**
   * Decided from the track type and file arrays. When true the playlist goes through the manager
   * service, is saved on stop and is reloaded or expanded on restart; when false it is built
   * directly in onCreate.
   */
  private boolean playlistExpandable ;
  /**
   * When true, the first point with both a playlist and a bound service plays track 0 and clears
   * it.
   */
  private boolean autoPlayPending ;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset by the next onPause.
   */
  private boolean retainedInstance ;
  protected RecyclerView recyclerView ;
  protected LinearLayoutManager layoutManager ;
  /**
   * May be replaced by the service's own queue object in onServiceConnected, after which changes
   * made here also change the queue the service plays.
   */
  private Playlist playlist ;
  /**
   * Last text put in the title view, kept even when the view is missing so it can be saved and
   * restored; the Stopped handling compares it with the no_track text.
   */
  private String statusText ;
  /**
   * These two carry one tone request across the permission dialogs and the write-settings screen;
   * both are -1 when no request is pending.
   */
  private int pendingRequestCode=-1 ;
  private int pendingTrackIndex=-1 ;
  /**
   * Null until the menu is built and whenever the refresh item was removed; the spinner helpers
   * check it.
   */
  private MenuItem refreshMenuItem ;
  /**
   * One toast reused for every message, so a new message replaces the text of one still on screen.
   */
  private Toast toast=null ;
  /**
   * Keeps these initial values unless applyToolbarTheme finds a toolbar theme or receives a
   * foreground color.
   */
  private int themeColor=-536870913 ;
  private int accentColor=-536870913 ;
  /**
   * Set from onToolbarSwatchReady whenever a swatch other than -1 arrives.
   */
  private int swatchColor ;

  /**
   * onStart binds only when both flags are false, and onStop unbinds when either is true.
   * serviceBinding stays true after the connection succeeds and is reset only in onStop.
   */
  private boolean serviceBound=false ;
  private boolean serviceBinding=false ;

  /**
   * Gates for the context menu entries; onContextItemSelected checks each again before acting.
   * With these values only share and track info are offered.
   */
  private boolean ringtoneEnabled=false ;
  private boolean notificationEnabled=false ;
  private boolean alarmEnabled=false ;
  private boolean shareEnabled=true ;
  /**
   * When true the share action is pinned to the toolbar, otherwise it is removed from the menu.
   */
  private boolean showShareAction=true ;
  /**
   * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
   * onStop unregisters and clears it.
   */
  private AudioServiceReceiver audioServiceReceiver ;
  private SetRingtoneReceiver setRingtoneReceiver ;
  private PlaylistManagerReceiver playlistManagerReceiver ;
  /**
   * Visibility for the next blink tick.
   */
  private boolean blinkVisible=false ;
  /**
   * While paused, each tick applies blinkVisible and then flips it, so the time text alternates
   * between visible and invisible. Callers that stop the timer set the view visible again so it
   * never stays hidden.
   */
  private BlinkTimer blinkTimer=new BlinkTimer(new Runnable() {
    @Override public final void run() {
      if( currentTimeView != null ) {
        currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE ) ;
        blinkVisible = !blinkVisible ;
      }
    }
  }) ;
  /**
   * A Handler created without a looper binds to the thread that constructs the activity, the main
   * thread, so lookup callbacks post their dialog changes through it.
   */
  private final Handler mainHandler=new Handler() ;
  /**
   * Rotation of the default display, recorded once in onCreate.
   */
  private int displayRotation=-1 ;
  /**
   * Track index from the "AutoPlayTrack" launch extra, -1 for none. It is read only on a fresh
   * launch and reset to -1 once used.
   */
  private int autoPlayTrack=-1 ;
  private ServiceConnection playerConnection=new ServiceConnection() {
    @Override public final void onServiceConnected( ComponentName name,IBinder service ) {
      // The binder holds the service through a reference whose get may return null, hence the null
      // checks that follow.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get() ;
      serviceBound = true ;
      // Runs before the queue is synchronized, so it compares this playlist with whatever queue
      // the service already had.
      updateProgress() ;
      if( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
        if( blinkTimer != null ) {
          blinkTimer.start() ;
        }
      }
      // Without a playlist yet, for example while the manager is still loading, the queue sync and
      // auto-play are left to PlaylistManagerReceiver and refreshList.
      if( playlist == null || audioService == null ) {
        return ;
      }
      final Playlist serviceQueue=audioService.getPlaylist() ;
      // A non-empty queue that matches is adopted, so index and state are shared with the service;
      // a non-empty queue from another playlist is left playing untouched; an empty or missing
      // queue gets this playlist. In every adopting case the player type is set to 3 and auto-play
      // is turned off.
      if( serviceQueue != null && serviceQueue.size() != 0 ) {
        if( playlist.isSameAs( serviceQueue ) ) {
          playlist = serviceQueue ;
          audioService.playerType = 3 ;
          audioService.setAutoPlay( false ) ;
          final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter() ;
          if( adapter != null ) {
            adapter.setPlaylist( serviceQueue ) ;
          }
        }
      } else {
        audioService.setPlaylist( playlist ) ;
        audioService.playerType = 3 ;
        audioService.setAutoPlay( false ) ;
      }
      // An explicit track from the launch intent wins over the pending start at track 0. Both are
      // cleared, so refreshList cannot repeat the request.
      if( autoPlayTrack >= 0 ) {
        playTrack( autoPlayTrack ) ;
        autoPlayTrack = -1 ;
        autoPlayPending = false ;
      } else if( autoPlayPending ) {
        playTrack( 0 ) ;
        autoPlayPending = false ;
      }
    }
    @Override public final void onServiceDisconnected( ComponentName name ) {
      // Only the flag drops; audioService keeps its last reference.
      serviceBound = false ;
    }
  } ;
  private ServiceConnection cacheConnection=new ServiceConnection() {
    @Override public final void onServiceConnected( ComponentName name,IBinder service ) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get() ;
      cacheServiceBound = true ;
      // The shared cache file is selected first, then mergeAndDelete is called with this station's
      // own cache file name.
      audioCacheService.selectFile( "audio_cache.dat" ) ;
      audioCacheService.mergeAndDelete( "Radio73416_cache.dat" ) ;
    }
    @Override public final void onServiceDisconnected( ComponentName name ) {
      cacheServiceBound = false ;
      cacheServiceHolder = null ;
    }
  } ;
  /**
   * Reads the service position once per second while playing. It reposts itself only while
   * isPlaying is true, so pausing or stopping ends the chain. A position of -1 shows 0:00; the
   * chain runs on the seek bar when it exists, otherwise on the time view.
   */
  private Runnable progressUpdater=new Runnable() {
    @Override public final void run() {
      if( audioService != null ) {
        if( seekBar != null ) {
          final int pos=audioService.getPosition() ;
          if( pos != -1 ) {
            seekBar.setProgress( pos ) ;
            setTimeText( TimeFormatter.format( pos ) ) ;
          } else {
            seekBar.setProgress( pos ) ;
            setTimeText( "0:00" ) ;
          }
          if( audioService.isPlaying() ) {
            seekBar.postDelayed( progressUpdater,1000 ) ;
          }
        } else {
          final int pos=audioService.getPosition() ;
          if( pos != -1 ) {
            setTimeText( TimeFormatter.format( pos ) ) ;
          } else {
            setTimeText( "0:00" ) ;
          }
          if( audioService.isPlaying() ) {
            currentTimeView.postDelayed( progressUpdater,1000 ) ;
          }
        }
      }
    }
  } ;

  @Override public void onCreate( Bundle savedInstanceState ) {
    // Order matters: the controls must be inflated before the buttons are looked up, and the
    // recycler view needs its layout manager before refreshList attaches an adapter.
    super.onCreate( savedInstanceState ) ;
    localBroadcastManager = LocalBroadcastManager.getInstance( this ) ;
    setToolbarTitle( com.mivorio.dev432666.app395821.Salsa.radio.R.string.Radio73416_activity_title ) ;
    // The stub in the main layout is replaced by the radio controls layout. setInflatedId with
    // NO_ID keeps the inflated root's own id; a null result hides the stub.
    ViewStub stub=findViewById( com.mivorio.dev432666.app395821.Salsa.radio.R.id.music_controls ) ;
    if( stub != null ) {
      stub.setLayoutResource( R.layout.radio_controls ) ;
      stub.setInflatedId( View.NO_ID ) ;
      View inflatedView=stub.inflate() ;
      if( inflatedView == null ) {
        stub.setVisibility( View.GONE ) ;
      }
    }

    // Each button is looked up only if still unset and gets this activity as its click listener;
    // onClick then tells them apart by view id.
    if( playButton == null ) {
      playButton = findViewById( com.mivorio.dev432666.app395821.Salsa.radio.R.id.play ) ;
    }
    if( playButton != null ) {
      playButton.setOnClickListener( this ) ;
    }
    if( pauseButton == null ) {
      pauseButton = findViewById( com.mivorio.dev432666.app395821.Salsa.radio.R.id.pause ) ;
    }
    if( pauseButton != null ) {
      pauseButton.setOnClickListener( this ) ;
    }
    if( stopButton == null ) {
      stopButton = findViewById( com.mivorio.dev432666.app395821.Salsa.radio.R.id.stop ) ;
    }
    if( stopButton != null ) {
      stopButton.setOnClickListener( this ) ;
    }
    recyclerView = findViewById( com.mivorio.dev432666.app395821.Salsa.radio.R.id.recycler ) ;
    // Fixed size lets the list skip relayout when only the rows' content changes.
    recyclerView.setHasFixedSize( true ) ;
    layoutManager = new LinearLayoutManager( this ) ;
    recyclerView.setLayoutManager( layoutManager ) ;
    if( stationId == -1 ) stationId = StationNames.getDefaultStationId( this ) ;

    // Becomes true when a track lookup was running at save time, which forces the playlist load
    // below to ignore any saved copy.
    boolean trackInfoWasSet=false ;
    if( savedInstanceState != null ) {
      // The keys read here match those written in onSaveInstanceState.
      showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" ) ;
      lastBadHtml = savedInstanceState.getString( "LastBad7Html" ) ;
      gettingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" ) ;
      trackInfoWasSet = (gettingTrackInfoItem != null) ;
      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" ) ;
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" ) ;
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" ) ;
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" ) ;
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" ) ;
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" ) ;
      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY",0 ) ;
      statusText = savedInstanceState.getString( "StatusText" ) ;
      // A restored title is put back on screen at once and also kept in statusText.
      if( statusText != null ) {
        setTrackTitle( statusText ) ;
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" ) ;
      this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" ) ;
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" ) ;
    }

    final Intent startingIntent=getIntent() ;
    // Only a fresh launch reads the auto-play extra, so recreating the activity does not restart a
    // track.
    if( startingIntent != null && savedInstanceState == null ) {
      autoPlayTrack = startingIntent.getIntExtra( "AutoPlayTrack",-1 ) ;
      startingIntent.getBooleanExtra( "fromNotification",false ) ;
    }
    autoPlayPending = false ;
    // While the manager service is not busy for this station the playlist is started here;
    // otherwise a load or expand is already running and its result will arrive as a broadcast.
    if( !Radio73416_PlaylistManager.isActive( this ) ) {
      playlistExpandable = Playlist.isExpandable( this, R.array.Radio73416_track_types, R.array.Radio73416_track_files ) ;
      if( playlistExpandable ) {
        needRefreshAction = true ;
        // 24*60*60*1000 is 86,400,000 ms, one day, passed as the maximum age of a saved playlist.
        // It becomes 0 when the track info dialog was showing or a lookup was interrupted.
        final long maxAge=( showingTrackInfo || trackInfoWasSet ) ? 0 : 24*60*60*1000 ;
        loadPlaylist( maxAge ) ;
      } else {
        // A non-expandable playlist is built directly from the resource arrays. The folder is
        // later joined as folder + "/" + uri to open asset tracks. The id must equal the id used
        // in expandPlaylist, or isSameAs would no longer match the service queue after a rebuild.
        final Playlist.PlaylistExpander builder=new Playlist.PlaylistExpander( this ) ;
        builder.folder = "Radio73416/radio_playlist_395821_432666_73416" ;
        // addTracks returns the builder that holds the tracks, and the list settings are set on
        // that builder before build.
        final Playlist.PlaylistExpander tracksBuilder=builder.addTracks( this, R.array.Radio73416_track_files, R.array.Radio73416_track_titles, R.array.Radio73416_track_descriptions, R.array.Radio73416_track_types ) ;
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC ;
        tracksBuilder.shuffleMode = getPlaylistMode() ;
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF ;
        tracksBuilder.id = this.getClass().getName() ;
        playlist = tracksBuilder.build() ;
        // Attaches the adapter, restores the scroll position and may start an auto-play.
        refreshList() ;
      }
    } else {
      if( savedInstanceState == null ) {
        // Only a fresh start recomputes these flags; after recreation the saved values stay.
        playlistExpandable = Playlist.isExpandable( this, R.array.Radio73416_track_types, R.array.Radio73416_track_files ) ;
        needRefreshAction = playlistExpandable ;
      }
      // The spinner request is remembered and shown once the menu exists.
      if( Radio73416_PlaylistManager.isExpanding( this ) ) {
        showRefreshProgress() ;
      }
    }
    // The volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream( AudioManager.STREAM_MUSIC ) ;
    final LinearLayout adLayout=findViewById( com.mivorio.dev432666.app395821.Salsa.radio.R.id.contentAdLayout ) ;
    AdManager.loadContentAd( this,adLayout ) ;

    final WindowManager wm=(WindowManager)getSystemService( WINDOW_SERVICE ) ;
    final Display display=wm.getDefaultDisplay() ;
    if( display != null ) {
      this.displayRotation = display.getRotation() ;
    }
    // -1 means the text colors come from the toolbar theme until a swatch arrives.
    applyToolbarTheme( -1 ) ;
  }

  @Override protected boolean isToolbarEnabled() {
    return true ;
  }

  @Override protected void onToolbarSwatchReady( int swatchColor,int foreground ) {
    // A swatch of -1 leaves the controls background as it is, but the foreground is still applied
    // below.
    if( swatchColor != -1 ) {
      this.swatchColor = swatchColor ;
      final LinearLayout musicControls=findViewById( R.id.music_controls ) ;
      if( musicControls != null ) {
        musicControls.setBackgroundColor( this.swatchColor ) ;
      }
    }
    applyToolbarTheme( foreground ) ;
  }

  // A foreground of -1 takes the color from the toolbar theme
  private void applyToolbarTheme( int foreground ) {
    if( foreground == -1 ) {
      final int theme=ThemeUtils.getThemeResId( this,R.attr.toolbar_theme ) ;
      if( theme != 0 ) {
        themeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this,theme ) ) ;
      }
    } else {
      themeColor = foreground ;
    }
    // The accent color defaults to the text color and is replaced by the toolbar theme's accent
    // when that theme resolves.
    accentColor = themeColor ;
    final int toolbarTheme=ThemeUtils.getThemeResId( this,R.attr.toolbar_theme ) ;
    if( toolbarTheme != 0 ) {
      accentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this,toolbarTheme ),themeColor ) ;
    }
    // The play, pause and stop icons are tinted and the title and time texts colored with the same
    // theme color; any view not found is skipped.
    final ImageView playImage=findViewById( R.id.play ) ;
    if( playImage != null ) {
      playImage.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN ) ;
    }
    final ImageView pauseImage=findViewById( R.id.pause ) ;
    if( pauseImage != null ) {
      pauseImage.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN ) ;
    }
    final TextView titleView=findViewById( R.id.track_title ) ;
    if( titleView != null ) {
      titleView.setTextColor( themeColor ) ;
    }
    final TextView timeView=findViewById( R.id.time_current ) ;
    if( timeView != null ) {
      timeView.setTextColor( themeColor ) ;
    }
    final ImageView stopImage=findViewById( R.id.stop ) ;
    if( stopImage != null ) {
      stopImage.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN ) ;
    }
  }

  @Override protected void setContentView() {
    setContentView( R.layout.audio_main ) ;
  }

  @Override public String[] getParentClassNamesArray() {
    // Names of the activities this screen may return to, read from a string array resource.
    return getResources().getStringArray( R.array.activity_000_classes ) ;
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString( R.string.Radio73416_activity_title ) ;
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Radio" ;
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override public void onDelayedAdLoad() {
    // Reloads the content ad into the same layout that onCreate used.
    super.onDelayedAdLoad() ;
    AdManager.loadContentAd( this,(LinearLayout)findViewById( R.id.contentAdLayout ) ) ;
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated with a retained instance; the next onPause resets
    // the flag.
    retainedInstance = true ;
    return super.onRetainCustomNonConfigurationInstance() ;
  }

  @Override protected void onPause() {
    super.onPause() ;
    // Every pause stores the list's first visible row and the playlist's current track and player
    // state, so refreshList can scroll back later.
    savePlaylistPosition() ;
    retainedInstance = false ;
  }

  @Override public void onSaveInstanceState( Bundle outState ) {
    super.onSaveInstanceState( outState ) ;
    // Written only while a lookup runs; finding it on restore tells onCreate the lookup was cut
    // short.
    if( gettingTrackInfoItem != null ) {
      outState.putParcelable( "GettingTrackInfo",gettingTrackInfoItem ) ;
    }
    outState.putString( "LastBad7Html",lastBadHtml ) ;
    outState.putBoolean( "ShowingTrackInfo",showingTrackInfo ) ;
    // The scroll offset is written only while dialog 2 shows; otherwise the key is missing and
    // onCreate restores 0.
    if( showingTrackInfo && trackInfoView != null ) {
      final View scrollView=trackInfoView.findViewById( R.id.scrollview ) ;
      if( scrollView != null ) {
        trackInfoScrollY = scrollView.getScrollY() ;
        outState.putInt( "TrackInfoScrollY",trackInfoScrollY ) ;
      }
    }
    outState.putString( "TrackInfoTitle",trackInfoTitle ) ;
    outState.putString( "TrackInfoAlbum",trackInfoAlbum ) ;
    outState.putString( "TrackInfoArtist",trackInfoArtist ) ;
    outState.putString( "TrackInfoYear",trackInfoYear ) ;
    outState.putString( "TrackInfoShoutcast",trackInfoShoutcast ) ;
    outState.putString( "TrackInfoDescription",trackInfoDescription ) ;
    outState.putBoolean( "StartProgressWhenActionReady",startProgressWhenReady ) ;
    outState.putBoolean( "NeedRefreshAction",needRefreshAction ) ;
    outState.putBoolean( "PlaylistIsExpandable",playlistExpandable ) ;
    outState.putString( "StatusText",statusText ) ;
  }

  @Override protected void onRestoreInstanceState( Bundle savedInstanceState ) {
    super.onRestoreInstanceState( savedInstanceState ) ;
  }

  @Override protected void onStart() {
    // The player type is read from the preferences on each start.
    super.onStart() ;
    streamType = PodcastPreferences.getPlayerType( this ) ;
    // Binding is asynchronous; audioService is set only later in onServiceConnected.
    // BIND_AUTO_CREATE creates the service when it is not running.
    if( serviceBound == false && serviceBinding == false ) {
      serviceBinding = true ;
      final Intent actionIntent=new Intent( "com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",null,this,AudioService.class ) ;
      actionIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",3 ) ;
      bindService( actionIntent,playerConnection,Context.BIND_AUTO_CREATE ) ;
    }
    // The filter lists every broadcast AudioServiceReceiver handles; the receiver drops them while
    // the service holds another playlist.
    if( audioServiceReceiver == null ) {
      IntentFilter filter=new IntentFilter( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED" ) ;
      filter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED" ) ;
      filter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED" ) ;
      filter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED" ) ;
      filter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR" ) ;
      filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
      audioServiceReceiver = new AudioServiceReceiver() ;
      if( audioServiceReceiver != null ) {
        localBroadcastManager.registerReceiver( audioServiceReceiver,filter ) ;
      }
    }
    // Results of SetRingtoneService arrive through this receiver.
    if( setRingtoneReceiver == null ) {
      IntentFilter filter=new IntentFilter( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET" ) ;
      filter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR" ) ;
      filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
      setRingtoneReceiver = new SetRingtoneReceiver() ;
      if( setRingtoneReceiver != null ) {
        localBroadcastManager.registerReceiver( setRingtoneReceiver,filter ) ;
      }
    }
    // Load, expand, save and error results of the manager service arrive here.
    if( playlistManagerReceiver == null ) {
      IntentFilter filter=new IntentFilter( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.PLAYLIST_LOADED" ) ;
      filter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ) ;
      filter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.PLAYLIST_SAVED" ) ;
      filter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ) ;
      filter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.ERROR" ) ;
      filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
      playlistManagerReceiver = new PlaylistManagerReceiver() ;
      if( playlistManagerReceiver != null ) {
        localBroadcastManager.registerReceiver( playlistManagerReceiver,filter ) ;
      }
    }
    // audioService survives onStop, so after a restart this can refresh the controls from the old
    // reference before the new binding connects.
    updateProgress() ;
  }

  @Override protected void onStop() {
    super.onStop() ;
    // An expandable playlist is saved when leaving the screen, unless the manager is already
    // saving it.
    if( playlistExpandable && !Radio73416_PlaylistManager.isSaving( this ) ) {
      savePlaylist() ;
    }
    if( cacheTask != null ) {
      cacheTask.cancel( true ) ;
      cacheTask = null ;
    }
    // Unbinding also covers a binding still in progress, and both flags are reset so onStart binds
    // again.
    if( serviceBound || serviceBinding ) {
      unbindService( playerConnection ) ;
      serviceBound = false ;
      serviceBinding = false ;
    }
    if( audioServiceReceiver != null ) {
      localBroadcastManager.unregisterReceiver( audioServiceReceiver ) ;
      audioServiceReceiver = null ;
    }
    if( setRingtoneReceiver != null ) {
      localBroadcastManager.unregisterReceiver( setRingtoneReceiver ) ;
      setRingtoneReceiver = null ;
    }
    if( playlistManagerReceiver != null ) {
      localBroadcastManager.unregisterReceiver( playlistManagerReceiver ) ;
      playlistManagerReceiver = null ;
    }
    // Clearing these views makes the next updateProgress rewrite the title and the next Stopped
    // state look up the seek bar again.
    trackTitleView = null ;
    seekBar = null ;
    // The spinner stops here even if a manager request is still running.
    hideRefreshProgress() ;
    // The blink and the progress updates restart from onServiceConnected after the next bind.
    if( currentTimeView != null ) {
      currentTimeView.removeCallbacks( progressUpdater ) ;
    }
    // The time view is made visible because the blink may have stopped at its hidden phase.
    if( blinkTimer != null && currentTimeView != null ) {
      blinkTimer.stop() ;
      currentTimeView.setVisibility( View.VISIBLE ) ;
    }
  }

  @Override protected void onDestroy() {
    // An unfinished lookup is cancelled and its item dropped, so no callback updates a destroyed
    // screen.
    if( trackInfoTask != null ) {
      trackInfoTask.cancel( true ) ;
      trackInfoTask = null ;
    }
    gettingTrackInfoItem = null ;
    audioService = null ;
    super.onDestroy() ;
  }

  @Override protected void onRestart() {
    super.onRestart() ;
    // An expandable playlist is refreshed on return: an EXPANDED status rebuilds it from
    // resources, a SAVED status reloads the saved copy if it is at most one day old. Other
    // statuses leave the current list as it is.
    if( playlistExpandable ) {
      AdManager.reset() ;
      final PlaylistStatus status=Radio73416_PlaylistManager.getStatus( this ) ;
      if( status == PlaylistStatus.EXPANDED ) {
        expandPlaylist() ;
      } else if( status == PlaylistStatus.SAVED ) {
        loadPlaylist( 24*60*60*1000 ) ;
      }
    }
  }

  @Override protected void onResume() {
    super.onResume() ;
  }

  @Override public boolean onCreateOptionsMenu( Menu menu ) {
    final MenuInflater inflater=getMenuInflater() ;
    inflater.inflate( R.menu.radio_list_options_menu,menu ) ;
    // The share item is pinned as an always-visible action with its icon, or removed completely.
    if( showShareAction ) {
      final MenuItem shareItem=menu.findItem( R.id.share ) ;
      if( shareItem != null ) {
        shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS ) ;
        if( shareItem != null ) {
          shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS ) ;
          shareItem.setIcon( R.drawable.ic_share_black_24dp ) ;
        }
      }
    } else {
      menu.removeItem( R.id.share ) ;
    }
    // The refresh item is kept only for expandable playlists, and a spinner requested before the
    // menu existed starts now.
    if( needRefreshAction ) {
      this.refreshMenuItem = menu.findItem( R.id.refresh ) ;
      if( this.startProgressWhenReady ) {
        showRefreshProgress() ;
      }
    } else {
      this.refreshMenuItem = null ;
      menu.removeItem( R.id.refresh ) ;
    }
    // The base overload receives the inflater and menu, with false as its third argument.
    return super.onCreateOptionsMenu( inflater,menu,false ) ;
  }

  @Override public boolean onPrepareOptionsMenu( Menu menu ) {
    return super.onPrepareOptionsMenu( menu ) ;
  }

  @Override public boolean onOptionsItemSelected( MenuItem item ) {
    boolean processed=false ;
    final int id=item.getItemId() ;
    if( id == R.id.refresh ) {
      // The scroll position is saved before the rebuild replaces the list.
      savePlaylistPosition() ;
      expandPlaylist() ;
      getAnalyticsEvent() ;
      getActivityTitleForAnalytics() ;
      processed = true ;
    } else if( id == R.id.repeat_mode_off ) {
      // The repeat items act only when a playlist exists and otherwise fall through to the base
      // class. The shuffle items leave processed false, so they also reach the base class after
      // changing the mode.
      if( playlist != null ) {
        setRepeatMode( Playlist.RepeatMode.OFF,null ) ;
        processed = true ;
      }
    } else if( id == R.id.repeat_mode_single ) {
      if( playlist != null ) {
        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,null ) ;
        processed = true ;
      }
    } else if( id == R.id.repeat_mode_all ) {
      if( playlist != null ) {
        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,null ) ;
        processed = true ;
      }
    } else if( id == R.id.shuffle_mode_off ) {
      setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL,null ) ;
    } else if( id == R.id.shuffle_mode_on ) {
      setPlaylistMode( Playlist.ShuffleMode.SHUFFLE,null ) ;
    } else if( id == R.id.stop ) {
      // The stop item sends the service's stop action through startService; it counts as handled
      // even without a service.
      if( audioService != null ) {
        startService( new Intent( audioService.getStopAction(),null,this,audioService.getClass() ) ) ;
      }
      processed = true ;
    } else if( id == R.id.goto_current_track ) {
      Toast.makeText( this,R.string.no_current_track,Toast.LENGTH_LONG ).show() ;
      processed = true ;
    } else if( id == R.id.share ) {
      // Share text precedence: the service's now-playing text plus the current item's shareable
      // url when the service has a track, else the local current item, else "listening to" with
      // the station name. The no_track placeholder is never shared.
      String listeningText="" ;
      if( audioService != null && audioService.hasTrack() ) {
        final String nowPlaying=audioService.getNowPlayingText() ;
        if( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) ) {
          listeningText = getString( R.string.listening_to,nowPlaying ) ;
        }
        final AudioItem selectedItem=audioService.getCurrentItem() ;
        if( selectedItem != null && selectedItem.hasShareableUrl() ) {
          // A single space separates the now-playing text from the url when both exist.
          if( listeningText.length() > 0 ) {
            listeningText += " " ;
          }
          listeningText += selectedItem.uri ;
        }
      } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
        listeningText = buildNowPlayingText( playlist.getCurrentItem() ) ;
      }
      if( listeningText.length() == 0 ) {
        listeningText = getString( R.string.listening_to,StationNames.getName( this,stationId ) ) ;
      }
      // The text goes to any app that accepts plain text through ACTION_SEND.
      final Intent sendIntent=new Intent( Intent.ACTION_SEND ) ;
      sendIntent.setType( "text/plain" ) ;
      sendIntent.putExtra( Intent.EXTRA_TEXT,listeningText ) ;
      startActivity( sendIntent ) ;
      processed = true ;
    }
    if( !processed ) {
      if( !super.onOptionsItemSelected( item ) ) {
        return false ;
      }
    }
    return true ;
  }

  @Override protected boolean isDetailActivity() {
    return false ;
  }

  @Override protected boolean isParentReachable() {
    return sharedHelper.isReachable( this,"material" ) ;
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false ;
  }

  @Override public void onBackPressed() {
    super.onBackPressed() ;
  }

  @Override public void onClick( View view ) {
    // Click handling is by view id; clicks on views with other ids do nothing.
    if( view == null ) {
      return ;
    }
    final int id=view.getId() ;
    if( id == R.id.play ) {
      if( audioService != null ) {
        // Play hands this playlist to the service before asking it to play, passing the current
        // index, or 0 without a playlist, as TRACK_INDEX.
        audioService.setPlaylist( playlist ) ;
        audioService.playerType = 3 ;
        final Intent playIntent=new Intent( audioService.getPlayAction(),null,this,audioService.getClass() ) ;
        playIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",(playlist != null ? playlist.getCurrentIndex() : 0) ) ;
        playIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",3 ) ;
        startService( playIntent ) ;
        getAnalyticsEvent() ;
        getActivityTitleForAnalytics() ;
      }
    } else if( id == R.id.pause ) {
      if( audioService != null ) {
        startService( new Intent( audioService.getPauseAction(),null,this,audioService.getClass() ) ) ;
      }
    } else if( id == R.id.stop ) {
      if( audioService != null ) {
        startService( new Intent( audioService.getStopAction(),null,this,audioService.getClass() ) ) ;
      }
    } else if( id == R.id.prev ) {
      // When the service holds this playlist, previous and next go through the service; otherwise
      // only the local cursor moves and the list is redrawn so the highlight follows.
      if( isPlayingThisPlaylist() ) {
        startService( new Intent( audioService.getPreviousAction(),null,this,audioService.getClass() ) ) ;
      } else {
        if( playlist != null ) {
          playlist.previous() ;
          final RecyclerView.Adapter adapter=recyclerView.getAdapter() ;
          if( adapter != null ) {
            adapter.notifyDataSetChanged() ;
          }
        } else {
          Toast.makeText( this,R.string.error_no_playlist,Toast.LENGTH_LONG ).show() ;
        }
      }
    } else if( id == R.id.next ) {
      if( isPlayingThisPlaylist() ) {
        startService( new Intent( audioService.getNextAction(),null,this,audioService.getClass() ) ) ;
      } else {
        if( playlist != null ) {
          playlist.advance( Playlist.AdvanceReason.MANUAL ) ;
          final RecyclerView.Adapter adapter=recyclerView.getAdapter() ;
          if( adapter != null ) {
            adapter.notifyDataSetChanged() ;
          }
        } else {
          Toast.makeText( this,R.string.error_no_playlist,Toast.LENGTH_LONG ).show() ;
        }
      }
    } else if( id == R.id.indicator_shuffle ) {
      // Shuffle flips between SEQUENTIAL and SHUFFLE starting from the saved or derived mode, with
      // a toast naming the new state.
      if( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
        setPlaylistMode( Playlist.ShuffleMode.SHUFFLE,getString( R.string.audio_shuffle_is_on ) ) ;
      } else {
        setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL,getString( R.string.audio_shuffle_is_off ) ) ;
      }
    } else if( id == R.id.indicator_repeat ) {
      // The next mode follows the playlist's current mode: OFF→ONE_TRACK, ONE_TRACK→ALL_TRACKS,
      // ALL_TRACKS→OFF.
      Playlist.RepeatMode repeatMode=playlist != null ? playlist.repeatMode : getRepeatMode() ;
      switch( repeatMode ) {
      case OFF:
        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,getString( R.string.repeating_current_song ) ) ;
        break ;
      case ONE_TRACK:
        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,getString( R.string.repeating_all_songs ) ) ;
        break ;
      case ALL_TRACKS:
        setRepeatMode( Playlist.RepeatMode.OFF,getString( R.string.repeat_is_off ) ) ;
        break ;
      default:
        break ;
      }
    }
  }

  @Override public void onItemClick( int position ) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if( position < 0 ) {
      return ;
    }
    playTrack( position ) ;
    getAnalyticsEvent() ;
    getActivityTitleForAnalytics() ;
  }

  @Override public void onCreateItemContextMenu( ContextMenu menu,int pos ) {
    // A missing playlist or an invalid position gives a menu without entries or title.
    if( playlist == null || playlist.isValidIndex( pos ) == false ) {
      return ;
    }
    final AudioItem selectedItem=playlist.getItem( pos ) ;
    // An item shows its title as header and offers track info; the other entries are added as
    // their flags allow.
    if( selectedItem != null ) {
      menu.setHeaderTitle( selectedItem.title ) ;
      menu.add( CONTEXTTYPE_TRACKINFO,pos,0,R.string.audio_context_menu_track_info ) ;
    } else {
      menu.setHeaderTitle( R.string.audio_context_menu_title ) ;
    }
    if( ringtoneEnabled ) {
      // The ringtone entry also needs a device with telephony.
      if( hasTelephony() ) {
        menu.add( CONTEXTTYPE_RINGTONE,pos,0,R.string.audio_context_menu_ringtone ) ;
      }
    }
    if( notificationEnabled ) {
      menu.add( CONTEXTTYPE_NOTIFICATION_SOUND,pos,0,R.string.audio_context_menu_notification_sound ) ;
    }
    if( alarmEnabled ) {
      menu.add( CONTEXTTYPE_ALARM_SOUND,pos,0,R.string.audio_context_menu_alarm_sound ) ;
    }
    if( shareEnabled ) {
      menu.add( CONTEXTTYPE_SHARE,pos,0,R.string.audio_context_menu_share ) ;
    }
  }

  @Override
  public boolean onContextItemSelected( MenuItem item ) {
    final int position=item.getItemId() ;
    // An item id of -1 cannot be a track position, so the item goes to the base class.
    if( position == -1 ) {
      return super.onContextItemSelected( item ) ;
    }
    final int type=item.getGroupId() ;
    switch( type ) {
    case CONTEXTTYPE_RINGTONE:
      // Tone requests first need the write-settings grant; without it the system settings screen
      // is opened and onActivityResult resumes the request.
      if( ringtoneEnabled ) {
        if( canWriteSettings() ) {
          checkPermissionAndSetAs( CONTEXTTYPE_RINGTONE,position ) ;
        } else {
          requestWriteSettingsPermission( CONTEXTTYPE_RINGTONE,position ) ;
        }
      }
      break ;
    case CONTEXTTYPE_NOTIFICATION_SOUND:
      if( notificationEnabled ) {
        if( canWriteSettings() ) {
          checkPermissionAndSetAs( CONTEXTTYPE_NOTIFICATION_SOUND,position ) ;
        } else {
          requestWriteSettingsPermission( CONTEXTTYPE_NOTIFICATION_SOUND,position ) ;
        }
      }
      break ;
    case CONTEXTTYPE_ALARM_SOUND:
      if( alarmEnabled ) {
        if( canWriteSettings() ) {
          checkPermissionAndSetAs( CONTEXTTYPE_ALARM_SOUND,position ) ;
        } else {
          requestWriteSettingsPermission( CONTEXTTYPE_ALARM_SOUND,position ) ;
        }
      }
      break ;
    case CONTEXTTYPE_SHARE:
      if( shareEnabled ) {
        // The share text comes from buildNowPlayingText and falls back to the station name; a
        // missing item or playlist shows a toast instead.
        Intent sendIntent=null ;
        if( playlist != null ) {
          final AudioItem selectedItem=playlist.getItem( position ) ;
          if( selectedItem != null ) {
            String shareText=buildNowPlayingText( selectedItem ) ;
            if( shareText.length() == 0 ) {
              shareText = getString( R.string.listening_to,StationNames.getName( this,stationId ) ) ;
            }
            sendIntent = new Intent( Intent.ACTION_SEND ) ;
            sendIntent.setType( "text/plain" ) ;
            sendIntent.putExtra( Intent.EXTRA_TEXT,shareText ) ;
          } else {
            Toast.makeText( this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG ).show() ;
          }
        } else {
          Toast.makeText( this,R.string.error_no_playlist,Toast.LENGTH_LONG ).show() ;
        }
        if( sendIntent != null ) {
          startActivity( sendIntent ) ;
        }
      }
      break ;
    case CONTEXTTYPE_TRACKINFO:
      if( playlist != null ) {
        final AudioItem selectedItem=playlist.getItem( position ) ;
        if( selectedItem != null ) {
          selectedItem.type.isLiveStream() ;
          // Storing the item before showDialog matters: onPrepareDialog for id 3 reads it to start
          // the lookup.
          gettingTrackInfoItem = selectedItem ;
          showDialog( 3 ) ;
        }
      }
      break ;
    case CONTEXTTYPE_DOWNLOADPLAY:
      if( playlist != null ) {
        final AudioItem selectedItem=playlist.getItem( position ) ;
        // Only downloadable items that are not live streams are downloaded.
        if( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() ) {
          // IdGenerator gives each pending intent its own request code; with flags 0, an equal
          // intent under an equal request code would yield the same PendingIntent instead of a new
          // one.
          final int requestCode=IdGenerator.next() ;
          final Playlist thePlaylist=playlist ;
          final String title=selectedItem.title ;
          // The auto-play intent tells AudioService which track, playlist and manager prefix to
          // use once the download finishes, with a nested pending intent that asks the manager to
          // load the saved playlist file.
          final Intent autoplayIntent=new Intent( "com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",null,this,AudioService.class ) ;
          autoplayIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",position ) ;
          autoplayIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",3 ) ;
          if( thePlaylist != null ) {
            autoplayIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",thePlaylist.id ) ;
          }
          autoplayIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",Radio73416_PlaylistManager.getPrefix() ) ;
          if( title != null && !title.isEmpty() ) {
            autoplayIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE",title ) ;
          }
          final Intent loadIntent=Radio73416_PlaylistManager.createLoadIntent( this,"Radio73416_playlist.json" ) ;
          autoplayIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService( this,IdGenerator.next(),loadIntent,0 ) ) ;
          final PendingIntent pendingIntent=PendingIntent.getService( this,requestCode,autoplayIntent,0 ) ;
          if( pendingIntent == null ) {
            Toast.makeText( this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG ).show() ;
            return true ;
          }
          // A bound cache service is called directly; otherwise the cache service is started with
          // the same uri and the auto-play pending intent.
          if( audioCacheService != null ) {
            audioCacheService.startDownload( selectedItem.uri,false,true,pendingIntent ) ;
          } else {
            final Intent intent=new Intent( "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class ) ;
            intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",selectedItem.uri ) ;
            intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",true ) ;
            intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",pendingIntent ) ;
            startService( intent ) ;
          }
          getAnalyticsEvent() ;
          getActivityTitleForAnalytics() ;
        }
      }
      break ;
    case CONTEXTTYPE_DOWNLOAD:
      if( playlist != null ) {
        final AudioItem selectedItem=playlist.getItem( position ) ;
        if( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() ) {
          // Download without auto-play, again direct when bound and through an intent otherwise.
          if( audioCacheService != null ) {
            audioCacheService.download( selectedItem.uri ) ;
          } else {
            final Intent intent=new Intent( "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class ) ;
            intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",selectedItem.uri ) ;
            intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",false ) ;
            startService( intent ) ;
          }
        }
      }
      break ;
    case CONTEXTTYPE_DOWNLOADCANCEL:
      // Cancelling needs the bound cache service; without it nothing happens.
      if( playlist != null && audioCacheService != null ) {
        final AudioItem selectedItem=playlist.getItem( position ) ;
        if( selectedItem != null ) {
          audioCacheService.cancelDownload( selectedItem.uri ) ;
        }
      }
      break ;
    case CONTEXTTYPE_IMMEDIATEPLAY:
    case CONTEXTTYPE_SCHEDULEDPLAY:
      // Immediate and scheduled play both start the track at once.
      playTrack( position ) ;
      getAnalyticsEvent() ;
      getActivityTitleForAnalytics() ;
      break ;
    case CONTEXTTYPE_SCHEDULEDPAUSE:
      if( audioService != null && playlist != null ) {
        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track.
        boolean playingSame=playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ;
        if( playingSame ) {
          audioService.playerType = 3 ;
          audioService.setAutoPlay( false ) ;
          startService( new Intent( audioService.getPauseAction(),null,this,audioService.getClass() ) ) ;
        }
      }
      break ;
    case CONTEXTTYPE_SCHEDULEDSTOP:
      if( audioService != null && playlist != null ) {
        boolean playingSame=playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ;
        if( playingSame ) {
          audioService.playerType = 3 ;
          audioService.setAutoPlay( false ) ;
          startService( new Intent( audioService.getStopAction(),null,this,audioService.getClass() ) ) ;
        }
      }
      break ;
    case CONTEXTTYPE_SCHEDULEDRESETPOSITION:
      if( audioService != null && playlist != null ) {
        boolean processed=false ;
        // For the current track playback stops before the saved progress is set to 0; for any
        // other track only the progress is reset, which needs the cache service. The list is
        // redrawn only when something changed.
        boolean playingSame=playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ;
        if( playingSame ) {
          audioService.playerType = 3 ;
          audioService.setAutoPlay( false ) ;
          audioService.stopPlayback() ;
          if( audioCacheService != null ) {
            audioCacheService.setProgress( playlist.getUri( position ),0 ) ;
          }
          processed = true ;
        } else if( audioCacheService != null ) {
          audioCacheService.setProgress( playlist.getUri( position ),0 ) ;
          processed = true ;
        }
        if( processed ) {
          final RecyclerView.Adapter adapter=recyclerView.getAdapter() ;
          if( adapter != null ) {
            adapter.notifyDataSetChanged() ;
          }
        }
      }
      break ;
    case CONTEXTTYPE_DELETECACHEDFILE:
      if( playlist != null ) {
        final AudioItem selectedItem=playlist.getItem( position ) ;
        if( selectedItem != null ) {
          // A bound cache service deletes directly and the method returns; otherwise a delete
          // intent is started.
          if( audioCacheService != null ) {
            audioCacheService.deleteCachedFile( selectedItem.uri ) ;
            return true ;
          }
          final Intent intent=new Intent( "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class ) ;
          intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",selectedItem.uri ) ;
          startService( intent ) ;
        }
      }
      break ;
    default:
      return super.onContextItemSelected( item ) ;
    }
    return true ;
  }

  private void playTrack( int position ) {
    // The index is set first so the adapter and, after setPlaylist, the service agree on the
    // current track.
    if( playlist != null ) {
      playlist.setCurrentIndex( position ) ;
    }
    final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter() ;
    // The item comes from the adapter; without an adapter, an item or a service nothing is played.
    final AudioItem selectedItem=(adapter != null) ? (AudioItem)adapter.getItem( position ) : null ;
    if( selectedItem != null && audioService != null ) {
      audioService.setPlaylist( playlist ) ;
      audioService.playerType = 3 ;
      audioService.setAutoPlay( false ) ;
      final Intent playIntent=new Intent( audioService.getPlayAction(),null,this,audioService.getClass() ) ;
      playIntent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",position ) ;
      startService( playIntent ) ;
      // Clearing the view makes updateProgress write the new now-playing title.
      trackTitleView = null ;
      // If the binding was lost, the play intent is used to bind again and the connection callback
      // refreshes the controls, so no update is done here.
      if( serviceBound == false ) {
        serviceBinding = true ;
        bindService( playIntent,playerConnection,Context.BIND_AUTO_CREATE ) ;
        return ;
      }
      updateProgress() ;
    }
  }

  private void updateProgress() {
    // Nothing is updated while the service holds another playlist.
    if( audioService != null && isPlayingThisPlaylist() ) {
      if( audioService.hasTrack() ) {
        if( trackTitleView == null ) {
          setTrackTitle( audioService.getNowPlayingText() ) ;
        }
        final int pos=audioService.getPosition() ;
        setTimeText( pos != -1 ? TimeFormatter.format( pos ) : "0:00" ) ;
        if( audioService.isPlaying() && currentTimeView != null ) {
          // Removing before posting keeps a single once-per-second chain even when this runs
          // repeatedly.
          currentTimeView.removeCallbacks( progressUpdater ) ;
          currentTimeView.postDelayed( progressUpdater,1000 ) ;
        }
      } else {
        setTimeText( "0:00" ) ;
      }
      // updateControls checks again that the service holds this playlist.
      updateControls( audioService.isPlaying() ) ;
    }
  }

  private void savePlaylist() {
    final Intent intent=new Intent( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.action.SAVE",null,this,Radio73416_PlaylistManager.class ) ;
    intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME","Radio73416_playlist.json" ) ;
    // The manager reads the playlist from the static pending slot, so it must be filled before the
    // service is started.
    Radio73416_PlaylistManager.setPendingPlaylist( playlist ) ;
    startService( intent ) ;
  }

  /**
   * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
   * rebuild the playlist from resources.
   */
  private void loadPlaylist( long maxAgeMillisec ) {
    final Intent intent=new Intent( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.action.LOAD",null,this,Radio73416_PlaylistManager.class ) ;
    intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME","Radio73416_playlist.json" ) ;
    intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillisec ) ;
    startService( intent ) ;
  }

  private void expandPlaylist() {
    final Intent intent=new Intent( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.action.EXPAND",null,getApplicationContext(),Radio73416_PlaylistManager.class ) ;
    // This template uses the same folder and id as the playlist built in onCreate, so isSameAs
    // keeps matching the service queue after expansion. The manager fills in the tracks from the
    // resource ids passed below.
    final Playlist.PlaylistExpander builder=new Playlist.PlaylistExpander( this ) ;
    builder.folder = "Radio73416/radio_playlist_395821_432666_73416" ;
    builder.source = Playlist.PlaylistSource.AUTOMATIC ;
    builder.shuffleMode = getPlaylistMode() ;
    builder.repeatMode = Playlist.RepeatMode.OFF ;
    builder.id = this.getClass().getName() ;
    Radio73416_PlaylistManager.setPendingPlaylist( builder.build() ) ;
    intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",R.array.Radio73416_track_files ) ;
    intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio73416_track_titles ) ;
    intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio73416_track_descriptions ) ;
    intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio73416_track_types ) ;
    intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME","Radio73416_playlist.json" ) ;
    // The manager saves the expanded playlist itself, which is why the EXPANDED handler does not
    // call savePlaylist.
    intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true ) ;
    startService( intent ) ;
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    showRefreshProgress() ;
  }

  private void refreshList() {
    if( recyclerView == null ) {
      return ;
    }
    // The adapter is created once and then only pointed at the newest playlist.
    if( recyclerView.getAdapter() == null ) {
      recyclerView.setAdapter( new PlaylistAdapter( this,this,this,playlist,R.layout.audio_list_row_radio73416 ) ) ;
    } else {
      final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter() ;
      if( adapter != null ) {
        adapter.setPlaylist( playlist ) ;
      }
    }
    // Activity.getPreferences uses a file private to this activity; "listIndex" is written by
    // savePlaylistPosition.
    final SharedPreferences pref=getPreferences( Context.MODE_PRIVATE ) ;
    if( pref != null ) {
      final int listIndex=pref.getInt( "listIndex",0 ) ;
      if( layoutManager != null ) {
        layoutManager.scrollToPosition( listIndex ) ;
      }
    }
    if( playlist != null && audioService != null ) {
      // A pending auto-play starts only when the service is stopped, or paused on a different
      // playlist, so a paused session of this same playlist is not restarted. The request is
      // cleared either way; for example, with the service paused on this playlist and
      // autoPlayTrack 2, nothing plays and autoPlayTrack becomes -1.
      if( autoPlayTrack >= 0 ) {
        final boolean samePlaylist=playlist.isSameAs( audioService.getPlaylist() ) ;
        if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
          playTrack( autoPlayTrack ) ;
        }
        autoPlayTrack = -1 ;
      } else {
        if( !autoPlayPending ) {
          // Nothing is pending, so the flags are left alone.
          return ;
        }
        final boolean samePlaylist=playlist.isSameAs( audioService.getPlaylist() ) ;
        if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
          playTrack( 0 ) ;
        }
      }
      autoPlayPending = false ;
    }
  }

  private void savePlaylistPosition() {
    if( layoutManager == null ) {
      return ;
    }
    // The first fully visible row is stored; NO_POSITION, as with an empty list or no row fully
    // visible, is stored as 0.
    int listIndex=layoutManager.findFirstCompletelyVisibleItemPosition() ;
    if( listIndex == RecyclerView.NO_POSITION ) {
      listIndex = 0 ;
    }
    final SharedPreferences pref=getPreferences( Context.MODE_PRIVATE ) ;
    if( pref != null ) {
      final SharedPreferences.Editor editor=pref.edit() ;
      if( editor != null ) {
        editor.putInt( "listIndex",listIndex ) ;
        // The player state name and current index are stored beside the scroll position; commit
        // writes synchronously.
        if( playlist != null ) {
          editor.putString( "playerState",playlist.playerState.name() ) ;
          editor.putInt( "currentTrack",playlist.getCurrentIndex() ) ;
        }
        editor.commit() ;
      }
    }
  }

  private SharedPreferences getPrefs() {
    // A named preferences file that holds the shuffle and repeat modes.
    return getSharedPreferences( "com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity",Context.MODE_PRIVATE ) ;
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shufflemode=null ;
    final SharedPreferences prefs=getPrefs() ;
    final String savedMode=prefs != null ? prefs.getString( "PLAYLIST_MODE",null ) : null ;
    // A saved name wins; valueOf throws IllegalArgumentException for a name that is not a
    // ShuffleMode constant.
    if( savedMode != null ) {
      shufflemode = Playlist.ShuffleMode.valueOf( savedMode ) ;
    }
    // Without a saved mode the order is the playlist's mode, then the service's mode, then
    // SEQUENTIAL.
    if( shufflemode == null ) {
      if( playlist != null ) {
        shufflemode = playlist.shuffleMode ;
      } else if( audioService != null ) {
        shufflemode = audioService.getShuffleMode() ;
      } else {
        shufflemode = Playlist.ShuffleMode.SEQUENTIAL ;
      }
    }
    return shufflemode ;
  }

  private static Playlist.RepeatMode getRepeatMode() {
    // Loaded and expanded playlists also fall back to this value when no playlist is shown yet.
    return Playlist.RepeatMode.OFF ;
  }

  private void setPlaylistMode( Playlist.ShuffleMode shuffleMode,String toastMessage ) {
    // Both the local playlist and the service queue get the mode; they may be the same object
    // after onServiceConnected adopted the queue.
    if( playlist != null ) {
      playlist.shuffleMode = shuffleMode ;
    }
    Playlist serviceQueue=null ;
    if( audioService != null ) {
      serviceQueue = audioService.getPlaylist() ;
    }
    if( serviceQueue != null ) {
      serviceQueue.shuffleMode = shuffleMode ;
    }
    SharedPreferences prefs=getPrefs() ;
    if( prefs != null ) {
      final SharedPreferences.Editor preferencesEditor=prefs.edit() ;
      if( preferencesEditor != null ) {
        // The mode is saved by name, the form getPlaylistMode reads back.
        preferencesEditor.putString( "PLAYLIST_MODE",shuffleMode.name() ) ;
        preferencesEditor.commit() ;
      }
    }
    // Menu selections pass null and so change the mode silently; the shuffle indicator passes a
    // message.
    if( toastMessage != null && toastMessage.length() > 0 ) {
      showToast( toastMessage ) ;
    }
  }

  private void setRepeatMode( Playlist.RepeatMode repeatMode,String toastMessage ) {
    if( audioService != null ) {
      // The service applies the mode through its own setter, while the local playlist gets the
      // field directly; the name is then saved under REPEAT_MODE.
      audioService.setRepeatMode( repeatMode ) ;
    }
    if( playlist != null ) {
      playlist.repeatMode = repeatMode ;
    }
    SharedPreferences prefs=getPrefs() ;
    if( prefs != null ) {
      final SharedPreferences.Editor preferencesEditor=prefs.edit() ;
      if( preferencesEditor != null ) {
        preferencesEditor.putString( "REPEAT_MODE",repeatMode.name() ) ;
        preferencesEditor.commit() ;
      }
    }
    if( toastMessage != null && toastMessage.length() > 0 ) {
      showToast( toastMessage ) ;
    }
  }

  // Lets the player service keep its current track when it takes over the reloaded playlist
  private void syncServicePlaylist( Playlist newPlaylist ) {
    if( audioService != null && newPlaylist != null ) {
      final Playlist serviceQueue=audioService.getPlaylist() ;
      if( serviceQueue != null ) {
        Playlist.ensureInitialized() ;
        // When the queue already matches the current playlist, only the player state is copied. A
        // queue matching neither playlist is left alone and the service keeps it.
        if( !serviceQueue.isSameAs( playlist ) ) {
          if( !serviceQueue.isSameAs( newPlaylist ) ) {
            return ;
          }
          // The queue's index is trusted only if it still points at the service's current item.
          // Otherwise that item is searched in the new playlist, first as an item and then by uri;
          // for example, queue index 4 pointing elsewhere and the item found at 6 moves the new
          // playlist to 6.
          int index=serviceQueue.getCurrentIndex() ;
          if( index == -1 || !AudioItem.areSame( serviceQueue.getItem( index ),audioService.getCurrentItem() ) ) {
            final AudioItem currentTrack=audioService.getCurrentItem() ;
            if( currentTrack != null ) {
              index = newPlaylist.indexOf( currentTrack ) ;
              if( index == -1 ) {
                index = newPlaylist.indexOfUri( currentTrack.uri ) ;
              }
            } else {
              index = -1 ;
            }
          }
          // A failed search leaves -1, which isValidIndex rejects, so the new playlist keeps its
          // own index.
          if( newPlaylist.isValidIndex( index ) ) {
            newPlaylist.setCurrentIndex( index ) ;
          }
        }
        newPlaylist.playerState = audioService.getState() ;
      }
      // The service gets the new playlist in every case except the early return, including when it
      // had no queue at all.
      audioService.setPlaylist( newPlaylist ) ;
      audioService.playerType = 3 ;
    }
  }

  /**
   * Examples: title "A", artist "B", year "1999" gives "A (B, 1999)". Title "A" with album "C"
   * only gives "A (C)". A web uri is appended after a space. Without a title only the uri is used.
   * A null item gives empty text. A non-empty result is wrapped in listening_to.
   */
  private String buildNowPlayingText( AudioItem item ) {
    String text="" ;
    if( item != null ) {
      String title=item.title ;
      if( title != null && title.length() > 0 ) {
        final String artist=item.artist ;
        final String album=item.album ;
        final String year=item.year ;
        final boolean hasArtist=artist != null && artist.length() > 0 ;
        final boolean hasAlbum=album != null && album.length() > 0 ;
        final boolean hasYear=year != null && year.length() > 0 ;
        if( hasArtist || hasAlbum || hasYear ) {
          String details=title + " (" ;
          if( hasArtist ) {
            details = details + artist ;
            if( hasAlbum ) {
              details = details + ", " + album ;
            }
            if( hasYear ) {
              details = details + ", " + year ;
            }
          } else if( !hasAlbum ) {
            if( hasYear ) {
              details = details + year ;
            }
          } else {
            details = details + album ;
            if( hasYear ) {
              details = details + ", " + year ;
            }
          }
          title = details + ")" ;
        }
        // The title is non-empty here, so a shareable uri always follows a single space.
        text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title ;
      } else {
        final String uri=item.uri ;
        if( uri != null && uri.length() > 0 ) {
          text = item.uri ;
        }
      }
    }
    return text.length() > 0 ? getString( R.string.listening_to,text ) : "" ;
  }

  private boolean isDifferentFromLastBad( String uri ) {
    // A null uri counts as not different, so no fetch starts for it.
    return uri != null && !uri.equals( lastBadHtml ) ;
  }

  private boolean cachedFileExists( String fileName ) {
    // False without the cache service or with an empty name; otherwise the path the service gives
    // for the name is checked on disk.
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getFilePath( fileName ) ).exists() ;
  }

  private void showConfirmDialog( String message,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener ) {
    // The same listener serves both buttons and tells them apart by its which argument; dismissing
    // with back goes to the cancel listener instead.
    AlertDialog dialog=new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok,listener ).setNegativeButton( android.R.string.cancel,listener ).setOnCancelListener( cancelListener ).create() ;
    dialog.show() ;
  }

  private void updateControls( boolean playing ) {
    // The controls show playing only when the service both plays and holds this playlist.
    if( playing && isPlayingThisPlaylist() ) {
      playing = true ;
    } else {
      playing = false ;
    }
    if( playButton == null ) {
      playButton = findViewById( R.id.play ) ;
    }
    if( playButton != null ) {
      if( playing ) {
        playButton.setVisibility( View.GONE ) ;
      } else {
        playButton.setVisibility( View.VISIBLE ) ;
      }
    }
    if( pauseButton == null ) {
      pauseButton = findViewById( R.id.pause ) ;
    }
    if( pauseButton != null ) {
      if( playing ) {
        pauseButton.setVisibility( View.VISIBLE ) ;
      } else {
        pauseButton.setVisibility( View.GONE ) ;
      }
    }
  }

  private void showToast( String message ) {
    if( message != null && message.length() > 0 ) {
      if( toast == null ) {
        toast = Toast.makeText( this,"",Toast.LENGTH_SHORT ) ;
      }
      if( toast != null ) {
        toast.setText( message ) ;
        toast.show() ;
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True whenever the service holds a matching queue, whether or not audio is running.
    return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) ;
  }

  @Override protected Dialog onCreateDialog( int id ) {
    Dialog dialog ;
    switch( id ) {
    // Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
    // onSaveInstanceState reads the scroll offset from. Both the OK button and cancel clear
    // showingTrackInfo.
    case 2:
      LayoutInflater inflater=LayoutInflater.from( this ) ;
      trackInfoView = inflater.inflate( R.layout.audio_track_info,null ) ;
      dialog = new AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title ).setView( trackInfoView ).setPositiveButton( android.R.string.ok,new DialogInterface.OnClickListener() {
        @Override public final void onClick( DialogInterface dialog,int whichButton ) {
          showingTrackInfo = false ;
        }
      } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
        @Override public final void onCancel( DialogInterface dialog ) {
          showingTrackInfo = false ;
        }
      } ).create() ;
      break ;
    case 3:
      final ProgressDialog progressDialog=new ProgressDialog( this ) ;
      progressDialog.setMessage( getString( R.string.getting_track_info ) ) ;
      progressDialog.setIndeterminate( true ) ;
      // Cancel acts only while a task runs: it stops the task, drops the item and removes the
      // dialog so the next showDialog(3) builds it anew and onPrepareDialog starts a fresh lookup.
      progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
        @Override public final void onCancel( DialogInterface dialog ) {
          if( trackInfoTask != null ) {
            trackInfoTask.cancel( true ) ;
            trackInfoTask = null ;
            gettingTrackInfoItem = null ;
            removeDialog( 3 ) ;
          }
        }
      } ) ;
      dialog = progressDialog ;
      break ;
    default:
      dialog = super.onCreateDialog( id ) ;
      break ;
    }
    return dialog ;
  }

  @Override protected void onPrepareDialog( int id,Dialog dialog ) {
    AudioItem audioItem ;
    super.onPrepareDialog( id,dialog ) ;
    if( id == 2 ) {
      // Nothing is filled unless results are meant to show and the view exists.
      if( showingTrackInfo == false || trackInfoView == null ) {
        return ;
      }
      final TextView titleView=trackInfoView.findViewById( R.id.title_text ) ;
      if( titleView != null ) {
        // An empty title shows the track_has_no_title text.
        titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) ) ;
      }
      final View artistHeading=trackInfoView.findViewById( R.id.artist_heading ) ;
      final View artistLine=trackInfoView.findViewById( R.id.artist_line ) ;
      final TextView artistView=trackInfoView.findViewById( R.id.artist_text ) ;
      // Each of the artist, album, year, status and description sections shows its heading, line
      // and text only when its string is non-empty, and hides all three otherwise.
      if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
        if( artistHeading != null ) {
          artistHeading.setVisibility( View.VISIBLE ) ;
        }
        if( artistLine != null ) {
          artistLine.setVisibility( View.VISIBLE ) ;
        }
        if( artistView != null ) {
          artistView.setText( trackInfoArtist ) ;
          artistView.setVisibility( View.VISIBLE ) ;
        }
      } else {
        if( artistHeading != null ) {
          artistHeading.setVisibility( View.GONE ) ;
        }
        if( artistLine != null ) {
          artistLine.setVisibility( View.GONE ) ;
        }
        if( artistView != null ) {
          artistView.setVisibility( View.GONE ) ;
        }
      }
      final View albumHeading=trackInfoView.findViewById( R.id.album_heading ) ;
      final View albumLine=trackInfoView.findViewById( R.id.album_line ) ;
      final TextView albumView=trackInfoView.findViewById( R.id.album_text ) ;
      if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
        if( albumHeading != null ) {
          albumHeading.setVisibility( View.VISIBLE ) ;
        }
        if( albumLine != null ) {
          albumLine.setVisibility( View.VISIBLE ) ;
        }
        if( albumView != null ) {
          albumView.setText( trackInfoAlbum ) ;
          albumView.setVisibility( View.VISIBLE ) ;
        }
      } else {
        if( albumHeading != null ) {
          albumHeading.setVisibility( View.GONE ) ;
        }
        if( albumLine != null ) {
          albumLine.setVisibility( View.GONE ) ;
        }
        if( albumView != null ) {
          albumView.setVisibility( View.GONE ) ;
        }
      }
      final View yearHeading=trackInfoView.findViewById( R.id.year_heading ) ;
      final View yearLine=trackInfoView.findViewById( R.id.year_line ) ;
      final TextView yearView=trackInfoView.findViewById( R.id.year_text ) ;
      if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
        if( yearHeading != null ) {
          yearHeading.setVisibility( View.VISIBLE ) ;
        }
        if( yearLine != null ) {
          yearLine.setVisibility( View.VISIBLE ) ;
        }
        if( yearView != null ) {
          yearView.setText( trackInfoYear ) ;
          yearView.setVisibility( View.VISIBLE ) ;
        }
      } else {
        if( yearHeading != null ) {
          yearHeading.setVisibility( View.GONE ) ;
        }
        if( yearLine != null ) {
          yearLine.setVisibility( View.GONE ) ;
        }
        if( yearView != null ) {
          yearView.setVisibility( View.GONE ) ;
        }
      }
      final View shoutcastHeading=trackInfoView.findViewById( R.id.shoutcast_heading ) ;
      final View shoutcastLine=trackInfoView.findViewById( R.id.shoutcast_line ) ;
      final TextView shoutcastView=trackInfoView.findViewById( R.id.shoutcast_text ) ;
      if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
        if( shoutcastHeading != null ) {
          shoutcastHeading.setVisibility( View.VISIBLE ) ;
        }
        if( shoutcastLine != null ) {
          shoutcastLine.setVisibility( View.VISIBLE ) ;
        }
        if( shoutcastView != null ) {
          shoutcastView.setText( trackInfoShoutcast ) ;
          shoutcastView.setVisibility( View.VISIBLE ) ;
        }
      } else {
        if( shoutcastHeading != null ) {
          shoutcastHeading.setVisibility( View.GONE ) ;
        }
        if( shoutcastLine != null ) {
          shoutcastLine.setVisibility( View.GONE ) ;
        }
        if( shoutcastView != null ) {
          shoutcastView.setVisibility( View.GONE ) ;
        }
      }
      final View descriptionHeading=trackInfoView.findViewById( R.id.description_heading ) ;
      final View descriptionLine=trackInfoView.findViewById( R.id.description_line ) ;
      final TextView descriptionView=trackInfoView.findViewById( R.id.description_text ) ;
      if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
        if( descriptionHeading != null ) {
          descriptionHeading.setVisibility( View.VISIBLE ) ;
        }
        if( descriptionLine != null ) {
          descriptionLine.setVisibility( View.VISIBLE ) ;
        }
        if( descriptionView != null ) {
          descriptionView.setText( trackInfoDescription ) ;
          descriptionView.setVisibility( View.VISIBLE ) ;
          final ScrollView scrollView=trackInfoView.findViewById( R.id.scrollview ) ;
          if( scrollView != null ) {
            // Posted so the scroll runs after the new text is laid out; scrolling before layout
            // would be limited by the old content height.
            scrollView.post( new Runnable() {
              @Override public final void run() {
                scrollView.scrollTo( 0,trackInfoScrollY ) ;
              }
            } ) ;
          }
        }
      } else {
        if( descriptionHeading != null ) {
          descriptionHeading.setVisibility( View.GONE ) ;
        }
        if( descriptionLine != null ) {
          descriptionLine.setVisibility( View.GONE ) ;
        }
        if( descriptionView != null ) {
          descriptionView.setVisibility( View.GONE ) ;
        }
      }
    } else if( id == 3 ) {
      audioItem = gettingTrackInfoItem ;
      // Without an item there is nothing to look up. Removing the progress dialog (with the
      // error toast) is posted instead of run inside dialog preparation.
      if( audioItem == null ) {
        if( mainHandler != null ) {
          mainHandler.post( new Radio73416TrackInfoErrorRunnable( this ) ) ;
        }
      } else if( audioItem.type.isLiveStream() ) {
        // Live streams fetch status metadata from their uri, unless the uri equals lastBadHtml, in
        // which case the item is shown at once with the empty status.
        if( isDifferentFromLastBad( audioItem.uri ) ) {
          gettingTrackInfoItem = audioItem ;
          final Radio73416MetadataListener callback=new Radio73416MetadataListener( this,audioItem ) ;
          final StreamMetadataTask task=new MetadataFetchTask( callback ) ;
          trackInfoTask = task ;
          task.execute( new String[] { audioItem.uri } ) ;
        } else {
          showTrackInfo( audioItem,StreamStatus.empty() ) ;
        }
      } else {
        gettingTrackInfoItem = audioItem ;
        final Radio73416TrackInfoCallback assetCallback=new Radio73416TrackInfoCallback( this,audioItem ) ;
        // Asset tracks are opened under the playlist folder: uri "track.mp3" in folder "F" opens
        // "F/track.mp3". A failed open clears the lookup and posts the error runnable.
        if( audioItem.isAsset() ) {
          final AssetInfoTask task=new AssetInfoTask( assetCallback ) ;
          trackInfoTask = task ;
          try {
            String filename=audioItem.uri ;
            final String folder=playlist != null ? playlist.folder : null ;
            if( folder != null && !"".equals( folder ) ) {
              filename = folder + "/" + filename ;
            }
            final AssetFileDescriptor fd=getAssets().openFd( filename ) ;
            task.execute( new AssetFileDescriptor[] { fd } ) ;
          } catch( IOException e ) {
            e.printStackTrace() ;
            trackInfoTask = null ;
            gettingTrackInfoItem = null ;
            if( mainHandler != null ) {
              mainHandler.post( new Radio73416TrackInfoErrorRunnable( this ) ) ;
            }
          }
        } else {
          // Other tracks are read through the URL metadata task with the same callback.
          final UrlMetadataTask task=new UrlMetadataTask( assetCallback ) ;
          trackInfoTask = task ;
          task.execute( new String[] { audioItem.uri } ) ;
        }
      }
    }
  }

  private void setTrackTitle( String text ) {
    // The text is stored even without a view, so the instance state still saves it.
    statusText = text ;
    if( trackTitleView == null ) {
      trackTitleView = findViewById( R.id.track_title ) ;
    }
    if( trackTitleView != null ) {
      trackTitleView.setText( text ) ;
    }
  }

  private void setTimeText( String text ) {
    if( currentTimeView == null ) {
      currentTimeView = findViewById( R.id.time_current ) ;
    }
    if( currentTimeView != null ) {
      currentTimeView.setText( text ) ;
    }
  }

  // Without a menu item yet, the progress is shown once the menu gets created
  private void showRefreshProgress() {
    if( this.refreshMenuItem != null ) {
      // Expanding the action view shows the spinner.
      MenuItemCompat.expandActionView( refreshMenuItem ) ;
      startProgressWhenReady = false ;
    } else {
      startProgressWhenReady = true ;
    }
  }

  private void hideRefreshProgress() {
    if( this.refreshMenuItem != null ) {
      MenuItemCompat.collapseActionView( refreshMenuItem ) ;
    }
    // Cleared even without a menu item, so a menu built later does not start a spinner.
    startProgressWhenReady = false ;
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context,Intent intent ) {
      final String action=intent.getAction() ;
      if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
        // replaceQueue is computed before the playlist field changes, because it compares the
        // service queue with the old playlist.
        final boolean replaceQueue=audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist )) ;
        // The new playlist keeps the old playlist's repeat mode and the saved shuffle mode.
        final Playlist.RepeatMode repeatMode=playlist != null ? playlist.repeatMode : getRepeatMode() ;
        final Playlist.ShuffleMode shuffleMode=getPlaylistMode() ;
        final Playlist loadedPlaylist=Radio73416_PlaylistManager.getLoadedPlaylist() ;
        if( loadedPlaylist != null ) {
          // Syncing runs while playlist still refers to the old list, which syncServicePlaylist
          // compares the service queue against.
          syncServicePlaylist( loadedPlaylist ) ;
          playlist = loadedPlaylist ;
          playlist.repeatMode = repeatMode ;
          playlist.shuffleMode = shuffleMode ;
          refreshList() ;
          // The adopted playlist, now carrying these modes, is saved back through the manager.
          savePlaylist() ;
          if( replaceQueue ) {
            audioService.setPlaylist( playlist ) ;
            audioService.playerType = 3 ;
          }
          updateProgress() ;
          // A paused session of this playlist starts blinking the time at once.
          if( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
            if( blinkTimer != null ) {
              blinkTimer.start() ;
            }
          }
        }
      } else if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
        // Loading failed, so the playlist is rebuilt from the resource arrays.
        expandPlaylist() ;
      } else if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
        final boolean replaceQueue=audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist )) ;
        final Playlist.RepeatMode repeatMode=playlist != null ? playlist.repeatMode : getRepeatMode() ;
        final Playlist.ShuffleMode shuffleMode=getPlaylistMode() ;
        final Playlist expandedPlaylist=Radio73416_PlaylistManager.getLoadedPlaylist() ;
        if( expandedPlaylist != null ) {
          syncServicePlaylist( expandedPlaylist ) ;
          playlist = expandedPlaylist ;
          playlist.repeatMode = repeatMode ;
          playlist.shuffleMode = shuffleMode ;
          refreshList() ;
          if( replaceQueue ) {
            audioService.setPlaylist( playlist ) ;
            audioService.playerType = 3 ;
          }
        }
        // The spinner stops even when no expanded playlist could be read.
        hideRefreshProgress() ;
      } else if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
      } else if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio73416.PlaylistManager.broadcast.ERROR".equals( action ) ) {
        final String status=intent.getStringExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS" ) ;
        if( status != null ) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant; only an expanding error stops the spinner.
          final PlaylistStatus state=PlaylistStatus.valueOf( status ) ;
          switch( state ) {
          case ERROR_EXPANDING:
            hideRefreshProgress() ;
            break ;
          case ERROR_SAVING:
          case ERROR_LOADING:
          default:
            break ;
          }
        }
      }
    }
  }

  private void checkPermissionAndSetAs( int requestCode,int position ) {
    // The request is stored before any dialog so the permission and settings callbacks can finish
    // it later.
    pendingRequestCode = requestCode ;
    pendingTrackIndex = position ;
    if( ContextCompat.checkSelfPermission( this,Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
      // When a rationale is due, a confirm dialog explains first; OK requests the permission with
      // the stored code, while cancel or dismissing drops the request.
      if( ActivityCompat.shouldShowRequestPermissionRationale( this,Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
        final String message=getString( R.string.file_save_permission_request ) ;
        showConfirmDialog( message,new DialogInterface.OnClickListener() {
          @Override public final void onClick( DialogInterface dialog, int which ) {
            switch( which ) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions( Radio73416.this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode ) ;
              break ;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1 ;
              pendingTrackIndex = -1 ;
              break ;
            }
          }
        },new DialogInterface.OnCancelListener() {
          @Override public final void onCancel( DialogInterface dialog ) {
            pendingRequestCode = -1 ;
            pendingTrackIndex = -1 ;
          }
        }) ;
      } else {
        // The context type is the request code, which onRequestPermissionsResult maps back to a
        // tone type.
        ActivityCompat.requestPermissions( this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },requestCode ) ;
      }
    } else {
      // With the permission already granted the tone is set at once and the request is cleared.
      switch( requestCode ) {
      case CONTEXTTYPE_RINGTONE:
        setAsRingtone( position,RingtoneManager.TYPE_RINGTONE ) ;
        break ;
      case CONTEXTTYPE_NOTIFICATION_SOUND:
        setAsRingtone( position,RingtoneManager.TYPE_NOTIFICATION ) ;
        break ;
      case CONTEXTTYPE_ALARM_SOUND:
        setAsRingtone( position,RingtoneManager.TYPE_ALARM ) ;
        break ;
      default:
        break ;
      }
      pendingRequestCode = -1 ;
      pendingTrackIndex = -1 ;
    }
  }

  private void requestWriteSettingsPermission( final int requestCode,int position ) {
    pendingRequestCode = requestCode ;
    pendingTrackIndex = position ;
    final String message=getString( R.string.write_settings_permission_request ) ;
    showConfirmDialog( message,new DialogInterface.OnClickListener() {
      @Override public final void onClick( DialogInterface dialog, int which ) {
        switch( which ) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent=new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS ) ;
          intent.setData( Uri.parse( "package:com.mivorio.dev432666.app395821.Salsa.radio" ) ) ;
          // Result code 50 brings the user back through onActivityResult, which resumes the stored
          // request.
          startActivityForResult( intent,50 ) ;
          break ;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1 ;
          pendingTrackIndex = -1 ;
          break ;
        }
      }
    },new DialogInterface.OnCancelListener() {
      @Override public final void onCancel( DialogInterface dialog ) {
        pendingRequestCode = -1 ;
        pendingTrackIndex = -1 ;
      }
    }) ;
  }

  @Override
  public void onRequestPermissionsResult( int requestCode,String[] permissions,int[] grantResults ) {
    // The track comes from pendingTrackIndex, not from the callback. A denial sets nothing, and
    // the pending request is cleared for every request code, including those passed on to the base
    // class.
    switch( requestCode ) {
    case CONTEXTTYPE_RINGTONE:
      if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
        setAsRingtone( pendingTrackIndex,RingtoneManager.TYPE_RINGTONE ) ;
      }
      break ;
    case CONTEXTTYPE_NOTIFICATION_SOUND:
      if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
        setAsRingtone( pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION ) ;
      }
      break ;
    case CONTEXTTYPE_ALARM_SOUND:
      if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
        setAsRingtone( pendingTrackIndex,RingtoneManager.TYPE_ALARM ) ;
      }
      break ;
    default:
      super.onRequestPermissionsResult( requestCode,permissions,grantResults ) ;
      break ;
    }
    pendingRequestCode = -1 ;
    pendingTrackIndex = -1 ;
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    // Return from the system's write settings screen
    if( requestCode == 50 ) {
      if( canWriteSettings() ) {
        // Both the type and the track must still be pending; the storage permission check follows.
        if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
          checkPermissionAndSetAs( pendingRequestCode, pendingTrackIndex ) ;
        }
      } else {
        pendingRequestCode = -1 ;
        pendingTrackIndex = -1 ;
      }
    }
    super.onActivityResult( requestCode,resultCode,data ) ;
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
      return Settings.System.canWrite( this ) ;
    }
    return true ;
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context,Intent intent ) {
      final String action=intent.getAction() ;
      // Broadcasts are ignored while the service holds another playlist.
      if( !isPlayingThisPlaylist() ) {
        return ;
      }
      if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals( action ) ) {
        final String playerStateName=intent.getStringExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE" ) ;
        intent.getIntExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",0 ) ;
        // valueOf throws when the state extra is missing or not a PlaybackState name.
        switch( AudioService.PlaybackState.valueOf( playerStateName ) ) {
        case Preparing:
          // Preparing shows the new title and the pause button, stops the blink and resets the
          // time to 0:00.
          if( audioService != null ) {
            setTrackTitle( audioService.getNowPlayingText() ) ;
          }
          updateControls( true ) ;
          if( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop() ;
            currentTimeView.setVisibility( View.VISIBLE ) ;
          }
          if( seekBar != null ) {
            seekBar.setProgress( 0 ) ;
          }
          setTimeText( "0:00" ) ;
          break ;
        case Playing:
          // Playing restarts the once-per-second updates through updateProgress.
          updateProgress() ;
          updateControls( true ) ;
          if( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop() ;
            currentTimeView.setVisibility( View.VISIBLE ) ;
          }
          break ;
        case Paused:
          updateControls( false ) ;
          if( blinkTimer != null ) {
            blinkTimer.start() ;
          }
          break ;
        // Stopped resets the seek bar and time, shows play, stops the blink and blanks the title
        // unless it already shows no_track.
        case Stopped:
          if( seekBar == null ) {
            seekBar = findViewById( R.id.seekbar ) ;
          }
          if( seekBar != null ) {
            seekBar.setProgress( 0 ) ;
          }
          setTimeText( "0:00" ) ;
          updateControls( false ) ;
          if( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop() ;
            currentTimeView.setVisibility( View.VISIBLE ) ;
          }
          if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
            setTrackTitle( "" ) ;
          }
          break ;
        default:
          break ;
        }
        // The list is redrawn after every state change so the row display follows playback.
        final RecyclerView.Adapter adapt=recyclerView.getAdapter() ;
        if( adapt != null ) {
          adapt.notifyDataSetChanged() ;
        }
      } else if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals( action ) ) {
        if( seekBar != null ) {
          // The seek position extra defaults to 0 when missing.
          int seekPosition=intent.getIntExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION",0 ) ;
          seekBar.setProgress( seekPosition ) ;
          setTimeText( TimeFormatter.format( seekPosition ) ) ;
        } else {
          int seekPosition=intent.getIntExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION",0 ) ;
          setTimeText( TimeFormatter.format( seekPosition ) ) ;
        }
      } else if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
        String nowPlayingText=intent.getStringExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT" ) ;
        // Empty text shows no_track. While stopped, any other text is blanked unless the title
        // already shows no_track; for example, title "Song A" with a stopped service and new text
        // "Song B" leaves an empty title.
        if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
          nowPlayingText = getString( R.string.no_track ) ;
        } else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
          if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
            nowPlayingText = "" ;
          }
        }
        setTrackTitle( nowPlayingText ) ;
      } else if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals( action ) ) {
      } else if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals( action ) ) {
        final String errorMessage=intent.getStringExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE" ) ;
        if( errorMessage != null ) {
          // An error message replaces the title; a missing message leaves it unchanged.
          setTrackTitle( errorMessage ) ;
        }
      }
    }
  }

  /**
   * The lookup is over: clears the task and its item so the finished request is neither saved in
   * the instance state nor cancelled by the progress dialog.
   */
  void clearLoadingState() {
    trackInfoTask = null ;
    gettingTrackInfoItem = null ;
  }

  /**
   * New track info starts at the top of the dialog's scroll view.
   */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0 ;
  }

  /**
   * Drops the track info dialog, so the next showDialog(2) builds its view anew.
   */
  void prepareTrackInfoDialog() {
    removeDialog( 2 ) ;
  }

  void showTrackInfo( final AudioItem item,final StreamStatus info ) {
    // The task fields are cleared at once, while all dialog and view work is posted to the main
    // thread.
    trackInfoTask = null ;
    gettingTrackInfoItem = null ;
    if( mainHandler != null ) {
      mainHandler.post( new Runnable() {
        @Override public final void run() {
          // The progress dialog is removed before the result dialog is shown.
          removeDialog( 3 ) ;
          // StreamStatus.empty() is compared by reference here.
          if( info == null || info == StreamStatus.empty() ) {
            trackInfoTitle = item.title ;
            trackInfoShoutcast = "" ;
          } else {
            final String eolString=System.getProperty( "line.separator" ) ;
            // A non-empty song title follows the item title after one blank line, so "Station" and
            // "Song" become "Station", an empty line, then "Song".
            if( info.getSongTitle().length() > 0 ) {
              trackInfoTitle = item.title + eolString + eolString + info.getSongTitle() ;
            } else {
              trackInfoTitle = item.title ;
            }
            trackInfoShoutcast = "" ;
            // The status block lists online state, current and unique listeners, peak and maximum
            // listeners and bitrate, one per line.
            trackInfoShoutcast += getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ;
            trackInfoShoutcast += eolString ;
            trackInfoShoutcast += getString( R.string.metadata_current_listeners,info.currentListeners,info.uniqueListeners ) ;
            trackInfoShoutcast += eolString ;
            trackInfoShoutcast += getString( R.string.metadata_peak_listeners,info.peakListeners ) ;
            trackInfoShoutcast += eolString ;
            trackInfoShoutcast += getString( R.string.metadata_max_listeners,info.maxListeners ) ;
            trackInfoShoutcast += eolString ;
            trackInfoShoutcast += getString( R.string.metadata_bitrate,info.bitrate ) ;
          }
          // Only the title, status and description come from this path; artist, album and year are
          // blanked so their sections hide.
          trackInfoArtist = "" ;
          trackInfoAlbum = "" ;
          trackInfoYear = "" ;
          trackInfoDescription = item.description ;
          // The new dialog content starts at the top.
          trackInfoScrollY = 0 ;
          showingTrackInfo = true ;
          showDialog( 2 ) ;
          isDifferentFromLastBad( item.uri ) ;
        }
      } ) ;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context,Intent intent ) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context,Intent intent ) {
      final String action=intent.getAction() ;
      if( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
      } else if( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals( action ) ) {
      }
    }
  }

  private static String getAnalyticsEvent() {
    // "Radio".toLowerCase() gives "radio", so the result is "radio_event".
    return "Radio".toLowerCase() + "_event" ;
  }

  private void setAsRingtone( int position,int ringtoneType ) {
    // Setting a tone needs mounted external storage; otherwise a toast names the tone type.
    if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
      if( playlist != null ) {
        AudioItem item=null ;
        if( playlist.isValidIndex( position ) ) {
          item = playlist.getItem( position ) ;
        }
        if( item != null ) {
          // Live streams are refused with the tone type named in the toast.
          if( item.type.isLiveStream() ) { // Can't set live stream as ringtone
            final String type=getRingtoneTypeName( ringtoneType ) ;
            Toast.makeText( this,getString( R.string.unable_to_set_live_stream,type ),Toast.LENGTH_LONG ).show() ;
          } else if( hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
            final Intent extSaveService=new Intent( this,SetRingtoneService.class ) ;
            extSaveService.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM",item ) ;
            // The service receives the item, the playlist folder for resolving asset paths, and
            // the RingtoneManager type.
            extSaveService.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",playlist.folder ) ;
            extSaveService.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",ringtoneType ) ;
            startService( extSaveService ) ;
          } else {
            Toast.makeText( this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG ).show() ;
          }
        } else {
          Toast.makeText( this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG ).show() ;
        }
      } else {
        Toast.makeText( this,R.string.error_no_playlist,Toast.LENGTH_LONG ).show() ;
      }
    } else {
      final String type=getRingtoneTypeName( ringtoneType ) ;
      Toast.makeText( this,getString( R.string.unable_to_set_no_external_storage,type ),Toast.LENGTH_LONG ).show() ;
    }
  }

  private String getRingtoneTypeName( int ringtoneType ) {
    String result ;
    int resId ;
    // Maps the three RingtoneManager types to their display names and throws
    // IllegalArgumentException for any other value.
    switch( ringtoneType ) {
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone ;
      break ;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound ;
      break ;
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound ;
      break ;
    default:
      throw new IllegalArgumentException( "Invalid type: " + ringtoneType ) ;
    }
    result = getString( resId ) ;
    return result ;
  }

  private boolean hasTelephony() {
    TelephonyManager tm=(TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE ) ;
    // A missing telephony manager counts as telephony; only PHONE_TYPE_NONE reports none.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ;
  }

  /**
   * Reconciles the cache service's entries for this playlist with the files on disk and with the
   * player's state, off the main thread. The activity field must be set before execute, since
   * doInBackground dereferences it. The result reports whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio73416 activity ;

    @Override
    protected final Object doInBackground( Object[] arguments ) {
      final Playlist thePlaylist=activity.playlist ;
      boolean queueWasUpdated=false ;
      if( thePlaylist != null && activity.audioCacheService != null ) {
        // Queued downloads start only while Wi-Fi is connected.
        final boolean downloadAllowed=NetworkState.isWifiConnected() ;
        if( activity.audioService != null ) {
          final boolean processingThisPlaylist=activity.playlist.isSameAs( activity.audioService.getPlaylist() ) ;
          // For another playlist the current item is a placeholder, so no row here is treated as
          // the playing track.
          final AudioItem currentTrackItem=processingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty() ;
          final int count=activity.playlist.size() ;
          for( int i=0 ; i < count && !isCancelled() ; i++ ) {
            final AudioItem item=activity.playlist.getItem( i ) ;
            if( item != null ) {
              final String uri=item.uri ;
              final boolean matchesCurrentItem=item.isSameAs( currentTrackItem ) ;
              if( activity.audioCacheService.isTracked( uri ) ) {
                final CacheItem cacheItem=activity.audioCacheService.getCacheItem( uri ) ;
                if( cacheItem.available ) {
                  // An entry marked available whose file is gone
                  // becomes unavailable.
                  if( !activity.cachedFileExists( cacheItem.fileName ) ) {
                    activity.audioCacheService.setAvailable( uri,false ) ;
                    queueWasUpdated = true ;
                  }
                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                  if( activity.cachedFileExists( cacheItem.fileName ) ) {
                    activity.audioCacheService.setAvailable( uri,true ) ;
                  } else {
                    activity.audioCacheService.setStatus( uri,CacheItem.CacheState.NONE ) ;
                  }
                  queueWasUpdated = true ;
                }
                final CacheItem.CacheState cacheItemStatus=cacheItem.state ;
                if( downloadAllowed && cacheItemStatus == CacheItem.CacheState.QUEUED ) {
                  if( item.isDownloadable() && !item.type.isLiveStream() ) {
                    activity.audioCacheService.download( item.uri ) ;
                  }
                } else if( (cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING) && (!processingThisPlaylist || !matchesCurrentItem) ) {
                  activity.audioCacheService.setStatus( uri,CacheItem.CacheState.STOPPED ) ;
                  queueWasUpdated = true ;
                }
              }
              // The current track's entry follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused, unchanged otherwise.
              if( processingThisPlaylist && matchesCurrentItem ) {
                if( activity.audioService.isPlaying() ) {
                  if( activity.audioService.isStreaming() ) {
                    activity.audioCacheService.setStatus( uri,CacheItem.CacheState.STREAMING ) ;
                  } else {
                    activity.audioCacheService.setStatus( uri,CacheItem.CacheState.PLAYING ) ;
                  }
                  queueWasUpdated = true ;
                } else if( activity.audioService.isPaused() ) {
                  activity.audioCacheService.setStatus( uri,CacheItem.CacheState.PAUSED ) ;
                  queueWasUpdated = true ;
                }
              }
            }
          }
        } else {
          // Without the player service only the cached files are checked
          final int count=activity.playlist.size() ;
          for( int i=0 ; i < count && !isCancelled() ; i++ ) {
            final AudioItem item=activity.playlist.getItem( i ) ;
            if( item != null ) {
              final String uri=item.uri ;
              // Entries whose file state already matches are skipped with continue, so only real
              // changes set the update flag.
              if( activity.audioCacheService.isTracked( uri ) ) {
                final CacheItem cacheItem=activity.audioCacheService.getCacheItem( uri ) ;
                if( cacheItem.available ) {
                  if( activity.cachedFileExists( cacheItem.fileName ) ) {
                    continue ;
                  }
                  activity.audioCacheService.setAvailable( uri,false ) ;
                } else {
                  if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                    continue ;
                  }
                  if( activity.cachedFileExists( cacheItem.fileName ) ) {
                    activity.audioCacheService.setAvailable( uri,true ) ;
                  } else {
                    activity.audioCacheService.setStatus( uri,CacheItem.CacheState.NONE ) ;
                  }
                }
                queueWasUpdated = true ;
              }
            }
          }
        }
      } else if( activity.playlist != null ) {
        final AudioCacheService service=activity.audioCacheService ;
      }
      // The boxed flag is what onPostExecute unboxes.
      return new Boolean( queueWasUpdated ) ;
    }

    @Override
    protected final void onPostExecute( Object result ) {
      // The list is redrawn only for a task that was not cancelled and changed something.
      if( !isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null ) {
        final RecyclerView.Adapter adapter=activity.recyclerView.getAdapter() ;
        if( adapter != null ) {
          adapter.notifyDataSetChanged() ;
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

}
