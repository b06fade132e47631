/*
 * Shows one radio playlist, either built directly from resource arrays or loaded and expanded by a
 * playlist-manager service, and drives a bound audio playback service through start intents.
 * onStart binds the player and registers three local broadcast receivers; onStop reverses all of
 * it. onServiceConnected either adopts the service's matching playlist or hands over this screen's
 * own playlist, then starts any requested auto-play. Playback broadcasts for this playlist update
 * the play and pause buttons, the elapsed-time text, the blinking pause indicator and the title.
 * Per-track context menu groups lead to a track-info dialog filled by async lookups, to ringtone,
 * notification or alarm setting behind write-settings and storage permission steps, to sharing,
 * and to cache download, delete and reset actions. Shuffle and repeat modes are kept in shared
 * preferences and written into both the screen's and the service's playlist.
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
 * The screen is its own click listener for the transport buttons and its own item-click and
 * context-menu listener: refreshPlaylistView passes this instance three times to the
 * PlaylistAdapter constructor, so row taps arrive in onItemClick and long-presses in
 * onCreateItemContextMenu.
 */
public class Radio85201 extends MivorioActivity implements
					View.OnClickListener,
					PlaylistAdapter.ItemClickListener,
					PlaylistAdapter.ContextMenuListener {
	static final String PLAYLIST_MANAGER_PREFIX = "Radio85201";
	static final String PLAYLIST_PATH = "Radio85201/radio_playlist_395821_432666_85201";
	/**
	 * Both file names derive from the prefix. The saved playlist handed to the manager service is
	 * Radio85201_playlist.json. Radio85201_cache.dat is the name passed to the cache service's
	 * mergeAndDelete when it connects.
	 */
	static final String PLAYLIST_SAVE_FILENAME = PLAYLIST_MANAGER_PREFIX + "_playlist.json";
	static final String PLAYLIST_CACHE_FILENAME = PLAYLIST_MANAGER_PREFIX + "_cache.dat";

	private static boolean enabled;
	/**
	 * -1 means no station has been chosen yet; onCreate replaces it with the default station id.
	 * The share actions use that id for their text when no track text is available.
	 */
	int stationId = -1;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker helper;
	static {
		enabled = true;
		helper = new MivorioActivity.ParentChecker();
	}

	/**
	 * Set in onCreate. onStart registers the three receivers through it and onStop unregisters
	 * them, so it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;

	/*
	* AudioService variables
	*/
	private AudioService audioService;
	/**
	 * Non-null only between onStart and onStop. The null check in onStart keeps the receiver from
	 * being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Both fields remember a set-as-sound request across the permission dialog and the system
	 * settings round trip; -1 in either means nothing is pending. Request codes 1, 2 and 3 are
	 * turned into sound types 1, 2 and 4 when the request completes.
	 */
	int pendingRequestCode = -1;
	int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart from the stored player-type preference each time the screen becomes
	 * visible.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/*
	* AudioCacheService variables
	*/
	private AudioCacheService audioCacheService;
	/**
	 * Raised and lowered only by cacheConnection.
	 */
	private boolean cacheBound;
	private CacheLoader cacheLoader;

	/*
	 * Playlist variables
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of the set-ringtone service,
	 * and unregistered in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The playlist shown in the list. It stays null until it is built in onCreate or arrives from
	 * the manager service. It may be replaced by the service's own instance when the two are the
	 * same playlist, so most methods null-check it before use.
	 */
	private Playlist playlist;

	/*
	* UI variables
	*/
	private Toast toast = null;
	/**
	 * applyToolbarColors overwrites both fields. themeTint becomes the theme's accent color
	 * derived from themeColor when a toolbar theme resource is found.
	 */
	private int themeColor = -536870913;
	private int themeTint = -536870913;
	/**
	 * serviceBinding is raised before bindService so that onStart does not bind a second time
	 * while a connection is still pending. serviceBound is raised in onServiceConnected. onStop
	 * unbinds if either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * These flags gate both the context-menu entries and their handling in onContextItemSelected.
	 * A menu group is acted on only while its flag is set.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * True when the resource arrays require the manager service to expand the playlist instead of
	 * building it here. It decides which path onCreate takes, whether onRestart reloads or
	 * expands, and whether onStop saves. It is kept across recreation in the instance state.
	 */
	private boolean playlistExpandable;
	private boolean shareEnabled = true;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack launch extra, and only on a fresh start.
	 * Whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
	 * service consumes it and resets it to -1. autoPlayPending asks for track 0 instead.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Raised when the system retains state for a configuration change, and lowered again in
	 * onPause.
	 */
	private boolean configChanging;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu exists. onCreateOptionsMenu replays
	 * it once refreshMenuItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is kept across recreation in
	 * the instance state.
	 */
	private boolean needRefreshAction;
	private boolean shareActionVisible = true;
	/**
	 * The vibrant swatch color most recently applied to the controls background in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/*
	* "Pause" playback progress indicator
	*/
	private TextView timeCurrentView;
	/**
	 * Each tick flips the elapsed-time text between visible and invisible, so the time flashes
	 * while playback is paused. It is started on the Paused state and stopped on every other
	 * transition, with the view then forced visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable () {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // progressBlinkOn starts false, so the first tick hides the text and the second
                // tick shows it again.
                timeCurrentView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }});
	private boolean progressBlinkOn = false;

	/**
	 * Created while the activity is constructed on the main thread, so work posted from the lookup
	 * callbacks runs there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Text for the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
	 * them, and they survive recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track-info dialog is meant to be open. The dialog's OK and cancel handlers
	 * clear it, and it is saved with the instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being looked up and the task doing the lookup. Both are set in
	 * onPrepareDialog for dialog 3 and cleared by showTrackInfo. The progress dialog's cancel
	 * handler and onDestroy also cancel and clear them.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Volatile, so a write made on one thread is seen by reads on others. It holds the value last
	 * passed to the metadata task's onError. onPrepareDialog starts a stream fetch only when the
	 * stream's uri differs from it.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with the no_track string to decide whether the title should
	 * be blanked when playback stops.
	 */
	private String statusText;
	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text. onPrepareDialog reapplies it after layout, and
	 * showTrackInfo resets it to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * This reconciles each playlist item's cache entry with the files on disk and the service's
	 * playback state. It returns Boolean true when any entry changed, so the list is redrawn. The
	 * activity field must be set before execute, because doInBackground reads the activity's
	 * fields directly.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio85201 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist playlist = activity.playlist;
			boolean changesMade = false;

			if (playlist != null && activity.audioCacheService != null) {
				// Queued downloads are started only while Wi-Fi is connected; otherwise they stay
				// queued for a later run of the task.
				boolean prefetch = NetworkState.isWifiConnected();
				if (activity.audioService != null) {
					// When the service is playing some other playlist, each row is compared with
					// AudioItem.empty() instead of the service's current item.
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// Testing isCancelled lets onStop's cancel end the scan between two items.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isNowPlayingItem = audioItem.isSameAs(nowPlayingItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									// Pinned items only stay pinned while the file exists
									if (!activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded unpinned file is pinned only
									// while the file is present. Otherwise
									// it is marked as not cached.
									if (activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
								// Download queued items when prefetching, stop items that are no longer playing
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (prefetch && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isNowPlayingItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}
							// Now tell the service if this one is playing/paused, so it can update the cache status
							if (isPlayingThisPlaylist && isNowPlayingItem) {
								final AudioCacheService cacheService = activity.audioCacheService;
								CacheItem.CacheState newState;
								// Playing maps to STREAMING or PLAYING, depending on whether the
								// service is streaming, and paused maps to PAUSED. Any other
								// service state skips this row with continue, so no status is
								// written and changesMade is left as it was.
								if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(uri, newState);
                                changesMade = true;
                            }
						}
					}
				} else {
					// Without a bound player only the file-existence checks run. No play states
					// are touched.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        // The pinned file is still on disk, so nothing changes and
                                        // changesMade stays as it was for this row.
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    // Only DOWNLOADED entries need checking here; queued or
                                    // playing entries are left for a run made while the player is
                                    // bound.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }
			
			// Boxed because the task uses the raw AsyncTask type; onPostExecute casts the result
			// back to Boolean.
			return Boolean.valueOf(changesMade);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changesMade = (Boolean)o;
			// A cancelled task or an unchanged list leaves the adapter alone. A single full redraw
			// covers every row that changed during the scan.
			if (!isCancelled() && changesMade && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	private CacheSyncTask cacheTask;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        isCachingEnabled();
	    }
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This also counts as this playlist when the service has no playlist yet, so a
				// freshly loaded list is pushed to an idle service.
				boolean isPlayingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are captured before the swap. The loaded playlist then inherits the
                // screen's repeat mode, or OFF when there is none, and the stored shuffle mode.
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio85201_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					// Called before the playlist field is replaced, because
					// syncPlaylistWithService compares the service's list against the old
					// playlist.
					syncPlaylistWithService(newPlaylist);
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					refreshPlaylistView();
					// Saving right after loading hands this instance to the manager and starts a
					// SAVE of Radio85201_playlist.json.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					hasSeekBar();
					showsElapsedTime();
					refreshPlaybackUi();
					// Restarts the blink when the newly adopted playlist is the one the service
					// holds paused.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist was found, so the playlist is expanded from the
				// resource arrays. The result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption steps as for PLAYLIST_LOADED, but without savePlaylist, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean isPlayingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio85201_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					syncPlaylistWithService(newPlaylist);
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					refreshPlaylistView();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				// Runs even when the manager has no playlist, so the spinner never stays on after
				// an expand finishes.
				stopRefreshProgress();
            } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
                final String statusName = intent.getStringExtra(
						"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    // Only an expand failure ends the refresh spinner, since the spinner is
                    // started for expansion.
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts arriving while the service plays a different playlist, or before binding,
			// are ignored, so this screen's controls follow only its own playlist.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws on a null or unknown name, so every STATE_CHANGED broadcast
				// must carry a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// While a track is preparing, the title comes from the service, the pause button
				// is shown, the blink stops and the time resets to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
				case Stopped:
					// Looked up again here because onStop clears the seekBar field.
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked on stop unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
				case Playing:
					hasSeekBar();
					showsElapsedTime();
					// Refreshing here also restarts the one-second progress updater, because the
					// service now reports that it is playing.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
				// Paused keeps the position. Only the play button returns, and the time text
				// starts blinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null)
                        progressBlinker.start();
                    break;
				default:
					break;
				}
                // Every state change redraws all rows so they reflect the service's new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value moves the seek bar, when there is one, and is passed to
                // TimeFormatter.format for the time text.
                if (seekBar != null) {
                    final int newPosition = intent.getIntExtra(
							"com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    showsElapsedTime();
                    final int newPosition = intent.getIntExtra(
							"com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String newText = intent.getStringExtra(
						"com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // A non-empty text is replaced by an empty one while the service is stopped and
                // the title shows something other than no_track. An empty or missing text shows
                // no_track.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        newText = "";
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here, the track title is updated by the now playing text broadcast
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // The error message replaces the title only when the broadcast carries one.
                final String newText = intent.getStringExtra(
						"com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (newText != null)
                    setTrackTitle(newText);
            }
        }
    }

	/**
	 * Fixed answers for this screen: no seek bar, elapsed time shown, now-playing text shown,
	 * caching off and repeat off by default.
	 */
	private static boolean hasSeekBar() {
		return false;
	}

	private static boolean showsElapsedTime() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * "Radio".toLowerCase() gives "radio", so the result is "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A null value never counts as different, so a stream without a uri is never fetched. While
	 * lastBadHtml is null, every non-null value counts as different.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
    }

    /**
     * An empty or null name and an unbound cache service all count as absent. The cache service
     * resolves the stored name to a full path before File.exists checks it.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Builds the listening_to share text. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". The uri is appended after a space when the item has a
     * shareable URL. An item with no title uses its bare uri. A null item gives "".
     */
    private String getTrackDisplayText(AudioItem trackItem) {
        String trackDisplayName = "";
        if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0) {
            trackDisplayName = trackItem.title;
            boolean hasArtist = trackItem.artist != null && trackItem.artist.length() > 0;
            boolean hasAlbum = trackItem.album != null && trackItem.album.length() > 0;
            boolean hasYear = trackItem.year != null && trackItem.year.length() > 0;
            // The first part present is written without a leading comma and each later one gets ",
            // ". For example, album "B" and year "1999" without an artist give "(B, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                trackDisplayName += " (";
                if (hasArtist) {
                    trackDisplayName += trackItem.artist;
                    if (hasAlbum)
                        trackDisplayName += ", " + trackItem.album;
                    if (hasYear)
                        trackDisplayName += ", " + trackItem.year;
                } else {
                    if (hasAlbum) {
                        trackDisplayName += trackItem.album;
                        if (hasYear)
                            trackDisplayName += ", " + trackItem.year;
                    } else {
                        if (hasYear)
                            trackDisplayName += trackItem.year;
                    }
                }
                trackDisplayName += ")";
            }
            if (trackItem.hasShareableUrl()) {
                if (trackDisplayName.length() > 0)
                    trackDisplayName += " ";
                trackDisplayName += trackItem.uri;
            }
        } else if (trackItem != null && trackItem.uri != null && trackItem.uri.length() > 0) {
            trackDisplayName = trackItem.uri;
        }
        // Returning "" instead of a wrapped empty string lets callers detect the case and use the
        // station name instead.
        if (trackDisplayName.length() == 0)
            return "";
        return getString(R.string.listening_to, trackDisplayName);
    }

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // If get() returns null, audioService stays null and the playlist handover below is
            // skipped, although serviceBound is still set.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            showsElapsedTime();
            // Brings the buttons, title and time up to date with whatever the service is already
            // doing, since the receivers were not registered while the screen was stopped.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist trackListForService = audioService.getPlaylist();
				// If we have a playlist in the service, use that, otherwise set
				// the current playlist in the service
				if (trackListForService != null && trackListForService.size() != 0) {
					// A matching service list replaces the screen's instance, so the current index
					// and play state are shared with the service. A different non-empty service
					// list is left alone, and the screen keeps its own playlist.
					if (playlist.isSameAs(trackListForService)) {
						playlist = trackListForService;
						audioService.playerType = 3;
						// isCachingEnabled always returns false, so auto-play is switched off in
						// the service.
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(trackListForService);
					}
				} else {
					// An empty or missing service list takes the screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// An explicit launch track wins over autoPlayPending. Both are cleared so the
				// track is started only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the cache service, read once per connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			// The file named audio_cache.dat is selected before this screen's cache file name is
			// passed to mergeAndDelete.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(PLAYLIST_CACHE_FILENAME);
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// The loader is dropped together with the connection.
			cacheLoader = null;
			isCachingEnabled();
		}
	};

    private boolean isPlayingThisPlaylist() {
        // False while unbound or before a playlist exists. Otherwise isSameAs decides whether the
        // service holds this playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Lookup order: the stored PLAYLIST_MODE, then the playlist's own mode, then the service's
     * mode, then SEQUENTIAL. With nothing stored and no playlist or service yet, SEQUENTIAL is
     * returned. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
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
     * A named preferences file, separate from the per-activity getPreferences file that holds
     * listIndex. Shuffle and repeat modes are stored here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
				"com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Refresh the current Adapter. This will cause changes made to the data set to be reflected in the UI.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with the row layout and this screen as listener three
        // times. Later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this,
							playlist, R.layout.audio_list_row_radio85201));
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        // The scroll position saved by savePlayerState is restored on every refresh.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a refresh never interrupts current playback. autoPlayTrack is cleared
            // whether or not the track started.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the method returns before autoPlayPending is touched.
                if (!autoPlayPending)
                    return;
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The mode is written into both the screen's and the service's playlist objects, which may be
     * the same instance. It is also stored under PLAYLIST_MODE so that getPlaylistMode returns it
     * later. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (successMsg != null && successMsg.length() > 0)
            showToast(successMsg);
    }

    /**
     * The service is told through its own setter, while the playlist field is set directly. The
     * mode name is then stored under REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (successMsg != null && successMsg.length() > 0)
            showToast(successMsg);
    }

    /**
     * A single Toast is created lazily and reused; each new message updates its text and shows it
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the text color is taken from the toolbar theme. Any other value is used
     * as given. If no theme is found when -1 is passed, themeColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeTint = themeColor;
        int currentThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentThemeResId != 0)
            themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, currentThemeResId), themeColor);
        // The play, pause and stop icons are tinted with SRC_IN and the title and time text take
        // the same color. Views that are absent are skipped.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(themeColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(themeColor);
        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent classes come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Starts the manager service with a LOAD of Radio85201_playlist.json, passing ageMs as the
	 * maximum age. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
	 * to expandPlaylist.
	 */
	private void loadPlaylist(long ageMs) {
		final Intent intent = new Intent(
								"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.action.LOAD",
								null, this, Radio85201_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				PLAYLIST_SAVE_FILENAME);
		intent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageMs);
		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio85201_activity_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key LastBad7Html is read back in onCreate under the same spelling, so both places
        // must change together.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. In every
        // other case no TrackInfoScrollY entry is saved, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring is done in onCreate from its savedInstanceState argument.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so that its callback does not post dialogs to a destroyed
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised before the retained object is returned; onPause lowers it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio85201_activity_title);
        // The controls stub takes the radio layout. setInflatedId(-1) leaves the inflated root
        // with its own id. If inflation yields nothing, the stub is hidden.
        final ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            final View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        // Each transport button is looked up only if it is not already set, and is wired to
        // onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout must contain this view, because later code uses recyclerView without checking
        // it for null.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
            stationId = StationNames.getDefaultStationId(this);
        // restoringTrackInfo tells the load below whether a track-info dialog or lookup must be
        // brought back.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still in flight at save time also counts as restoring.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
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
            // The AutoPlayTrack extra is honoured only on a fresh start, so a recreation does not
            // start the track again; -1 means none.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded and any other playlist is
        // built here from the resource arrays. When the manager is busy, the screen waits for its
        // broadcasts and shows the spinner if it is expanding.
        if (!Radio85201_PlaylistManager.isWorking(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio85201_track_types,
                    R.array.Radio85201_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to 86400000 ms (one day) old is accepted. When
                // track info is showing or being restored, 0 is passed as the maximum age instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The playlist is built from the files, titles, descriptions and types arrays. Its
                // id is this class's name, the same id expandPlaylist gives, so both paths produce
                // playlists with the same id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_PATH;
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Radio85201_track_files, R.array.Radio85201_track_titles,
                        R.array.Radio85201_track_descriptions, R.array.Radio85201_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
				refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the saved flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio85201_track_types, R.array.Radio85201_track_files);
            }
            if (Radio85201_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Set the hardware buttons to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded when the display is available.
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors for the toolbar theme's text color.
        applyToolbarColors(-1);
    }

	/**
	 * Seeds the manager with a playlist built without adding tracks, carrying the name, id and
	 * modes. Then it starts EXPAND with the four resource array ids and the save file name. The
	 * manager saves after expanding, and its PLAYLIST_EXPANDED broadcast is adopted by the
	 * receiver. The refresh spinner starts straight away.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
					"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio85201_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
		Radio85201_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio85201_track_files);
		intent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio85201_track_titles);
		intent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio85201_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio85201_track_types);
		intent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				PLAYLIST_SAVE_FILENAME);
		intent.putExtra(
				"com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshProgress();
	}

	private void setTrackTitle(String newTitle) {
		// statusText is updated even when the view is missing, so onSaveInstanceState still saves
		// the text.
		statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * The pending request is stored before the dialog appears. Only the positive button keeps it,
     * because it opens the system write-settings screen for this package, and that screen's result
     * returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				// The which argument is DialogInterface.BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE
				// (-1). Negative and any other value drop the pending request.
				switch (i) {
					case -2:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case -1:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						final Uri data = Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio");
						intent.setData(data);
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

    /**
     * Before API 23 there is no per-app write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the saved request only if permission is
        // now granted and both pending values are set. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog calls the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener btnListener,
			DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(android.R.string.ok, btnListener).setNegativeButton(android.R.string.cancel, btnListener)
				.setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Without storage permission, the request goes either through an explanation dialog or
     * straight to the system prompt, and its result arrives in onRequestPermissionsResult under
     * code 1, 2 or 3. With permission already granted, the code is mapped at once, for example
     * alarm code 3 becomes setAsSound(trackIndex, 4), and the pending state is cleared.
     */
    private void requestSetAsSound(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case -2:
								// No button
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							// pendingRequestCode was set above to requestCode, so the system
							// result comes back under code 1, 2 or 3.
							case -1:
								// Yes button
								ActivityCompat.requestPermissions(Radio85201.this,
										new String[] {
												"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
            } else {
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
						new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // Ringtone
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                // Notification
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                // Alarm
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result carries only the code, so the track index comes from pendingTrackIndex.
        // Afterwards the pending state is cleared for every code, including codes passed on to
        // super.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE rules it
        // out, and that blocks ringtone setting.
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony for a ringtone (type 1). Each failure shows its own long toast.
     * The work is then done by SetRingtoneService, which gets the item, the playlist folder and
     * the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (!hasTelephony() && soundType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private String getSoundTypeName(int soundType) {
		int resId;
		// Only 1, 2 and 4 are accepted. Any other value throws, so callers must pass one of these
		// three.
		switch (soundType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action. The refresh item is kept only when
        // needRefreshAction is set, and a spinner requested earlier is started once the item
        // exists.
        if (shareActionVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * static setPlaylist before the SAVE starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
				"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.action.SAVE", null,
				this, Radio85201_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
				PLAYLIST_SAVE_FILENAME);
        Radio85201_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When an expandable playlist comes back from the background, an EXPANDED status expands
        // again and a SAVED status reloads with the one-day age limit. Other statuses are left
        // alone.
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus playlistStatus = Radio85201_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        // An invalid position produces no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
            // share), and the item id is the row position, which onContextItemSelected reads back
            // as the track index.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

	@Override
	public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;
		playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set even when no service is bound, so the row is marked while
            // nothing plays.
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so the adapter must already hold this playlist for the
        // index to match.
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi take the new title from the
			// service.
			trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind.
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTimeText(String timeAsText) {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeAsText);
    }

	private void refreshPlaybackUi() {
        // Nothing is updated unless the service holds this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
			final boolean hasTrack = audioService.hasTrack();
			int savedSeekPosition;
			if (hasTrack) {
				// The title is taken from the service only when the view field is unset, which is
				// after playTrack or onStop has cleared it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				savedSeekPosition = audioService.getPosition();
				setTimeText(savedSeekPosition != -1 ? TimeFormatter.format(savedSeekPosition) : "0:00");
				// Any pending tick is removed before a new one is posted, so only one one-second
				// chain runs at a time.
				if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set in onCreateItemContextMenu; -1 means an item that
        // did not come from that menu.
        final int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        // The item is stored before showDialog(3). onPrepareDialog for that dialog
                        // reads it and starts the lookup.
                        pendingItem = playlistItem;
                        showDialog(3);
					}
				}
				break;
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // The context menu passes the request code first and the track index
                        // second, so pendingTrackIndex holds a track index from here on, and
                        // setAsSound later reads it back as the track index.
                        requestSetAsSound(1, trackIndex);
                    } else {
						requestWriteSettingsPermission(1, trackIndex);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						// Notification
						requestSetAsSound(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // Alarm
                        requestSetAsSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // The share text comes from getTrackDisplayText. When that is empty, listening_to is
            // used with the station name.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String shareText = getTrackDisplayText(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						shareIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
            // Download then play. A PLAY intent for this track is wrapped in a PendingIntent with
            // a fresh request code from IdGenerator, so it stays distinct from earlier ones. A
            // second PendingIntent for reloading the saved playlist travels inside it. The cache
            // service receives the play intent as its autoplay intent, either directly or through
            // a DOWNLOAD start intent.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        final Playlist trackList = playlist;
                        final String trackName = trackItem.title;
                        Intent intent = new Intent(
								"com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",
								3);
						if (trackList != null) {
                            intent.putExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
									trackList.id);
						}
						intent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio85201_PlaylistManager.getPrefix());
						if (trackName != null && !trackName.isEmpty()) {
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE",
									trackName);
                        }
						Intent loadIntent = Radio85201_PlaylistManager.createLoadIntent(this,
								PLAYLIST_SAVE_FILENAME);
						intent.putExtra(
								"com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, intent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackItem.uri, false, true,
										pendingIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
										"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
										trackItem.uri);
								cacheIntent.putExtra(
										"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returns null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
						return true;
                    }
                }
                break;
            // Download without playing. The service is called directly when bound; otherwise a
            // DOWNLOAD intent with AUTOPLAY false is started.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent intent = new Intent(
									"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
									trackItem.uri);
							intent.putExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
									false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13:
				// Cancelling works only while the cache service is bound.
				if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the row that is current in the playlist the service
                // holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
            // Resets the stored progress for the row to 0. If the row is the one playing, playback
            // is stopped first. The list is then redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file through the bound service or through a DELETE start
                // intent.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
							Intent intent = new Intent(
									"com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
									trackItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
            default:
                return super.onContextItemSelected(item);
        }
        // Known groups that break out of the switch report true whether or not they acted. Only
        // unknown groups and an id of -1 go to super.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            // The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog
            // and for saving the scroll offset. Both OK and cancel lower showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
                            @Override
							public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds a fresh one.
                ProgressDialog trackInfoDlg = new ProgressDialog(this);
                trackInfoDlg.setMessage(getString(R.string.getting_track_info));
                trackInfoDlg.setIndeterminate(true);
                trackInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
                return trackInfoDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each field shows its heading, line and text together when the value is
                // non-empty, and hides all three otherwise. An empty title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so that it runs after the dialog's layout,
                                // when the text has its full height.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
			case 3:
			{
                // Chooses the lookup for the pending item. A live stream gets a metadata fetch
                // unless its uri equals lastBadHtml, in which case empty info is shown at once. An
                // asset gets AssetInfoTask, and any other item gets UrlMetadataTask on its uri.
                final AudioItem trackInfoItem = pendingItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
						// Fetch the stream metadata unless this stream is the last bad lookup
						if (isDifferentFromLastHtml(trackInfoItem.uri)) {
							pendingItem = trackInfoItem;
							MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
								@Override
								public void onResult(StreamStatus info) {
									showTrackInfo(trackInfoItem, info);
								}

								@Override
								public void onError(String html, int errorCode) {
									// This stream is not fetched again; onResult follows with
									// empty info.
									lastBadHtml = html;
								}
							};
							MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
							pendingTask = metadataTask;
							metadataTask.execute(new String[] { trackInfoItem.uri });
							return;
						}
						showTrackInfo(trackInfoItem, StreamStatus.empty());
						return;
					}
					pendingItem = trackInfoItem;
					TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
						@Override
						public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
							Radio85201.this.showTrackInfo(trackInfoItem, info);
						}

						@Override
						public void trackInfoNotAvailable(AudioItem audioItem) {
							Radio85201.this.showTrackInfo(trackInfoItem, StreamStatus.empty());
						}
					};
					if (trackInfoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoItem, listener);
						pendingTask = assetTask;
						try {
							String assetPathName = trackInfoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set, for example folder "music"
							// and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
								assetPathName = folder + "/" + assetPathName;
							AssetFileDescriptor asset = getAssets().openFd(assetPathName);
							assetTask.execute(new AssetFileDescriptor[] { asset });
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the info is shown with empty
							// metadata. It is posted so that onPrepareDialog returns first.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
                                handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(trackInfoItem, StreamStatus.empty());
									}
								});
                            }
                            return;
                        }
                    }
                    UrlMetadataTask remoteTask = new UrlMetadataTask(trackInfoItem, listener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[] { trackInfoItem.uri });
                    return;
                }
                // With no pending item, the progress dialog is removed in a posted step, after
                // onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            pendingItem = null;
                            pendingTask = null;
                        }});
                }
            }
            break;
            default:
                break;
        }
    }

    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // The pending state is cleared at once; the dialog changes run later on the handler.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The empty marker is recognized by identity, so only the StreamStatus.empty()
                    // instance takes the no-metadata branch.
                    if (info != null && info != StreamStatus.empty()) {
                        // With metadata, the title becomes the item title, a blank line and the
                        // song title, for example "Station", blank line, "X". The stream block
                        // lists online or offline status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String newLine = System.getProperty("line.separator");
                        String titleText = info.getSongTitle();
                        if (titleText.length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = getString(
								info.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ newLine
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so their dialog sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

    /**
     * Clears the track info fields, so values from an earlier track do not remain.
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
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: the pending task and item are cleared, so the finished request is
     * neither saved in the instance state nor cancelled by the progress dialog.
     */
    void prepareTrackInfoDialog() {
        pendingTask = null;
        pendingItem = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            // A fixed toast; no row is scrolled to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the playlist is expanded again.
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Each repeat item acts only while a playlist exists.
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
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text, unless that is the
                // no_track string, followed by the item's uri when it is shareable. Otherwise it
                // comes from the playlist's current item, and finally from the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackText);
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText = shareText + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getTrackDisplayText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
		}
        if (handled || super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen loses focus.
        savePlayerState();
        configChanging = false;
    }

    private void savePlayerState() {
        if (layoutManager == null)
            return;

        // The first fully visible row is saved, or 0 when no row is fully visible, which
        // findFirstCompletelyVisibleItemPosition reports as -1.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // The player state and current track are saved only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Returns early, without handing anything over, when the service holds a list that matches
     * neither the old playlist nor the new one. When the service list does not match the old
     * playlist, the current index is carried into the new list. Example: the service's index is -1
     * and its current item's uri sits at position 6 of the new list, so the new list's current
     * index becomes 6.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list by
                    // identity, then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The service's playback state is copied into the new list before the list is
                // handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this playlist; in every other case
        // the play button shows.
        final boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // A vibrant color of -1 leaves the controls background unchanged. The text color is
        // applied in every case, and -1 there means the theme's text color.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

	@Override
	protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Bind to Music Player
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent =  new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Connect to AudioService broadcasts
        if (audioReceiver == null) {
            final IntentFilter audioServiceFilter = 
                    new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }

        // Connect to SetRingtone broadcasts
        if (ringtoneReceiver == null) {
            final IntentFilter setRingtoneFilter =
                    new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        // Connect to PlaylistManager broadcasts
        if (playlistReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter(
					"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev432666.app395821.Salsa.radio.Radio85201.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
		}
		// Before the bind completes audioService may still be null, and then this refresh does
		// nothing.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
        super.onResume();
    }

    @Override
	protected void onStop() {
		super.onStop();
		// The expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Radio85201_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The connection is unbound if it was completed or still pending, and both flags are
		// cleared.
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
		// The blink and the progress updates restart from onServiceConnected after the next bind.
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		// The cached views are cleared so that the next start looks them up again and takes the
		// title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	private void startRefreshProgress() {
		// Without a menu item yet, the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		// startProgressWhenReady is also cleared, so a request made before the menu existed is
		// dropped.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * This runs once per second while playing. It writes to the seek bar when there is one,
	 * otherwise only to the time text. When playback stops it does not reschedule. A pending
	 * tick is removed before each new start and when the screen stops.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				final int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				showsElapsedTime();
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Intent intent;
		switch (view.getId()) {
			// Play hands the screen's playlist to the service and plays its current index, or
			// index 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
                    getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Previous and next go to the service while it holds this playlist. Otherwise only the
			// current row moves and the list is redrawn; no playback starts.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
				// reports, and shows a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
				// counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				    	break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				    	return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				    	return;
					default:
						return;
				}
				break;
			default:
				break;
		}
	}
}
