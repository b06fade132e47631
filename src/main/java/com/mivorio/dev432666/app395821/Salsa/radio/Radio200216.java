/*
 * Runs a single radio playlist screen: it shows the tracks in a RecyclerView, binds to
 * AudioService to drive play, pause, stop and the progress display, and listens for local
 * broadcasts from the audio service and from Radio200216_PlaylistManager. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved through the playlist manager
 * service, and each result replaces the shared playlist field and is handed to the service.
 * Lifecycle order matters: onCreate builds views and starts the playlist, onStart binds and
 * registers receivers, and onStop saves, unbinds and unregisters. Context menu actions start track
 * info lookups shown in dialogs, downloads and cache changes, or a permission flow that sets a
 * track as a system sound.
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
 * Handles its own control buttons through onClick and receives row clicks and row context menu
 * requests from PlaylistAdapter. Most state below is read and written only on the main thread,
 * through lifecycle callbacks, receivers and handler posts.
 */
public class Radio200216 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means no station chosen yet. onCreate replaces it with the default station, and its name
	 * is the last fallback for share text.
	 */
	int stationId = -1;
	/**
	 * The list this screen shows. It stays null until onCreate builds it or a manager broadcast
	 * delivers one, and it may be replaced by the service's own instance when both describe the
	 * same list.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Keys in getPreferences storage. savePosition writes all three, and refreshList reads only
	 * the list index back to restore the scroll position.
	 */
	private static final String SAVED_LIST_INDEX = "listIndex";
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_TRACK = "currentTrack";
	/**
	 * Keys in the separate audio preferences file. PLAYLIST_MODE holds a ShuffleMode name and
	 * REPEAT_MODE a RepeatMode name.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys for the instance state bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String REFRESH_PENDING = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Names passed to the cache service once it connects: the first selects the cache file and the
	 * second is merged into it and deleted.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String MERGED_CACHE_FILE_NAME = "Radio200216_cache.dat";
	/**
	 * Holds the same text as SAVED_FILE_NAME. Load and save requests use this constant, while
	 * expansion and the download reload intent use the other.
	 */
	private static final String PLAYLIST_FILE_NAME = "Radio200216_playlist.json";

    /**
     * Static, so a value set here would be shared by every instance of this activity in the
     * process.
     */
    private static boolean isEnabled = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set true when the framework asks for a retained instance across a configuration change, and
	 * reset to false in onPause.
	 */
	private boolean retainingInstance;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Carry the requested sound type (1 to 3) and the track across permission dialogs and results.
	 * Both are -1 when nothing is pending and are reset after each answer.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private String statusText;
	private boolean needsPlaylistLoad;
	private boolean playlistExpandable;
	/**
	 * Used both as sound type selectors and as request codes for requestPermissions, so they must
	 * stay distinct from REQUEST_WRITE_SETTINGS (50).
	 */
	private static final int SET_RINGTONE_PERMISSION = 1;
	private static final int SET_NOTIFICATION_PERMISSION = 2;
	private static final int SET_ALARM_PERMISSION = 3;
	private static final String SAVED_FILE_NAME = "Radio200216_playlist.json";
	/**
	 * Written into the service's playerType and sent as the PLAYER_TYPE extra whenever this screen
	 * hands a list to the service.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids. Each menu item's id is the row position, so onContextItemSelected
	 * needs the group to pick the action and the item id to pick the track.
	 */
	private static final int CONTEXT_MENU_GROUP_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_STREAMING = 15;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;
    private static final int CONTEXT_MENU_GROUP_RELEASE = 18;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_QUEUE_FOR_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_ABORT_DOWNLOAD = 13;


    /**
     * Default tint with a partly transparent alpha; applyThemeColor overwrites it from the toolbar
     * theme or the toolbar swatch.
     */
    private int themeColor = 0xdfffffff;
	private int toolbarColor;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBinding turns true when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioService audioService;

	/**
	 * Connection to AudioService. It adopts or hands over the playlist and then consumes a pending
	 * auto play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
            // Reads the service through the binder's serviceReference; the cast requires the
            // binder to be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

			// Updates the controls to the service's current state before any playlist decision, so
			// a resumed screen shows what is already playing.
			refreshPlaybackUi();

			// Blink the time while paused
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Without a list of our own there is nothing to hand over, so the service keeps
			// whatever it has.
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				// An empty or missing service list is replaced by ours, with auto play off so
				// nothing starts by itself.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;

					// AutoStart?
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same list, this screen switches to the
					// service's instance so both share one current index and player state, and the
					// adapter is pointed at it as well.
					if (playlist.isSameAs(existingPlaylist)) {
						playlist = existingPlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;

						// AutoStart?
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}

				}
				// A track requested through the intent extra plays only when the service is
				// stopped, or paused on a different list, so a track already playing from this
				// list keeps going. The request is consumed either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					needsPlaylistLoad = false;
				} else if (needsPlaylistLoad) {
					playTrack(0);
					needsPlaylistLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private LocalBroadcastManager broadcastManager;
	private TextView timeView;
	private TextView titleView;
	private SeekBar seekBar;
	private boolean titleBlinkOn = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private final Handler handler = new Handler();

	/**
	 * Records the text in statusText so it can be saved across recreation and compared by the
	 * Stopped and now playing handlers. The view is looked up lazily because onStop clears the
	 * cached reference.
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
	 * Looks the time view up lazily; when the layout has no such view the text is dropped.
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
	 * Each tick flips the time view between visible and invisible, which makes it blink while
	 * playback is paused. Nothing happens while the time view has not been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (titleBlinkOn) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Started from the service connection, the playlist loaded handler and the Paused state
	 * broadcast.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Also makes the time view visible again, so a stop never leaves it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the progress bar and shows "0:00", used when the service reports Stopped.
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
	 * Connection to the cache service. selectFile runs before mergeAndDelete, so the merged file
	 * is folded into the selected cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile(CACHE_FILE_NAME);
			cacheService.mergeAndDelete(MERGED_CACHE_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Drops the loader handle together with the binding flag.
			cacheHandle = null;
		}
	};

	/**
	 * cacheService stays null until cacheConnection connects, and the context menu actions fall
	 * back to sending intents to AudioCacheService while it is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheLoader cacheHandle;
	private Toast toast = null;
	/**
	 * Background cache check task; onStop cancels it and clears the field.
	 */
	private CacheUpdateTask cacheRefreshTask;
	/**
	 * Root view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Content of the track info dialog. It is filled by setTrackInfo or the lookup callbacks and
	 * saved across recreation so the dialog can be shown again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running. It is non-null only between starting a lookup and its
	 * result or cancellation, and a saved value tells onCreate a lookup was interrupted.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Last html reported by a failed metadata fetch. It is volatile because it is written from a
	 * fetch callback and read in isNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private int lastRotation = -1;
	private boolean refreshPending;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * These flags gate both the context menu entries and their handlers; as initialized only share
	 * is enabled.
	 */
	private boolean alarmAllowed = false;

	private boolean notificationAllowed = false;

	private boolean ringtoneAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the menu.
	 */
	private boolean shareVisible = true;

	/**
	 * Non-null only while the options menu kept its refresh item, which happens only when
	 * refreshPending is true.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it once the item is available.
	 */
	private boolean progressPending;

	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is consumed by the service
	 * connection or by refreshList, whichever can act first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Polls the service position once a second. It reschedules itself only while the service is
	 * playing, so a pause or stop ends the loop after one more update.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				// -1 means the service has no position, which shows as "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}
                // Posting on the view ties the next tick to the view's message queue; onStop and
                // refreshPlaybackUi remove it through timeView.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
			} else {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
                if (audioService.isPlaying()) {
                    timeView.postDelayed(this, 1000);
                }
			}

		}
	};

	/**
	 * Builds "radio_event": "Radio" lower-cased plus "_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * From API 23 (M) writing system settings needs the separate WRITE_SETTINGS grant; older
	 * versions allow it without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * True only when the service is bound and plays a list that isSameAs ours; the playback
	 * broadcasts are ignored otherwise.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
	}

	/**
	 * Collapses the refresh action view and drops any pending start, so a menu created later does
	 * not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Syncs the title, time, polling loop and play or pause buttons with the service, but only
	 * when the service plays this screen's list.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// set title
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				// set time
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
                // Removes any queued tick first so two polling loops never run together.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }
			} else {
				setTimeText("0:00");
			}

			updatePlayPause(audioService.isPlaying());
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio200216_activity_title);
	}

	/**
	 * A fixed preferences file that holds the shuffle and repeat modes, separate from the
	 * per-activity preferences used by savePosition.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row plus the playlist's player state and current index.
	 * commit writes synchronously, so the values are on disk before the activity goes on.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row (for example an empty list) returns -1, which is stored as row
			// 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_LIST_INDEX, listIndex);

					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(SAVED_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True for any non-null text that differs from lastBadHtml. With lastBadHtml null every
	 * non-null text counts as new; after onError stores a value, text equal to it is rejected.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Picks the shuffle mode in this order: the stored preference, then the playlist's mode, then
	 * the service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		String savedMode = getAudioPreferences().getString(PLAYLIST_MODE, null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
	 * Asks the playlist manager service to rebuild the list from the resource arrays. The result
	 * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which the receiver uses to replace the
	 * playlist and stop the refresh animation.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio200216_PlaylistManager.class);

        // Builds a playlist with name, source, modes and id but no tracks; the tracks come from
        // the resource ids sent in the intent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio200216/radio_playlist_395821_432666_200216";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		// The built playlist goes into the manager's static slot before startService runs.
		Radio200216_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        expandIntent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio200216_track_files);
		expandIntent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio200216_track_titles);
        expandIntent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio200216_track_descriptions);
        expandIntent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio200216_track_types);
        expandIntent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				SAVED_FILE_NAME);
        expandIntent.putExtra(
                "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Without a menu item yet, the request is remembered in progressPending and started by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Shows pause only when the caller reports playing and the service plays this screen's list;
	 * otherwise play is shown. Exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayPause(boolean playing) {
		boolean playVisible = true;

		if (playing && isPlayingCurrentPlaylist()) {
			playVisible = false;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playVisible) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and,
     * for ringtones, the device type. Each failure shows a toast and returns before
     * SetRingtoneService is started.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // isNotPhoneDevice returns true when there is no TelephonyManager or the phone type is
        // anything but NONE, so only a NONE phone type blocks a ringtone here.
        if (!isNotPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder and the RingtoneManager type.
        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
        setIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setIntent);
	}

	/**
	 * Maps a RingtoneManager type to its display name. Other values throw
	 * IllegalArgumentException; the callers pass only ALARM, RINGTONE or NOTIFICATION.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Stores the pending request, then either asks for storage permission or, when already
	 * granted, maps the sound code to its RingtoneManager type and sets the sound at once. Request
	 * codes 1 to 3 reach onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(int ringtoneType, int trackIndex) {
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
												int i) {
								switch (i) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Radio200216.this,
														new String[]{
																Manifest.permission.WRITE_EXTERNAL_STORAGE},
														permissionRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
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
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Codes other than 1 to 3 set no sound but still clear the pending request.
			switch (ringtoneType) {
				case SET_RINGTONE_PERMISSION:
					setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_PERMISSION:
					setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_PERMISSION:
					setSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;

		}
	}

	/**
	 * Stores the pending request and offers the system write settings screen. Its result comes
	 * back through onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
										int i) {
						switch (i) {
							case Dialog.BUTTON_POSITIVE:
								Intent myIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// A package: URI opens the settings page for the package named in
								// the string.
								myIntent.setData(Uri
										.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
								startActivityForResult(myIntent,
										REQUEST_WRITE_SETTINGS);
								break;
							case Dialog.BUTTON_NEGATIVE:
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
	}

	/**
	 * The same listener serves both buttons; it tells them apart by the button argument, as the
	 * callers' switch statements do.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(
				this);
		dlgAlert.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		dlgAlert.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After the settings screen closes, a granted write permission continues to the storage
		// permission step with the stored request; a refusal clears it.
		switch (requestCode) { // returned values
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Only a first result of PERMISSION_GRANTED sets the sound; an empty result array counts
		// as refused.
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}
		// The pending request is cleared after every answer, including codes handled by the base
		// class.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Builds the controls and list, restores saved dialog and menu state, reads the auto play
	 * request and then either requests a playlist load or builds the playlist from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio200216_activity_title);

		// Inflates radio_controls in place of the music_controls stub; a stub that yields no view
		// is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// The layout must contain R.id.recycler; there is no null check before setHasFixedSize.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean wasShowingTrackInfo = false;

		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		// A saved lookup item means a lookup was interrupted, which counts as showing track info
		// so the playlist request below skips its cache age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			wasShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// Restores the title text before the service connects, so the title does not go blank
			// during recreation.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
			refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		// Read only on a fresh start, so a recreated activity does not replay the requested track.
		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
			// The returned value is not kept.
			intent.getBooleanExtra(IntentFromNotification, false);
		}

		// When the manager is idle, an expandable list is loaded through the manager and a plain
		// one is built straight from the resource arrays and shown at once.
		needsPlaylistLoad = false;
		if (!Radio200216_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio200216_track_types, R.array.Radio200216_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// Max age 0 while track info is, or was, showing, otherwise
				// PLAYLIST_EXPAND_MAX_AGE_MILLISECS (86,400,000 ms).
				requestPlaylistLoad(wasShowingTrackInfo || showingTrackInfo ? 0 : PLAYLIST_EXPAND_MAX_AGE_MILLISECS);
			} else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.name = "Radio200216/radio_playlist_395821_432666_200216";
				playlistExpander = playlistExpander
						.addTracks(this, R.array.Radio200216_track_files,
								R.array.Radio200216_track_titles,
								R.array.Radio200216_track_descriptions,
								R.array.Radio200216_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = currentShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                // Same name, source, modes and id as expandPlaylist, but with the tracks added
                // directly from the four resource arrays.
                playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio200216_track_types, R.array.Radio200216_track_files);
				refreshPending = playlistExpandable;
			}

			if (Radio200216_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// read the ad_list
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Creates the two track info dialogs; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated without a parent because the dialog hosts it; the field keeps it for
				// onPrepareDialog and onSaveInstanceState.
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
												int i) {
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
			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling stops the running lookup, forgets its item and removes the dialog so
				// the next showDialog builds a new one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Keeps share as an always-visible action with its icon when shareVisible is set, and keeps
	 * refresh only while refreshPending is set, starting a pending animation once its item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands on to the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static ParentChecker with the "material" argument.
		return parentChecker.isReachable(this, "material");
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
	 * Loads the content ad into the same layout that onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// read the ad_list
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels a running lookup and drops the service reference; the binding itself is released
	 * earlier in onStop.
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

	/**
	 * rc true means the item was handled here. The shuffle cases leave it false, so those items
	 * also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// Stores the scroll position and track before the list is rebuilt.
				savePosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				rc = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				rc = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rc = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rc = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rc = true;
				}
				break;
			case R.id.stop:
				// Stop goes through the service's own stop action intent rather than a direct
				// call.
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
                            null,
							this, audioService.getClass()));
				}
				rc = true;
				break;
			// Builds share text from the now playing text plus the item's uri for non-assets, else
			// from the current playlist item, else from the station name. For example now playing
			// "Song" on a remote item with uri U gives the listening_to text for "Song" followed
			// by " U".
			case R.id.share:
				String text = "";
				if (audioService != null
						&& audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// An empty text or the no_track placeholder is not shared.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to,
								nowPlaying);
					}

					AudioItem source = audioService.getCurrentItem();
					if (source != null && !source.isAsset()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += source.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							StationNames.getName(this, stationId));
				}
				Intent sendIntent = new Intent();
				sendIntent
						.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				rc = true;
				break;
		}
		if (!rc) {
			rc = super.onOptionsItemSelected(item);
		}

		return rc;
	}

	/**
	 * Saves the list position on every pause, so refreshList can restore it later.
	 */
	@Override
    protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	private boolean isNotPhoneDevice() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		return (telephonyManager == null || telephonyManager
				.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track
	private void updateServicePlaylist(Playlist loadedPlaylist) {
		// Passes the loaded list to the service, keeping the service's track when the service
		// already plays a list that isSameAs the loaded one. A service list that is neither
		// matched by ours nor the same as the loaded one makes this return early and the service
		// keeps it.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(loadedPlaylist)) {
						return;
					}
					// Keeps the service's index when its item is the service's current item;
					// otherwise the current item is searched in the loaded list, first as an item
					// and then by uri. For example, a current item at index 3 that moved to index
					// 5 after expansion is found at 5.
					int index = serviceList.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(
							serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService
								.getCurrentItem();
						if (audioItem != null) {
							index = loadedPlaylist
									.indexOf(audioItem);
							if (index == -1) {
								index = loadedPlaylist
										.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found (-1) leaves the loaded list's own current index.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list inherits the service's player state, so the play and pause
				// display stays correct after the swap.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Receives the manager's results and swaps the screen's playlist; it is registered in onStart
	 * and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes: the service gets the new list only
				// when it had none or was playing the old list of this screen.
				boolean startPlaying = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSameAs(playlist)) {
						startPlaying = true;
					}
				}
				// The repeat mode is taken from the old list before it is replaced; a missing list
				// or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Radio200216_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					updateServicePlaylist(loadedPlaylist);
					// The loaded list keeps the current repeat mode and gets the mode from
					// currentShuffleMode, whatever mode was stored with it.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshList();
					// Saving after a load stores the merged list, with its restored modes, back
					// through the manager.
					requestPlaylistSave();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}

					refreshPlaybackUi();

					// Blink the time while paused
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a fresh expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as the loaded case but without a save, since the expansion request
				// asked the manager to save, and the refresh animation stops afterwards.
				boolean startPlaying = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSameAs(playlist)) {
						startPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Radio200216_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					updateServicePlaylist(loadedPlaylist);
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshList();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringState = intent
						.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (stringState != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(stringState);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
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
	 * Mirrors the service's broadcasts in the controls, but only while the service plays this
	 * screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
					String stringState = intent
							.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
					intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
					// A missing or unknown STATE name makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);

					// Paused shows play and blinks the time; Playing restarts the UI sync and
					// stops blinking; Stopped resets progress and clears a real title; Preparing
					// shows the new title and zero time.
					switch (state) {
						case Paused:
							updatePlayPause(false);

							// Blink the time while paused
							startBlinking();
							break;
						case Playing:
							refreshPlaybackUi();

							updatePlayPause(true);

							stopBlinking();
							break;
						case Stopped:
							resetProgress();
							updatePlayPause(false);

							stopBlinking();
							// The no_track placeholder is left in place; any other title is
							// cleared.
							if (statusText != null
									&& !statusText
									.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}

							updatePlayPause(true);

							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
					}
					// Redraws every row so the per-row playback state follows the new state.
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// A missing position extra counts as 0 and shows "0:00".
					int seekPosition = intent
							.getIntExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION",
									0);
					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder. While the service is stopped
					// and a real title is showing, new text is replaced by an empty title.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// service is stopped; don't show stale text
						text = "";
					}
					setTitleText(text);
				} else if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED"
						.equals(action)
						&& "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
					// Shows the error message in the title line; a missing message leaves the
					// title unchanged.
					String text = intent
							.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
					if (text != null) {
						setTitleText(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    /**
     * Builds "title (artist, album, year)" and leaves out the empty parts, then appends the file
     * name for remote items. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". An item with no title uses its file name. The result is wrapped in
     * the listening_to string, or empty when there is no text.
     */
    private String describeItem(AudioItem item) {
        String result = "";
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
                if (!item.isAsset()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Negative positions, which the adapter may send for rows without a position, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * Selects the track in the playlist, then, if the adapter has an item at that position, hands
     * the list to the service and starts its play action with the index. Without a bound service
     * only the selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi rewrite the title.
            titleView = null;
            // An unbound service is bound with the same play intent, and the connection callback
            // then syncs the UI.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

	/**
	 * Builds the row menu only for a valid index. The item title becomes the header and each
	 * entry's item id is the row index; the sound entries appear only when their allowed flag is
	 * set.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs isNotPhoneDevice to return true, mirroring the check
			// in setSound.
			if (ringtoneAllowed && isNotPhoneDevice()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
						index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches the control buttons by view id; play, pause and stop do nothing until the service
	 * is bound.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;

				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this, audioService.getClass());
				// Sends the playlist's current index, or 0 without a playlist.
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null,
						Radio200216.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null,
						Radio200216.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, previous goes to the service; otherwise only the
			// local selection moves and the rows are redrawn.
			if(isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        Radio200216.this,
						audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Same split as previous: the service advances its own list, otherwise the local list
			// advances as a manual step.
			if(isPlayingCurrentPlaylist()) {
			Intent intent = new Intent(audioService.getNextAction(),
					null,
					Radio200216.this,
					audioService.getClass());

			startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode becomes
			// SEQUENTIAL.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode counts
			// as OFF.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null && playlist.repeatMode != null) {
				repeatMode = playlist.repeatMode;
			}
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
			}
		}
	}

	/**
	 * The item id carries the row position; -1 marks items that were not added by this screen's
	 * row menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual lookup from trackInfoItem.
			case CONTEXT_MENU_GROUP_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// The write settings grant is checked first; setSoundWithPermission then handles the
			// storage permission.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_RINGTONE_PERMISSION, position);
					} else {
						requestWriteSettings(SET_RINGTONE_PERMISSION, position);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_NOTIFICATION_PERMISSION, position);
					} else {
						requestWriteSettings(SET_NOTIFICATION_PERMISSION, position);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_ALARM_PERMISSION, position);
					} else {
						requestWriteSettings(SET_ALARM_PERMISSION, position);
					}
				}
				break;
			// Shares the selected row's description, falling back to the station name when the
			// item yields no text.
			case CONTEXT_MENU_GROUP_SHARE:
				Intent sendIntent = null;
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String text = describeItem(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										StationNames.getName(this,
												stationId));
							}
							sendIntent = new Intent();
							sendIntent
									.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Downloads the item and, once done, plays it: the play request travels as a
			// PendingIntent carrying the track index, the playlist id, the manager prefix, the
			// title and a nested PendingIntent that reloads the saved playlist.
			case CONTEXT_MENU_GROUP_QUEUE_FOR_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// PendingIntents that differ only in extras are treated as the same by the
						// system, so each one gets a fresh request code from IdGenerator.
						int intentId = IdGenerator.next();
						Playlist intentPlaylist = playlist;
						String intentTitle = audioItem.title;

						Intent audioIntent = new Intent(
								"com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
								null, this, AudioService.class);
						audioIntent
								.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
										position);
						audioIntent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",
								PLAYER_TYPE_RADIO);
						if (intentPlaylist != null) {
							audioIntent
									.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", intentPlaylist.id);
						}
						audioIntent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio200216_PlaylistManager.getPrefix());
						if (intentTitle != null && !intentTitle.isEmpty()) {
							audioIntent
									.putExtra(
											"com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE",
											intentTitle);
						}
						Intent loadIntent = Radio200216_PlaylistManager
								.buildLoadIntent(this,
										SAVED_FILE_NAME);
						// note: can't cache intent because of extras
						audioIntent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent
								.getService(this, intentId, audioIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
							return true;
						}
						// A bound cache service gets a direct call; otherwise the download is
						// requested by intent with AUTOPLAY set and the PendingIntent attached.
						if (cacheService != null) {
							cacheService.startDownload(
									audioItem.uri, false, true,
									pendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
											audioItem.uri);
							cacheIntent
									.putExtra(
											"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
											true);
							cacheIntent
									.putExtra(
											"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
											pendingIntent);
							startService(cacheIntent);
						}

						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download without playback; AUTOPLAY false when requested by
						// intent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
											audioItem.uri);
							cacheIntent
									.putExtra(
											"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
											false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent fallback.
			case CONTEXT_MENU_GROUP_ABORT_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_STREAMING:
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is the service's current track of this list.
			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService
						.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService
							.getPauseAction(),
							null,
							Radio200216.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService
						.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService
							.getStopAction(),
							null,
							Radio200216.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// For the playing row, playback is stopped and the cached progress reset to 0; for
			// other rows only the progress is reset, which needs a bound cache service. Rows are
			// redrawn only if something changed.
			case CONTEXT_MENU_GROUP_RELEASE:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly when the cache service is bound, otherwise by a
			// DELETE intent.
			case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
											audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

    /**
     * Clears the lookup fields at once, then posts the dialog work to the handler, which was
     * created on the main thread when the activity was constructed, so the dialogs are touched
     * only there.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Removes the progress dialog before the info dialog appears, so the two are
					// never shown together.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: clears the task fields, so a state save no longer stores the item and
	 * cancelling the progress dialog afterwards doesn't cancel a finished task.
	 */
	void hideTrackInfoProgress() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The views show new track info from the top of the dialog's scroll view.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog kept from an earlier track, so the next showDialog creates it anew.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	private void setTrackInfo(AudioItem item, StreamStatus info) {
		String shoutcastInfo = "";
		// Stream details are shown only for real metadata. For empty() or null, the title stays as
		// the item title and the stream section is empty, which onPrepareDialog then hides.
		if (info != null && info != StreamStatus.empty()) {
			String newline = System.getProperty("line.separator");

			// A non-empty stream song title is appended below the item title after a blank line,
			// for example "Station" and "Song" give "Station", an empty line, then "Song".
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline
						+ newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero online counts as online. The next lines add current and unique
			// listeners, then peak, max and bitrate, one per line.
			shoutcastInfo = getString(info.online != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline);
			shoutcastInfo += newline;

			shoutcastInfo += getString(
					R.string.metadata_current_listeners, info.currentListeners,
					info.uniqueListeners);
			shoutcastInfo += newline;

			shoutcastInfo += getString(R.string.metadata_peak_listeners,
					info.peakListeners);
			shoutcastInfo += newline;

			shoutcastInfo += getString(R.string.metadata_max_listeners,
					info.maxListeners);
			shoutcastInfo += newline;

			shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = shoutcastInfo;
		// Stream metadata carries no artist, album or year, so those sections are emptied and
		// onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to this screen's list and the service's list, stores its name under
	 * PLAYLIST_MODE, and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through its setter rather than a field; the local list and
     * the REPEAT_MODE preference are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick successive messages replace each other instead of queueing.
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
	 * Runs on every showDialog. The track info dialog is filled from the trackInfo fields, hiding
	 * each section's heading, rule and text when its value is empty. The progress dialog starts
	 * the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
            // Views are filled only while the dialog counts as showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle;
					// An empty or missing title shows the track_has_no_title text.
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}

                View artistLabel = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistline = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistline != null) {
						artistline.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistline != null) {
						artistline.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}

                View albumLabel = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}

                View yearLabel = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}

                View shoutcastLabel = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				// An empty stream-status text hides that section, which happens for empty()
				// results and non-stream items.
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}

                View descriptionLabel = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's layout; restoring the
							// position happens only when the description section is shown.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses a lookup by item kind: stream metadata for live streams, tags read from a
			// file descriptor for assets, and URL metadata for other items. A null item posts a
			// dialog with no title.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream()) {
					// A fetch starts only when isNewHtml accepts the value. Otherwise the dialog
					// opens straight away with StreamStatus.empty(), which means no stream data.
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask.ResultListener metadataCallback = new MetadataFetchTask.ResultListener() {
							@Override
							public void onResult(StreamStatus info) {
								// A result other than empty() clears lastBadHtml. An empty() result
								// follows onError, which keeps the returned html; isNewHtml then
								// compares against it on later requests.
								if (info != StreamStatus.empty()) {
									lastBadHtml = null;
								}
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int errorCode) {
								lastBadHtml = html;
							}
						};
                        // Stored so a cancel of the progress dialog or onDestroy can cancel the
                        // fetch.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamStatus.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback cb = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
							trackInfoItem = null;
							// An empty or missing title from the tag read falls back to the
							// playlist item's title. Unreadable tags (null) leave the rest empty.
							String title = info != null ? info.title : null;
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Asset paths are prefixed by the playlist folder when it has one, for example
					// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
						trackInfoTask = assetInfoTask;
						try {
							String fileName = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								fileName = playlist.folder + "/" + fileName;
							}
							assetInfoTask.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Other items are looked up by their uri through UrlMetadataTask, with the
						// same callback.
						UrlMetadataTask remoteInfoTask = new UrlMetadataTask(cb);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}
			} else {
				// Without an item there is nothing to look up, so a dialog with the no title text
				// and empty sections is posted.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							trackInfoTitle = getString(R.string.track_has_no_title);
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * For expandable lists, returning to the screen re-runs expansion when the manager's stored
	 * status is EXPANDED, or reloads the saved file within 24 hours when it is SAVED; other
	 * statuses do nothing.
	 */
	@Override
    protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Radio200216_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(PLAYLIST_LOAD_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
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
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the lookup item, the last bad html, the dialog contents and scroll position, the menu
     * flags and the title text, all of which onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
			if (scrollLayout != null) {
                trackInfoScrollY = scrollLayout.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION,
				trackInfoDescription);

		savedInstanceState.putBoolean(PROGRESS_PENDING, progressPending);
		savedInstanceState.putBoolean(REFRESH_PENDING, refreshPending);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to the service once, registers the three broadcast receivers once each and syncs the
     * controls with the service.
     */
    @Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The bind intent carries the START action and the player type.
			Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
					null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

			// don't startService() here
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks prevent a second registration; onStop unregisters each receiver and
		// clears its field, so the next onStart registers again.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is running, cancels the cache task, releases the
     * service binding and the receivers, and stops the blink and polling loops.
     */
    @Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio200216_PlaylistManager.isSaving(this)) {
			requestPlaylistSave();
		}

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

		// Unbinds after a completed or a pending bind.
		if (serviceBound || serviceBinding) {
			this.unbindService(audioConnection);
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressRunnable);
		}
        // The cached views are dropped so the next use looks them up again; a null titleView also
        // makes refreshPlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;

		stopRefreshAnimation();
    }

	/**
	 * A toolbar color of -1 leaves the controls background unchanged; the status color then
	 * becomes the theme color, where -1 again means the toolbar theme's text color.
	 */
	@Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(statusColor);
	}

	// -1 takes the color from the toolbar theme
	private void applyThemeColor(int i) {
		// With no toolbar_theme attribute (resource id 0) themeColor keeps its previous value.
		if (i == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = i;
			}
		} else {
			themeColor = i;
		}

		// The accent defaults to the theme color and is replaced by the toolbar theme's accent
		// when that theme exists.
		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		// Tints the play, pause and stop icons and colors the title and time text with the theme
		// color.
		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		view = findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout for this screen.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, restores the saved
	 * scroll row (default 0), then consumes a pending auto play or first-track request once the
	 * service is bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio200216));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean sameList = false;

			if (autoPlayTrack >= 0) {
				Playlist existingPlaylist = audioService.getPlaylist();
				sameList = playlist.isSameAs(existingPlaylist);
				// Reads as stopped, or paused on a different list; a service playing something
				// keeps playing.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (needsPlaylistLoad) {
				Playlist existingPlaylist = audioService.getPlaylist();
				sameList = playlist.isSameAs(existingPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method ends here and leaves needsPlaylistLoad as it
				// is.
				return;
			}
			needsPlaylistLoad = false;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file present at the cache
	 * service's path for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with playback in the
	 * background, returning a Boolean that tells whether any entry changed; onPostExecute redraws
	 * the rows only when one did and the task was not cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Radio200216 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] p) {
			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// result is false.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.cacheService;
				}
				return new Boolean(false);
			}

			// Queued items are downloaded during the loop only when a mobile connection is
			// reported.
			boolean allowCellCaching = NetworkState.isMobileConnected();

			boolean changed = false;

			if (activity.audioService != null) {
                boolean playingThisList = activity.playlist
						.isSameAs(activity.audioService.getPlaylist());
				// When the service plays another list, AudioItem.empty() is the comparison value
				// for sameItem.
				AudioItem playingItem = playingThisList ? activity.audioService
						.getCurrentItem() : AudioItem.empty();
				int trackCount = activity.playlist.size();

				// The loop also checks isCancelled, so onStop's cancel ends it early.
				for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String itemFileName = item.uri;
					boolean sameItem = item.isSameAs(playingItem);

					if (activity.cacheService.isTracked(itemFileName)) {
                        CacheItem entry = activity.cacheService
								.getCacheItem(itemFileName);
						// An item marked as cached stays cached only while its file still
						// exists. Otherwise the flag is cleared.
						if (entry.available) {
							if (!activity.isCachedFileAvailable(entry.fileName)) {
								activity.cacheService.setAvailable(itemFileName,
										false);
								changed = true;
							}
						} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
							// A finished download becomes cached if its file is present.
							// Otherwise its state drops back to NONE. Both
							// outcomes count as a change.
							if (activity.isCachedFileAvailable(entry.fileName)) {
								activity.cacheService.setAvailable(itemFileName,
										true);
							} else {
								activity.cacheService
										.setStatus(
												itemFileName,
												CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						// Taken from the entry read at the start of this pass, before the
						// availability updates above.
						CacheItem.CacheState oldStatus = entry.state;
						if (allowCellCaching
								&& oldStatus == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService
										.download(item.uri);
							}
						} else if (oldStatus == CacheItem.CacheState.PLAYING
								|| oldStatus == CacheItem.CacheState.STREAMING) {
							if (!playingThisList || !sameItem) {
								activity.cacheService
										.setStatus(
												itemFileName,
												CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The service's current item is marked STREAMING when the service streams,
					// PLAYING otherwise, or PAUSED when paused; a stopped service sets nothing.
					if (playingThisList && sameItem) {
						if (activity.audioService
								.isPlaying()) {
							CacheItem.CacheState playingState = CacheItem.CacheState.PLAYING;

							if (activity.audioService
									.isStreaming()) {
								playingState = CacheItem.CacheState.STREAMING;
							}
							activity.cacheService.setStatus(
									itemFileName, playingState);
							changed = true;
						} else if (activity.audioService
								.isPaused()) {
							activity.cacheService
									.setStatus(itemFileName,
											CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without a bound audio service only the file availability is reconciled.
				int trackCount = activity.playlist.size();

				for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String fileName = item.uri;

					if (activity.cacheService.isTracked(fileName)) {
                        CacheItem entry = activity.cacheService
								.getCacheItem(fileName);
						if (entry.available) {
							if (!activity.isCachedFileAvailable(entry.fileName)) {
								activity.cacheService.setAvailable(fileName,
										false);
								changed = true;
							}
						} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
							if (activity.isCachedFileAvailable(entry.fileName)) {
								activity.cacheService.setAvailable(fileName,
										true);
							} else {
								activity.cacheService
										.setStatus(
												fileName,
												CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
            boolean didChange = (Boolean) result;

            // The Boolean result is unboxed, so doInBackground must return a Boolean.
            if (!this.isCancelled() && didChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Intent extra names read in onCreate.
	 */
	private static final String IntentFromNotification = "fromNotification";
	private static final String AutoPlayTrack = "AutoPlayTrack";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in the int arithmetic before
	 * widening to long.
	 */
	private static final long PLAYLIST_EXPAND_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final long PLAYLIST_LOAD_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Asks the manager service to load the playlist file with the given max age. Its answer
	 * reaches PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED starts an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.action.LOAD",
				null,
				this, Radio200216_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Places the current playlist in the manager's static slot before starting the save.
	 */
	private void requestPlaylistSave() {
		Intent saveIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio200216.PlaylistManager.action.SAVE",
				null,
				this, Radio200216_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio200216_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
}
