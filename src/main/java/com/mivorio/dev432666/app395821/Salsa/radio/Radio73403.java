/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through start commands,
 * keeping the title, time, seek bar and play/pause buttons in step with the service's local
 * broadcasts. On creation the list is either built directly from resource arrays or, when those
 * resources need expanding, requested from a playlist manager service whose replies arrive through
 * PlaylistManagerReceiver. Binding and receiver registration happen in onStart and are undone in
 * onStop, so audioService and the receivers exist only between those calls. Context-menu actions
 * route a track to track info, sharing, ringtone setting behind write-settings and storage
 * permission checks, or cache download and delete requests. Track-info dialog state lives in
 * fields that are written to the instance bundle, so a rotation can show the dialog again or
 * repeat a running lookup.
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so list rows and buttons all lead back into playTrack,
 * onContextItemSelected and onClick in this class.
 */
public class Radio73403 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public Radio73403() {
	}

	/**
	 * Static, so one checker is shared by every instance of this activity, including the new
	 * instance created after a rotation.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		// A value of -1 means no swatch colour was found; toolbarColor then keeps its previous
		// value, and applyTheme falls back to the toolbar theme's colour.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			// Change the music control background too
			LinearLayout mc = findViewById(R.id.music_controls);
			// Because onCreate inflates the stub with NO_ID, this lookup finds the controls only
			// if the root of radio_controls carries this id; when nothing is found the colour is
			// kept only in the field.
			if (mc != null) {
				mc.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTheme(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio73403_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static boolean enabled = true;
	/**
	 * -1 means no station has been chosen yet; onCreate replaces it with the default station id,
	 * and both share paths use that id for their fallback message.
	 */
	int stationId = -1;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource track list has to be expanded by the playlist manager service instead
	 * of being built here. It gates saving in onStop and re-syncing in onRestart, and it is kept
	 * across rotation in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList and onServiceConnected start track 0 once both the service and the
	 * playlist are available, and then clear it.
	 */
	private boolean needsPlaylistLoad;
	private Playlist playlist;
	private String statusText;
	/**
	 * -1 means no pending autoplay. A notification launch stores a track index here until a
	 * connected service can play it, after which the field goes back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set while the activity hands over state for a configuration change; onPause sets it back to
	 * false.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned here because onStart, which always follows onCreate, registers all
		// three receivers through it, and onStop unregisters them through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio73403_activity_title);

		// This layout is found in audio_main.xml, but no view is created until
		// it is inflated.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			// Call this AFTER setContentView.
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id it has in radio_controls instead of
			// overwriting it with a replacement id, so later lookups by id see the layout's own
			// ids.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only after the stub has been inflated, since the controls live
		// in that layout; a button that is missing is skipped rather than causing a failure.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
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
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Unlike the buttons, the list is required: it is dereferenced without a null check, so
		// audio_main must provide R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when row contents change, which
        // suits the many notifyDataSetChanged calls in this class.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Make sure the station id is correct
		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		// Becomes true when the saved state shows the track-info dialog was open or a lookup was
		// still running; it then sets the saved-playlist age limit below to 0.
		boolean restoredTrackInfoState = false;
		if (savedInstanceState != null) {
			restoredTrackInfoState = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfoState;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a metadata lookup was still running when the state was saved;
			// keeping the item lets the lookup run again for the same track after the rotation.
			if (trackInfoItem != null) {
				restoredTrackInfoState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			// Restoring the title text before any service broadcast arrives keeps the now-playing
			// line from going blank after a rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			// progressPending and refreshPending must be restored before the options menu is
			// built, because onCreateOptionsMenu reads both flags.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If this activity is being launched from the notification, get the
		// track index to autoplay
		Intent launchIntent = getIntent();
		// Only a fresh launch reads the extra; after a rotation the same launch intent is still
		// attached and would otherwise start the track a second time.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
		}

		needsPlaylistLoad = false;

		// When the playlist manager is idle, this activity decides how to obtain its list; when it
		// is already loading or expanding, the running request is left to answer through
		// PlaylistManagerReceiver.
		if (!Radio73403_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio73403_track_types, R.array.Radio73403_track_files);
			if (playlistExpandable) {
				// refreshPending keeps the refresh action in the options menu for expandable
				// lists.
				refreshPending = true;
				// Accept a saved playlist up to one day old unless track info is being restored
				long maxAge = !showingTrackInfo && !restoredTrackInfoState ? 24 * 1000 * 60 * 60L : 0L;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// Get the playlist from the resources
				Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
				loader.name = "Radio73403/radio_playlist_395821_432666_73403";
				Playlist.PlaylistExpander resourceLoader = loader.addTracks(this,
						R.array.Radio73403_track_files,
						R.array.Radio73403_track_titles,
						R.array.Radio73403_track_descriptions,
						R.array.Radio73403_track_types);
				// The modes are set on the builder before build(). Shuffle comes from the
				// persisted preference through currentShuffleMode, and repeat starts OFF for this
				// built-in list.
				resourceLoader.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceLoader.shuffleMode = currentShuffleMode();
				resourceLoader.repeatMode = Playlist.RepeatMode.OFF;
				resourceLoader.id = getClass().getName();
				playlist = resourceLoader.build();
				// audioService is still null at this point because binding starts in onStart, so
				// any autoplay in refreshList waits for onServiceConnected.
				refreshList();
			}
		} else {
			// After a rotation these flags come from the bundle; only a fresh start recomputes
			// them, and refreshPending then simply mirrors whether the list is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = refreshPending = Playlist.isExpandable(this, R.array.Radio73403_track_types, R.array.Radio73403_track_files);
			}

			if (Radio73403_PlaylistManager.isExpanding(this)) {
				// Catch up with the user
				updateRefreshMenu();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front,
		// even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyTheme to take the colour from the toolbar theme, since no swatch has been
		// delivered yet.
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private Toast toast = null;
	/**
	 * Null or empty messages are ignored. A single Toast is created on first use and reused, so a
	 * new message replaces the text of that toast instead of queueing another one behind it.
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
	 * Inflated by onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState reads
	 * the scroll offset of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Set by showTrackInfo and cleared by OK or cancel; it is saved in the bundle so a rotation
	 * keeps treating the dialog as open.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is set before a lookup starts and cleared when the
	 * lookup ends or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Handle to the running lookup, so the progress dialog's cancel handler and onDestroy can stop
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch produced nothing. volatile makes a write on
	 * one thread visible to reads on any other.
	 */
	volatile String lastBadHtml;
	/**
	 * Ids for the managed dialogs built in onCreateDialog. They are a separate number space from
	 * the context-menu groups below, so NOTIFICATION also being 2 does not clash.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Context menu groups
	private static final int RINGTONE = 1;
	/**
	 * RINGTONE, NOTIFICATION and ALARM are also used as permission request codes in
	 * setWithPermission and onRequestPermissionsResult.
	 */
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int DOWNLOAD_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int DOWNLOAD_CANCEL = 13;
	private static final int PLAY = 14;
	private static final int PLAY_NOW = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int SEEK_TO_BEGINNING = 18;
	private static final int DOWNLOAD_DELETE = 19;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shareVisible is true, the share item is pinned to the toolbar with its icon; when
		// false, it is removed from the inflated menu.
		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Hide the share action item
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered so updateRefreshMenu can expand its action view later. A
		// progress request made before the menu existed is replayed here through progressPending.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			// Hide the refresh action item
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		// Stop is sent to the service as a start command carrying the service's stop action;
		// nothing happens while no service is connected.
		case R.id.stop:
			if (audioService != null) {
				Intent startIntent = new Intent(
						audioService.getStopAction(),
						null,
						this, audioService.getClass());
				startService(startIntent);
			}
			break;
		case R.id.refresh:
			// The list position is saved first because the expanded playlist replaces the adapter
			// contents, and refreshList scrolls back to the saved index.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			String msg = "";
			// With a loaded track, the message is the service's now-playing line formatted by
			// listening_to, followed by a space and the item URI when that URI is shareable.
			if (audioService != null && audioService.hasTrack()) {
				String titleText = audioService.getNowPlayingText();
				// The no_track placeholder counts as having no title, so it never ends up in a
				// shared message.
				if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, titleText);
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.hasShareableUrl()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += ai.uri;
				}
			} else if (playlist != null) {
				// Without a service track, the playlist's selected item is described by
				// nowPlayingText; an index of -1 means nothing is selected.
				int trackPosition = playlist.getCurrentIndex();
				if (trackPosition != -1) {
					msg = nowPlayingText(playlist.getCurrentItem());
				}
			}
			// Any message that is still empty falls back to naming the station.
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Shuffle changes leave consumed false, so the base class also receives the item after the
		// mode has been applied.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false;
			break;
		// Repeat changes are claimed only when a playlist exists; without one, the base class
		// handles the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
			break;
		default:
			consumed = false;
			break;
		}
		return consumed ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Shuffle mode is set on up to two playlist objects, the activity's and the service's, since
	 * they can be different instances. The mode is then persisted by enum name so
	 * currentShuffleMode can read it back with valueOf. A non-empty msg is shown as a toast; the
	 * menu passes null and stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist ltp = null;
		if (audioService != null) {
			ltp = audioService.getPlaylist();
		}
		if (ltp != null) {
			ltp.shuffleMode = mode;
		}

		// Persist the shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (null != prefsEdit) {
				prefsEdit.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the stored mode is already saved by the time the
				// toast appears.
				prefsEdit.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service receives the mode through its setter and the local playlist directly, and the
	 * preference stores the enum name under REPEAT_MODE. Of the callers shown, only the repeat
	 * indicator passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Persist the repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (null != prefsEdit) {
				prefsEdit.putString(REPEAT_MODE, mode.name());
				prefsEdit.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog is called; their
		// content is filled in onPrepareDialog each time they are shown, not here.
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// child views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							// Both OK and cancel clear the flag, so a later rotation no longer
							// treats the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			// Indeterminate progress shown while a lookup runs. Cancelling it stops the task,
			// forgets the item so it is not saved for a rotation, and removes the dialog so the
			// next request builds a fresh one.
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMessage(getString(R.string.getting_track_info));
			progDialog.setIndeterminate(true);
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			dialog = progDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * A null URL counts as not new, so such an item goes straight to the basic info. For example,
	 * after a failed fetch of stream s, s is no longer new, but any other stream still is.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Called from task callbacks, so it first clears the task and item and then posts the UI work
	 * to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamStatus info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// A null info or the value StreamStatus.empty() returns, compared by
					// reference, means there is no stream metadata, and only the item title is
					// shown.
					if (info == null || info == StreamStatus.empty()) {
						trackInfoTitle = audioItem.title;
					} else {
						String delim = System.getProperty("line.separator");
						// With song text the title gets two line separators: item title "Jazz FM"
						// and song "Tune" give "Jazz FM", a blank line, then "Tune".
						trackInfoTitle = info.getSongTitle().length() > 0
								? audioItem.title + delim + delim + info.getSongTitle()
								: audioItem.title;
						// The status block has five lines: online or offline, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each followed
						// by the line separator except the last.
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + delim
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners) + delim
										+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so their sections hide; on this path only
					// the title, status and description carry values.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// Remembering the URI makes isNewBadHtml false for it, so the next request for
					// the same live stream skips the network fetch and shows basic info directly.
					if ((info == null || info == StreamStatus.empty()) && audioItem.type.isLiveStream()) {
						lastBadHtml = audioItem.uri;
					}
				}

			});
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
	 * The lookup is over: clears the task and item, as showTrackInfo does, so a later rotation does
	 * not restart a fetch that has already finished.
	 */
	void updateTrackInfoState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing of a managed dialog. For track info it fills five sections,
		// each showing or hiding its heading, divider and text together depending on whether the
		// field is non-empty; for the progress dialog it starts the lookup.
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Nothing is filled unless the dialog view exists and showingTrackInfo is set.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title string instead.
					titleText.setText((trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = trackInfoView.findViewById(R.id.artist_text);
				// Artist, album and year follow the same pattern as this block; after
				// showTrackInfo they are empty, so their sections stay hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the new text has been laid out, so
							// the offset can be reached. trackInfoScrollY is 0 for new info and
							// holds the saved offset after a rotation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// The item is copied into a final local so the callbacks below describe the item that
			// started the lookup, even if the field changes later.
			final AudioItem tmpItem = trackInfoItem;
			if (tmpItem != null) {
				// Live streams ask for server metadata through MetadataFetchTask unless their URI
				// failed last time; other items read tags through AssetInfoTask or
				// UrlMetadataTask.
				if (tmpItem.type.isLiveStream()) {
					if (isNewBadHtml(tmpItem.uri)) {
						// Save the audioItem just in case we're rotated
						trackInfoItem = tmpItem;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
							@Override
							public void onResult(StreamStatus info) {
								showTrackInfo(tmpItem, info);
							}

							@Override
							public void onError(String html, int errorCode) {
								// The empty result that follows shows the item's own info.
							}
						});
						trackInfoTask = fetchTask;
						// The task runs off the UI thread and reports through onResult, which ends
						// in showTrackInfo and closes the progress dialog.
						fetchTask.execute(new String[] {tmpItem.uri});
						return;
					}
					// A stream that already failed shows its basic info at once, without a network
					// request.
					showTrackInfo(tmpItem, StreamStatus.empty());
					return;
				}
				trackInfoItem = tmpItem;
				// Both callbacks use tmpItem rather than the audioItem argument, so the dialog
				// describes the item that was tapped.
				TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
					@Override
					public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
						Radio73403.this.showTrackInfo(tmpItem, info);
					}

					@Override
					public void trackInfoNotAvailable(AudioItem audioItem) {
						// Unreadable tags show only the item's own info.
						Radio73403.this.showTrackInfo(tmpItem, StreamStatus.empty());
					}
				};
				// Assets need a file descriptor opened here, before the task reads tags from it;
				// URLs go straight to UrlMetadataTask.
				if (tmpItem.isAsset()) {
					// Asset
					AssetInfoTask assetTask = new AssetInfoTask(tmpItem, listener);
					trackInfoTask = assetTask;
					try {
						String assetPath = tmpItem.uri;
						// A non-empty playlist folder prefixes the asset path: folder "tracks" and
						// uri "a.mp3" open "tracks/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !("".equals(folder))) {
							assetPath = folder + "/" + assetPath;
						}
						AssetFileDescriptor aDesc = getAssets().openFd(assetPath);
						assetTask.execute(new AssetFileDescriptor[] {aDesc});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						final Handler tmpHandler = handler;
						if (tmpHandler != null) {
							tmpHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(tmpItem, StreamStatus.empty());
								}
							});
						}
					}
					return;
				}
				// URL
				UrlMetadataTask urlTask = new UrlMetadataTask(tmpItem, listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] {tmpItem.uri});
			} else {
				// With no item there is nothing to fetch; the progress dialog is removed on a
				// later turn of the main loop rather than during its own preparation.
				final Handler tmpHandler = handler;
				if (tmpHandler != null) {
					// Just close the dialog
					tmpHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager service to read Radio73403_playlist.json if it is no older than
	 * maxAgeMillis. Replies are expected as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts,
	 * which PlaylistManagerReceiver turns into a new list or an expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.action.LOAD",
				null, this, Radio73403_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio73403_playlist.json");
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Builds the share line for one item: the title with artist, album and year in parentheses,
	 * then any shareable URL after a space, all wrapped in listening_to. Title "Song", artist "A",
	 * no album and year "1999" give "Song (A, 1999)". An item with no title falls back to its URI.
	 */
	private String nowPlayingText(AudioItem ai) {
		String track = "";
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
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
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (ai.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += ai.uri;
				}
				track = title;
			} else {
				String uri = ai.uri;
				if (uri != null && uri.length() > 0) {
					track = ai.uri; // stream url
				}
			}
		}
		// With neither a title nor a URI the result is "" rather than a formatted empty sentence,
		// which callers test with length() == 0 before falling back to the station name.
		if (track.length() == 0) {
			return "";
		}
		return getString(R.string.listening_to, track);
	}
	
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Seeds the manager through the static setLoadedPlaylist with a playlist that has no tracks
	 * but carries this list's name, modes and id, then sends the resource array ids and asks for
	 * the result to be saved. Progress shows on the refresh action, and PlaylistManagerReceiver
	 * handles PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent(
				"com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio73403_PlaylistManager.class);
		Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
		loader.name = "Radio73403/radio_playlist_395821_432666_73403";
		loader.source = Playlist.PlaylistSource.AUTOMATIC;
		loader.shuffleMode = currentShuffleMode();
		loader.repeatMode = Playlist.RepeatMode.OFF;
		loader.id = getClass().getName();
		// The builder is given no tracks here; the track contents travel as the resource ids in
		// the extras below.
		Radio73403_PlaylistManager.setLoadedPlaylist(loader.build());
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio73403_track_files);
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio73403_track_titles);
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio73403_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio73403_track_types);
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio73403_playlist.json");
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(loadIntent);
		updateRefreshMenu();
	}

	/**
	 * Replaced in onStart with the player type stored in the preferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The playlist is handed over through the static slot before the SAVE intent is sent, so it is
	 * already in place when the command is handled.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.action.SAVE",
				null, this, Radio73403_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				"Radio73403_playlist.json");
		Radio73403_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Resolution order: the persisted preference, then the activity's playlist, then the service,
	 * then SEQUENTIAL. A stored name has to match a ShuffleMode constant, because valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE, null) : null;
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Attaches the adapter on first use and afterwards only swaps its playlist, so the list keeps
	 * one adapter for the life of the activity.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter newAdapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio73403);
			recyclerView.setAdapter(newAdapter);
		} else {
			PlaylistAdapter tmpAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (tmpAdapter != null)
				tmpAdapter.setPlaylist(playlist);
		}
		
		// Scroll to the last visible position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// A notification autoplay index is honoured only if the service is stopped, or paused
			// on a different list, so a paused track of this same list is not restarted; the index
			// is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isCurrentRemoteList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentRemoteList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an autoplay request, track 0 starts only when needsPlaylistLoad is set.
				if (!needsPlaylistLoad) {
					return;
				}
				boolean isCurrentRemoteList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentRemoteList)) {
					playTrack(0);
				}
			}
			needsPlaylistLoad = false;
		}
	}

	/**
	 * The first fully visible row becomes the restore point; -1, which the layout manager returns
	 * when no row is fully visible, is stored as 0. The player state and current index are saved
	 * alongside it when a playlist exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// Save the last visible position
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (null != prefsEdit) {
					// Save the last position in the list
					prefsEdit.putInt("listIndex", firstVisiblePosition);

					// Save the player state
					if (playlist != null) {
						prefsEdit.putString("playerState", playlist.playerState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEdit.commit();
				}
			}
		}
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * A shared preferences file holding the shuffle and repeat modes, separate from the
	 * per-activity file that holds listIndex.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * These flags gate the context menu: ringtone, notification and alarm entries start off and
	 * share starts on, and onContextItemSelected checks the same flags again.
	 */
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * -1 in both fields means no permission request is pending. They carry the track and the
	 * action across the later permission or settings answer.
	 */
	private int pendingTrackIndex = -1;
	private int permissionRequestCode = -1;

	/**
	 * Before API 23 there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System
				.canWrite(this) : true;
	}

	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service is treated as a phone; only PHONE_TYPE_NONE rules out
		// setting a ringtone.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Selects the index on the activity's playlist, gives that playlist to the service with player
	 * type 3 and autoplay off, and then sends the play command with the index. Nothing happens
	 * without an adapter item at that index or a connected service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter pl = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem ai = pl != null ? (AudioItem)pl.getItem(index) : null;
		if (ai != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				final Intent startIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
				startService(startIntent);
				// Clearing titleView makes refreshPlaybackUi set the title again, since it writes
				// the title only while this field is null.
				titleView = null; // Force updates of UI controls
				// When the service is not currently bound, binding again lets onServiceConnected
				// refresh the UI; otherwise the UI is refreshed right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(startIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setWithPermission(int type, int index) {
		// The type doubles as the permission request code, so RINGTONE, NOTIFICATION and ALARM are
		// also the cases here and in onRequestPermissionsResult. The
		// track index is parked in a field because the permission answer arrives later, in a
		// separate callback.
		permissionRequestCode = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for an explanation, the request waits for OK in the rationale
			// dialog; choosing cancel or dismissing the dialog clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Radio73403.this,
														new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
														permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Do nothing
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The type is used directly as the request code that onRequestPermissionsResult
				// switches on.
				ActivityCompat
						.requestPermissions(this,
								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
								type);
			}
		} else {
			// These cases correspond to RINGTONE, NOTIFICATION and ALARM. Either way, the
			// pending request is cleared once it has been acted on.
			switch (type) {
			case RINGTONE:
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION:
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM:
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need first, then opens the system write-settings screen for this package with
	 * request code 50; onActivityResult continues from there using the type and index parked in
	 * the fields.
	 */
	private void setWithPermissionSettings(int type, int index) {
		permissionRequestCode = type;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent ringtoneIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							ringtoneIntent.setData(Uri
									.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
							startActivityForResult(ringtoneIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Do nothing
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; cancelling the
	 * dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by setWithPermissionSettings.
		if (requestCode == 50) {
			// Return from the settings screen for the write settings permission
			if (canWriteSettings()) {
				// Once write-settings is granted, the flow resumes in setWithPermission, which
				// then checks the storage permission; otherwise the pending request is dropped.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each item's id is the track position and its group is the action, as set in
		// onCreateItemContextMenu. An id of -1 carries no position, so the base class handles it.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem ai;
		switch (item.getGroupId()) {
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the lookup
		// for that item.
		case TRACK_INFO:
			if (playlist != null) {
				ai = playlist.getItem(index);
				if (ai != null) {
					trackInfoItem = ai;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;

		case SHARE:
			// Share falls back to the station name when the item yields no text, and shows an
			// error toast when the item or the playlist is missing.
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String msg = nowPlayingText(selectedItem);
						if (msg.length() == 0) {
							msg = getString(
									R.string.listening_to,
									StationNames.getName(this, stationId));
						}
						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;

		// Ringtone, notification and alarm go straight to the storage-permission step when
		// settings can be written, and otherwise through the system settings screen first.
		case RINGTONE:
			if (ringtoneAllowed) {
				// Check permission
				if (canWriteSettings()) {
					setWithPermission(RINGTONE, index);
				} else {
					setWithPermissionSettings(RINGTONE, index);
				}
			}
			break;

		case NOTIFICATION:
			if (notificationAllowed) {
				// Check permission
				if (canWriteSettings()) {
					setWithPermission(NOTIFICATION, index);
				} else {
					setWithPermissionSettings(NOTIFICATION, index);
				}
			}
			break;

		case ALARM:
			if (alarmAllowed) {
				// Check permission
				if (canWriteSettings()) {
					setWithPermission(ALARM, index);
				} else {
					setWithPermissionSettings(ALARM, index);
				}
			}
			break;

		case DOWNLOAD:
			if (playlist != null) {
				ai = playlist.getItem(index);
				// Only downloadable items that are not live streams are queued. A bound cache
				// service is called directly; otherwise the request goes to AudioCacheService as a
				// start command with autoplay off.
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(ai.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", ai.uri);
						cacheIntent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		// Prepares a deferred play command for AudioService with the track index, player type 3,
		// playlist id, manager action prefix and title, plus a deferred playlist load, and hands
		// them to the cache so playback can begin from the downloaded file.
		case DOWNLOAD_PLAY:
			if (playlist != null) {
				ai = playlist.getItem(index);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					// Request codes come from IdGenerator.next(); as long as they differ, the
					// system does not hand back an earlier PendingIntent with its old extras when
					// flags are 0.
					int pendingActionId = IdGenerator.next();
					Playlist tmpPlaylist = playlist;

					// Download the audio and play it from the cache
					Intent playIntent = new Intent(
							"com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
					if (tmpPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
								tmpPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio73403_PlaylistManager.getActionPrefix());
					String selectedTitle = ai.title;
					if (selectedTitle != null && !selectedTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE",
								selectedTitle);
					}
					Intent loadIntent = Radio73403_PlaylistManager
							.createLoadIntent(this, "Radio73403_playlist.json");
					PendingIntent pendingLoad = PendingIntent.getService(
							this, IdGenerator.next(),
							loadIntent, 0);
					playIntent.putExtra(
							"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
							pendingLoad);
					PendingIntent pendingIntent = PendingIntent.getService(this,
							pendingActionId, playIntent, 0);
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(ai.uri, false, true,
									pendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
									ai.uri);
							cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
							cacheIntent.putExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case DOWNLOAD_CANCEL:
			// Cancelling needs the bound cache service; unlike download and delete, there is no
			// start-command fallback.
			if (playlist != null && cacheService != null) {
				ai = playlist.getItem(index);
				if (ai != null) {
					cacheService.cancelDownload(ai.uri);
				}
			}
			break;

		case DOWNLOAD_DELETE:
			if (playlist != null) {
				ai = playlist.getItem(index);
				// remove this item from the cache
				if (ai != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(ai.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", ai.uri);
						startService(cacheIntent);
					}
				}
			}
			break;

		case PLAY:
		case PLAY_NOW:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service plays this same list and the chosen row is its
		// current track.
		case PAUSE:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this, audioService.getClass());
				startService(startIntent);
			}
			break;

		case STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(
						audioService.getStopAction(),
						null,
						this, audioService.getClass());
				startService(startIntent);
			}
			break;

		// For the current track, playback stops and its saved progress goes back to 0; for any
		// other track only the saved progress is reset, which needs the cache service. The list is
		// redrawn when something changed.
		case SEEK_TO_BEGINNING:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter rv_a = recyclerView.getAdapter();
					if (rv_a != null) {
						rv_a.notifyDataSetChanged();
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are re-synced on return: an EXPANDED status expands again, and a
		// SAVED status reloads the file if it is under a day old.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus listStatus = Radio73403_PlaylistManager.readStatus(this);
			if (listStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (listStatus == PlaylistStatus.SAVED) {
				// Accept a saved playlist up to one day old
				long expirationMillis = 1000 * 60 * 60 * 24;
				loadPlaylistWithMaxAge(expirationMillis);
			}
		}
	}

	/**
	 * Collapses the refresh action's progress view and clears any progress request still waiting
	 * for the menu.
	 */
	private void hideRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The dialog's live scroll offset is read only while the dialog is showing. trackInfoItem
		// is written only while a lookup is running, and onCreate uses its presence to detect one.
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View tmpView = trackInfoView.findViewById(R.id.scrollview);
			if (tmpView != null) {
				trackInfoScrollY = tmpView.getScrollY();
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
		// Saving here covers every way of leaving the screen, since onPause runs before both stop
		// and destroy.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Expands the refresh action into its progress view when the menu exists; before that,
	 * progressPending makes onCreateOptionsMenu do it once the menu has been built.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private MenuItem refreshMenuItem;
	private ImageButton playButton, pauseButton;
	private ImageButton stopButton;
	private int lastRotation = -1;
	private boolean progressPending;
	private boolean refreshPending;

	/**
	 * Play and pause swap visibility: pause shows only while the service is playing this
	 * activity's playlist, so playback of another list leaves the play button visible.
	 */
	private void updateControls(boolean playing) {
		boolean isPlaying = playing && isCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio73403_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// serviceBinding covers a bind that has not connected yet, so unbinding still happens when
		// onServiceConnected never ran.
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
		// The progress runnable may be queued on either view, so its callbacks are removed from
		// both.
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeView != null) {
				timeView.setVisibility(View.VISIBLE);
			}
		}
		// Dropping the view references makes setTitleText, setTimeText and the state handlers look
		// the views up again, and lets refreshPlaybackUi set the title on the next start.
		titleView = null;
		seekBar = null;
		hideRefresh();
	}

	@Override
	protected void onDestroy() {
		// Cancel any pending get track info so we don't leak
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView timeView;

	@Override
	protected void onStart() {
		super.onStart();

		// Get the current preferred streaming mode off the preferences
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3; onServiceConnected fills audioService and
		// reconciles the playlist.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
					null,
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Make sure we are up to date with the audio state
		if (audioReceiver == null) {
			// All three receivers use the local broadcast manager, so only broadcasts sent through
			// this app's local manager reach them; onStop unregisters each one.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager
						.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Update the UI for playing state
		refreshPlaybackUi();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null &&
				playlist.isValidIndex(position)) {
			AudioItem currentItem = playlist.getItem(position);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry additionally requires a phone.
			if (ringtoneAllowed && isPhone()) {
				menu.add(Radio73403.RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(Radio73403.NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(Radio73403.ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(Radio73403.SHARE, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reconciles the cache service's entries for every playlist track with the files on disk and
	 * with the service's playback state, off the UI thread. It returns whether anything changed,
	 * so onPostExecute can redraw the list.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Radio73403 radio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean needsUpdate = false;
			if (radio.playlist != null && radio.cacheService != null) {
				// Queued downloads are restarted only while Wi-Fi is connected.
				boolean restartDownloads = NetworkState.isWifiConnected();
				if (radio.audioService != null) {
					boolean isCurrentList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, an empty item is used, so no track of
					// this list counts as current.
					AudioItem currentAudio = isCurrentList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem ai = radio.playlist.getItem(i);
						if (ai != null) {
							String trackKey = ai.uri;
							boolean isCurrentTrack = ai.isSameAs(currentAudio);
							if (radio.cacheService.isTracked(trackKey)) {
								CacheItem ci = radio.cacheService.getCacheItem(trackKey);
								// An entry marked available whose file is gone
								// becomes unavailable. A DOWNLOADED entry that is
								// not available becomes available when its file exists, and goes
								// back to NONE otherwise.
								if (ci.available) {
									if (!radio.isCachedFile(ci.fileName)) {
										radio.cacheService.setAvailable(trackKey, false);
										needsUpdate = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (radio.isCachedFile(ci.fileName)) {
										radio.cacheService.setAvailable(trackKey, true);
									} else {
										radio.cacheService.setStatus(trackKey, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}

								CacheItem.CacheState state = ci.state;
								if (restartDownloads && state == CacheItem.CacheState.QUEUED) {
									if (ai.isDownloadable() && !ai.type.isLiveStream()) {
										radio.cacheService.download(ai.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isCurrentTrack)) {
									// This item is playing, but not on our current list
									radio.cacheService
											.setStatus(trackKey, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and it is left alone otherwise.
							if (isCurrentList && isCurrentTrack) {
								CacheItem.CacheState st;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										st = CacheItem.CacheState.STREAMING;
									} else {
										st = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									st = CacheItem.CacheState.PAUSED;
								}
								radio.cacheService.setStatus(trackKey, st);
								needsUpdate = true;
							}
						}
					}
				} else {
					// Without a service, only file availability is reconciled; entries whose file
					// state already agrees are skipped.
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem ai = radio.playlist.getItem(i);
						if (ai != null) {
							String trackKey = ai.uri;
							if (radio.cacheService.isTracked(trackKey)) {
								CacheItem ci = radio.cacheService.getCacheItem(trackKey);
								if (ci.available) {
									if (radio.isCachedFile(ci.fileName)) {
										// The cached file is still there
										continue;
									}
									radio.cacheService.setAvailable(trackKey, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (radio.isCachedFile(ci.fileName)) {
										radio.cacheService.setAvailable(trackKey, true);
									} else {
										radio.cacheService.setStatus(trackKey, CacheItem.CacheState.NONE);
									}
								}
								needsUpdate = true;
							}
						}
					}
				}
			}
			return new Boolean(needsUpdate);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean) result;
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && needsUpdate && radio.recyclerView != null) {
				RecyclerView.Adapter rv_a = radio.recyclerView.getAdapter();
				if (rv_a != null) {
					rv_a.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows the service position and reposts itself every 1000 ms while playing, on the seek bar
	 * when there is one and otherwise on the time view; a -1 position shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String pos = TimeFormatter.format(currentPosition);
						setTimeText(pos);
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						String pos = TimeFormatter.format(currentPosition);
						setTimeText(pos);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * While paused, each tick toggles the time text between visible and invisible, and
	 * titleBlinkOn alternates with it.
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
	 * Updates the title, time and controls only when the service plays this activity's playlist.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null) {
			if (isCurrentPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is written only while titleView is null, so callers clear that
					// field to force an update.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}

					// Get the current position
					int currentPosition = audioService.getPosition();
					String pos;
					if (currentPosition != -1) {
						pos = TimeFormatter.format(currentPosition);
					} else {
						pos = "0:00";
					}
					setTimeText(pos);

					if (audioService.isPlaying() && timeView != null) {
						// Removing first keeps a single progress chain running when this method is
						// called repeatedly.
						timeView.removeCallbacks(progressRunnable);
						timeView.postDelayed(progressRunnable, 1000);
					}
				} else {
					setTimeText("0:00");
				}
				updateControls(audioService.isPlaying());
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes are the context groups used by setWithPermission. Only one permission is
		// requested, so the first result decides. The pending track and type are cleared whatever
		// the outcome.
		switch (requestCode) {
		case RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws, and the callers shown pass
	 * only the three handled types.
	 */
	private String typeName(int type) {
		int id = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist and a valid index exist,
	 * that the item is not a live stream, and for ringtones that the device is a phone; each
	 * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void startSetRingtone(int trackIndex, int type) {
		String sdCardStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
			int currentPosition = trackIndex;
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(currentPosition) ? playlist.getItem(currentPosition) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, typeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Start the set ringtone service
						if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);
							ringtoneIntent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
							ringtoneIntent.putExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Request could not be completed
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							typeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Lower-cases the fixed word, so the result is "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * -1 asks for the toolbar theme's text colour, and if the theme attribute is missing
	 * themeColor keeps its previous value. The accent is derived from the theme colour, and the
	 * play, pause and stop icons plus the title and time text are tinted with themeColor.
	 */
	private void applyTheme(int primaryStatusBarColor) {
		if (primaryStatusBarColor == -1) {
			int spec = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (spec != 0) {
				primaryStatusBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, spec));
				themeColor = primaryStatusBarColor;
			}
		} else {
			themeColor = primaryStatusBarColor;
		}
		accentColor = themeColor;
		int spec = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (spec != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, spec), themeColor);
		}

		ImageView pi = findViewById(R.id.play);
		if (pi != null) {
			// SRC_IN replaces the icon's colours with themeColor while keeping its shape from the
			// alpha channel.
			pi.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		pi = findViewById(R.id.pause);
		if (pi != null) {
			pi.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		pi = findViewById(R.id.stop);
		if (pi != null) {
			pi.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the service's local broadcasts to the screen and ignores all of them unless the
	 * service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylist()) {
				if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateName = intent
							.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
					// The state extra holds a PlaybackState name, which valueOf turns back into
					// the enum.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateName);
					switch (state) {
					// Preparing shows the title and the pause button at once and resets progress
					// to 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Paused starts the blinking of the time text.
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					// Stopped resets progress and clears the title unless it already shows the
					// no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
					}

					// Every state change redraws the rows so they reflect the new playback state.
					RecyclerView.Adapter rv_a = recyclerView.getAdapter();
					if (rv_a != null) {
						rv_a.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						// A missing position extra reads as 0.
						int pos = intent
								.getIntExtra(
										"com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(
								pos));
					} else {
						int pos = intent
								.getIntExtra(
										"com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(
								pos));
					}
				} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; new text that arrives while the service is
					// stopped is blanked unless the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTitleText(text);
				} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR"
						.equals(action)) {
					String errorText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTitleText(errorText);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
	 * playlist, a missing saved list triggers an expansion, and an expansion error stops the
	 * refresh progress.
	 */
	public	class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// plays the old one, in which case it is moved to the new list below.
				boolean isCurrentRemoteList = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				// Repeat and shuffle are captured first because the loaded list carries its own
				// modes, which are overwritten below.
				Playlist.RepeatMode savedRepeat = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffle = currentShuffleMode();

				Playlist loadedList = Radio73403_PlaylistManager
						.getLoadedPlaylist();
				if (loadedList != null) {
					updateServicePlaylist(loadedList);
					playlist = loadedList;

					// Keep the loop and shuffle modes from before
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;

					refreshList();

					// Save the playlist so we'll get it next time
					savePlaylist();

					if (isCurrentRemoteList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// If the service is paused on this list, the blinking time text resumes.
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else	if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the bundled playlist
				expandPlaylist();
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same capture as the loaded case; the expanded list is not saved here because the
				// expand request already asked the manager to save it.
				boolean isCurrentRemoteList = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode savedRepeat = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffle = currentShuffleMode();

				Playlist loadedList = Radio73403_PlaylistManager
						.getLoadedPlaylist();
				if (loadedList != null) {
					updateServicePlaylist(loadedList);
					playlist = loadedList;

					// Keep the loop and shuffle modes from before
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;

					refreshList();
					if (isCurrentRemoteList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress stops whether or not a list came back.
				hideRefresh();
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				return;
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73403.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra is a PlaylistStatus name; only ERROR_EXPANDING changes the
					// screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefresh();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Carries the playing position over to newPlaylist before giving it to the service. If the
	 * service's list matches the activity's playlist, nothing is remapped; if it is neither that
	 * nor the same list as newPlaylist, the service is left untouched. Otherwise the index is
	 * kept, or found again by item and then by URI when it no longer points at the playing item.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist listToPlay = audioService.getPlaylist();
			if (listToPlay != null) {
				if (!listToPlay.matches(playlist)) {
					if (!listToPlay.isSameAs(newPlaylist)) {
						// Different lists, leave the service alone
						return;
					}
					int playingIndex = listToPlay.getCurrentIndex();

					// If the current track has changed, look up the
					// currently playing item in the new list
					if (playingIndex == -1
							|| !AudioItem.areSame(listToPlay.getItem(playingIndex),
									audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newPlaylist.indexOf(playingItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// The player state is copied from the service, so the new list starts out in the
				// same state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private PlaylistCacheTask cacheRefreshTask;

	/**
	 * False without a cache service or a non-empty file name; otherwise the file is checked on
	 * disk at the path the cache service gives for it.
	 */
	private boolean isCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheLoader cacheListener;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connection the service comes from the binder's reference; the UI is refreshed, the blink
	 * resumes if paused, and the playlists are reconciled: an empty service list receives this
	 * one, and an equal one replaces the activity's copy so both share one object.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// If we have a playlist, copy it to the service unless the service
			// is already playing the same playlist
			if (playlist != null && audioService != null) {
				Playlist listToPlay = audioService.getPlaylist();
				if (listToPlay == null || listToPlay.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(listToPlay)) {
						// Use the service's copy of the same playlist
						playlist = listToPlay;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter tmpAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (tmpAdapter != null) {
							tmpAdapter.setPlaylist(listToPlay);
						}
					}
				}
				// The service is connected. Play the requested track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistLoad = false;
				} else if (needsPlaylistLoad) {
					playTrack(0);
					needsPlaylistLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; serviceBinding stays set, so onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * On connection, selects the shared audio_cache.dat file and folds the entries of
	 * Radio73403_cache.dat into it through mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio73403_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * True only when the service is connected and its list is the same as this activity's.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	// Event handlers
	@Override
	public void onClick(View v) {
		if (v != null) {
			int control = v.getId();
			if (control == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent startIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					// The play command carries the playlist's current index, or 0 when there is no
					// playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (control == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this, audioService.getClass());
					startService(startIntent);
				}
			} else if (control == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(
							audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(startIntent);
				}
			} else if (control == R.id.prev) {
				if (isCurrentPlaylist()) {
					Intent startIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter rv_a = recyclerView.getAdapter();
						if (rv_a != null) {
							rv_a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (control == R.id.next) {
				if (isCurrentPlaylist()) {
					Intent startIntent = new Intent(
							audioService.getNextAction(),
							null,
							this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter rv_a = recyclerView.getAdapter();
						if (rv_a != null) {
							rv_a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (control == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				Playlist.ShuffleMode newShuffleMode = currentShuffleMode() 
					== Playlist.ShuffleMode.SEQUENTIAL
						? Playlist.ShuffleMode.SHUFFLE
						: Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? getString(R.string.audio_shuffle_is_off)
					: getString(R.string.audio_shuffle_is_on));
			} else if (control == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (currentMode) {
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

	private TextView titleView;
	private int themeColor = -0x20000001;
	private int accentColor = -0x20000001;
	private boolean titleBlinkOn = false;

	/**
	 * The time view is found lazily and cached; the text is dropped if the layout has no such
	 * view.
	 */
	private void setTimeText(String timeString) {
		if (timeView == null) {
			timeView = findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeString);
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so it is still saved across a
	 * rotation and used in the stopped-state checks.
	 */
	private void setTitleText(String titleString) {
		statusText = titleString;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(titleString);
		}
	}

}
