/*
 * Shows a radio station's track list and drives playback through a bound audio service, a cache
 * service and a playlist manager service, talking to them through start intents and local
 * broadcasts. The playlist is either built directly from resource arrays or loaded and expanded by
 * the playlist manager, whose broadcasts hand the result back to PlaylistManagerReceiver; the
 * activity then shares that playlist with the audio service. Buttons, list clicks and context menu
 * entries send action intents to the services, and AudioServiceReceiver turns the service's state,
 * position, text and error broadcasts into title, time, blink and play or pause button updates.
 * onStart binds the audio service and registers the receivers, and onStop unbinds and unregisters
 * them. A track info lookup runs in an async task behind progress dialog 3 and ends in dialog 2,
 * and setting a track as a ringtone first passes through the write-settings and storage permission
 * flows.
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
 * Also serves as the playlist adapter's click and context menu listener, so list rows call back
 * into onItemClick and onCreateItemContextMenu with their position.
 */
public class Radio81340 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Permission request codes; each one later selects a RingtoneManager type in
	 * onRequestPermissionsResult and checkStoragePermission, and the same code is kept in
	 * pendingPermissionCode while a detour through the settings screen runs.
	 */
	private static final int REQUEST_TRACK_AS_RINGTONE = 1;
	private static final int REQUEST_TRACK_AS_NOTIFICATION = 2;
	private static final int REQUEST_TRACK_AS_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from 1 to 3, so it is never taken for one of the permission codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Fixed analytics category; the title comes from the activity's title string resource.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio81340_activity_title);
	}

	/**
	 * -1 means no station has been chosen; onCreate replaces it with the default station id, which
	 * the share actions use for their fallback text.
	 */
	int stationId = -1;

	/**
	 * With these three false, onCreateItemContextMenu adds none of the sound entries and
	 * onContextItemSelected ignores groups 1 to 3.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates the per-track share entry (group 4); shareMenuEnabled separately decides whether the
	 * toolbar share item stays in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * serviceBound is set in onServiceConnected; serviceBinding is set as soon as bindService is
	 * called. Together they stop onStart from binding twice and tell onStop whether unbindService
	 * is due.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set and cleared only by cacheConnection.
	 */
	private boolean cacheBound;

	/**
	 * 0xDF alpha white; this stays the control tint only when applyToolbarTheme finds no toolbar
	 * theme to read a color from.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * null means not registered.
	 */
	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Requests that track 0 start once both the service and the playlist are ready; onCreate
	 * clears it and onServiceConnected or refreshPlaylistView consume it.
	 */
	private boolean pendingAutoPlay;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private CacheLoader cacheHandle;
	private CacheSyncTask cacheSyncTask;

	/**
	 * The activity's playlist; onServiceConnected swaps in the service's instance when they match,
	 * and PlaylistManagerReceiver replaces it with the manager's loaded or expanded playlist.
	 */
	private Playlist playlist;

	/**
	 * Flipped on every run of the blink runnable, so the time view alternates between visible and
	 * invisible.
	 */
	private boolean textBlinkVisible = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Used to post dialog changes from task callbacks so they run later on the thread that created
	 * the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means no permission flow is pending. pendingTrackIndex stores a track index.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Both fields go back to -1 whenever a ringtone flow finishes, is declined or is cancelled.
	 */
	private int pendingTrackIndex = -1;

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; cleared by the dialog's OK button
	 * or cancel, saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the track arrays can be expanded by the playlist manager; this switches between
	 * loading through the manager and building the playlist in place.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last title passed to setTrackTitle, kept even when the title view is absent so it can be
	 * saved and restored.
	 */
	private String statusText;

	/**
	 * Refreshed from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;

	private int screenRotation = -1;
	/**
	 * Track requested by the launching intent; -1 means none. It is read only on a fresh start and
	 * cleared once played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog from the trackInfo
	 * fields below.
	 */
	private View trackInfoView;
	/**
	 * The fields shown by the track info dialog; all are saved in onSaveInstanceState, so the
	 * dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a lookup is in flight. It is saved in
	 * the instance state, and onPrepareDialog for dialog 3 starts the lookup from it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task; onDestroy and cancelling the progress dialog cancel it.
	 */
	TrackInfoTask currentInfoTask;
	/**
	 * Uri of the last stream whose metadata query failed; isNewUrl compares against it so that
	 * stream is not queried again. Volatile because a task callback writes it.
	 */
	volatile String lastBadUrl;

	/**
	 * On connect the activity and service settle on one playlist instance, then any pending
	 * auto-play request is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The null checks that follow cover the case where this reference yields no service.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service paused on this activity's playlist makes the time view blink.
			if (audioService != null && isPlaybackActive() == true && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the playlists match, the activity adopts the service's instance so both
					// share one current index and state; each handoff also sets player type 3 and
					// turns the service's auto-play off.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the intent wins over pendingAutoPlay; both are cleared so
				// a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, records the cache service and calls selectFile and then mergeAndDelete with the
	 * two fixed file names; on disconnect clears cacheBound and cacheHandle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio81340_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Each run shows the time view if it was hidden and hides it if it was shown; stopBlinking
	 * ends the cycle with the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (textBlinkVisible == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * Reads the service position and shows it on the seek bar and time view; a position of -1 is
	 * shown as 0:00. It reposts itself every 1000 ms only while the service is playing, so the
	 * chain ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposted on whichever view exists, the seek bar when present, otherwise
						// the time view that setTimeText just looked up.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with a fixed key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the radio controls, wires the buttons and list, restores saved state and then picks
	 * the playlist source: load through the manager, build from resources, or wait for a load
	 * already in progress.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio81340_activity_title);

		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id of its own root instead of
			// taking the stub's id.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up lazily so updatePlayPauseButtons can reuse the same references
		// later.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an unset station.
		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		// True while track info was being shown or fetched before the activity was recreated
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// The keys read here must match those written in onSaveInstanceState, or the value
			// comes back as its default.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running counts as restoring track info, which forces a fresh
			// playlist load below.
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is pushed to the title view straight away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// A recreated activity ignores the AutoPlayTrack extra, so the same track is not
			// started again after a rotation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is not loading, the playlist is either requested from it or built here.
		// While track info is showing or being restored, maxAge is 0 instead of one day (24 * 60 *
		// 60 * 1000 = 86,400,000 ms).
		final boolean managerBusy = Radio81340_PlaylistManager.isLoading(this);
		if (!managerBusy == true) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81340_track_types, R.array.Radio81340_track_files);
			if (playlistExpandable == true) {
				needRefreshAction = true;
				final long maxAge;
				if (showingTrackInfo == false && restoringTrackInfo == false) {
					maxAge = 24 * 60 * 60 * 1000L;  // 1 day
				} else {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable tracks are combined from the file, title, description and type
				// arrays into one playlist with the saved shuffle mode and repeat off.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio81340/radio_playlist_395821_432666_81340";
				final Playlist.PlaylistExpander px = builder.addTracks(this, R.array.Radio81340_track_files, R.array.Radio81340_track_titles, R.array.Radio81340_track_descriptions, R.array.Radio81340_track_types);
				px.source = Playlist.PlaylistSource.AUTOMATIC;
				px.shuffleMode = getPlaylistMode();
				px.repeatMode = Playlist.RepeatMode.OFF;
				px.id = getClass().getName();
				this.playlist = px.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81340_track_types, R.array.Radio81340_track_files);
				needRefreshAction = playlistExpandable;
			}
			// stopRefreshProgress expands the refresh item's action view, or records
			// startProgressWhenReady while the menu does not exist yet.
			if (Radio81340_PlaylistManager.isExpanding(this) == true) {
				stopRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// 0xFFFFFFFF equals -1 as a Java int, so applyToolbarTheme takes its theme branch and
		// reads the tint from the toolbar theme.
		applyToolbarTheme(0xFFFFFFFF);
	}

	/**
	 * Builds the share text for one item. Example: title Song, album A, artist B and year 1999
	 * give Song (A, B, 1999); with only the year, Song (1999). The uri is appended after a space
	 * when showsUri() is true. Without a title the uri is used alone. A non-empty result is wrapped
	 * in the listening_to string; with no text an empty string is returned.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String songTitle = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				songTitle = title;
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum == true || hasArtist == true || hasYear == true) {
					songTitle += " (";
					if (hasAlbum == true) {
						songTitle += album;
						if (hasArtist == true) {
							songTitle += ", " + artist;
						}
						if (hasYear == true) {
							songTitle += ", " + year;
						}
					} else if (hasArtist == true) {
						songTitle += artist;
						if (hasYear == true) {
							songTitle += ", " + year;
						}
					} else if (hasYear == true) {
						songTitle += year;
					}
					songTitle += ")";
				}
				// The uri is appended only for titled items; an untitled item falls to the branch
				// below and uses its uri alone, whether or not hasShareableUrl is true.
				if (item.hasShareableUrl() == true) {
					if (songTitle.length() > 0) {
						songTitle += " ";
					}
					songTitle += item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					songTitle = item.uri;
				}
			}
		}
		// Callers treat the empty result as a signal to fall back to the station name.
		if (songTitle.length() == 0) {
			return "";
		}
		return getString(R.string.listening_to, songTitle);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a lookup is in flight, so onCreate can tell whether one was
		// interrupted.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate defaults it to 0.
		if (showingTrackInfo == true && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled and its item dropped, so neither outlives the activity.
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists the first visible row, player state and current track to the activity's
		// preferences.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binds the audio service once, registers the three receivers if they are not registered,
		// then refreshes the controls.
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
			// the service when it is not running.
			final Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Covers the five service broadcasts that AudioServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Carries the result actions of SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Covers the load, not-loaded, save, expand and error results of the playlist manager.
			IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Until onServiceConnected sets audioService this does nothing, since updatePlaybackUi
		// needs a service.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is handed to the manager for saving unless a save is already
		// running.
		if (playlistExpandable == true) {
			if (Radio81340_PlaylistManager.isSaving(this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that has been requested but not yet connected.
		if (serviceBound == true || serviceBinding == true) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// The blink and the progress updates restart from onServiceConnected after the next bind.
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Cleared so they are looked up again; a null trackTitleView also makes updatePlaybackUi
		// fetch the title from the service on the next refresh.
		trackTitleView = null;
		seekBar = null;

		// startRefreshProgress collapses the refresh action view and clears the pending progress
		// request.
		startRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a stop, the manager's status decides the follow-up: EXPANDED triggers another
		// expansion, SAVED a reload with a one-day limit, and any other status nothing.
		if (playlistExpandable) {
			AdManager.reset();
			final PlaylistStatus status = Radio81340_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// the flow continues with the storage permission; otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings() == true) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// pendingTrackIndex holds the track index stored by checkStoragePermission. The ringtone
		// type itself comes from the request code.
		switch (requestCode) {
		case REQUEST_TRACK_AS_RINGTONE:
			// An empty result array counts as a denial here, and nothing is set.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case REQUEST_TRACK_AS_NOTIFICATION:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case REQUEST_TRACK_AS_ALARM:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every request code, including those passed to the
		// superclass.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(final View src) {
		if (src != null) {
			final int id = src.getId();
			if (id == R.id.play) {

				// Play hands this activity's playlist to the service and starts it at the current
				// index, or at 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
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
			} else {
				// While the service is playing this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn to show it.
				if (id == R.id.prev) {
					if (isPlaybackActive() == true) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.previous();
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if (id == R.id.next) {
					if (isPlaybackActive() == true) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if (id == R.id.indicator_shuffle) {
					// Toggles between sequential and shuffle, starting from the mode
					// getPlaylistMode resolves.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
					// mode counts as OFF.
					final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	}

	@Override
	public final void onItemClick(final int position) {
		// A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// The item id of each entry carries the track position and the group id the action: 6
		// track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid index
		// leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position) == true) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with telephony.
			if (ringtoneEnabled == true && hasTelephony() == true) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled == true) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled == true) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled == true) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the track position stored by onCreateItemContextMenu, and the group picks
		// the action. That method adds only groups 1, 2, 3, 4 and 6; the other groups act on menu
		// items carrying those ids.
		final int position = menuItem.getItemId();
		if (position != -1) {
			final int groupId = menuItem.getGroupId();
			switch (groupId) {
			// Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
			// lookup.
			case 6:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case 4:
				if (shareEnabled == true) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							// An empty text from getNowPlayingText is replaced by a listening-to
							// line with the station name.
							String msg = getNowPlayingText(item);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Groups 1 to 3 check write-settings access first; without it the request code and
			// position are parked in the pending fields while the user visits the settings screen.
			// true is returned even though the flow is still pending.
			case 1:
				if (ringtoneEnabled == true) {
					if (canWriteSettings() == true) {
						checkStoragePermission(REQUEST_TRACK_AS_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_TRACK_AS_RINGTONE, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled == true) {
					if (canWriteSettings() == true) {
						checkStoragePermission(REQUEST_TRACK_AS_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_TRACK_AS_NOTIFICATION, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled == true) {
					if (canWriteSettings() == true) {
						checkStoragePermission(REQUEST_TRACK_AS_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_TRACK_AS_ALARM, position);
					}
					return true;
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			// Download then play: a PLAY intent for this track is wrapped in a PendingIntent that
			// the cache service fires when the download completes, together with a second
			// PendingIntent that reloads the playlist file.
			case 11:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Fresh request codes keep these PendingIntents distinct, since
						// PendingIntents with equal intents and the same request code are treated
						// as one.
						final int requestCode = IdGenerator.next();
						final Playlist playlistRef = playlist;
						final String itemTitle = item.title;
						final Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
						if (playlistRef != null) {
							playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", playlistRef.id);
						}
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81340_PlaylistManager.getActionPrefix());
						if (itemTitle != null && itemTitle.isEmpty() == false) {
							playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", itemTitle);
						}

						final Intent loadIntent = Radio81340_PlaylistManager.createLoadIntent(this, "Radio81340_playlist.json");

						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent pendingResult = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingResult != null) {
							// The bound cache service is called directly; without a binding the
							// same request goes out as a DOWNLOAD intent with the auto-play
							// extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, pendingResult);
							} else {
								final Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pendingResult);
								startService(cacheIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							return true;
						}
						// When no PendingIntent was produced, a toast reports that the audio
						// service could not be started.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Download without playing, under the same downloadable and not-live checks as group
			// 11.
			case 12:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
							return true;
						}
						final Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
						cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the group falls through and
			// still returns true.
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			// Pause and stop act only when the service is playing this playlist and the position
			// is its current track.
			case 16:
				if ((audioService != null && playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if ((audioService != null && playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			// Resets the saved progress of a track to 0; when it is the service's current track,
			// playback is stopped first. The list is redrawn when anything changed.
			case 18:
				if ((audioService != null && playlist != null)) {
					boolean audioUpdated = false;
					if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						audioUpdated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						audioUpdated = true;
					}
					if (audioUpdated == true) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached copy, through the bound service or through a DELETE intent.
			case 19:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
							return true;
						}
						final Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			// Every listed group that breaks out without acting still returns true, so the
			// superclass does not see it.
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 is the track info dialog and dialog 3 the progress shown while info is fetched;
		// both are managed dialogs created once and refilled in onPrepareDialog.
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		// Cancelling the progress cancels the running task, drops the pending item and removes the
		// dialog so it is rebuilt next time; this happens only while a task is set.
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (currentInfoTask != null) {
						currentInfoTask.cancel(true);
						currentInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each field's heading, divider and text are shown when the field is non-empty and hidden
		// otherwise; an empty title falls back to the no-title string.
		if (id == 2) {
			if (showingTrackInfo == true && trackInfoView != null) {
				final TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = trackInfoView.findViewById(R.id.album_text);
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

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = trackInfoView.findViewById(R.id.year_text);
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

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
						// Posted so the scroll happens after layout; the offset is the one saved
						// before recreation, or 0 for new info.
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
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri matches lastBadUrl is not queried again; its info is
					// shown at once with empty metadata.
					if (isNewUrl(item.uri)) {
						pendingTrackInfoItem = item;
						final StreamMetadataTask metadataTask = new StreamMetadataTask(item, new TrackInfoTask.Callback() {

							@Override
							public void showTrackInfo(final AudioItem audioItem, final StreamStatus metadata) {
								// Uses the item captured when the task started.
								Radio81340.this.showTrackInfo(item, metadata);
							}

							@Override
							public void trackInfoNotAvailable(final AudioItem audioItem) {
								// The stream is not queried again; its info shows without metadata.
								lastBadUrl = audioItem.uri;
								Radio81340.this.showTrackInfo(audioItem, StreamStatus.empty());
							}
						});
						currentInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamStatus.empty());
					return;
				}
				pendingTrackInfoItem = item;
				final TrackInfoCallback listener = new TrackInfoCallback() {

					@Override
					public void onTrackInfo(final TrackInfo tags) {
						// Ends the lookup: clears the task state, removes the progress, copies the
						// tags (null tags leave null fields), keeps the item's description and
						// shows dialog 2 scrolled to the top.
						currentInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
						trackInfoTitle = tags != null ? tags.title : null;
						trackInfoAlbum = tags != null ? tags.album : null;
						trackInfoArtist = tags != null ? tags.artist : null;
						trackInfoYear = tags != null ? tags.year : null;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					currentInfoTask = assetTask;
					try {
						final String fileName = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
						// folder leaves just a.mp3.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (final IOException e) {
						e.printStackTrace();
						currentInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				final UrlMetadataTask urlTask = new UrlMetadataTask(listener);
				currentInfoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed on
			// a later pass of the handler.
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
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed entirely.
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable playlists; a progress request recorded
		// before the menu existed is replayed now that the item is available.
		if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true) {
				stopRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass variant that also receives the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		}
		break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;
		case R.id.share: {
			String msg = "";
			// While the service holds a track, the share text uses its now-playing text, skipped
			// when it equals the no-track string, plus the current item's uri when shareable.
			// Otherwise the local current track is described, and an empty result falls back to
			// the station name.
			if (audioService != null && audioService.hasTrack() == true) {
				final String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0 && currentTitle.equals(getString(R.string.no_track)) == false) {
					msg = getString(R.string.listening_to, currentTitle);
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUrl() == true) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += currentItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						msg = getNowPlayingText(playlist.getCurrentItem());
					}
				}
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
		}
		handled = true;
		break;
		case R.id.refresh: {
			// The list position is saved before the playlist is rebuilt from the resources.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		handled = true;
		break;
		// Repeat choices need a playlist and pass a null message, so no toast is shown.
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// The shuffle choices set handled to false, so the superclass also receives these items.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		default:
			handled = false;
			break;
		}
		// Anything not handled here is passed on, and counts as handled when the superclass
		// handles it.
		if (handled == false) {
			final boolean parentResult = super.onOptionsItemSelected(menuItem);
			if (parentResult == true) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Stores the first fully visible row, with -1 mapped to 0, plus the player state name and
	 * current index; refreshPlaylistView reads the row back. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int firstIndex = listIndex != -1 ? listIndex : 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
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
	 * True only when the service holds a playlist matching this activity's; most playback UI
	 * updates depend on it.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) == true);
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeInMillis; the
	 * answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(final long maxAgeInMillis) {
		final Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.action.LOAD", null, this, Radio81340_PlaylistManager.class);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio81340_playlist.json");
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(i);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81340));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			int listIndex = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// An auto-play request is honored only when the service is stopped, or is paused on
			// a different playlist. autoPlayTrack is cleared either way, and pendingAutoPlay after
			// either branch.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean matchesSync = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && matchesSync == false)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (pendingAutoPlay == false) {
					return;
				} else {
					boolean matchesSync = playlist.matches(audioService.getPlaylist());
					if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && matchesSync == false)) {
						playTrack(0);
					}
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The manager is seeded with an empty named playlist holding the current shuffle mode and
	 * repeat off, then expands it from the four resource arrays and saves it; the result returns
	 * as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		final Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81340_PlaylistManager.class);
		final Playlist.PlaylistExpander psi = new Playlist.PlaylistExpander(this);
		psi.name = "Radio81340/radio_playlist_395821_432666_81340";
		psi.source = Playlist.PlaylistSource.AUTOMATIC;
		psi.shuffleMode = getPlaylistMode();
		psi.repeatMode = Playlist.RepeatMode.OFF;
		psi.id = getClass().getName();
		// Passed through a static setter, so it must be in place before startService hands the
		// work over.
		Radio81340_PlaylistManager.setCurrentPlaylist(psi.build());
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81340_track_files);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81340_track_titles);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81340_track_descriptions);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81340_track_types);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio81340_playlist.json");
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// Shows the refresh progress, or records the request until the menu exists.
		stopRefreshProgress();
	}

	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.action.SAVE", null, this, Radio81340_PlaylistManager.class);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio81340_playlist.json");
		// Set before startService so the manager saves this playlist.
		Radio81340_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Reconciles cache entries for this playlist with the files on disk and with the service's
	 * playback state, returning whether anything changed. The radio field must be set before
	 * execute, and the activity's fields are read from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio81340 radio;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist currentPlaylist = radio.playlist;
			boolean changed = false;
			if (currentPlaylist != null && radio.audioCacheService != null) {
				// QUEUED entries start downloading only while Wi-Fi is connected.
				final boolean canDownload = NetworkState.isWifiConnected();
				if (radio.audioService != null) {
					final boolean playingThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					// When the service plays another playlist, an empty placeholder item is
					// compared instead, so no row here counts as the current track.
					final AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					final int size = radio.playlist.size();
					for (int i = 0; (i < size) && (isCancelled() == false); i++) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isMatch = item.isSameAs(currentItem);
							if (radio.audioCacheService.isTracked(uri) == true) {
								final CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
								// A DOWNLOADED entry marked unavailable becomes available again if
								// its file exists, or is reset to NONE if not. An entry marked
								// available whose file is gone is flagged unavailable.
								if (cacheItem.available == false) {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										final boolean available;
										if (radio.audioCacheService != null) {
											final String relativePath = cacheItem.fileName;
											if (relativePath != null && relativePath.length() > 0) {
												final String absPath = radio.audioCacheService.getFilePath(relativePath);
												available = new File(absPath).exists();
											} else {
												available = false;
											}
										} else {
											available = false;
										}
										if (available == false) {
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
											changed = true;
										} else {
											radio.audioCacheService.setAvailable(uri, true);
											changed = true;
										}
									}
								} else {
									final boolean available;
									if (radio.audioCacheService != null) {
										final String relativePath = cacheItem.fileName;
										if (relativePath != null && relativePath.length() > 0) {
											final String absPath = radio.audioCacheService.getFilePath(relativePath);
											available = new File(absPath).exists();
										} else {
											available = false;
										}
									} else {
										available = false;
									}
									if (available == false) {
										radio.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								}
								// Outside the Wi-Fi download case, an entry still marked PLAYING
								// or STREAMING that is not the service's current track is set to
								// STOPPED.
								final CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (playingThisPlaylist == false || isMatch == false) {
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track's entry then takes STREAMING, PLAYING or PAUSED
							// from the service's state.
							if (playingThisPlaylist == true) {
								if (isMatch == true) {
									if (radio.audioService.isPlaying()) {
										if (radio.audioService.isStreaming()) {
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										} else {
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (radio.audioService.isPaused()) {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run.
					final int size = radio.playlist.size();
					for (int i = 0; (i < size) && (isCancelled() == false); i++) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (radio.audioCacheService.isTracked(uri) == true) {
								final CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

								if (cacheItem.available == false) {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										final boolean available;
										if (radio.audioCacheService != null) {
											final String relativePath = cacheItem.fileName;
											if (relativePath != null && relativePath.length() > 0) {
												final String absPath = radio.audioCacheService.getFilePath(relativePath);
												available = new File(absPath).exists();
											} else {
												available = false;
											}
										} else {
											available = false;
										}
										if (available == false) {
											radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										} else {
											radio.audioCacheService.setAvailable(uri, true);
										}
										changed = true;
									}
								} else {
									final boolean available;
									if (radio.audioCacheService != null) {
										final String relativePath = cacheItem.fileName;
										if (relativePath != null && relativePath.length() > 0) {
											final String absPath = radio.audioCacheService.getFilePath(relativePath);
											available = new File(absPath).exists();
										} else {
											available = false;
										}
									} else {
										available = false;
									}
									if (available == false) {
										radio.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				final AudioCacheService cacheService = radio.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			// The list is redrawn only for a finished, uncancelled run that changed something.
			if (isCancelled() == false && changed == true && radio.recyclerView != null) {
				final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}

	}

	/**
	 * The saved preference wins, then the activity's playlist, then the service, then SEQUENTIAL.
	 * A saved name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
	 * Shared with setRepeatMode and setPlaylistMode, which store REPEAT_MODE and PLAYLIST_MODE in
	 * it.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * -1 asks for the toolbar theme's text color, which is kept only if the theme exists; any
	 * other value is used as given. The accent is derived from the theme when there is one, and
	 * primaryColor tints the play, pause and stop buttons and colors the title and time.
	 */
	private void applyToolbarTheme(final int desiredColor) {
		if (desiredColor == -1) {
			final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = desiredColor;
		}

		accentColor = primaryColor;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}

		ImageView stopButton = findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
		// -1 leaves the control background as it is; the accent is passed on, so an accent of -1
		// also falls back to the theme color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	/**
	 * Applies the mode to the service and the playlist, persists it, and shows the message only
	 * when one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates both the local and the service playlist, which may be the same instance after
	 * onServiceConnected, then persists the mode.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the current index, then reads the item at the same position from the adapter; only with
	 * an item and a service is the play action sent.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Nulling the view makes updatePlaybackUi fetch the new track's title from the
			// service.
			trackTitleView = null;

			// If the service is not bound yet, the play intent itself is used to bind it.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Does nothing unless the service is playing this activity's playlist. The title is fetched
	 * only when no title view is cached, and the time shows 0:00 for a position of -1.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaybackActive() == true) {
			if (audioService.hasTrack() == true) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing first keeps a single updater chain even when this runs several
					// times.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * With a menu item, expands its action view; without one, records the request for
	 * onCreateOptionsMenu.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action view and clears any recorded request.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Only acts when the time view exists, and leaves it visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M (API 23) there is no runtime check for this access, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void checkStoragePermission(final int requestCode, final int trackIndex) {
		pendingPermissionCode = requestCode;
		// pendingTrackIndex receives the track index here.
		pendingTrackIndex = trackIndex;
		// Without the storage permission, either a rationale dialog asks first, whose OK requests
		// it with the parked code, or the permission is requested at once; the answer arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio81340.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionCode);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// The permission is already held, so the chosen sound is set at once and the pending
		// request cleared.
		switch (requestCode) {
		case REQUEST_TRACK_AS_RINGTONE:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_TRACK_AS_NOTIFICATION:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_TRACK_AS_ALARM:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream and, for ringtones, telephony; each failure shows a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps alarm, ringtone and notification to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		final int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * OK opens the system write-settings screen for this package, whose result returns to
	 * onActivityResult under REQUEST_WRITE_SETTINGS; cancel or dismissal drops the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
				}
				break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Called from the stream task's callback; the dialog switch is posted to the handler so it
	 * runs on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
		currentInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the track info fields, so values from a previous track never carry over.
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
	 * New track info starts at the top of the dialog's scroll view.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The lookup is over: the task and item are cleared, so the finished request is neither saved
	 * in the instance state nor cancelled by the progress dialog.
	 */
	void prepareTrackInfoDialog() {
		currentInfoTask = null;
		pendingTrackInfoItem = null;
	}

	private void setTrackInfo(final AudioItem item, final StreamStatus metadata) {
		final String shoutcast;
		// Compared by reference with StreamStatus.empty(). Example: title T and song S give T, two
		// line separators, then S; the stream block lists online status, current and unique
		// listeners, peak, maximum and bitrate on five lines.
		if (metadata != null && metadata != StreamStatus.empty()) {
			final String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared so values from an earlier track do not show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewUrl(final String url) {
		// A null uri counts as not new, so such an item is shown without a query.
		return url != null && !url.equals(lastBadUrl);
	}

	private void updatePlayPauseButtons(final boolean b) {
		// Exactly one of play and pause is visible; pause shows only when the flag is set and the
		// service is playing this playlist.
		final boolean playing = b == true && isPlaybackActive() == true;
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused: setText then show replaces the visible text instead of queueing another
	 * toast.
	 */
	private void showToast(final String message) {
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

	private void setTrackTitle(final String title) {
		// Recorded before the view lookup, so the text is saved even when the view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (isPlaybackActive() == false) {
				return;
			}

			if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and resets the time; Stopped resets it and
				// blanks the title unless it already shows the no-track text; Playing refreshes
				// everything; Paused starts the blink. The list is then redrawn so rows reflect
				// the new state.
				switch (AudioService.PlaybackState.valueOf(statusString)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing.
					final int seekPosition = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string; while the service is stopped, other
				// text is blanked unless the title already shows no track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				// A playback error replaces the title text.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service gets the new playlist when it
				// had none or its playlist matched the old local one.
				final boolean match = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Repeat mode is carried over from the old playlist and shuffle from
				// getPlaylistMode, because the loaded playlist replaces both.
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist workingPlaylist = Radio81340_PlaylistManager.getCurrentPlaylist();
				if (workingPlaylist != null) {
					updateServiceFromPlaylist(workingPlaylist);
					playlist = workingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshPlaylistView();

					// The loaded playlist is saved again straight away.
					savePlaylist();

					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlaybackActive() == true) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean match = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist workingPlaylist = Radio81340_PlaylistManager.getCurrentPlaylist();
				if (workingPlaylist != null) {
					updateServiceFromPlaylist(workingPlaylist);
					playlist = workingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshPlaylistView();

					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a playlist arrived, so the refresh progress always ends.
				startRefreshProgress();
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio81340.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						// Only an expansion error ends the refresh progress; load and save errors
						// are ignored.
						startRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

		// Hands the loaded playlist to the audio service, carrying over the track it is currently playing
		private void updateServiceFromPlaylist(final Playlist loadedPlaylist) {
			if (audioService != null && loadedPlaylist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.ensureInitialized();
					// When the service holds a different playlist that matches the loaded one, the
					// service's current track is located in the loaded playlist: the service index
					// is kept if its item is the playing item, otherwise the item is searched for,
					// then its uri. If the playlists do not match, the method returns without
					// handing anything over.
					if (!servicePlaylist.isSameAs(playlist)) {
						if (!servicePlaylist.matches(loadedPlaylist)) {
							return;
						}
						int index = servicePlaylist.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							final AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								index = loadedPlaylist.indexOf(currentItem);
								if (index == -1) {
									index = loadedPlaylist.indexOfUri(currentItem.uri);
								}
							} else {
								index = -1;
							}
						}
						if (loadedPlaylist.isValidIndex(index)) {
							loadedPlaylist.setCurrentIndex(index);
						}
					}
					// The service's playback state is copied so the loaded playlist reports it.
					loadedPlaylist.playerState = audioService.getState();
				}
				audioService.setPlaylist(loadedPlaylist);
				audioService.playerType = 3;
			}
		}
	}

	/**
	 * Example: Radio lowercased plus _event gives radio_event.
	 */
	private static String getAnalyticsEvent() {
		String event = "Radio";
		event = event.toLowerCase();
		event += "_event";
		return event;
	}
}
