/*
 * Shows a radio station's playlist in a RecyclerView and drives a bound AudioService by sending it
 * start intents for play, pause, stop, previous and next. It mirrors the service's state from
 * local broadcasts. The list comes either straight from app resources or through
 * Radio85203_PlaylistManager, which loads, expands and saves it in the background and answers by
 * broadcast. Each new list is passed to the service through syncServicePlaylist, so the service
 * keeps its current track. onStart binds the player service and registers the three receivers;
 * onStop saves the list and undoes both, so the cached views and service reference are only valid
 * between those calls. A context menu on each row offers track info dialogs, cache downloads,
 * sharing, and setting a track as a system sound after permission checks.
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

import com.mivorio.dev432666.app395821.Salsa.radio.AudioService.PlaybackState;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.AdvanceReason;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.PlaylistSource;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.RepeatMode;
import com.mivorio.dev432666.app395821.Salsa.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the music controls and as the row click and row context menu
 * listener of PlaylistAdapter; setupRecycler passes this activity to the adapter for each of these
 * roles.
 */
@SuppressWarnings("ConstantConditions")
public class Radio85203 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance of the activity uses the same checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static ParentChecker helper = new ParentChecker();
	/**
	 * Background color of the music controls. onToolbarSwatchReady sets it only when the swatch is
	 * not -1.
	 */
	private int toolbarColor;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection and left null while no cache service is connected. Each cache action
	 * below then falls back to a start intent sent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop; doInBackground checks isCancelled between playlist rows.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	// Track info shown in the track info dialog
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is saved in the instance state so a recreated
	 * activity can run the fetch dialog again, and it is cleared when a result is shown or the
	 * fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info task. The progress dialog's cancel listener and onDestroy cancel it
	 * with interruption allowed.
	 */
	TrackInfoTask loadTask;
	/**
	 * Uri of the last live stream whose lookup returned no metadata. isNewHtml compares each new
	 * request against it so that stream is not queried again, and the value survives recreation
	 * through the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable is decided in onCreate from the track resources; when true the list is
	 * loaded and saved through the manager. autoPlayPending asks for track 0 once both list and
	 * service exist. configChanging is set in onRetainCustomNonConfigurationInstance and cleared
	 * in onPause.
	 */
	private boolean playlistExpandable, autoPlayPending, configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null while the menu is not yet built or has no refresh entry. In
	 * that case showRefreshSpinner records startProgressWhenReady so onCreateOptionsMenu can start
	 * the spinner later.
	 */
	private MenuItem refreshItem;
	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item. Both flags are
	 * saved across recreation.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * True while the track info dialog is open. On recreation onCreate reads it to load the saved
	 * list with a max age of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheBinding;
	private SeekBar progressBar;
	private TextView currentTimeView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * -1 means no station yet; onCreate replaces it with the default station, whose name is the
	 * share text fallback.
	 */
	int stationId = -1;
	/**
	 * Last text passed to setTrackTitle. It is kept even while the title view is gone, is saved in
	 * the instance state, and is compared against no_track to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	/**
	 * Row index of a set-as-sound request and its menu group (1 ringtone, 2 notification, 3 alarm)
	 * while a permission answer is pending. The value -1 means none, and every path that finishes
	 * or drops the request resets both.
	 */
	private int pendingType = -1, pendingPosition = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	// Foreground color of the music controls, and the text color derived from it
	private int toolbarAccentColor = 0xdfffffff, toolbarTextColor = 0xdfffffff;
	/**
	 * bindRequested stops onStart from binding a second time before the connection arrives; onStop
	 * clears both bind flags after unbinding. The three sound flags and shareEnabled gate the
	 * matching context menu entries, and shareVisible decides whether the share action stays in
	 * the options menu. blinkVisible is the visibility the next blink tick applies.
	 */
	private boolean serviceBound = false, bindRequested = false,
			ringtoneEnabled = false, notificationSoundEnabled = false,
			alarmSoundEnabled = false, shareEnabled = true, shareVisible = true, blinkVisible = false;
	/**
	 * Null until onServiceConnected and again after onDestroy. Almost every control path checks it
	 * before use.
	 */
	private AudioService audioService;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread where dialogs and views may be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1. It is played once both the
	 * list and the service exist, whichever comes second, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Adopts the bound service and reconciles playlists with it; this runs on every bind,
	 * including the one playTrack starts when it finds the service unbound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder holds the service through serviceReference, whose get() may return null,
			// so the steps below check audioService again before using it.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused state is shown by blinking only when the service is paused on this
			// activity's own list.
			if( audioService != null && isPlayingPlaylist() )
			{
				if( audioService.getState() == PlaybackState.Paused )
				{
					// Show the paused state by blinking the current time
					if( blinkTask != null ){ blinkTask.start(); }
				}
			}
			if( playlist != null && audioService != null )
			{
				// An empty service list is replaced by ours. A service list equal to ours becomes
				// ours, so later index and state changes made by the service show in this
				// activity's rows without copying.
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					// The service has no playlist yet. Set ours.
					audioService.setPlaylist( playlist );
					// 3 is the player type this activity also puts in every intent it sends to the
					// service.
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				else
				{
					// Use the service's playlist when it is the same list as ours.
					if( playlist.isSameAs( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						// The adapter must be given the adopted list as well, or the rows would
						// still read the list object this activity replaced.
						if( adapter != null ){ adapter.setPlaylist( servicePlaylist ); }
					}
				}
				// Auto play is also attempted in setupRecycler; whichever of the list and the
				// service arrives second starts it. An explicit track index wins over
				// autoPlayPending, which plays track 0.
				if( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	/**
	 * Selects the shared cache data file first, then passes the older activity-named file to
	 * mergeAndDelete; the calls run in that order on every connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.selectFile( "audio_cache.dat" );
			cacheService.mergeAndDelete( "Radio85203_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			// Clearing the binding here keeps the disconnected service from being used through it.
			cacheBinding = null;
		}
	};
	// Toggles the visibility of the current time, to show the paused state
	private BlinkTimer blinkTask = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if( currentTimeView != null )
			{
				// Each tick shows the view if blinkVisible is set and hides it otherwise, then
				// flips the flag, so the time blinks at the timer's rate.
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );
	/**
	 * Updates the seek bar and time text once, then reposts itself after 1000 ms while the service
	 * reports playing, so the chain ends by itself once playback stops. updatePlaybackUi removes
	 * any queued copy before posting so only one chain runs at a time. A position of -1 means no
	 * position and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if( audioService != null )
			{
				if( progressBar != null )
				{
					int bufferProgress = audioService.getPosition();
					if( bufferProgress != -1 )
					{
						progressBar.setProgress( bufferProgress );
						setCurrentTime( TimeFormatter.format( bufferProgress ) );
					}
					else
					{
						progressBar.setProgress( bufferProgress );
						setCurrentTime( "0:00" );
					}
					if( audioService.isPlaying() )
					{
						progressBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					int bufferProgress = audioService.getPosition();
					if( bufferProgress != -1 ) { setCurrentTime( TimeFormatter.format( bufferProgress ) ); }
					else { setCurrentTime( "0:00" ); }
					if( audioService.isPlaying() )
					{
						currentTimeView.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};
	/**
	 * Registered in onStart for the results of SetRingtoneService and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent i )
		{
			String action = i.getAction();

			if( ! "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
	/**
	 * Builds the share text for one item. Example: title Song, no album, artist Band, year 1999
	 * gives Song (Band, 1999). A non-asset item then gets a space and its uri appended. When the
	 * title is empty the uri is used alone. An item that yields no text returns an empty string,
	 * which callers replace with the station name.
	 */
	private String formatListeningText( AudioItem item )
	{
		String albumName = "", artistName = "", yearText = "", trackName = "";
		if( item != null )
		{
			trackName = item.title;
			if( trackName != null && trackName.length() > 0 )
			{
				albumName = item.album;
				artistName = item.artist;
				yearText = item.year;
				boolean haveAlbum = ( albumName != null && albumName.length() > 0 );
				boolean haveArtist = ( artistName != null && artistName.length() > 0 );
				boolean haveYear = ( yearText != null && yearText.length() > 0 );
				// Album, artist and year are joined with commas inside one pair of parentheses, in
				// that order, skipping the ones that are empty.
				if( haveAlbum || haveArtist || haveYear )
				{
					// Put this info at the end
					String result = trackName + " (";
					if( haveAlbum )
					{
						result = result + albumName;
						if( haveArtist ){ result = result + ", " + artistName; }
						if( haveYear ){ result = result + ", " + yearText; }
					}
					else
					{
						if( haveArtist )
						{
							result = result + artistName;
							if( haveYear )
							{
								result = result + ", " + yearText;
							}
						}
						else if( haveYear )
						{
							result = result + yearText;
						}
					}
					// final close paren
					result = result + ")";

					trackName = result;
				}
				// Assets are packaged with the app, so only remote items carry their uri, which
				// lets the recipient open the track.
				if( ! item.isAsset() )
				{
					if( trackName.length() > 0 ) { trackName += " "; }
					trackName += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if( url != null && url.length() > 0 ) { trackName = item.uri; }
			}
		}
		if( trackName.length() == 0 ){ return ""; }
		// The text is wrapped in the listening_to string resource, which takes the title as its
		// argument.
		return getString( R.string.listening_to, trackName );
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent i )
		{
		}
	}
	/**
	 * Mirrors the service's broadcasts into the controls. It is registered with
	 * LocalBroadcastManager in onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent i )
		{
			String action = i.getAction();

			// Broadcasts about a list other than this activity's are ignored, so the controls show
			// only this list's playback.
			if( ! isPlayingPlaylist() ) return;

			if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = i.getStringExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE" );
				i.getIntExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0 );
				// The state extra must name a PlaybackState constant; valueOf throws otherwise.
				PlaybackState state = PlaybackState.valueOf( stateName );
				switch( state )
				{
					// Preparing counts as playing for the buttons, so pause shows while the stream
					// starts. The time resets to 0:00 for the new track.
					case Preparing:
					{
						if( audioService != null ) { setTrackTitle( audioService.getNowPlayingText() ); }
						updatePlayPauseButtons( true );
						if( blinkTask != null && currentTimeView != null )
						{
							blinkTask.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						if( progressBar != null ){ progressBar.setProgress( 0 ); }
						setCurrentTime( "0:00" );
						break;
					}
					case Stopped:
					{
						// The seek bar field is cleared in onStop, so a stop that arrives after a
						// restart looks it up again.
						if( progressBar == null )
						{
							progressBar = findViewById( R.id.seekbar );
						}
						if( progressBar != null ){ progressBar.setProgress( 0 ); }
						setCurrentTime( "0:00" );
						updatePlayPauseButtons( false );
						if( blinkTask != null && currentTimeView != null )
						{
							blinkTask.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						// The no_track text survives a stop. Any other text, such as an error
						// message, is blanked.
						if( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
						{
							// Clear any status message we have from before
							setTrackTitle( "" );
						}
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons( true );
						if( blinkTask != null && currentTimeView != null )
						{
							blinkTask.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons( false );
						if( blinkTask != null ){ blinkTask.start(); }
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows, since each row shows its own play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ){ adapter.notifyDataSetChanged(); }
			}
			else if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// The position extra defaults to 0 when missing and is shown as formatted time
				// even without a seek bar.
				if( progressBar != null )
				{
					int bufferProgress = i.getIntExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0 );
					progressBar.setProgress( bufferProgress );
					setCurrentTime( TimeFormatter.format( bufferProgress ) );
				}
				else
				{
					int bufferProgress = i.getIntExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0 );
					setCurrentTime( TimeFormatter.format( bufferProgress ) );
				}
			}
			else if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = i.getStringExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes no_track. While the service is stopped and some other status
				// is showing, the new text is replaced by an empty title. For example, after a
				// stop that left an error message showing, a new title broadcast blanks the title
				// line.
				if( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else if( audioService != null &&
						audioService.getState() == PlaybackState.Stopped && statusText != null &&
						! statusText.equals( getString( R.string.no_track ) ) )
				{
					nowPlayingText = "";
				}
				setTrackTitle( nowPlayingText );
			}
			else if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals( action ) )
			{
				String errorMessage = i.getStringExtra( "com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE" );
				if( errorMessage != null ) { setTrackTitle( errorMessage ); }
			}
		}
	}
	/**
	 * Reacts to the playlist manager. Loaded and expanded lists replace the shown list and may
	 * become the service's list; a not-loaded answer starts an expansion; expansion errors stop
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent i )
		{
			String action = i.getAction();

			if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// If the service has no playlist, or plays our last one, it plays the new one, too.
				boolean wasPlayingServicePlaylist = false;
				// This must be computed before playlist is reassigned, because it compares the
				// service's list with the list shown until now.
				if( audioService != null &&
						( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) )
				{
					wasPlayingServicePlaylist = true;
				}
				// New lists keep the current repeat mode and take the current shuffle mode.
				RepeatMode repeatMode = ( playlist != null ) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				// Get the new playlist and switch to it.
				Playlist newPlaylist = Radio85203_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null )
				{
					// This runs before the assignment below because syncServicePlaylist compares
					// against the old list.
					syncServicePlaylist( newPlaylist );
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The adapter is pointed at the new list before saving, and savePlaylist also
					// makes this list the manager's current one.
					setupRecycler();
					savePlaylist();
					if( wasPlayingServicePlaylist )
					{
						// Runs after the repeat and shuffle modes are copied, so the service
						// receives the list with them set.
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if( audioService != null )
					{
						// After a load, a service paused on this list resumes the blink, just as
						// on connection.
						if( isPlayingPlaylist() &&
								audioService.getState() == PlaybackState.Paused )
						{
							if( blinkTask != null ){ blinkTask.start(); }
						}
					}
				}
			}
			else if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// There is no saved list yet. Expand it from the app.
				expandPlaylist();
			}
			else if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same switch-over as a load, without savePlaylist, since expandPlaylist already
				// asks the manager to save after expanding.
				boolean wasPlayingServicePlaylist = false;
				if( audioService != null &&
						( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) )
				{
					wasPlayingServicePlaylist = true;
				}
				RepeatMode repeatMode = ( playlist != null ) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				// Get the new playlist and switch to it.
				Playlist newPlaylist = Radio85203_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null )
				{
					syncServicePlaylist( newPlaylist );
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupRecycler();
					if( wasPlayingServicePlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returns no list.
				hideRefreshSpinner();
			}
			else if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusString = i.getStringExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS" );
				if( statusString != null )
				{
					// The status extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch( status )
					{
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// Only an expansion error stops the spinner; load and save errors
							// leave the screen as it is.
							hideRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the service's
	 * playback, then redraws the rows if anything changed.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Must be set before execute; every read and write in doInBackground goes through it.
		 */
		Radio85203 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean needsUpdate = false;
			if( activity.playlist != null && activity.cacheService != null )
			{
				// The network check is read once per run, so a change in network state shows at
				// the next run.
				boolean allowQueueing = NetworkState.isWifiConnected();
				if( activity.audioService != null )
				{
					// When the service plays another list, the comparison item is
					// AudioItem.empty(), so no row counts as current.
					boolean matches = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// The loop stops at the next row once the task is cancelled, as onStop does.
					for( int i = 0 ; i < playlistSize && ! isCancelled() ; i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if( item == null ) continue;
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs( currentItem );

						// For a tracked uri: an available entry whose file is gone becomes
						// unavailable; a downloaded entry not marked available becomes available
						// if its file exists, or drops to NONE if it does not. Each change sets
						// needsUpdate so the rows are redrawn.
						if( activity.cacheService.isTracked( uri ) )
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem( uri );
							if( cacheItem.available )
							{
								// An entry stays available only while its
								// file still exists.
								if( ! activity.isCachedFileAvailable( cacheItem.fileName ) )
								{
									// Indicate we are now NOT available
									activity.cacheService.setAvailable( uri, false );
									needsUpdate = true;
								}
							}
							else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								if( activity.isCachedFileAvailable( cacheItem.fileName ) )
								{
									// Indicate we are now available
									activity.cacheService.setAvailable( uri, true );
								}
								else
								{
									// Remove status from file, since the file was deleted
									activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
								}
								needsUpdate = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads restart only on Wi-Fi, and only for downloadable
							// items that are not live streams.
							if( allowQueueing && cacheState == CacheItem.CacheState.QUEUED )
							{
								if( item.isDownloadable() && ! item.type.isLiveStream() )
								{
									// Restart the queued download
									activity.cacheService.download( item.uri );
								}
							}
							else if( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
									&& ( ! matches || ! isCurrentItem ) )
							{
								// Clear the playing state from tracks other than the current one
								activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
								needsUpdate = true;
							}
						}
						// The current track gets STREAMING or PLAYING from the service, or PAUSED.
						// Any other service state skips the row without setting needsUpdate.
						if( matches && isCurrentItem )
						{
							CacheItem.CacheState playingState;
							if( activity.audioService.isPlaying() )
							{
								playingState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								if( ! activity.audioService.isPaused() ) continue;
								playingState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus( uri, playingState );
							needsUpdate = true;
						}
					}
				}
				else
				{
					// With no service connected only file availability is reconciled; play states
					// are left as stored.
					int playlistSize = activity.playlist.size();
					for( int i = 0 ; i < playlistSize && ! isCancelled() ; i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if( item == null ) continue;
						String uri = item.uri;
						if( activity.cacheService.isTracked( uri ) )
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem( uri );
							if( cacheItem.available )
							{
								if( activity.isCachedFileAvailable( cacheItem.fileName ) ) continue;
								activity.cacheService.setAvailable( uri, false );
							}
							else
							{
								if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) continue;
								if( activity.isCachedFileAvailable( cacheItem.fileName ) )
								{
									activity.cacheService.setAvailable( uri, true );
								}
								else
								{
									activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
								}
							}
							needsUpdate = true;
						}
					}
				}
			}
			else if( activity.playlist != null )
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean( needsUpdate );
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * A cancelled task never touches the adapter. Otherwise the rows are redrawn only when
		 * doInBackground reported a change.
		 */
		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean needsUpdate = (Boolean) result;
			if( isCancelled() ) return;
			if( needsUpdate && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if( adapter != null ){ adapter.notifyDataSetChanged(); }
			}
		}
	}
	private boolean isCachedFileAvailable( String fileName )
	{
		// Missing cache service, null or empty name count as not available; the path comes from
		// the cache service.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File( cacheService.getFilePath( fileName ) ).exists();
	}
	// Hands the new playlist to the service, keeping the service's current track and state.
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Nothing happens without a service or a new list. A service with no list simply receives
		// the new one.
		if( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null )
			{
				Playlist.ensureInitialized();
				// Both callers call this just before playlist = newPlaylist, so this compares the
				// service's list with the one shown until now. When isEqualTo reports them equal,
				// the index search is skipped and only the player state is copied.
				if( ! servicePlaylist.matches( playlist ) )
				{
					// A service list that is neither equal to the old list nor the same list as
					// the new one is left in place, and the method returns without handing over
					// the new list.
					if( ! servicePlaylist.isSameAs( newPlaylist ) )
					{
						return;
					}
					// The service's index is reused when it still points at the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by uri. Example: service list [A, B, C] at index 1 with B
					// playing hands index 1 to the new list unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if( index == -1 ||
							! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						// Find the service's current track in the new playlist.
						AudioItem item = audioService.getCurrentItem();
						if( item != null )
						{
							index = newPlaylist.indexOf( item );
							if( index == -1 )
							{
								index = newPlaylist.indexOfUri( item.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's own current
					// index unchanged.
					if( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The player state is copied on both paths, so the rows show the service's state
				// for the new list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}
	private void setupRecycler()
	{
		// Without a recycler there is nothing to show, and auto play is not attempted either.
		if( recyclerView == null ){ return; }
		// The adapter is created once; later lists are swapped into it so the view keeps its
		// layout manager.
		if( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio85203
					)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( adapter != null ){ adapter.setPlaylist( playlist ); }
		}
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if( preferences != null )
		{
			// Scrolls back to the first fully visible row that savePlaybackState stored; 0 when
			// nothing is saved.
			int listIndex = preferences.getInt( "listIndex", 0 );
			if( layoutManager != null ){ layoutManager.scrollToPosition( listIndex ); }
		}
		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0 )
			{
				// onSamePlaylist compares with the service's list before any play call changes it.
				boolean onSamePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				// This reads isStopped() || ( isPaused() && ! onSamePlaylist ). So a new track
				// starts only while the service is stopped, or while it is paused on another list.
				if( audioService.isStopped() ||
						audioService.isPaused() && ! onSamePlaylist )
				{
					playTrack( autoPlayTrack );
				}
				// The explicit track request is used up whether or not it played, so a later bind
				// does not repeat it.
				autoPlayTrack = -1;
			}
			else
			{
				if( ! autoPlayPending ){ return; }
				boolean onSamePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				// Track 0 starts only while the service is preparing, or while it is paused on
				// another list.
				if( audioService.getState() == PlaybackState.Preparing ||
						audioService.isPaused() && ! onSamePlaylist )
				{
					playTrack( 0 );
				}
			}
			autoPlayPending = false;
		}
	}
	private SharedPreferences getAppPreferences()
	{
		// A named preferences file, unlike getPreferences, which belongs to this activity alone.
		// Shuffle and repeat modes are stored here; the list position goes to getPreferences.
		return getSharedPreferences( "com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", MODE_PRIVATE );
	}
	/**
	 * Order of sources: stored PLAYLIST_MODE, then the shown list's mode, then the service's mode,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getAppPreferences();
		String stored = ( preferences != null ) ? preferences.getString( "PLAYLIST_MODE", null ) : null;
		ShuffleMode result = ( stored != null ) ? ShuffleMode.valueOf( stored ) : null;
		if( result == null )
		{
			if( playlist != null )
			{
				return playlist.shuffleMode;
			}
			if( audioService != null )
			{
				return audioService.getShuffleMode();
			}
			result = ShuffleMode.SEQUENTIAL;
		}
		return result;
	}
	private void savePlaybackState()
	{
		if( layoutManager == null ){ return; }
		// -1 means no row is completely visible, for example an empty list, and is stored as row
		// 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if( listIndex == -1 ){ listIndex = 0; }
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				editor.putInt( "listIndex", listIndex );
				// The player state name and current index are stored next to the list position;
				// commit writes synchronously before onPause returns.
				if( playlist != null )
				{
					editor.putString( "playerState", playlist.playerState.name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}
	@Override
	public void onItemClick( int index )
	{
		// Negative indexes, which the adapter may report for a row no longer in place, are
		// ignored.
		if( index < 0 ){ return; }
		playTrack( index );
		getEventName();
		getActivityTitleForAnalytics();
	}

	private boolean isPlayingPlaylist()
	{
		boolean result = false;
		// The result is false while the service or list is missing. Many branches use it to decide
		// whether the service or the local list handles a control.
		if( audioService != null && playlist != null )
		{
			result = playlist.isSameAs( audioService.getPlaylist() );
		}
		return result;
	}
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int index )
	{
		// The row index becomes each entry's item id, which onContextItemSelected reads back. The
		// group id picks the action.
		if( playlist == null || ! playlist.isValidIndex( index ) ){ return; }
		AudioItem item = playlist.getItem( index );
		if( item != null )
		{
			menu.setHeaderTitle( item.title );
			// Group 6: track info
			menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		// The ringtone entry needs the ringtone flag and a phone radio; isNonGsmPhone counts an
		// unknown telephony service as a phone.
		if( ringtoneEnabled && isNonGsmPhone() )
		{
			menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
		}
		if( notificationSoundEnabled )
		{
			menu.add
			(
				2,
				index,
				0, R.string.audio_context_menu_notification_sound
			);
		}
		if( alarmSoundEnabled )
		{
			menu.add
				(
					3,
					index,
					0,
					R.string.audio_context_menu_alarm_sound
				);
		}
		if( shareEnabled )
		{
			menu.add
				(
					4,
					index,
					0,
					R.string.audio_context_menu_share
				);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio85203_activity_title );
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	/**
	 * Return the class names of the parent activities of this activity.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		// Passes material as the key the checker uses.
		return helper.isReachable( this, "material" );
	}
	@Override
	protected boolean isToolbarEnabled(){ return true; }
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// 50: returned from the system's write settings screen
		if( requestCode == 50 )
		{
			// Re-check permission, since that screen returns no result.
			if( canWriteSettings() )
			{
				if( pendingType != -1 && pendingPosition != -1 )
				{
					// The storage permission is checked next; setSoundWithPermission clears the
					// pending values once it is done.
					setSoundWithPermission( pendingType, pendingPosition );
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onClick( View itemView )
	{
		if( itemView != null )
		{
			int id = itemView.getId();
			if( id == R.id.play )
			{
				// Play hands the list to the service and asks it to play the list's current index,
				// or 0 when there is no list.
				if( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					Intent i = new Intent
										(
												audioService.getPlayAction(),
												null,
												this,
												audioService.getClass()
										)
										.putExtra
											(
												"com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
												( playlist != null ) ? playlist.getCurrentIndex() : 0
											)
										.putExtra
												(
													"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",
													3
												);
					startService( i );
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if( id == R.id.pause )
			{
				if( audioService != null )
				{
					Intent i = new Intent
											(
													audioService.getPauseAction(),
													null,
													this,
													audioService.getClass()
											);
					startService( i );
				}
			}
			else if( id == R.id.stop )
			{
				if( audioService != null )
				{
					Intent i = new Intent
											(
													audioService.getStopAction(),
													null,
													this,
													audioService.getClass()
											);
					startService( i );
				}
			}
			else if( id == R.id.prev )
			{
				// While the service plays this list it moves tracks itself. Otherwise only the
				// list's current index moves and the rows are redrawn, without starting playback.
				if( isPlayingPlaylist() )
				{
					Intent i = new Intent
											(
													audioService.getPreviousAction(),
													null,
													this,
													audioService.getClass()
											);
					startService( i );
				}
				else
				{
					if( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ){ adapter.notifyDataSetChanged(); }
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if( id == R.id.next )
			{
				if( isPlayingPlaylist() )
				{
					Intent i = new Intent
											(
													audioService.getNextAction(),
													null,
													this,
													audioService.getClass()
											);
					startService( i );
				}
				else
				{
					if( playlist != null )
					{
						playlist.advance( AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ){ adapter.notifyDataSetChanged(); }
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if( id == R.id.indicator_shuffle )
			{
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if( getShuffleMode() == ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if( id == R.id.indicator_repeat )
			{
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				switch( ( playlist != null ) ? playlist.repeatMode : RepeatMode.OFF )
				{
					case ONE_TRACK:
					{
						setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					}
					case OFF:
					{
						setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					}
					default:
						break;
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Item ids are row indexes set when the menu was built. An id of -1 belongs to another
		// menu and goes to super.
		int index = item.getItemId();
		if( index == -1 ){ return super.onContextItemSelected( item ); }
		// Every handled group returns true, even when its own checks skipped the action.
		switch( item.getGroupId() )
		{
			case 6: // track info
			{
				if( playlist != null )
				{
					AudioItem ai = playlist.getItem( index );
					if( ai != null )
					{
						ai.type.isLiveStream();
						pendingItem = ai;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the track info
						// fetch for pendingItem.
						showDialog( 3 );
					}
				}
				break;
			}
			case 1: // set as ringtone
			{
				if( ringtoneEnabled == false ){ break; }
				// Setting a sound needs permission to write system settings first, then storage
				// permission; without the first, the user is sent to the settings screen and
				// onActivityResult continues.
				if( canWriteSettings() )
				{
					setSoundWithPermission( 1, index );
				}
				else
				{
					requestWriteSettingsPermission( 1, index );
				}
				break;
			}
			case 2: // set as notification sound
			{
				if( notificationSoundEnabled == false ){ break; }
				if( canWriteSettings() )
				{
					setSoundWithPermission( 2, index );
				}
				else
				{
					requestWriteSettingsPermission( 2, index );
				}
				break;
			}
			case 3: // set as alarm sound
			{
				if( alarmSoundEnabled == false ){ break; }
				if( canWriteSettings() )
				{
					setSoundWithPermission( 3, index );
				}
				else
				{
					requestWriteSettingsPermission( 3, index );
				}
				break;
			}
			case 4: // share
			{
				if( shareEnabled == false ){ break; }
				Intent playIntent = null;
				if( playlist != null )
				{
					AudioItem ai = playlist.getItem( index );
					if( ai != null )
					{
						String nowListening = formatListeningText( ai );
						if( nowListening.length() == 0 )
						{
							// Fall back to the station name
							nowListening = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
						}
						playIntent = new Intent( Intent.ACTION_SEND );
						playIntent.setType( "text/plain" );
						playIntent.putExtra
									(
										Intent.EXTRA_TEXT,
										nowListening
									);
					}
					else
					{
						Toast.makeText
								(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
								)
								.show();
					}
				}
				else
				{
					Toast.makeText
							(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG
							)
							.show();
				}
				// No share chooser opens when the item or list was missing; a toast has explained
				// why.
				if( playIntent != null ){ startActivity( playIntent ); }
				break;
			}
			case 11: // download, then play
			{
				if( playlist != null )
				{
					AudioItem ai = playlist.getItem( index );
					if( ai != null && ai.isDownloadable() && ! ai.type.isLiveStream() )
					{
						// Set up to autoplay when the download completes
						int requestCode = IdGenerator.next();
						Playlist localPlaylist = playlist;
						String title = ai.title;

						// This play request is sent only after the download, through the
						// PendingIntent. It carries the row index, player type, list id, manager
						// key prefix, title, and a PendingIntent that reloads the saved list, so
						// the service can rebuild the list before playing.
						Intent i = new Intent
								(
										"com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
										null,
										this,
										AudioService.class
								)
								.putExtra
										(
												"com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
												index
										)
								.putExtra
										(
												"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",
												3
										);
						if( localPlaylist != null )
						{
							i.putExtra
									(
											"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
											localPlaylist.id
									);
						}
						i.putExtra
								(
										"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio85203_PlaylistManager.getKeyPrefix()
								);
						if( title != null && title.isEmpty() == false )
						{
							i.putExtra
									(
											"com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE",
											title
									);
						}
						Intent intent = Radio85203_PlaylistManager.createLoadIntent( this, "Radio85203_playlist.json" );
						i.putExtra
								(
										"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService( this, IdGenerator.next(), intent, 0 )
								);
						PendingIntent onLoadPendingIntent = PendingIntent.getService
								(
										this,
										requestCode,
										i,
										0
								);
						if( onLoadPendingIntent != null )
						{
							// The bound cache service is used directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY set carries the same PendingIntent.
							if( cacheService != null )
							{
								cacheService.startDownload( ai.uri, false, true, onLoadPendingIntent );
							}
							else
							{
								Intent start = new Intent
										(
											"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									)
									.putExtra
											(
													"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
													ai.uri
											)
									.putExtra
											(
													"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
													true
											)
									.putExtra
											(
													"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
													onLoadPendingIntent
											);
								startService( start );
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText
									(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG
									)
									.show();
						}
					}
				}
				break;
			}
			case 12: // download
			{
				if( playlist != null )
				{
					AudioItem ai = playlist.getItem( index );
					if( ai != null && ai.isDownloadable() && ! ai.type.isLiveStream() )
					{
						if( cacheService != null )
						{
							cacheService.download( ai.uri );
						}
						else
						{
							Intent i = new Intent
									(
											"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									)
									.putExtra
											(
													"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
													ai.uri
											)
									.putExtra
											(
													"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
													false
											);
							startService( i );
						}
					}
				}
				break;
			}
			case 13: // cancel download
			{
				if( playlist != null && cacheService != null )
				{
					AudioItem ai = playlist.getItem( index );
					if( ai != null )
					{
						cacheService.cancelDownload( ai.uri );
					}
				}
				break;
			}
			case 14:
			case 15: // play
			{
				playTrack( index );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // pause
			{
				// Pause and stop act only when the row is the current track of the list the
				// service is playing.
				if( audioService != null && playlist != null
						&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					Intent intent = new Intent
													(
															audioService.getPauseAction(),
															null,
															this,
															audioService.getClass()
													);
					startService( intent );
				}
				break;
			}
			case 17: // stop
			{
				if( audioService != null && playlist != null
						&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					Intent intent = new Intent
													(
															audioService.getStopAction(),
															null,
															this,
															audioService.getClass()
													);
					startService( intent );
				}
				break;
			}
			// Resets the row's saved progress to 0. If the row is the service's loaded track,
			// playback is stopped first. Without a cache service and without that match nothing
			// changes and the rows are not redrawn.
			case 18: // reset
			{
				boolean modified = false;
				if( audioService != null && playlist != null )
				{
					if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						// We have the track loaded
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						audioService.stopPlayback();
						if( cacheService != null )
						{
							cacheService.setProgress( playlist.getUri( index ), 0 );
						}
						modified = true;
					}
					else if( cacheService != null )
					{
						cacheService.setProgress( playlist.getUri( index ), 0 );
						modified = true;
					}
					if( modified )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ){ adapter.notifyDataSetChanged(); }
					}
				}
				break;
			}
			case 19: // delete download
			{
				if( playlist != null )
				{
					AudioItem ai = playlist.getItem( index );
					if( ai != null )
					{
						// Deletion goes through the bound cache service when present, or else
						// through a DELETE start intent.
						if( cacheService != null )
						{
							cacheService.deleteCachedFile( ai.uri );
						}
						else
						{
							Intent i = new Intent
												(
														"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
														null,
														getApplicationContext(),
														AudioCacheService.class
												)
												.putExtra
														(
																"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
																ai.uri
														);
							startService( i );
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected( item );
			}
		}
		return true;
	}
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Radio85203_activity_title );
		// Inflate the media controls
		ViewStub viewStub = findViewById( R.id.music_controls );
		if( viewStub != null )
		{
			viewStub.setLayoutResource( R.layout.radio_controls );
			// With NO_ID the inflated root keeps its own id instead of taking the stub's.
			viewStub.setInflatedId( View.NO_ID );
			View inflatedLayout = viewStub.inflate();
			if( inflatedLayout == null )
			{
				viewStub.setVisibility( View.GONE );
			}
		}
		// We do our clicks after the inflation of the stub, above
		if( playButton == null ){ playButton = findViewById( R.id.play ); }
		if( playButton != null ){ playButton.setOnClickListener( this ); }
		if( pauseButton == null ){ pauseButton = (ImageButton) findViewById( R.id.pause ); }
		if( pauseButton != null ){ pauseButton.setOnClickListener( this ); }
		if( stopButton == null ){ stopButton = (ImageButton) findViewById( R.id.stop ); }
		if( stopButton != null ){ stopButton.setOnClickListener( this ); }
		recyclerView = findViewById( R.id.recycler );
		// findViewById's result is used without a null check, so the audio_main layout must
		// contain the recycler.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		if( stationId == - 1 )
		{
			stationId = StationNames.getDefaultStationId( this );
		}
		boolean restoringTrackInfo = false;
		if( savedInstanceState != null )
		{
			// Either a visible dialog or a saved pending fetch marks the activity as restoring
			// track info.
			showingTrackInfo = restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if( pendingItem != null ){ restoringTrackInfo = true; }
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// Restoring the status text also sets the title view.
			if( statusText != null ){ setTrackTitle( statusText ); }
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		Intent intent = getIntent();
		if( intent != null )
		{
			// The auto play index is read only on a fresh launch, so recreating the activity does
			// not play the track again.
			autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is sent; the result
		// arrives through PlaylistManagerReceiver once onStart registers it.
		if( Radio85203_PlaylistManager.isLoadingOrExpanding( this ) == false )
		{
			int trackTypesResId = R.array.Radio85203_track_types;
			int trackFilesResId = R.array.Radio85203_track_files;
			playlistExpandable = Playlist.isExpandable( this, trackTypesResId, trackFilesResId );
			if( playlistExpandable )
			{
				// Load the saved playlist; it expires after 24 hours unless restoring track info.
				needRefreshAction = true;
				long timeToExpire = ( ! showingTrackInfo && ! restoringTrackInfo ) ? 86400000L : 0L;
				loadPlaylist( timeToExpire );
			}
			else
			{
				// Build the playlist from the app's resources.
				Playlist.PlaylistExpander iterator = new Playlist.PlaylistExpander( this );
				// The expander builds the list from parallel resource arrays of files, titles,
				// descriptions and types, with assets read from this folder.
				iterator.folder = "Radio85203/radio_playlist_395821_432666_85203";
				iterator = iterator.addTracks
						(
								this,
								trackFilesResId,
								R.array.Radio85203_track_titles,
								R.array.Radio85203_track_descriptions,
								trackTypesResId
						);
				iterator.source = PlaylistSource.AUTOMATIC;
				iterator.shuffleMode = getShuffleMode();
				iterator.repeatMode = RepeatMode.OFF;
				iterator.id = getClass().getName();
				playlist = iterator.build();
				setupRecycler();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the flags are still computed so the menu
			// shows the refresh action.
			if( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Radio85203_track_types, R.array.Radio85203_track_files );
			}
			// During an expansion the spinner is requested; showRefreshSpinner defers it until the
			// menu exists.
			if( Radio85203_PlaylistManager.isExpanding( this ) )
			{
				showRefreshSpinner();
			}
		}
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		// The cast assumes the window service is present; only the display is checked for null.
		Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if( display != null ){ lastRotation = display.getRotation(); }
		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarColors( -1 );
	}

	private boolean canWriteSettings()
	{
		// Below API 23 there is no runtime write settings permission, so the check passes.
		boolean result = true;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			result = Settings.System.canWrite( this );
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog( int dialogId )
	{
		// Dialog 2 shows the collected track info; dialog 3 is the progress dialog shown while it
		// is fetched. Both clear showingTrackInfo or cancel the fetch when dismissed.
		switch( dialogId )
		{
			case 2: // track info
			{
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new android.support.v7.app.AlertDialog.Builder( this )
								.setTitle( R.string.track_info_dialog_title )
								.setView( trackInfoView )
								.setPositiveButton
										(
												android.R.string.ok,
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick( DialogInterface arg0, int arg1 )
													{
														showingTrackInfo = false;
													}
												}
										)
								.setOnCancelListener
										(
												new DialogInterface.OnCancelListener()
												{
													@Override
													public void onCancel( DialogInterface arg0 )
													{
														showingTrackInfo = false;
													}
												}
										)
								.create();
			}
			case 3: // getting track info
			{
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener
						(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel( DialogInterface dialog )
									{
										// Cancelling stops the task and removes the dialog, so the
										// next showDialog(3) creates a fresh one and runs
										// onPrepareDialog again.
										if( loadTask != null )
										{
											loadTask.cancel( true );
											loadTask = null;
											pendingItem = null;
											removeDialog( 3 );
										}
									}
								}
						);
				return dialog;
			}
		}
		return super.onCreateDialog( dialogId );
	}
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		// When shown, share is forced onto the action bar with its icon; otherwise it is removed
		// from the menu.
		if( shareVisible )
		{
			MenuItem item = menu.findItem( R.id.share );
			if( item != null ) //noinspection WrongConstant
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( item != null ) //noinspection WrongConstant
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		// The refresh item is kept only for expandable lists. A spinner requested before the menu
		// existed is started now.
		if( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if( startProgressWhenReady )
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}
	@Override
	protected void onDestroy()
	{
		// Cancelling here keeps a late result from posting dialog work to a destroyed activity.
		if( loadTask != null )
		{
			loadTask.cancel( true );
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		boolean result = false;
		switch( id )
		{
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				result = true;
				break;
			}
			// The list position is saved before the expansion replaces the list.
			case R.id.refresh:
			{
				// Save the list position, then expand and load the list again.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if( playlist != null )
				{
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if( playlist != null )
				{
					setRepeatMode( RepeatMode.OFF, null );
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if( playlist != null )
				{
					setRepeatMode( RepeatMode.ONE_TRACK, null );
					result = true;
				}
				break;
			}
			case R.id.share:
			{
				String nowListening = "";
				// The share text prefers the service's now playing text plus the uri of a
				// non-asset track. Otherwise it uses the list's current item, and finally the
				// station name. Example: with no service track and no current index, the text
				// becomes listening_to with the station name.
				if( audioService != null && audioService.hasTrack() )
				{
					String nowListeningTitle = audioService.getNowPlayingText();
					if( nowListeningTitle != null && nowListeningTitle.length() > 0 &&
							! nowListeningTitle.equals( getString( R.string.no_track ) ) )
					{
						nowListening = getString( R.string.listening_to, nowListeningTitle );
					}
					AudioItem item2 = audioService.getCurrentItem();
					if( item2 != null && ! item2.isAsset() )
					{
						if( nowListening.length() > 0 ){ nowListening += " "; }
						nowListening += item2.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					nowListening = formatListeningText( playlist.getCurrentItem() );
				}
				if( nowListening.length() == 0 )
				{
					// Fall back to the station name
					nowListening = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
				}
				Intent playIntent = new Intent( Intent.ACTION_SEND );
				playIntent.setType( "text/plain" );
				playIntent.putExtra
						(
								Intent.EXTRA_TEXT,
								nowListening
						);
				startActivity( playIntent );
				result = true;
				break;
			}
			// The shuffle items leave result false, so after the mode is set the item also goes to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
			{
				result = false;
				setShuffleMode( ShuffleMode.SEQUENTIAL, null );
				break;
			}
			case R.id.shuffle_mode_on:
			{
				result = false;
				setShuffleMode( ShuffleMode.SHUFFLE, null );
				break;
			}
			case R.id.stop:
			{
				result = true;
				if( audioService != null )
				{
					Intent i = new Intent
											(
													audioService.getStopAction(),
													null,
													this,
													audioService.getClass()
											);
					startService( i );
				}
				break;
			}
		}
		// Unhandled items and the shuffle items fall through to the base class, whose answer is
		// returned.
		if( ! result )
		{
			if( super.onOptionsItemSelected( item ) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position and current track even if the process ends
		// while in the background.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog )
	{
		super.onPrepareDialog( dialogId, dialog );
		switch( dialogId )
		{
			case 2: // track info
			{
				// Each of the five sections shows its heading, divider and text only when the
				// value is non-empty, and hides all three otherwise.
				if( showingTrackInfo && trackInfoView != null )
				{
					TextView titleView = trackInfoView.findViewById( R.id.title_text );
					if( titleView != null )
					{
						// A missing or empty title shows the track_has_no_title string instead.
						titleView.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ? trackInfoTitle : getString( R.string.track_has_no_title ) );
					}
					// Set artist information, if any
					View headingView = trackInfoView.findViewById( R.id.artist_heading );
					View lineView = trackInfoView.findViewById( R.id.artist_line );
					TextView textView = trackInfoView.findViewById( R.id.artist_text );
					if( trackInfoArtist == null || trackInfoArtist.length() <= 0 )
					{
						// We have no data. Hide the title and all data, if any.
						if( headingView != null ){ headingView.setVisibility( View.GONE ); }
						if( lineView != null ){ lineView.setVisibility( View.GONE ); }
						if( textView != null ){ textView.setVisibility( View.GONE ); }
					}
					else
					{
						// We have data. Show the title and fill in the data.
						if( headingView != null ){ headingView.setVisibility( View.VISIBLE ); }
						if( lineView != null ){ lineView.setVisibility( View.VISIBLE ); }
						if( textView != null )
						{
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					// Set album information, if any
					headingView = trackInfoView.findViewById( R.id.album_heading );
					lineView = trackInfoView.findViewById( R.id.album_line );
					textView = trackInfoView.findViewById( R.id.album_text );
					if( trackInfoAlbum == null || trackInfoAlbum.length() <= 0 )
					{
						if( headingView != null ){ headingView.setVisibility( View.GONE ); }
						if( lineView != null ){ lineView.setVisibility( View.GONE ); }
						if( textView != null ){ textView.setVisibility( View.GONE ); }
					}
					else
					{
						if( headingView != null ){ headingView.setVisibility( View.VISIBLE ); }
						if( lineView != null ){ lineView.setVisibility( View.VISIBLE ); }
						if( textView != null )
						{
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					// Set Year information, if any
					headingView = trackInfoView.findViewById( R.id.year_heading );
					lineView = trackInfoView.findViewById( R.id.year_line );
					textView = trackInfoView.findViewById( R.id.year_text );
					if( trackInfoYear == null || trackInfoYear.length() <= 0 )
					{
						if( headingView != null ){ headingView.setVisibility( View.GONE ); }
						if( lineView != null ){ lineView.setVisibility( View.GONE ); }
						if( textView != null ){ textView.setVisibility( View.GONE ); }
					}
					else
					{
						if( headingView != null ){ headingView.setVisibility( View.VISIBLE ); }
						if( lineView != null ){ lineView.setVisibility( View.VISIBLE ); }
						if( textView != null )
						{
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					// Set Shoutcast information, if any
					headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
					lineView = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = trackInfoView.findViewById( R.id.shoutcast_text );
					if( trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0 )
					{
						if( headingView != null ){ headingView.setVisibility( View.GONE ); }
						if( lineView != null ){ lineView.setVisibility( View.GONE ); }
						if( textView != null ){ textView.setVisibility( View.GONE ); }
					}
					else
					{
						if( headingView != null ){ headingView.setVisibility( View.VISIBLE ); }
						if( lineView != null ){ lineView.setVisibility( View.VISIBLE ); }
						if( textView != null )
						{
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					// Set description information, if any
					headingView = trackInfoView.findViewById( R.id.description_heading );
					lineView = trackInfoView.findViewById( R.id.description_line );
					textView = trackInfoView.findViewById( R.id.description_text );
					if( trackInfoDescription == null || trackInfoDescription.length() <= 0 )
					{
						if( headingView != null ){ headingView.setVisibility( View.GONE ); }
						if( lineView != null ){ lineView.setVisibility( View.GONE ); }
						if( textView != null ){ textView.setVisibility( View.GONE ); }
					}
					else
					{
						if( headingView != null ){ headingView.setVisibility( View.VISIBLE ); }
						if( lineView != null ){ lineView.setVisibility( View.VISIBLE ); }
						if( textView != null )
						{
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );
							final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );
							if( scrollView != null )
							{
								// Restore the scroll position once the dialog is laid out
								scrollView.post
										(
												new Runnable()
												{
													@Override
													public void run()
													{
														scrollView.scrollTo( 0, trackInfoScrollY );
													}
												}
										);
							}
						}
					}
				}
				break;
			}
			case 3: // getting track info
			{
				// Copied into a final local so the callbacks keep the item even after the field is
				// cleared.
				final AudioItem item = pendingItem;
				if( item != null )
				{
					// Live streams use MetadataFetchTask unless the uri is the one last found
					// without metadata; other items use file metadata tasks.
					boolean isRemote = item.type.isLiveStream();
					if( isRemote )
					{
						if( isNewHtml( item.uri ) )
						{
							pendingItem = item;
							MetadataFetchTask.ResultListener executor = new MetadataFetchTask.ResultListener()
							{
								@Override
								public void onResult( StreamStatus result )
								{
									showTrackInfo( item, result );
								}
								@Override
								public void onError( String html, int errorCode )
								{
									// MetadataFetchTask follows an error with onResult( StreamStatus.empty() ),
									// which shows the title alone.
								}
							};
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask( executor );
							loadTask = metadataFetchTask;
							metadataFetchTask.execute( item.uri );
						}
						else
						{
							// This stream is known to have no track info.
							showTrackInfo( item, StreamStatus.empty() );
						}
					}
					else
					{
						pendingItem = item;
						// The result callback clears the request state at once, then posts the
						// dialog swap to the handler so the dialogs change on the main thread. A
						// null result gives empty album, artist and year.
						TrackInfoCallback executor = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo( final TrackInfo result )
							{
								loadTask = null;
								pendingItem = null;
								if( handler != null )
								{
									handler.post
											(
													new Runnable()
													{
														@Override
														public void run()
														{
															removeDialog( 3 );
															trackInfoTitle = item.title;
															trackInfoAlbum = ( result != null ) ? result.album : "";
															trackInfoArtist = ( result != null ) ? result.artist : "";
															trackInfoYear = ( result != null ) ? result.year : "";
															trackInfoShoutcast = "";
															trackInfoDescription = item.description;
															trackInfoScrollY = 0;
															showingTrackInfo = true;
															showDialog( 2 );
														}
													}
											);
								}
							}
						};
						// Assets are opened from the list's folder, or from the default folder
						// when there is no list. An empty folder leaves the bare name.
						if( item.isAsset() )
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask( executor );
							loadTask = assetInfoTask;
							try
							{
								String fileName = item.uri;
								String fileFolder = ( playlist != null ) ? playlist.folder : "Radio85203/radio_playlist_395821_432666_85203";
								if( fileFolder != null && ! "".equals( fileFolder ) )
								{
									fileName = fileFolder + "/" + fileName;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// descriptor; the catch then shows the title alone.
								assetInfoTask.execute( getAssets().openFd( fileName ) );
							}
							catch( IOException e )
							{
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if( handler != null )
								{
									handler.post
											(
													new Runnable()
													{
														@Override
														public void run()
														{
															removeDialog( 3 );
															showTrackInfo( item, StreamStatus.empty() );
														}
													}
											);
								}
							}
						}
						else // Not an asset, so it must be a URL
						{
							// Any other item is treated as a URL and read by UrlMetadataTask.
							UrlMetadataTask urlMetadataTask = new UrlMetadataTask( executor );
							loadTask = urlMetadataTask;
							urlMetadataTask.execute( item.uri );
						}
					}
				}
				else
				{
					// With no pending item, for example after recreation without one, the progress
					// dialog is simply removed.
					if( handler != null )
					{
						handler.post
								(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog( 3 );
											}
										}
								);
					}
				}
				break;
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] paramArrayOfInt )
	{
		// Request codes are the menu groups 1 to 3 passed by setSoundWithPermission. Group 3 maps
		// to sound type 4, the value getSoundTypeName expects for alarms.
		switch( requestCode )
		{
			case 1: // ringtone
			{
				if( paramArrayOfInt.length > 0 && paramArrayOfInt[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingPosition, 1 );
				}
				break;
			}
			case 2: // notification sound
			{
				if( paramArrayOfInt.length > 0 && paramArrayOfInt[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingPosition, 2 );
				}
				break;
			}
			case 3: // alarm sound
			{
				if( paramArrayOfInt.length > 0 && paramArrayOfInt[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingPosition, 4 );
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, paramArrayOfInt );
				break;
			}
		}
		// The pending request is cleared whatever the answer, so a denial leaves nothing behind.
		pendingType = -1;
		pendingPosition = -1;
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Lists built straight from resources need no reload after a restart.
		if( playlistExpandable == false ){ return; }
		AdManager.reset();
		// Reload the playlist if it was expanded or saved while we were away.
		PlaylistStatus status = Radio85203_PlaylistManager.readStatus( this );
		// An expansion finished while the activity was stopped is applied by expanding again. A
		// saved list is loaded with the 24 hour limit used in onCreate.
		if( status == PlaylistStatus.EXPANDED )
		{
			expandPlaylist();
		}
		else if( status == PlaylistStatus.SAVED )
		{
			loadPlaylist( 86400000L );
		}
	}
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );
		if( pendingItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		savedInstanceState.putString( "LastBad7Html", lastBadHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll position is read only while the dialog is showing; otherwise the last stored
		// value is saved.
		if( showingTrackInfo && trackInfoView != null )
		{
			View v = trackInfoView.findViewById( R.id.scrollview );
			if( v != null )
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		savedInstanceState.putString( "StatusText", statusText );
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is read again on every start, so changes made elsewhere apply
		// when the user returns.
		playerMode = PodcastPreferences.getPlayerType( this );
		if( ! serviceBound )
		{
			if( ! bindRequested )
			{
				bindRequested = true;
				// BIND_AUTO_CREATE creates the service if it is not running. The intent carries
				// the START action and the same player type the other intents use.
				Intent bindIntent = new Intent
						(
								"com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
								null,
								this,
								AudioService.class
						)
						.putExtra
								(
										"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",
										3
								);
				bindService( bindIntent, playerConnection, Context.BIND_AUTO_CREATE );
			}
		}
		// Each receiver field is null after onStop, so the receivers are registered once per
		// start.
		if( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver
						(
								audioServiceReceiver,
								intentFilter
						);
			}
		}
		if( ringtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver
						(
								ringtoneReceiver,
								intentFilter
						);
			}
		}
		if( playlistReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
			{
				localBroadcastManager.registerReceiver
						(
								playlistReceiver,
								intentFilter
						);
			}
		}
		// Set up play/pause/stop button state
		updatePlaybackUi();
	}
	// True unless the device reports that it has no phone radio
	private boolean isNonGsmPhone()
	{
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing telephony service counts as a phone, so the ringtone entry stays available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// The list is not saved while the manager is itself saving or expanding, so a second write
		// does not race it.
		if( playlistExpandable && ! Radio85203_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}
		if( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		if( serviceBound || bindRequested )
		{
			// Both flags are checked, so a bind still waiting for its connection is released as
			// well.
			unbindService( playerConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// The blink and the progress updates restart from onServiceConnected after the next bind.
		if( blinkTask != null && currentTimeView != null )
		{
			blinkTask.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
		if( currentTimeView != null )
		{
			currentTimeView.removeCallbacks( progressUpdater );
		}
		// Cached views are dropped so they are looked up again after restart. A null title view
		// also makes updatePlaybackUi set the title from the service.
		trackTitleView = null;
		progressBar = null;
		hideRefreshSpinner();
	}
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int accentColor )
	{
		// -1 means no swatch color; the controls keep their background and only the accent is
		// applied.
		if( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout musicControlsView = findViewById( R.id.music_controls );
			if( musicControlsView != null )
			{
				musicControlsView.setBackgroundColor( toolbarColor );
			}
		}
		applyToolbarColors( accentColor );
	}
	@Override
	protected void onUserLeaveHint(){}
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}
	// Colors the music controls; -1 takes the color from the toolbar theme.
	private void applyToolbarColors( int accentColor )
	{
		// -1 takes the text color of the toolbar theme; a theme id of 0 leaves the previous accent
		// in place. The accent is applied to the play, pause and stop icons and to the title and
		// time text.
		if( accentColor == -1 )
		{
			int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if( themeResId != 0 )
			{
				accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ) );
				toolbarAccentColor = accentColor;
			}
		}
		else
		{
			toolbarAccentColor = accentColor;
		}
		toolbarTextColor = toolbarAccentColor;
		int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if( themeResId != 0 )
		{
			// toolbarTextColor starts as the accent and becomes the theme's accent color when a
			// toolbar theme exists.
			toolbarTextColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, themeResId ), toolbarAccentColor );
		}
		ImageView imageView = findViewById( R.id.play );
		if( imageView != null ){ imageView.setColorFilter( toolbarAccentColor, PorterDuff.Mode.SRC_IN ); }
		imageView = findViewById( R.id.pause );
		if( imageView != null )
		{
			imageView.setColorFilter
					(
							toolbarAccentColor, PorterDuff.Mode.SRC_IN
					);
		}
		TextView textView = findViewById( R.id.track_title );
		if( textView != null ){ textView.setTextColor( toolbarAccentColor ); }
		textView = findViewById( R.id.time_current );
		if( textView != null ){ textView.setTextColor( toolbarAccentColor ); }
		imageView = findViewById( R.id.stop );
		if( imageView != null )
		{
			imageView.setColorFilter
					(
							toolbarAccentColor, PorterDuff.Mode.SRC_IN
					);
		}
	}
	private void setAsSound( int clickedItem, int type )
	{
		// Writing the sound file needs mounted external storage. Each failed check shows a toast
		// naming the sound type.
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if( playlist != null )
			{
				AudioItem audioItem = null;
				if( playlist.isValidIndex( clickedItem ) )
				{
					audioItem = playlist.getItem( clickedItem );
				}
				if( audioItem != null )
				{
					if( audioItem.type.isLiveStream() )
					{
						Toast.makeText
								(
										this,
										getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ),
										Toast.LENGTH_LONG
								)
								.show();
					}
					else
					{
						// A ringtone needs a phone radio; notification and alarm sounds do not.
						if( isNonGsmPhone() == false && type == 1 )
						{
							// No phone radio, so no ringtone.
							Toast.makeText
									(
											this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG
									)
									.show();
						}
						else
						{
							// SetRingtoneService receives the item, the list's folder and the type
							// (1, 2 or 4); its result comes back to SetRingtoneReceiver.
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", audioItem );
							intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
					}
				}
				else
				{
					Toast.makeText
								(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
								)
								.show();
				}
			}
			else
			{
				Toast.makeText
							(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
							)
							.show();
			}
		}
		else
		{
			Toast.makeText
					(
							this,
							getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ),
							Toast.LENGTH_LONG
					)
					.show();
		}
	}
	private void setCurrentTime( String itemTime )
	{
		// The time view is looked up lazily because the music controls come from a stub inflated
		// in onCreate.
		if( currentTimeView == null )
		{
			currentTimeView = findViewById( R.id.time_current );
		}
		if( currentTimeView != null )
		{
			currentTimeView.setText( itemTime );
		}
	}
	private void setShuffleMode( ShuffleMode shuffleMode, String message )
	{
		// The mode goes on the shown list, on the service's list when it is a different object,
		// and into the PLAYLIST_MODE preference that getShuffleMode reads first.
		if( playlist != null ){ playlist.shuffleMode = shuffleMode; }
		Playlist servicePlaylist;
		if( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if( servicePlaylist != null ){ servicePlaylist.shuffleMode = shuffleMode; }
		SharedPreferences preferences = getAppPreferences();
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}
	private void setRepeatMode( RepeatMode repeatMode, String message )
	{
		// The service changes its repeat mode through its own method; the shown list's field and
		// the REPEAT_MODE preference are updated as well.
		if( audioService != null ){ audioService.setRepeatMode( repeatMode ); }
		if( playlist != null ){ playlist.repeatMode = repeatMode; }
		SharedPreferences preferences = getAppPreferences();
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}
	private void showToast( String message )
	{
		if( message != null && message.length() > 0 )
		{
			// Reuse one toast so that messages replace each other
			if( toast == null )
			{
				// The toast is created with empty text and given each message through setText.
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}
	private void setSoundWithPermission( int permissionType, int clickedItem ){
		// The request is stored first, so the permission answer can resume it. permissionType
		// doubles as the request code.
		pendingType = permissionType;
		pendingPosition = clickedItem;
		if( ContextCompat.checkSelfPermission
				(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				)
				!= PackageManager.PERMISSION_GRANTED
		)
		{
			// When the platform wants a rationale, the user first sees
			// file_save_permission_request; OK requests the permission, while Cancel or dismissing
			// the dialog drops the request.
			if( ActivityCompat.shouldShowRequestPermissionRationale
					(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					)
			)
			{
				showConfirmDialog
						(
								getString( R.string.file_save_permission_request ),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick( DialogInterface dialog, int which )
									{
										switch( which )
										{
											case DialogInterface.BUTTON_POSITIVE:
											{
												ActivityCompat.requestPermissions
														(
																Radio85203.this,
																new String[]
																{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
																pendingType
														);
												break;
											}
											case DialogInterface.BUTTON_NEGATIVE:
											default:
											{
												pendingType = -1;
												pendingPosition = -1;
												break;
											}
										}
									}
								},
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel( DialogInterface dialog )
									{
										pendingType = -1;
										pendingPosition = -1;
									}
								}
						);
			}
			else
			{
				ActivityCompat.requestPermissions
						(
								this,
								new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								permissionType
						);
			}
		}
		else
		{
			// With storage permission already held the sound is set at once. Group 3 maps to sound
			// type 4.
			switch( permissionType )
			{
				case 1:
				{
					setAsSound( clickedItem, 1 );
					break;
				}
				case 2:
				{
					setAsSound( clickedItem, 2 );
					break;
				}
				case 3:
				{
					setAsSound( clickedItem, 4 );
					break;
				}
				default:
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}
	// Asks the user to allow this app to change system settings
	private void requestWriteSettingsPermission( int permissionType, int clickedItem )
	{
		// The request is stored, since the settings screen gives no result; onActivityResult reads
		// it back under request code 50.
		pendingType = permissionType;
		pendingPosition = clickedItem;
		showConfirmDialog
				(
						getString( R.string.write_settings_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Opens this package's page on the system screen for
										// modifying system settings.
										Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
										intent.setData( Uri.parse( "package:com.mivorio.dev432666.app395821.Salsa.radio" ) );
										startActivityForResult( intent, 50 );
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingType = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								pendingType = -1;
								pendingPosition = -1;
							}
						}
				);
	}
	// Loads the saved playlist, expanding it again when it is older than the given age.
	private void loadPlaylist( long timeToExpire )
	{
		// The max age travels with the request as MAX_AGE_MILLISECS; PlaylistManagerReceiver
		// handles the manager's answer.
		String fileName = "Radio85203_playlist.json";
		Intent intent = new Intent
								(
										"com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.action.LOAD",
										null,
										this,
										Radio85203_PlaylistManager.class
								)
								.putExtra
								(
									"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
									fileName
								)
								.putExtra
											(
												"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
												timeToExpire
											);
		startService( intent );
	}
	private void savePlaylist()
	{
		// The SAVE intent carries only the file name; the list itself reaches the manager through
		// setCurrentPlaylist before the service starts.
		String fileName = "Radio85203_playlist.json";
		Intent intent = new Intent
								(
										"com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.action.SAVE",
										null,
										this,
										Radio85203_PlaylistManager.class
								)
								.putExtra
									(
										"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
										fileName
									);
		Radio85203_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}
	private void playTrack( int listIndex )
	{
		// The list's index moves even when no service is connected, so the row is selected and
		// plays later.
		if( playlist != null )
		{
			playlist.setCurrentIndex( listIndex );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if( adapter != null )
		{
			// The item is read from the adapter, so a row outside the adapter's list yields null
			// and nothing is sent.
			audioItem = (AudioItem) adapter.getItem( listIndex );
		}
		else
		{
			audioItem = null;
		}
		if( audioItem != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			Intent i = new Intent
									(
											audioService.getPlayAction(),
											null,
											this,
											audioService.getClass()
									)
									.putExtra
											(
													"com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
													listIndex
											);
			startService( i );
			// Clearing the title view makes updatePlaybackUi fetch the new track's title.
			trackTitleView = null;
			if( serviceBound == false )
			{
				bindRequested = true;
				// Binding with the play intent reconnects, and onServiceConnected then refreshes
				// the controls.
				bindService( i, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				// Service is already bound. Make sure controls and state are reset
				updatePlaybackUi();
			}
		}
	}
	private void setTrackTitle( String title )
	{
		// The text is stored even when no title view exists yet, so it can be saved and shown
		// later.
		statusText = title;
		if( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share one listener, which tells them apart by the which value; a cancel
		// goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}
	void showTrackInfo( final AudioItem item, final StreamStatus info )
	{
		// The request state is cleared before posting, so an instance state saved in between holds
		// no pending fetch.
		loadTask = null;
		pendingItem = null;
		if( handler != null )
		{
			handler.post
					(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog( 3 );

									String shoutcastText;
									// With metadata the song title goes two line breaks under the
									// station title. Example: Jazz FM and Tune give Jazz FM, a
									// blank line, then Tune. The stream lines show online or
									// offline status, listeners, peak, maximum and bitrate.
									if( info != null && info != StreamStatus.empty() )
									{
										String newline = System.getProperty( "line.separator" );
										trackInfoTitle = ( info.getSongTitle().length() > 0 )
												? item.title + newline + newline + info.getSongTitle()
												: item.title;
										shoutcastText = getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
												+ newline
												+ getString
														(
																R.string.metadata_current_listeners,
																info.currentListeners,
																info.uniqueListeners
														)
												+ newline
												+ getString
														(
																R.string.metadata_peak_listeners,
																info.peakListeners
														)
												+ newline
												+ getString
														(
																R.string.metadata_max_listeners,
																info.maxListeners
														)
												+ newline
												+ getString
														(
																R.string.metadata_bitrate,
																info.bitrate
														);
									}
									else
									{
										// No metadata; show only the title.
										trackInfoTitle = item.title;
										shoutcastText = "";
									}
									trackInfoShoutcast = shoutcastText;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog( 2 );
									// A live stream that gave no metadata is remembered, so
									// isNewHtml skips the network lookup on the next request for
									// it.
									if( ( info == null || info == StreamStatus.empty() ) && item.type.isLiveStream() ){ lastBadHtml = item.uri; }
								}
							}
					);
		}
	}
	/**
	 * Clears the track info fields before a new track's values are set.
	 */
	void resetTrackInfo()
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
	 * The display now shows a finished lookup: clears the task and item, so the request is
	 * neither saved in the instance state nor cancelled by the progress dialog.
	 */
	void refreshTrackInfoDisplay()
	{
		loadTask = null;
		pendingItem = null;
	}
	// True if the URL is not the one last found to have no track info.
	private boolean isNewHtml( String url )
	{
		// A null url counts as not new, so no fetch is started for it.
		boolean result = false;
		if( url != null && ! url.equals( lastBadHtml ) ) result = true;
		return result;
	}
	private String getSoundTypeName( int type ){
		int resId;
		// Only 1, 2 and 4 are valid; any other value, including a menu group of 3, throws
		// IllegalArgumentException.
		switch( type )
		{
			case 1:
			{
				resId = R.string.ringtone;
				break;
			}
			case 2:
			{
				resId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}
		return getString( resId );
	}
	private static String getEventName()
	{
		// Returns radio_event.
		return "Radio".toLowerCase() + "_event";
	}
	private void expandPlaylist()
	{
		// The application context keeps the request from holding this activity.
		Intent intent = new Intent
								(
										"com.mivorio.dev432666.app395821.Salsa.radio.Radio85203.PlaylistManager.action.EXPAND",
										null,
										this.getApplicationContext(),
										Radio85203_PlaylistManager.class
								);
		// The expander gets only folder, modes and id, with no tracks; the manager adds tracks
		// from the resource arrays in the intent and saves the result to the same file.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		playlistExpander.folder = "Radio85203/radio_playlist_395821_432666_85203";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio85203_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
		intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85203_track_files );
		intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85203_track_titles );
		intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85203_track_descriptions );
		intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85203_track_types );
		String fileName = "Radio85203_playlist.json";
		intent.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", fileName )
				.putExtra( "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		// The spinner runs until PLAYLIST_EXPANDED or an expansion error.
		showRefreshSpinner();
	}
	private void showRefreshSpinner()
	{
		// Without the menu item the request is recorded, and onCreateOptionsMenu starts the
		// spinner when it builds the menu.
		if( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			startProgressWhenReady = false;
		}
		else
		{
			// The menu is not ready yet; start the spinner once it is
			startProgressWhenReady = true;
		}
	}
	private void hideRefreshSpinner()
	{
		if( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		}
		// The deferred request is cleared too, so a menu built later does not start a spinner
		// already finished.
		startProgressWhenReady = false;
	}
	private void updatePlaybackUi()
	{
		// Does nothing while the service is missing or plays another list.
		if( audioService != null && isPlayingPlaylist() )
		{
			if( audioService.hasTrack() )
			{
				// The title is set only when the view is not cached, so a status message already
				// showing is not overwritten.
				if( trackTitleView == null ){ setTrackTitle( audioService.getNowPlayingText() ); }
				int currentTime = audioService.getPosition();
				String timeDisplay;
				if( currentTime != -1 ) { timeDisplay = TimeFormatter.format( currentTime ); }
				else { timeDisplay = "0:00"; }
				setCurrentTime( timeDisplay );
				if( audioService.isPlaying() )
				{
					if( currentTimeView != null )
					{
						// Removing before posting keeps a single update chain even when this runs
						// many times.
						currentTimeView.removeCallbacks( progressUpdater );
						currentTimeView.postDelayed( progressUpdater, 1000 );
					}
				}
			}
			else
			{
				setCurrentTime( "0:00" );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}
	// Shows the pause button while our playlist plays, the play button otherwise
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		// The pause button shows only when this list is the service's and it is playing; otherwise
		// play shows. Preparing is passed as playing by the receiver.
		boolean showPause = isPlaying && isPlayingPlaylist();
		if( playButton == null ){ playButton = findViewById( R.id.play ); }
		if( playButton != null )
		{
			if( showPause )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if( pauseButton == null ){ pauseButton = (ImageButton) findViewById( R.id.pause ); }
		if( pauseButton != null )
		{
			if( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
}
