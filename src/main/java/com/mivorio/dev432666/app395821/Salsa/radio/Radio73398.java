/*
 * Shows a playlist of audio tracks in a list, connects it to a bound audio playback service, and
 * mirrors the service's state in the play, pause and stop controls, the title line and the time
 * readout. The playlist is either built straight from resource arrays or, when those arrays call
 * for expansion, loaded, expanded and saved by a separate playlist manager service that reports
 * back through local broadcasts. onStart binds the audio service and registers three local
 * receivers, and onStop unbinds and unregisters them, so this wiring exists only between those two
 * calls. The row context menu drives track info lookups, ringtone, notification and alarm sound
 * assignment behind permission prompts, sharing, caching and downloads. Track info is fetched on
 * background tasks behind a progress dialog and shown in a second dialog, and its field values and
 * scroll offset survive recreation through the saved instance state.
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
 * Acts as its own click listener for the control buttons and as the playlist adapter's row click
 * and context menu listener, so taps on rows come back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio73398 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means no station has been chosen yet; onCreate then fills in the default, and the share
	 * paths use its name as the fallback text when no track text can be built.
	 */
	int stationId = -1;

	private static boolean flag = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private Playlist playlist;

	/**
	 * cacheService is set only by serviceConnection once the cache service connects; every use
	 * checks it for null and otherwise sends an intent to AudioCacheService instead.
	 */
	private CacheLoader cacheHandle;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These two hold a ringtone, notification or alarm request while permission dialogs or the
	 * system settings screen are open; -1 in either means no request is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	// The audio service object. This is the core of playlist support.
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService is called, so another onStart or playTrack does not
	 * bind a second time while the first bind is still in progress.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 once it has been played so it is used at most once.
	 */
	private int autoPlayTrack = -1;

	// Receivers for incoming broadcasts - these tell us what the service and
	// other stuff is doing.
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True when the resource arrays require the playlist manager to expand the list; it decides
	 * whether onStop saves the list, whether onRestart reloads it, and it is kept in the instance
	 * state.
	 */
	private boolean playlistExpandable;

	// These are only used for indicating control visibility and a few
	// other minor things.
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, track 0 is played once both the list and the service are ready;
	 * onServiceConnected and setupList clear it after acting on it.
	 */
	private boolean needsPlaylistLoad;
	private boolean shareVisible = true;

	/**
	 * Refreshed from the podcast preferences at every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// MenuItem and state if we're waiting on the new playlist information and
	// showing a progress indicator.
	private MenuItem refreshMenuItem;
	/**
	 * progressPending records a spinner request made before the refresh menu item exists, and
	 * onCreateOptionsMenu replays it; refreshPending decides whether the refresh item stays in the
	 * menu at all.
	 */
	private boolean progressPending;
	private boolean refreshPending;

	/**
	 * Uri of the last stream whose metadata lookup failed. isNewUrl compares against it, so a
	 * repeated request for that same stream skips the network lookup and shows the item's own
	 * details. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is pending or running. It is saved as a Parcelable, so
	 * after recreation the progress dialog can start the lookup again.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
	 * applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Created with the activity on the main thread, so runnables posted from background task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation at creation; it stays -1 when no default display is available.
	 */
	private int lastRotation = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio73398_activity_title);
	}

	/**
	 * Builds the event key by lowercasing "Radio" and appending "_event", which gives
	 * "radio_event".
	 */
	private static String getEventName() {
		String eventName = "Radio".toLowerCase();
		return (eventName += "_event");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Bundle key under which statusText is saved, so the title line comes back after recreation.
	 */
	private final static String statusTextKey = "StatusText";

	/**
	 * Mirrors the last text passed to setTitleText, even when the title view was not found.
	 */
	private String statusText;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker, using this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * When the refresh item exists, expanding its action view shows the spinner at once. Otherwise
	 * the request is recorded so that onCreateOptionsMenu can start it once the item has been
	 * found.
	 */
	private void startProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else
			progressPending = true;
	}

	/**
	 * Collapses the spinner if the item exists and always clears the pending flag, so a menu
	 * created later does not start it again.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Defaults to true when no TelephonyManager is available; it is false only when the phone type
	 * is PHONE_TYPE_NONE. The ringtone menu entry and setAsSound both check it.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return (hasTelephony);
	}

	/**
	 * Sets up the controls and the list, restores the track info and menu state, and then either
	 * builds the playlist directly or hands loading to the playlist manager. Service binding and
	 * broadcast receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio73398_activity_title);

		// Inflate the music controls into their view stub.
		ViewStub stub = findViewById(R.id.music_controls);
		// Inflates the control layout into the stub. With NO_ID as the inflated id, the inflated
		// layout keeps its own ids, so the buttons below can be found by their ids.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if it is not cached yet. A layout without that button is
		// skipped, and the others still get this activity as their listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		// The list's own size does not depend on its rows, so changing the rows does not force the
		// list to measure itself again.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Fetch the station ID if one hasn't already been provided.
		if (stationId == -1)
			stationId = StationNames.getDefaultStationId(this);

		boolean restoredCurrent;

		// restoredCurrent ends up true when the info dialog was showing or a lookup was still
		// pending, and that choice picks the playlist age limit below.
		if (savedInstanceState != null) {
			restoredCurrent = savedInstanceState.getBoolean(boolShowingTrackInfo);
			showingTrackInfo = restoredCurrent;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoredCurrent = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(statusTextKey);
			if (statusText != null)
				setTitleText(statusText);
			progressPending = savedInstanceState.getBoolean(boolStartProgressWhenActionReady);
			refreshPending = savedInstanceState.getBoolean(boolNeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(boolPlaylistIsExpandable);
		} else {
			restoredCurrent = false;
		}

		Intent intent = getIntent();
		// Extras are read only on first creation. After recreation autoPlayTrack stays -1, so the
		// launch track is not started again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistLoad = false;

		// When the manager is idle, this activity decides how to get the list. When the manager is
		// already loading or expanding, the activity waits for its broadcast instead of starting
		// another request.
		if (!Radio73398_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio73398_track_types,
					R.array.Radio73398_track_files);

			if (playlistExpandable) {
				refreshPending = true;

				// Load a fresh playlist right away when restoring track info,
				// otherwise accept one up to a day old.
				long maxAge = !showingTrackInfo && !restoredCurrent ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// Not expandable: build the playlist directly from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio73398/radio_playlist_395821_432666_73398";

				// Shuffle comes from the saved preference, but repeat starts OFF here; the saved
				// repeat mode is applied only when a list arrives from the manager.
				expander = expander.addTracks(this, R.array.Radio73398_track_files,
						R.array.Radio73398_track_titles, R.array.Radio73398_track_descriptions,
						R.array.Radio73398_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();

				setupList();
			}
		} else {
			// On a fresh start the flags are worked out again from the resources; after recreation
			// the values restored from the bundle are kept.
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio73398_track_types, R.array.Radio73398_track_files);
			}
			// Brings the spinner back when an expansion is still running, for example after a
			// rotation.
			if (Radio73398_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ad layout.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyThemeColor to take the control color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * For an expandable list, an EXPANDED status starts a new expansion, and a SAVED status
	 * reloads the saved file with a one-day limit. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio73398_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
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

	/**
	 * Binds the audio service, registers the receivers and updates the controls. Each step is
	 * guarded so that a second onStart without an onStop in between does nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if we aren't bound or binding already.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
			this.bindService(serviceIntent, cancelHandle, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null. onStop unregisters it and nulls
		// the field, so each start registers it exactly once on the local broadcast manager.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Update the UI.
		updateMusicControlsFromService();
	}

	/**
	 * Stores the list's scroll position and the current track every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Set when the retain callback runs during a configuration change, and cleared at the next
	 * onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate.
	 */
	private final static String boolShowingTrackInfo = "ShowingTrackInfo";
	private final static String boolStartProgressWhenActionReady = "StartProgressWhenActionReady";
	private final static String boolNeedRefreshAction = "NeedRefreshAction";
	private final static String boolPlaylistIsExpandable = "PlaylistIsExpandable";

	/**
	 * Writes the pending lookup item, the track info fields, the menu flags and the title text.
	 * The scroll offset is written only while the dialog is showing; otherwise restore falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean(boolShowingTrackInfo, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean(boolStartProgressWhenActionReady, progressPending);
		savedInstanceState.putBoolean(boolNeedRefreshAction, refreshPending);
		savedInstanceState.putBoolean(boolPlaylistIsExpandable, playlistExpandable);

		savedInstanceState.putString(statusTextKey, statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, because refreshPlaylist asks the
		// manager to save after expanding.
		if (playlistExpandable && !Radio73398_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel the refresh task if it's still going.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinding also covers a bind that has not connected yet; both flags are cleared so the
		// next onStart binds again.
		if (serviceBound || serviceBinding) {
			this.unbindService(cancelHandle);
			serviceBound = false;
			serviceBinding = false;
		}

		// Each receiver is unregistered and nulled, which lets onStart register a fresh one.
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

		// Dropping the cached views makes setTitleText and resetProgress look them up again after
		// a restart.
		titleView = null;
		seekBar = null;

		// Try to stop the spinning (won't hurt if we're already stopped).
		stopProgress();

		// onStart and the service connection start these again.
		if (timeView != null)
			timeView.removeCallbacks(progressRunnable);
		stopBlinking();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// True when the audio service is working on this activity's playlist.
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Loads the content ad again when the base activity reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Set up and load the ad layout.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String ringtoneTypeName(int type) {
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

	/**
	 * Below API 23 (M) there is no runtime check and the result is true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Reuses one Toast, so a quick series of messages replaces the text instead of queueing
	 * several toasts. Null or empty messages are ignored.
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
	 * The same click listener is attached to both buttons, so the callback must tell OK from
	 * cancel by its which argument. Back or outside taps go to the cancel listener instead.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener callback,
								   DialogInterface.OnCancelListener cancelCallback) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is pinned to the action bar with its icon, or removed when sharing is hidden.
	 * The refresh item is kept only while refreshPending is set, and its reference is stored so
	 * that a pending spinner can be started. Building finishes through the base class's
	 * three-argument overload.
	 */
	@Override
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

		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores the enum name under
	 * "REPEAT_MODE" so that getRepeatMode can read it back with valueOf. commit writes
	 * synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Save the new repeat state.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Unlike repeat, shuffle is written straight onto the service's playlist object. The name is
	 * stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		// Save the new shuffle state.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Order of precedence: the saved preference, then the local playlist's mode, then the
	 * service's mode, then SEQUENTIAL. The stored string must be a constant name, as
	 * setShuffleMode writes it.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (saved != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(saved);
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
	 * OFF when no mode has been saved; otherwise the stored name is turned back into the enum.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Shared file for the shuffle and repeat modes. It is separate from getPreferences, which
	 * holds the list position and the current track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Each handled case sets handled, and everything else falls through to the superclass, whose
	 * answer is returned. The shuffle cases leave handled false, so they reach the superclass as
	 * well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Stores the scroll position first, so the rebuilt list can scroll back to it when
			// setupList runs.
			case R.id.refresh:
				savePosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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

			// When the service has a track, the text is the listening_to string filled with the
			// now-playing text (unless that is the no-track text), followed by a space and the
			// current item's uri when it can be shared. Without a service track, the local current
			// item is described instead. Empty text falls back to the station name.
			case R.id.share: {
				String shortBody = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shortBody = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem feature = audioService.getCurrentItem();
					if (feature != null && feature.hasShareableUrl()) {
						if (shortBody.length() > 0)
							shortBody += " ";
						shortBody += feature.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1)
						shortBody = buildListeningText(playlist.getCurrentItem());
				}

				if (shortBody.length() == 0) {
					String stationName = StationNames.getName(this, stationId);
					shortBody = getString(R.string.listening_to, stationName);
				}

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shortBody);

				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Sends the service's stop action as a start command; nothing happens before the
			// service has connected.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}

		return true;
	}

	// Sets up the title, time and controls from the state of the service.
	private void updateMusicControlsFromService() {
		if (audioService != null && isServicePlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null)
					setTitleText(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000);
				}
			} else
				setTimeText("0:00");

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * With title "Song", artist "Ann", no album and year "1999", the text is "Song (Ann, 1999)",
	 * followed by a space and the uri if that can be shared. With no title, the uri alone is used.
	 * An empty result is returned without wrapping, so callers can fall back to the station name.
	 */
	private String buildListeningText(AudioItem item) {
		String title = "";
		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				title = track;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear)
								title += ", " + year;
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				if (item.hasShareableUrl()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}

		if (title.length() == 0)
			return title;

		return getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to, title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private Toast toast = null;
	private int themeColor = -536870913;
	private int toolbarColor;
	private int accentColor = -536870913;

	/**
	 * -1 takes the text color from the toolbar theme attribute; if that attribute resolves to 0,
	 * the previous themeColor is kept. The accent color falls back to themeColor. Play, pause and
	 * stop are tinted with SRC_IN, and the title and time text get the same color.
	 */
	private void applyThemeColor(int toolbarColorIn) {
		if (toolbarColorIn == -1) {
			int backgroundColorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (backgroundColorId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, backgroundColorId));
			}
		} else {
			themeColor = toolbarColorIn;
		}

		accentColor = themeColor;
		int backgroundColorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (backgroundColorId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, backgroundColorId), themeColor);
		}

		int controlColor = themeColor;

		ImageView button = findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		button = findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView text = findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(controlColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(controlColor);
		button = findViewById(R.id.stop);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A toolbar color of -1 leaves the control background unchanged. The title color is then
	 * passed on, so -1 there also falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColor(titleColor);
	}

	/**
	 * Receives the ringtone service's set and error broadcasts registered in onStart; it reads the
	 * action and changes no activity state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// This is our handle to the audio service that controls playback. When
	// we need to stop or start something, send an intent to the service
	// and it will do what we ask.
	private ServiceConnection cancelHandle = new ServiceConnection() {

		// Takes the service from the binder's reference and updates the controls. If the service
		// already holds a non-empty list that matches this one, that object is adopted; if the
		// service holds no list, this one is handed over. A pending launch track is played first
		// and returns early, before the play-first-track request.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			updateMusicControlsFromService();

			// Match the blinking to a paused service.
			if (audioService != null && isServicePlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already has a matching playlist, take it over;
			// otherwise hand ours to the service.
			if (playlist != null && audioService != null) {
				Playlist itemPlaylist = audioService.getPlaylist();
				if (itemPlaylist != null && itemPlaylist.size() != 0) {
					if (playlist.isSameAs(itemPlaylist)) {
						// Sharing the service's object means the current index and the modes stay
						// the same in the list and in playback.
						playlist = itemPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(itemPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistLoad = false;
					return;
				}
				if (needsPlaylistLoad) {
					playTrack(0);
					needsPlaylistLoad = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The playlist is handed to the manager through a static field before the SAVE intent is sent,
	 * so it is already there when the service handles the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.action.SAVE",
				null, this, Radio73398_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio73398_playlist.json");
		Radio73398_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the audio service, carrying over the
	// current track and player state when the service holds the same list.
	private void moveToAudioService(Playlist newPlaylist) {
		// If the service holds no list, the new one is simply set. If the service's list matches
		// the current local list, only the player state is copied. If it matches neither list, the
		// service keeps its own. Otherwise the playing index is carried over, searched for by item
		// and then by uri when the stored index no longer points at the playing item.
		if (audioService != null && newPlaylist != null) {
			Playlist itemList = audioService.getPlaylist();
			if (itemList != null) {
				Playlist.ensureInitialized();
				if (!itemList.matches(playlist)) {
					if (!itemList.isSameAs(newPlaylist)) {
						return;
					}
					int index = itemList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(itemList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
	 * The item id holds the row position and the group id holds the action, as added in
	 * onCreateItemContextMenu. An id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemPosition = menuItem.getItemId();

		if (itemPosition == -1)
			return super.onContextItemSelected(menuItem);

		int menuGroupId = menuItem.getGroupId();

		switch (menuGroupId) {
			// Sound entries act only when the type is allowed. Write-settings access is checked
			// first, and the storage permission check follows in requestSetAsSound.
			case 1: // Ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(1, itemPosition);
					} else {
						requestWriteSettings(1, itemPosition);
					}
				}
				break;

			case 2: // Notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(2, itemPosition);
					} else {
						requestWriteSettings(2, itemPosition);
					}
				}
				break;

			case 3: // Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAsSound(3, itemPosition);
					} else {
						requestWriteSettings(3, itemPosition);
					}
				}
				break;

			case 4: // Share
				if (shareAllowed) {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}
					// An out-of-range row gives a null item and an error toast.
					final AudioItem itemFile = playlist.getItem(itemPosition);
					if (itemFile == null) {
						Toast.makeText(this,
								com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						break;
					}
					// Same text as the toolbar share for a track without playback, with the
					// station name when nothing could be built.
					String liveStatus = buildListeningText(itemFile);
					if (liveStatus.length() == 0) {
						String stationName = StationNames.getName(this, stationId);
						liveStatus = getString(com.mivorio.dev432666.app395821.Salsa.radio.R.string.listening_to,
								stationName);
					}

					Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, liveStatus);

					startActivity(sendIntent);
				}

				break;

			case 6: // Track info
				if (playlist != null) {
					final AudioItem itemFile = playlist.getItem(itemPosition);
					if (itemFile != null) {
						itemFile.type.isLiveStream();
						// Setting the item before showDialog matters: onPrepareDialog reads it to
						// start the lookup.
						trackInfoItem = itemFile;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			// Builds a play intent for this row and playlist and wraps it in a PendingIntent,
			// together with a second one that reloads the saved playlist. The cache service fires
			// the play intent once the download finishes. Fresh request codes from IdGenerator
			// keep the pending intents apart, because getService with flags 0 would otherwise
			// return an existing one.
			case 11: // Cache and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemPosition);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int nextRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
								itemPosition);
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio73398_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
						}
						Intent loadIntent = Radio73398_PlaylistManager.createLoadIntent(this,
								"Radio73398_playlist.json");
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
						// When no PendingIntent could be created, an error toast is shown and no
						// download is started.
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}
						// A bound cache service takes the request directly; otherwise the same
						// data is sent to AudioCacheService in a DOWNLOAD intent.
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12: // Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemPosition);
					// Live streams and items that cannot be downloaded are skipped. The unbound
					// path sends AUTOPLAY false, so the file is only cached.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null)
							cacheService.download(item.uri);
						else {
							Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13: // Cancel download
				// Requires a bound cache service; without one the entry does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemPosition);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14: // Play
			case 15:
				playTrack(itemPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				// Pausing is sent only when the row is the current track of the service's
				// playlist.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 17: // Stop
				// Stopping follows the same rule as pausing: only for the current track of the
				// service's playlist.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 18: // Delete
				// Resets the row's cached progress to 0, stopping playback first when the row is
				// the current service track. Without a bound cache service and for any other row,
				// nothing changes and the list is not refreshed.
				if (audioService != null && playlist != null) {
					boolean itemUpdated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(itemPosition), 0);
						itemUpdated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemPosition), 0);
						itemUpdated = true;
					}
					if (itemUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete download
				// Deletes through the bound cache service, or through a DELETE intent when it is
				// not bound.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemPosition);
					if (item != null) {
						if (cacheService != null)
							cacheService.deleteCachedFile(item.uri);
						else {
							Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				// Fall back on standard behavior.
				return super.onContextItemSelected(menuItem);
		}

		return true;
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
	 * May be called from a task callback. The task and the item are cleared at once, and the
	 * dialog swap is posted to the handler so that it runs on the UI thread: remove the progress
	 * dialog, fill the fields, reset the scroll and show the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_DIALOG);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Only the shared StreamStatus.empty() instance counts as no status, because it is compared by
	 * reference. With title "Station" and song "Song", the title becomes "Station", two line
	 * separators, then "Song". The status block lists online state, listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are cleared so their rows stay hidden.
	 */
	private void setTrackInfo(AudioItem item, StreamStatus trackInfo) {
		String shoutcast;
		if (trackInfo != null && trackInfo != StreamStatus.empty()) {
			String newline = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			shoutcast = getString(
					trackInfo.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners,
					trackInfo.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners,
					trackInfo.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners,
					trackInfo.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate,
					trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null uri that differs from the last failed one. With lastBadHtml set to uri
	 * A, a request for A gives false and B gives true; a null uri gives false.
	 */
	private boolean isNewUrl(String url) {
		boolean badPlaylist = false;

		if (url != null && !url.equals(lastBadHtml)) {
			badPlaylist = true;
		}
		return badPlaylist;
	}

	/**
	 * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO_DIALOG = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * The info dialog's view is inflated here and kept in trackInfoView for onPrepareDialog and
	 * for capturing the scroll offset. OK and cancel both clear showingTrackInfo, so the dialog is
	 * not brought back after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling stops the running task and removes the managed dialog, so the next
				// request creates it again from scratch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});

				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog. The info dialog's title, artist, album, year, status and
	 * description rows are filled, and each heading, divider and value is hidden when its text is
	 * empty. The progress dialog starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View heading;
		View line;
		View value;

		switch (id) {
			case DIALOG_TRACK_INFO_DIALOG:
				if (!showingTrackInfo || trackInfoView == null)
					break;

				{
					// An empty title shows the no-title string instead.
					TextView text = trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				value = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						((TextView) value).setText(trackInfoArtist);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				value = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						((TextView) value).setText(trackInfoAlbum);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				value = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						((TextView) value).setText(trackInfoYear);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				value = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						((TextView) value).setText(trackInfoShoutcast);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				value = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						((TextView) value).setText(trackInfoDescription);
						value.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out.
							// Only the description branch restores the offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				final AudioItem item = trackInfoItem;

				if (item != null) {
					// For a live stream, a uri that did not fail last time gets a
					// StreamMetadataTask; the uri that failed last time shows the item's own
					// details at once.
					if (item.type.isLiveStream()) {
						// Stream.
						if (isNewUrl(item.uri)) {
							// Setting the item again keeps it non-null while the task runs, so
							// recreation during the lookup saves it.
							trackInfoItem = item;

							TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
								@Override
								public void showTrackInfo(AudioItem audioItem, StreamStatus trackInfo) {
									Radio73398.this.showTrackInfo(item, trackInfo);
								}

								@Override
								public void trackInfoNotAvailable(AudioItem audioItem) {
									// Recording the uri means the next request for this stream
									// skips the network lookup.
									lastBadHtml = item.uri;
									// Without the stream's status the track's own title still shows.
									Radio73398.this.showTrackInfo(item, StreamStatus.empty());
								}
							};

							StreamMetadataTask streamTask = new StreamMetadataTask(item, callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							// Fall back to the item details.
							showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						trackInfoItem = item;

						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void showTrackInfo(AudioItem audioItem, StreamStatus trackInfo) {
								Radio73398.this.showTrackInfo(item, trackInfo);
							}

							@Override
							public void trackInfoNotAvailable(AudioItem audioItem) {
								// Unreadable tags still show the track's own title and description.
								Radio73398.this.showTrackInfo(item, StreamStatus.empty());
							}
						};

						// Asset items are read through an AssetFileDescriptor. With folder "music"
						// and uri "a.mp3", the path opened is "music/a.mp3", and a null or empty
						// folder leaves the uri unchanged.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(item, callback);
							trackInfoTask = assetTask;
							try {
								// Assets live under the playlist folder, if one is set.
								String assetPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									assetPath = folder + "/" + assetPath;
								AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{assetFd});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, StreamStatus.empty());
										}
									});
								}
							}
						} else {
							UrlMetadataTask itemTask = new UrlMetadataTask(item, callback);
							trackInfoTask = itemTask;
							itemTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to look up, removing the dialog is posted, so it happens after
					// the showDialog call that is preparing it has finished.
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
				}
				break;
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist. Otherwise it
	 * updates the controls, the title and the time from state, position, text and error
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlaylist())
				return;

			if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");

				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name and is turned back with valueOf. Preparing
				// shows the now-playing text and resets the time, Stopped resets the progress,
				// Playing restarts the updates, and Paused starts the blinking.
				switch (AudioService.PlaybackState.valueOf(s)) {
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updateControls(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Stopped: {
						resetProgress();
						updateControls(false);
						stopBlinking();

						// Clear out the title so it is clear that playback stopped.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}

					case Playing: {
						updateMusicControlsFromService();
						updateControls(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updateControls(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				// After every state change the rows are redrawn, so each one can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position is formatted for the time readout, and the seek bar also
					// moves when it exists.
					int progress = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String positionText = TimeFormatter.format(progress);
					setTimeText(positionText);
				} else {
					int progress = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);

					String positionText = TimeFormatter.format(progress);
					setTimeText(positionText);
				}
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				String stationName = null;
				// Empty text shows the no-track string. While playback is stopped, new text blanks
				// the title if the title currently shows something other than no-track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					stationName = getString(R.string.no_track);

				} else {
					stationName = nowPlaying;
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							stationName = "";
						}
					}
				}
				setTitleText(stationName);
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a broadcast without a message changes nothing.
				String message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				if (message != null)
					setTitleText(message);
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded list replaces the local one, is passed
	 * to the service and gets the saved repeat and shuffle modes again. A load failure starts an
	 * expansion, and the end or failure of an expansion stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the local playlist is replaced, because afterwards the
				// comparison would be made against the new list.
				boolean needsUpdate = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist itemPlaylist = Radio73398_PlaylistManager.getCurrentPlaylist();

				if (itemPlaylist != null) {
					moveToAudioService(itemPlaylist);
					playlist = itemPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupList();
					// A loaded list is saved again through the manager.
					savePlaylist();

					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateMusicControlsFromService();

					// Match the blinking to a paused service.
					if (audioService != null && isServicePlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list, or one older than the age limit, leads to a full expansion.
				refreshPlaylist();

			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as loading, but without saving, since the expansion request already
				// asks the manager to save.
				boolean needsUpdate = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist itemPlaylist = Radio73398_PlaylistManager.getCurrentPlaylist();

				if (itemPlaylist != null) {
					moveToAudioService(itemPlaylist);
					playlist = itemPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupList();
					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopProgress();
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			}

			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only an expansion error needs handling here, to stop the spinner started by
					// refreshPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopProgress();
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

	// Blinks the time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view between visible and invisible, which makes it blink
			// while paused.
			if (timeView != null) {
				timeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private boolean titleBlinkOn = false;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeView;

	// Runnable to update the progress bar and time during playback.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while the service is playing, on the seek bar when one
			// exists and on the time view otherwise; once playback is not playing, the chain ends.
			// A position of -1 shows "0:00".
			if (audioService != null) {
				// Case for seek bar
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);

						String positionText = TimeFormatter.format(position);
						setTimeText(positionText);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Case when there is no seek bar
					int position = audioService.getPosition();

					if (position != -1) {
						String positionText = TimeFormatter.format(position);
						setTimeText(positionText);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops only when the time view is cached, and leaves it visible so a blink does not stop on
	 * the hidden phase.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if it is not cached, sets it to 0 and shows "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved in the
	 * instance state.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Looks up and caches the time view on first use; it does nothing when the layout has no such
	 * view.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Moves the local index first, then reads the row from the adapter; an invalid position or a
	 * missing service returns without playing. The playlist is handed to the service with the PLAY
	 * action and the index. Clearing titleView makes the next update write the title again. Binds
	 * when not yet bound, otherwise refreshes the controls at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item == null)
			return;

		if (audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent serviceIntent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());
		serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
		startService(serviceIntent);
		titleView = null;
		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, cancelHandle, Context.BIND_AUTO_CREATE);
		} else {
			updateMusicControlsFromService();
		}
	}

	/**
	 * Negative positions are ignored.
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
	 * Group ids here are the cases handled in onContextItemSelected, and each entry's item id is
	 * the row position. Track info needs a non-null item, and the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (none fully visible) stored as 0, together with
	 * the player state name and current index. These go into this activity's own preferences, and
	 * setupList reads "listIndex" back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev432666.app395821.Salsa.radio.R.array.activity_000_classes);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the new playlist, then scrolls
	 * to the saved row. Autoplay happens only when the service is stopped, or paused on a
	 * different list, so a paused track of this list is not restarted. Without a connected
	 * service, onServiceConnected handles these requests instead.
	 */
	private void setupList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this, this, playlist,
							com.mivorio.dev432666.app395821.Salsa.radio.R.layout.audio_list_row_radio73398));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean itemWasPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !itemWasPlaying)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!needsPlaylistLoad)
					return;

				boolean itemWasPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !itemWasPlaying)
					playTrack(0);
			}
			needsPlaylistLoad = false;
		}
	}

	/**
	 * Play and pause are shown one at a time, and the playing layout appears only when the service
	 * is playing this playlist.
	 */
	private void updateControls(boolean isPlaying) {
		boolean isPlay = isPlaying && isServicePlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Play hands over the playlist and its current index (0 without a playlist). Previous and next
	 * go through the service when it holds this list; otherwise they move the local index and
	 * redraw. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isServicePlaylist()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isServicePlaylist()) {
				Intent intent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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

				default:
					break;
			}
		}
	}

	/**
	 * Cancels any running lookup and drops the service reference before the base class tears the
	 * activity down.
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

	// Asks the playlist manager to expand the playlist and save it afterwards.
	private void refreshPlaylist() {
		// Seeds the manager with an empty built list that carries the name, id and modes, and
		// passes the resource array ids for it to expand. SAVE_AFTER_EXPANDING makes the manager
		// store the result. The spinner is stopped by the EXPANDED or ERROR_EXPANDING broadcast.
		Intent intent = new Intent(
				"com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio73398_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio73398/radio_playlist_395821_432666_73398";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio73398_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio73398_track_files);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio73398_track_titles);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio73398_track_descriptions);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio73398_track_types);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio73398_playlist.json");
		intent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgress();
	}

	/**
	 * Records the request, then either shows a rationale dialog or asks for the storage permission
	 * directly; both paths return early so the pending values survive until
	 * onRequestPermissionsResult. When the permission is already granted, codes 1, 2 and 3 map to
	 * ringtone, notification and alarm, and the pending values are cleared.
	 */
	private void requestSetAsSound(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously. After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio73398.this,
												new String[] {
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
							public void onCancel(DialogInterface arg0) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Requires mounted external storage, a valid index and an item that is not a live stream; a
	 * ringtone also needs telephony. Each failed check shows a toast. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem itemFile = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (itemFile != null) {
					if (itemFile.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM",
								itemFile);
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev432666.app395821.Salsa.radio.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	// True if the cached file at the given path exists.
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Background pass that matches cache records against the files on disk and the current
	 * playback. Its result is a Boolean telling whether any row changed. The activity field must
	 * be set before execute, because doInBackground dereferences it.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio73398 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean needsUpdate = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// Queued items are downloaded only when NetworkState.isMobileConnected reports
				// true.
				boolean downloadAllowed = NetworkState.isMobileConnected();

				if (activity.audioService != null) {
					boolean itemWasPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem item = itemWasPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int end = activity.playlist.size();
					for (int i = 0; i < end && !isCancelled(); ++i) {
						final AudioItem itemFile = activity.playlist.getItem(i);
						if (itemFile == null)
							continue;

						String url = itemFile.uri;
						boolean isPlaying = itemFile.isSameAs(item);

						if (activity.cacheService.isTracked(url)) {
							CacheItem info = activity.cacheService.getCacheItem(url);
							// A row marked downloaded whose file is gone is marked not
							// downloaded.
							if (info.available) {
								boolean trackPresent = activity.isCachedFilePresent(info.fileName);
								if (!trackPresent) {
									activity.cacheService.setAvailable(url, false);
									needsUpdate = true;
								}
							} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
								boolean trackPresent = activity.isCachedFilePresent(info.fileName);
								if (trackPresent)
									activity.cacheService.setAvailable(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								needsUpdate = true;
							}

							CacheItem.CacheState fileState = info.state;

							if (downloadAllowed && fileState == CacheItem.CacheState.QUEUED) {
								if (itemFile.isDownloadable() && !itemFile.type.isLiveStream()) {
									activity.cacheService.download(itemFile.uri);
								}
							} else if ((fileState == CacheItem.CacheState.PLAYING
									|| fileState == CacheItem.CacheState.STREAMING)
									&& (!itemWasPlaying || !isPlaying)) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								needsUpdate = true;
							}
						}

						if (itemWasPlaying && isPlaying) {
							// Current track in current playlist.
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setStatus(url,
										activity.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING :
												CacheItem.CacheState.PLAYING);
								needsUpdate = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								needsUpdate = true;
							}
						}
					}

				} else {
					int end = activity.playlist.size();
					for (int i = 0; i < end && !isCancelled(); ++i) {
						final AudioItem itemFile = activity.playlist.getItem(i);
						if (itemFile == null)
							continue;

						String url = itemFile.uri;

						if (activity.cacheService.isTracked(url)) {
							CacheItem info = activity.cacheService.getCacheItem(url);
							if (info.available) {
								boolean trackPresent = activity.isCachedFilePresent(info.fileName);
								if (trackPresent)
									continue;
								activity.cacheService.setAvailable(url, false);
							} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
								boolean trackPresent = activity.isCachedFilePresent(info.fileName);
								if (trackPresent)
									activity.cacheService.setAvailable(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							} else
								continue;

							needsUpdate = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return needsUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the rows only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean needsUpdate = (Boolean) o;
			if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheRefreshTask cacheRefreshTask;

	/**
	 * When the cache service connects, it is kept, loads "audio_cache.dat" and merges in
	 * "Radio73398_cache.dat".
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.loadFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio73398_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Codes 1 to 3 come from requestSetAsSound; a granted first result runs setAsSound with the
	 * stored row. Other codes go to the superclass, and the pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * 50 is the code used by requestWriteSettings. If writing is now allowed and a request is
	 * pending, it continues through requestSetAsSound, which still checks the storage permission;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					requestSetAsSound(permissionRequestCode, pendingTrackIndex);
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Asks the user to grant the "write settings" permission.
	private void requestWriteSettings(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
								startActivityForResult(intent, 50);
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
					public void onCancel(DialogInterface arg0) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Asks the manager to load "Radio73398_playlist.json" within the given age limit. The outcome
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73398.PlaylistManager.action.LOAD",
				null, this, Radio73398_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio73398_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}
}
