/*
 * Runs the radio screen: a RecyclerView of playlist tracks, play, pause and stop controls, a time
 * readout and a now-playing line, all driven by a bound AudioService. The playlist is either built
 * directly from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved
 * by Radio73408_PlaylistManager, which hands it back through its static loaded-playlist slot and a
 * local broadcast that PlaylistManagerReceiver handles. onStart binds the service and registers
 * three receivers, and onStop undoes both, so service broadcasts reach the screen only while it is
 * started; AudioServiceReceiver ignores them unless the service is playing this activity's
 * playlist. Row context menus lead to track info dialogs filled by background tasks, sharing,
 * cache downloads, or setting a track as ringtone, notification or alarm sound, which goes through
 * write-settings and storage permission steps while the choice waits in permissionRequestCode and
 * pendingTrackIndex.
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

public class Radio73408 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request codes for the storage permission. The values 1, 2 and 3 are also the context menu
	 * group ids added in onCreateItemContextMenu and the type argument of saveWithPermission, so
	 * the three uses must keep the same numbers.
	 */
	private static final int PERM_WRITE_EXTERNAL_STORAGE_RINGTONE_REQ = 1;
	private static final int PERM_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQ = 2;
	private static final int PERM_WRITE_EXTERNAL_STORAGE_ALARM_REQ = 3;
	/**
	 * Request code for the system write-settings screen; its result comes back to
	 * onActivityResult.
	 */
	private static final int PERM_WRITE_SETTINGS_REQ = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;


	/**
	 * Returns radio_event; the callers in this class discard the value.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Name of the SharedPreferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys. It is
	 * separate from getPreferences, which savePlaybackState and updateRecycler use for the list
	 * position.
	 */
	final static String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity";

	private static boolean featureEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate replaces it with StationNames.getDefaultStationId; the share actions
	 * fall back to this station's name when a track gives no text.
	 */
	int stationId = -1;

	/**
	 * A ringtone, notification or alarm choice (1, 2 or 3) and the playlist position waiting on a
	 * permission dialog or the settings screen. A value of -1 in both means nothing is pending.
	 * onActivityResult, onRequestPermissionsResult and the dialog listeners read or reset them.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in onStart by PodcastPreferences.getPlayerType.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private CacheLoader cacheHandle;
	private CacheSyncTask cacheRefreshTask;

	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * progressPending means the refresh animation was requested before the refresh menu item
	 * existed, and onCreateOptionsMenu starts it later. refreshPending keeps the refresh item in
	 * the menu, and playlistExpandable marks a playlist that comes from the manager service. All
	 * three survive recreation through the instance state.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected and updateRecycler start track 0 and then clear it; onCreate
	 * resets it to false.
	 */
	private boolean needsPlaylistLoad;
	private boolean configChanging;
	private int toolbarColor;
	private int themeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are clear, and onStop unbinds if either is set and
	 * clears both, so at most one bind from onStart is outstanding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the ringtone, notification and alarm context menu items; onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private TextView timeView;
	private TextView titleView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Phase of the paused-time blink: when true, the next tick makes the time view visible.
	 */
	private boolean titleBlinkOn = false;

	private Playlist playlist;


	/**
	 * Tied to the looper of the thread that constructs the activity; task callbacks post dialog
	 * work through it.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService cacheService;
	boolean cacheBound;

	/**
	 * Playlist position from the AutoPlayTrack intent extra, or -1. onServiceConnected or
	 * updateRecycler consumes it once and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation read at the end of onCreate.
	 */
	int lastRotation = -1;

	/**
	 * Contents and scroll offset of the track info dialog, saved and restored with the instance
	 * state so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog's lookup
	 * runs, is saved as GettingTrackInfo, and is cleared when the lookup ends or is cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose metadata fetch gave no data; isNewHtml refuses a new fetch
	 * for it. It is volatile because a task callback writes it.
	 */
	volatile String lastBadHtml;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service instance from the binder. The result may be null, so the code
			// below checks audioService before each use.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			hidesSeekBar();
			// The controls and the blink state follow the service first, before any playlist is
			// handed over.
			refreshPlayerState();
			if (audioService != null) {
				if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinking();
			}

			// If the service already holds a non-empty playlist that isSameAs this one, the
			// activity adopts the service's instance and passes it to the adapter, so both share
			// one current index. A different non-empty playlist stays in the service untouched. An
			// empty or missing one is replaced with this activity's playlist.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();

				if (p != null && p.size() != 0) {
					if (!playlist.isSameAs(p)) {
					} else {
						playlist = p;
						// Every hand-over in this class sets playerType to 3, the same value sent
						// as the PLAYER_TYPE extra in onStart.
						audioService.playerType = 3;
						// usesAudioCache returns false, so this switches auto-play off.
						audioService.setAutoPlay(usesAudioCache());
						usesAudioCache();

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}

				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(usesAudioCache());
				}
				usesAudioCache();

				// A pending auto-play track takes priority over needsPlaylistLoad. Each is
				// consumed once, and the method returns right after playback starts.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistLoad = false;
					return;
				}

				if (needsPlaylistLoad) {
					playTrack(0);
					needsPlaylistLoad = false;
					return;
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Points the cache service at audio_cache.dat, then passes Radio73408_cache.dat to
			// mergeAndDelete.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio73408_cache.dat");
			usesAudioCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its reference; isCachedFileAvailable and the context menu actions
			// test cacheService, not cacheBound.
			cacheBound = false;
			cacheHandle = null;
			usesAudioCache();
		}
	};

	// Toggles the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(  new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (titleBlinkOn)
					timeView.setVisibility(View.VISIBLE);

				else
					timeView.setVisibility(View.INVISIBLE);

				titleBlinkOn = !titleBlinkOn;
			}

		}
	}  );

	private String statusText;

	/**
	 * Reads the service position, updates the seek bar when there is one and the time text, and
	 * reposts itself every 1000 ms only while the service is playing, so it stops by itself on
	 * pause or stop. refreshPlayerState starts it and onStop removes it from both views. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(formatTime(seekPosition));

					} else{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					hidesSeekBar();
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(formatTime(seekPosition));
					} else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};


	/**
	 * Builds share text from item metadata and wraps it in the listening_to string. For
	 * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and album
	 * "B" alone gives "Song (B)". A link item appends its uri after a space. Without a title the
	 * uri alone is used; a null item, or one without title and uri, gives "".
	 */
	private String describeItem(AudioItem item) {
		String describedTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else
						title += year;
					title += ")";
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				describedTitle = title;

			} else {
				String source = item.uri;
				if (source != null && source.length() > 0)
					describedTitle = item.uri;
				else
					describedTitle = "";
			}
		}

		if (describedTitle.length() == 0)
			return "";

		return getString(R.string.listening_to, describedTitle);

	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Fixed feature flags: hidesSeekBar and showsNowPlayingText return true, and usesAudioCache
	 * and showsDownloads return false. Calls that drop the result do nothing; only
	 * usesAudioCache's false reaches setAutoPlay.
	 */
	private static boolean hidesSeekBar() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean usesAudioCache() {
		return false;
	}

	private static boolean showsDownloads() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at
	 * cacheService.getFilePath(fileName) exists on storage.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Blinking can leave the time view invisible, so stopping also forces it visible. Nothing
	 * happens if timeView has not been looked up yet.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Looks the seek bar up again after onStop has cleared it, then zeroes it and the time text.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}


	/**
	 * Cache broadcasts only call usesAudioCache, which returns false.
	 */
	public class AudioCacheServiceReceiver  extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			usesAudioCache();
		}
	}


	/**
	 * Handles the service's local broadcasts registered in onStart. Every action is dropped unless
	 * the service's playlist isSameAs this activity's, so playback started from another screen
	 * leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (! isPlayingPlaylist())
				return;

			if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be an exact PlaybackState name. Enum.valueOf throws on null
				// or on an unknown name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateText);
				switch (playerState) {


					// Preparing shows the service's now-playing text, switches to the pause button
					// and zeroes the position.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// Stopped resets the position and the buttons, and blanks the title unless it
					// already shows the no_track text.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playing calls refreshPlayerState, which restarts the once-a-second progress
					// poll.
					case Playing:
						showsDownloads();
						hidesSeekBar();
						refreshPlayerState();
						updatePlayButtons(true);
						stopBlinking();
						break;

					// Paused makes the time blink until the next Preparing, Stopped or Playing
					// state.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;

				}
				// Every state change redraws all rows so the adapter can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// Position updates carry SEEK_POSITION, which reads as 0 when the extra is
				// missing.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
				} else {
					hidesSeekBar();
					int seekPosition = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(seekPosition));
				}
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track, as the Stopped case
				// does.
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && ! statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(intentAction)) {
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(intentAction)) {
				// The error text replaces the title; if the extra is missing, the title is left as
				// it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}

		}
	}

	/**
	 * Registered for the ringtone service's success and error actions; neither branch acts.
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
	 * Handles the manager service's results. The playlist does not travel in the intent; it is
	 * read from Radio73408_PlaylistManager.getLoadedPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service has no playlist or holds one that isSameAs the current
				// one; only then is the loaded playlist set on the service below. It stays false
				// when there is no service, so the later audioService calls are skipped.
				boolean playlistChanged = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(Radio73408.this.playlist))
						playlistChanged = true;
				}

				// Repeat and shuffle are read before the playlist is replaced (shuffle may come
				// from preferences), then copied onto the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio73408_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					applyLoadedPlaylist(loadedPlaylist);

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateRecycler();
					// Saves right after loading so the file holds the current modes; savePlaylist
					// republishes the playlist through setLoadedPlaylist before asking the manager
					// to save.
					savePlaylist();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					showsDownloads();
					hidesSeekBar();
					refreshPlayerState();

					if (audioService != null) {
						if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
					usesAudioCache();
				}
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// animation stops whether or not a playlist came back.
				boolean playlistChanged = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(Radio73408.this.playlist))
						playlistChanged = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio73408_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					applyLoadedPlaylist(loadedPlaylist);

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateRecycler();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					usesAudioCache();
				}

				stopRefreshAnimation();
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must be a PlaylistStatus name, since valueOf throws on anything else.
				// Only an expanding failure needs action: stopping the refresh animation.
				String status = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}

				}
			}


		}

	}


	/**
	 * Created and registered in onStart, then unregistered and nulled in onStop; the null checks
	 * ensure each receiver is registered once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Radio73408.PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu. Group ids 1, 2, 3, 4 and 6 select the action in onContextItemSelected,
	 * and the item id carries the playlist position. An invalid position adds nothing; a null
	 * track gets a generic header and no track info item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone item also needs telephony; see hasPhone.
			if (ringtoneAllowed && hasPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Return from the write-settings screen. If access is now granted and a choice is pending, it
	 * continues through saveWithPermission; if access is still missing, the pending choice is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERM_WRITE_SETTINGS_REQ) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					saveWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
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
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this activity's playlist to the service and starts at the playlist's
			// current index, or at 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

		} else if (id == R.id.prev) {
			// Prev and next go through the service only when it is playing this playlist.
			// Otherwise they only move the playlist's own cursor and redraw the rows, without
			// starting playback.
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		} else if (id == R.id.next) {
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {

				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL,
			// including a null from getShuffleMode, switches it back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio73408_activity_title);

		// The controls come from a ViewStub inflated with radio_controls. An inflated id of -1
		// (View.NO_ID) keeps the id set in that layout. The button lookups below depend on this
		// inflation.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View boundView = stub.inflate();
			if (boundView == null)
				stub.setVisibility(View.GONE);
		}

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

		// Used without a null check, so the layout must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getDefaultStationId(this);

		// Set when a track info lookup was running when the activity was recreated.
		boolean showingTrackInfoSaved = false;

		// Restores what onSaveInstanceState wrote; the keys, including LastBad7Html, must match
		// the ones used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingTrackInfoSaved = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation does not restart a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistLoad = false;
		// When the manager service is idle, the playlist is started here. When it is busy, the
		// result broadcast fills the playlist in later.
		if (! Radio73408_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio73408_track_types, R.array.Radio73408_track_files);

			if (playlistExpandable) {
				refreshPending = true;

				// One day in milliseconds (24 × 60 × 60 × 1000), as in onRestart. Zero is passed
				// instead while a track info dialog or lookup is being restored.
				long maxAge = 86400000;

				if (showingTrackInfo || showingTrackInfoSaved)
					maxAge = 0;

				loadPlaylist(maxAge);

			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio73408/radio_playlist_395821_432666_73408";
				expander = expander.addTracks(this, R.array.Radio73408_track_files, R.array.Radio73408_track_titles,
						R.array.Radio73408_track_descriptions, R.array.Radio73408_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				updateRecycler();
			}
		}

		else {
			// While the manager is busy, a fresh launch works out whether the refresh item belongs
			// in the menu; after recreation the saved flags already hold that answer.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio73408_track_types,  R.array.Radio73408_track_files);
				refreshPending = playlistExpandable;
			}
			// Shows the refresh animation for an expansion started earlier. startRefreshAnimation
			// defers it through progressPending until the menu exists.
			if (Radio73408_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio73408_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * For managed dialogs, the track info view is inflated once per dialog instance and kept in
	 * trackInfoView for onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// restored after recreation.
							@Override
							public void onClick(DialogInterface dialog, int which) {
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

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and drops the item.
				// removeDialog discards the managed instance so the next request builds a new one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);


		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shareVisible, the share item is pinned to the action bar with its icon; otherwise
		// it is removed.
		if (shareVisible) {
			MenuItem sharedButton = menu.findItem(R.id.share);
			if (sharedButton != null) {
				sharedButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (sharedButton != null) {
					sharedButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sharedButton.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when refreshPending. Its reference lets
		// startRefreshAnimation expand the action view, and a request made before the menu existed
		// is carried out here.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();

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




	/**
	 * Called by the base class; loads the content ad into the same layout onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}


	/**
	 * Cancels a running track info task so its callback does not act on a destroyed activity, then
	 * drops the service reference.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled;
		switch (item.getItemId()) {
			// Shuffle items change the mode but report the item as unhandled, so the base class
			// also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			// Repeat items count as handled only when there is a playlist to change.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				} else
					itemHandled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				} else
					itemHandled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				} else
					itemHandled = false;
				break;
			// Refresh saves the list position and current track, then re-expands the playlist from
			// the resource arrays.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				itemHandled = true;
				break;
			// Share text, by priority. If the service has a track: listening_to with its
			// now-playing text, plus a shareable uri. Otherwise: describeItem of this playlist's
			// current item. Failing both: listening_to with the station name. Now-playing text
			// equal to no_track is skipped, so the uri alone may remain.
			case R.id.share:

				String stationTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						stationTitle = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUrl()) {
						if (stationTitle.length() > 0)
							stationTitle += " ";
						stationTitle += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					stationTitle = describeItem(playlist.getCurrentItem());
				}

				if (stationTitle.length() == 0)
					stationTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, stationTitle);

				sendIntent.setType("text/plain");

				startActivity(sendIntent);
				itemHandled = true;
				break;
			default:
				itemHandled = false;
				break;
		}

		// Unhandled items go to the base class, and its answer is returned.
		if (itemHandled)
			return true;
		else if (super.onOptionsItemSelected(item))
			return true;
		else {
			return false;
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AudioItem audioItem;
		// The item id is the playlist position; -1 goes to the base class.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);


		// Group ids choose the action. A break leaves the switch and still returns true at the
		// end, so a disallowed or impossible action is consumed without effect.
		switch (item.getGroupId()) {

			// Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
			// write-settings access the storage permission step follows at once; without it, the
			// user is sent to the settings screen first.
			case 1:
				if (! this.ringtoneAllowed)
					break;
				if (this.canWriteSettings())
					this.saveWithPermission(1, position);
				else
					this.requestWriteSettings(1, position);
				return true;
			case 2:
				if (! this.notificationAllowed)
					break;
				if (this.canWriteSettings())
					this.saveWithPermission(2, position);
				else
					this.requestWriteSettings(2, position);
				return true;
			case 3:
				if (! this.alarmAllowed)
					break;
				if (this.canWriteSettings())
					this.saveWithPermission(3, position);
				else
					this.requestWriteSettings(3, position);
				return true;
			// Shares one row: its describeItem text, or the station name when the item yields no
			// text.
			case 4: {
				if (! this.shareAllowed)
					break;
				Intent intent = null;
				if (playlist == null)
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				else {
					AudioItem track = playlist.getItem(position);
					if (track == null)
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					else {
						String titleToSend = describeItem(track);
						if (titleToSend.length() == 0)
							titleToSend = getString(R.string.listening_to, StationNames.getName(this, stationId));

						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", titleToSend);
					}
				}
				if (intent != null)
					startActivity(intent);
				return true;
			}

			// Track info stores the item and shows the progress dialog. onPrepareDialog then
			// starts the lookup that suits the item's type.
			case 6:
				if (playlist == null)
					return true;
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream())
					{

						trackInfoItem = audioItem;
						showDialog(Radio73408.DIALOG_GETTING_TRACK_INFO);

					} else {
						trackInfoItem = audioItem;
						showDialog(Radio73408.DIALOG_GETTING_TRACK_INFO);
					}
					return true;

				} else {
					return true;
				}

			// Pause (16) and stop (17) apply only to the row the service is currently playing from
			// this playlist.
			case 16:
				if (audioService == null || playlist == null || ! playlist.isSameAs(audioService.getPlaylist()) ||
						! playlist.isCurrentIndex(position))
					break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			case 17:
				if (audioService == null || playlist == null || ! playlist.isSameAs(audioService.getPlaylist()) ||
						! playlist.isCurrentIndex(position))
					break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Deletes the row's cached file through the bound cache service or, when it is
			// unbound, with a DELETE intent to AudioCacheService.
			case 19:
				if (playlist == null)
					break;
				audioItem = playlist.getItem(position);
				if (audioItem == null)
					break;
				if (cacheService != null) {
					cacheService.deleteCachedFile(audioItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
					startService(cacheIntent);
				}
				return true;
			// Download, then play. The play intent for AudioService carries the track index,
			// playlist id, manager prefix, title and a PendingIntent that reloads
			// Radio73408_playlist.json. It is wrapped in a PendingIntent and handed to the cache
			// service with the download request.
			case 11:
				if (playlist == null)
					break;
				audioItem = playlist.getItem(position);
				if (audioItem == null || ! audioItem.isDownloadable() || audioItem.type.isLiveStream())
					break;

				// Separate IdGenerator request codes keep these PendingIntents apart; with flags
				// 0, a matching existing PendingIntent would be returned with its old extras.
				int requestCode = IdGenerator.next();

				Playlist thisPlaylist = playlist;
				String title = audioItem.title;
				Intent autoplayIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
				autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
				autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
				if (thisPlaylist != null)
					autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", thisPlaylist.id);

				autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73408_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty())
					autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
				Intent loadIntent = Radio73408_PlaylistManager.createLoadIntent(this, "Radio73408_playlist.json");
				autoplayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));


				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

				if (pendingIntent != null) {
					if (cacheService != null)
						cacheService.startDownload(audioItem.uri, false, true, pendingIntent);

					else {
						Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),  AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(cacheIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Download only: like group 11 but without auto-play. Live streams and
			// non-downloadable items are refused.
			case 12:
				if (playlist == null)
					break;
				audioItem = playlist.getItem(position);
				if (audioItem == null || ! audioItem.isDownloadable() || audioItem.type.isLiveStream())
					break;
				if (cacheService != null) {
					cacheService.download(audioItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			// Needs the bound cache service; without it the selection is consumed with no action.
			case 13:
				if (playlist == null || cacheService == null)
					break;
				audioItem = playlist.getItem(position);
				if (audioItem == null)
					break;
				cacheService.cancelDownload(audioItem.uri);
				return true;

			// Progress reset. For the row now playing, playback stops first, and the cached
			// progress for the row's uri is set back to 0 when a cache service is bound. For other
			// rows, only that progress reset happens, and only with a cache service.
			case 18:
				if (audioService == null || playlist == null)
					break;

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(position), 0);
				}
				else if (cacheService != null)
					cacheService.setProgress(playlist.getUri(position), 0);
				else
					break;

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}




	/**
	 * Codes 1 to 3 start the ringtone service for pendingTrackIndex when the permission is
	 * granted. The pending choice is cleared after any result, including codes the base class
	 * handles.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERM_WRITE_EXTERNAL_STORAGE_RINGTONE_REQ: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERM_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQ: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERM_WRITE_EXTERNAL_STORAGE_ALARM_REQ: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}


	/**
	 * Saves the list position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePlaybackState();
		configChanging = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the track info view from the trackInfo fields. The title falls back to
		// track_has_no_title, and for each other section the heading, line and text are hidden
		// when its field is empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out. It
						// restores trackInfoScrollY, which onSaveInstanceState saves and new info
						// resets to 0.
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
				}

				return;
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the lookup for trackInfoItem. With no item, as after a cancelled request, the
			// progress dialog is removed on the next handler turn instead.
			final AudioItem trackToGetInfoFor = trackInfoItem;
			if (trackToGetInfoFor != null) {

				// For live streams, a uri that last gave no data is not fetched again; empty info
				// is shown at once.
				if (trackToGetInfoFor.type.isLiveStream()) {

					if (! isNewHtml(trackToGetInfoFor.uri)) {
						showTrackInfo(trackToGetInfoFor, StreamStatus.empty());
						return;
					}

					trackInfoItem = trackToGetInfoFor;

					MetadataFetchTask.ResultListener metadataFetchCallback =
							new MetadataFetchTask.ResultListener() {
								@Override
								public void onResult(StreamStatus info) {
									// A null result or the StreamStatus.empty() instance (compared
									// by reference) records the uri in lastBadHtml, so isNewHtml
									// skips that uri next time.
									if (info == null || info == StreamStatus.empty())
										lastBadHtml = trackToGetInfoFor.uri;
									showTrackInfo(trackToGetInfoFor, info);
								}

								@Override
								public void onError(String html, int errorCode) {
									// onResult(StreamStatus.empty()) follows and marks the url.
								}
							};

					MetadataFetchTask fetchTask = new MetadataFetchTask(metadataFetchCallback);
					trackInfoTask = fetchTask;
					fetchTask.execute(new String[] {trackToGetInfoFor.uri});

				} else {

					// Other items use a TrackInfoTask: an AssetInfoTask for a bundled asset, or a
					// UrlMetadataTask for the uri. Both callbacks end in showTrackInfo, with empty
					// info when none is available.
					trackInfoItem = trackToGetInfoFor;

					TrackInfoTask.Callback feedItemInfoCallback =
							new TrackInfoTask.Callback() {
								@Override
								public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
									Radio73408.this.showTrackInfo(trackToGetInfoFor, info);
								}

								@Override
								public void trackInfoNotAvailable(AudioItem audioItem) {
									Radio73408.this.showTrackInfo(trackToGetInfoFor, StreamStatus.empty());
								}
							};

					if (trackToGetInfoFor.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackToGetInfoFor, feedItemInfoCallback);
						trackInfoTask = assetTask;
						try {
							String path = trackToGetInfoFor.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// music and uri a.mp3 open music/a.mp3; a null or empty folder leaves
							// the uri as it is.
							final String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && ! "".equals(folderName))
								path = folderName + "/" + path;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// A missing asset still closes the progress dialog and shows the info
							// dialog with empty info, posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackToGetInfoFor, StreamStatus.empty());
									}
								} );
							}
							return;
						}
					}

					UrlMetadataTask remoteTask = new UrlMetadataTask(trackToGetInfoFor, feedItemInfoCallback);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] {trackToGetInfoFor.uri});
				}
			}

			else {
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
				}
			}



		}
	}


	/**
	 * For a manager-backed playlist, re-reads the manager's saved status. EXPANDED expands again,
	 * SAVED reloads with a one-day maximum age, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio73408_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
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



	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The item is written only while a lookup is running, and onCreate treats its presence as a
	 * lookup to resume.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is absent and onCreate reads 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();


		streamType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed. serviceBinding prevents a second bind
		// before the connection arrives.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters and nulls it.
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");

			audioIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");

			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
		}



		// Shows the current state right away when audioService is still set from an earlier
		// connection.
		refreshPlayerState();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Saves a manager-backed playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && ! Radio73408_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds only if bound or a bind is pending; unbinding a connection that was never bound throws.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		if (timeView != null)
			timeView.removeCallbacks(progressRunnable);
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		// onServiceConnected starts the blinking again after the next start when still paused.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (timeView != null)
			timeView.setVisibility(View.VISIBLE);

		// Clearing titleView makes the next refreshPlayerState rewrite the now-playing text, and
		// both views are looked up again when next needed.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}


	/**
	 * A primary color of -1 leaves the controls background unchanged. The secondary color goes to
	 * applyThemeColor, where -1 means using the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}



	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	/**
	 * True when the service's playlist isSameAs this activity's; false while either is missing.
	 * This check gates the receiver and most control actions.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist()))
				return true;

			else
				return false;
		} else
			return false;



	}


	/**
	 * Moves the playlist cursor, then takes the item from the adapter, so updateRecycler must
	 * already have set one. With no item or no service it stops there, leaving the cursor moved.
	 * Otherwise the service gets this playlist with auto-play off and a play action with
	 * TRACK_INDEX; titleView is cleared so the title gets rewritten, and the service is bound if
	 * no connection exists yet.
	 */
	private void playTrack(int itemPosition ) {

		if (playlist != null)
			playlist.setCurrentIndex(itemPosition);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem itemToPlay = null;
		if (adapter != null) {
			itemToPlay = (AudioItem)adapter.getItem(itemPosition);

		}

		if (itemToPlay == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", itemPosition);
		startService(intent);

		titleView = null;

		if (! serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerState();
		}

	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) plus the playlist's player
	 * state name and current index. commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		if (this.layoutManager == null)
			return;
		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;

		// getPreferences(Context.MODE_PRIVATE) is private to this activity. updateRecycler reads listIndex back to
		// restore the scroll position.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putInt("listIndex", listIndex);

				if (playlist != null) {
					ed.putString("playerState", playlist.playerState.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}

				ed.commit();
			}
		}




	}

	/**
	 * Lookup order: the PLAYLIST_MODE preference, then the playlist's mode (which may be null),
	 * then the service's mode, then SEQUENTIAL. valueOf throws if the stored name is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to both playlists so the service follows it without a new hand-over. It
	 * then stores the mode under PLAYLIST_MODE and shows the toast when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if (audioService != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
				svcPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);

	}

	/**
	 * Reads only the playlist's mode, and gives OFF when there is no playlist or no mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

	}

	/**
	 * Sets the mode on the service and on the local playlist, then stores it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);

	}

	/**
	 * False for null and for the uri held in lastBadHtml, true otherwise. For example, after a
	 * stream gave no data, asking again for that uri skips the fetch.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && ! html.equals(lastBadHtml));
	}

	/**
	 * Write-settings access is a special grant only from API 23 (M); earlier versions return true
	 * here.
	 */
	private boolean canWriteSettings() {


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		else
			return true;
	}

	/**
	 * Records the choice first. With storage access it maps 1, 2 and 3 to TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM, starts the ringtone service and clears the choice. Without
	 * access it requests the permission, after a rationale dialog when the system asks for one,
	 * and leaves the choice pending for onRequestPermissionsResult.
	 */
	private void saveWithPermission(int type, int position) {
		this.permissionRequestCode = type;
		this.pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			int ringtoneType;
			switch (type) {

				case PERM_WRITE_EXTERNAL_STORAGE_RINGTONE_REQ:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					this.startSetRingtone(position, ringtoneType);
					break;

				case PERM_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQ:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					this.startSetRingtone(position, ringtoneType);
					break;

				case PERM_WRITE_EXTERNAL_STORAGE_ALARM_REQ:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					this.startSetRingtone(position, ringtoneType);
					break;
			}
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio73408.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code equals permissionRequestCode because
										// the + 1 - 1 cancels out. For example, a pending
										// notification choice (2) requests with code 2, which
										// onRequestPermissionsResult maps back to
										// TYPE_NOTIFICATION.
										ActivityCompat.requestPermissions(Radio73408.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode + PERM_WRITE_EXTERNAL_STORAGE_RINGTONE_REQ - 1);
										break;
									// Cancel, or any button other than OK, drops the pending
									// choice.
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Radio73408.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
	}

	/**
	 * Keeps the choice pending and offers the system write-settings screen for this package. OK
	 * opens it with code 50 so onActivityResult can resume the choice; any other answer drops it.
	 */
	private void requestWriteSettings(int type, int position) {
		this.permissionRequestCode = type;
		this.pendingTrackIndex = position;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
						Radio73408.this.startActivityForResult(permissionIntent, PERM_WRITE_SETTINGS_REQ);
						break;
					default:
						Radio73408.this.permissionRequestCode = -1;
						Radio73408.this.pendingTrackIndex = -1;
						break;
				}
			}
		} , new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Radio73408.this.permissionRequestCode = -1;
				Radio73408.this.pendingTrackIndex = -1;

			}
		});
	}

	/**
	 * The same click listener serves OK and cancel and tells them apart by the which argument.
	 * Dismissing without a button reaches cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
							DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Radio73408.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private SharedPreferences getPlayerPreferences() {
		return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Asks the manager service to load Radio73408_playlist.json with a maximum age in
	 * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.action.LOAD", null, this, Radio73408_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73408_playlist.json");
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The playlist reaches the manager through the static setLoadedPlaylist slot, so it is
	 * published before the save action starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.action.SAVE", null, this, Radio73408_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73408_playlist.json");
		Radio73408_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Marks the lookup finished. Then, on the handler, it closes the progress dialog, fills the
	 * info fields, resets the scroll and shows the info dialog, so the dialog calls run on the
	 * handler's thread whichever thread the callback came from.
	 */
	void showTrackInfo(final AudioItem trackToGetInfoFor, final StreamStatus trackInfo) {

		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post (
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							setTrackInfo(trackToGetInfoFor, trackInfo);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(Radio73408.DIALOG_TRACK_INFO);
							isNewHtml(trackToGetInfoFor.uri);
						}
					} );
		}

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
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * With real metadata, the song title follows the track title after a blank line; for example,
	 * Station and Song give Station, two line separators, then Song. An empty song title keeps the
	 * track title alone. The trackInfoShoutcast text lists online state, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Both branches clear artist, album and
	 * year and take the description from the track.
	 */
	private void setTrackInfo(AudioItem track, StreamStatus trackInfo) {
		String shoutcastText;
		// Compared by reference: only the instance returned by StreamStatus.empty() counts as no
		// data.
		if (trackInfo != null && trackInfo != StreamStatus.empty()) {
			String SEPARATOR = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? track.title + SEPARATOR + SEPARATOR + trackInfo.getSongTitle() : track.title;
			shoutcastText =
					getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + SEPARATOR +
							getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + SEPARATOR +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + SEPARATOR +
							getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + SEPARATOR +
							getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		} else {
			trackInfoTitle = track.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	// Hands the loaded playlist to the service, keeping the track that is playing current
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {

		// Nothing happens without a service or a loaded playlist. When the service has no
		// playlist, the loaded one is set on it directly.
		if (audioService != null && loadedPlaylist != null) {

			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				// If the service's playlist does not match the screen's, it is kept unless it
				// isSameAs the loaded one. In that case the loaded playlist's index is aimed at
				// the item the service is playing: the service playlist's current index if that
				// row equals the playing item, otherwise a search by item and then by uri. An
				// index of -1 leaves the loaded index alone.
				if (! currentPlaylist.matches(playlist)) {
					if (! currentPlaylist.isSameAs(loadedPlaylist))
						return;
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = loadedPlaylist.indexOf(playingItem);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(playingItem.uri);
						} else
							index = -1;
					}
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// Copies the service's playback state so the rows can show it.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}

	}


	/**
	 * statusText mirrors the title so it can be saved, restored and compared with no_track.
	 */
	private void setTrackTitle(String trackText) {

		statusText = trackText;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(trackText);

	}


	/**
	 * Pause shows and play hides only when the service is playing this activity's playlist; in
	 * every other case play shows.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playingPlaylist = isPlayingPlaylist();
		boolean isPlayingPlaylistOrStream = isPlaying && playingPlaylist;
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			if (isPlayingPlaylistOrStream)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingPlaylistOrStream)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTimeText(String timeText) {
		if (timeView == null)
			timeView = findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(timeText);
	}

	/**
	 * Acts only while the service plays this playlist. The title is rewritten only when titleView
	 * has been cleared, as onStop and playTrack do. When the service is playing, the progress poll
	 * restarts after any pending copy is removed, so only one runs.
	 */
	private void refreshPlayerState() {

		if (audioService != null && isPlayingPlaylist()) {

			if (audioService.hasTrack()) {
				if (titleView == null) {
					String nowPlayingText = audioService.getNowPlayingText();
					setTrackTitle(nowPlayingText);
				}


				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
					setTimeText(TimeFormatter.format(seekPosition));
				else
					setTimeText("0:00");

				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000);
				}

			} else {

				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}

	}

	/**
	 * Reuses one Toast so quick mode changes replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Radio73408.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the color becomes the toolbar theme's text color; if that theme attribute is
	 * missing, themeColor keeps its previous value. accentColor is derived from the toolbar theme,
	 * with themeColor as the fallback argument. Only themeColor tints the play, pause and stop
	 * icons and the title and time text.
	 */
	private void applyThemeColor(int themeSwatchColor) {

		if (themeSwatchColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = themeSwatchColor;
			}
		} else {
			themeColor = themeSwatchColor;
		}
		accentColor = themeColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(themeColor);

		TextView trackTime = findViewById(R.id.time_current);
		if (trackTime != null)
			trackTime.setTextColor(themeColor);

		ImageView stopIcon = findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

	}


	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * telephony for a ringtone. Each failure shows a toast, most of them naming the sound type. On
	 * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem track = (playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null);
				if (track == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (track.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else {
					if (! this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", track);
						setRingtoneIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(setRingtoneIntent);
					}
				}
			}
		}
	}

	/**
	 * Label used in the toasts; any type other than ringtone, alarm or notification throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(labelId);

	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Publishes a playlist shell through setLoadedPlaylist with name, id, AUTOMATIC source, the
	 * current shuffle mode and repeat OFF. It then sends the track resource array ids and file
	 * name with SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED or ERROR, and the
	 * refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio73408_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio73408/radio_playlist_395821_432666_73408";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio73408_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73408_track_files);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73408_track_titles);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73408_track_descriptions);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73408_track_types);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73408_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * If the menu item does not exist yet, the request is kept in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else
			progressPending = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}


	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * listIndex. A pending auto-play track starts only when the service is stopped, or paused on
	 * another playlist, so a track already paused here is not restarted; the pending value is
	 * cleared either way.
	 */
	private void updateRecycler() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73408));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! sameAsPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (needsPlaylistLoad) {

				// needsPlaylistLoad plays track 0 under the same condition.
				boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! sameAsPlaying)) {
					playTrack(0);
				}
			} else
				return;
			needsPlaylistLoad = false;
		}
	}


	// Brings the cache state of each playlist item in line with the files on storage and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * through it off the main thread.
		 */
		Radio73408 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Needs a playlist and a bound cache service; otherwise it returns false and the rows
			// are not redrawn.
			if (currentPlaylist != null && activity.cacheService != null) {
				// Queued downloads start only when NetworkState.isMobileConnected returns true.
				boolean downloadAllowed = NetworkState.isMobileConnected();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrent matters only when the service plays this playlist; otherwise every
					// condition below already treats the row as not current.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.available) {
									// The downloaded flag is cleared when
									// the file is missing.
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Reached for an item marked DOWNLOADED but not available. It
									// becomes available again if its file exists and goes back to
									// NONE if not; either way the rows need redrawing.
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setAvailable(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A PLAYING or STREAMING mark on a row that is no longer playing
								// here becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing row gets STREAMING or PLAYING from the service, or
							// PAUSED. When the service is neither playing nor paused, this block
							// leaves the row's state unchanged.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only file availability is reconciled, as above. A
					// row whose flags already agree with storage is skipped without marking a
					// change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setAvailable(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * On the main thread, redraws all rows when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
