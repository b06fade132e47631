/*
 * Runs a radio playlist screen. It lists a Playlist in a RecyclerView, drives a bound AudioService
 * with play, pause, stop, previous and next intents, and mirrors the service's state in the
 * buttons, a time label and a track title. The list is either built from resource arrays or loaded
 * and expanded by Radio73414_PlaylistManager, whose local broadcasts swap the new list in and hand
 * it to the service. Row menus set ringtones behind permission steps, share tracks, fetch track
 * info through dialog 3 and then dialog 2, and manage cache downloads. onStart binds the service
 * and registers three receivers, and onStop undoes both.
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

public class Radio73414 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Station used for the fallback share text. -1 means unset, and onCreate replaces it with the
	 * default id from StationNames.
	 */
	int stationId = -1;
	/**
	 * Together with pendingItemIndex, holds a ringtone request across the permission dialog, the
	 * settings screen and the permission result. The type is 1, 2 or 3 and the index is a playlist
	 * row. -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable asks it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a sync does not outlive the visible screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * with the instance state and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Tint for the control icons and text. applyToolbarTheme replaces this starting value from
	 * onCreate onward.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarSwatchColor;
	private int toolbarSecondaryColor = 0xdfffffff;
	/**
	 * Root of the layout inflated for dialog 2. onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is reset to 0 for new content, read back from the
	 * scroll view when state is saved, and reapplied when a description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These fields are the content of dialog 2. Each lookup path fills them before showDialog(2),
	 * and they travel through the saved instance state so the dialog can be rebuilt after
	 * recreation. An empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. Non-null means a lookup is running, so it is saved
	 * as "GettingTrackInfo" and makes onCreate treat the info dialog as open.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task. Cancelling dialog 3 or destroying the activity cancels it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose status could not be read. isNewHtml compares against it,
	 * so that stream skips the status fetch next time. volatile makes a write from one thread
	 * visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should be shown. Its OK button and its cancel both clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
	 * and is saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when refresh progress was asked for before the refresh menu item existed, so that
	 * onCreateOptionsMenu can start the progress later.
	 */
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChanging;
	private CacheLoader cacheLoader;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * serviceBinding turns true when bindService is called, and serviceBound turns true when the
	 * connection arrives. Together they stop onStart from binding twice and tell onStop whether
	 * unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the ringtone, notification and alarm menu entries. While they stay false, those
	 * entries are not added and their menu cases do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates the share entry in each row's context menu. shareMenuVisible separately decides
	 * whether the options menu keeps its share action.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the blink runnable. It decides whether the time label is shown or hidden on the
	 * next tick and flips on each tick.
	 */
	private boolean trackTitleBlink = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int rotation = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. It
	 * is consumed only once both the playlist and the service are present, in onServiceConnected
	 * or refreshList, and then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for AudioService. onStart and playTrack bind with it, and onStop unbinds it.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. This cast requires that service to be
			// an AudioService.
			Radio73414.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			Radio73414.this.serviceBound = true;
			Radio73414.this.refreshPlaybackUi();
			// Restarts the paused-time blink when the service is paused on this activity's
			// playlist, because onStop stopped the blink.
			if (Radio73414.this.audioService != null && Radio73414.this.isPlaybackActive() && Radio73414.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Radio73414.this.blinkTimer != null) {
					Radio73414.this.blinkTimer.start();
				}
			}
			// Reconciles the two playlists. A non-empty service list that matches this one is
			// adopted, so the activity and the service share one instance with its current index
			// and state. An empty or missing service list is replaced by this one. A non-empty
			// list that does not match is left as it is.
			if (Radio73414.this.playlist != null && Radio73414.this.audioService != null) {
				Playlist _cp = Radio73414.this.audioService.getPlaylist();
				if (_cp != null && _cp.size() != 0) {
					if (Radio73414.this.playlist.matches(_cp)) {
						Radio73414.this.playlist = _cp;
						Radio73414.this.audioService.playerType = 3;
						Radio73414.this.audioService.setAutoPlay(false);
						PlaylistAdapter pa = (PlaylistAdapter)Radio73414.this.recyclerView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(_cp);
						}
					}
				} else {
					Radio73414.this.audioService.setPlaylist(Radio73414.this.playlist);
					Radio73414.this.audioService.playerType = 3;
					Radio73414.this.audioService.setAutoPlay(false);
				}
				// A specific auto-play track takes precedence over autoPlayPending. Either one
				// runs once, and both flags are cleared so a reconnect does not start playback
				// again.
				if (Radio73414.this.autoPlayTrack >= 0) {
					Radio73414.this.playTrack(Radio73414.this.autoPlayTrack);
					Radio73414.this.autoPlayTrack = -1;
					Radio73414.this.autoPlayPending = false;
				} else if (Radio73414.this.autoPlayPending) {
					Radio73414.this.playTrack(0);
					Radio73414.this.autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes here. audioService keeps the old reference until onDestroy
			// clears it.
			Radio73414.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Radio73414.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			Radio73414.this.cacheBound = true;
			Radio73414.this.audioCacheService.selectFile("audio_cache.dat");
			Radio73414.this.audioCacheService.mergeAndDelete("Radio73414_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Radio73414.this.cacheBound = false;
			Radio73414.this.cacheLoader = null;
		}
	};

	/**
	 * Builds the share text for an item as "title (artist, album, genre)", leaving out empty parts
	 * and their commas, then adds the uri after a space when the item has a shareable url. With no
	 * title, the uri alone is used. Example: title "Song", no artist, album "A" and genre "G" give
	 * "Song (A, G)". An empty result stays empty so callers can fall back to the station name.
	 */
	private String describeItem(AudioItem item) {
		String response = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String genre = item.genre;
				boolean fa = artist != null && artist.length() > 0;
				boolean fb = album != null && album.length() > 0;
				boolean fg = genre != null && genre.length() > 0;
				if (fa || fb || fg) {
					// The parenthesis opens only when at least one of artist, album or genre is
					// non-empty, so a bare title gets no empty "()".
					title = title + " (";
					if (fa) {
						title = title + artist;
						if (fb) {
							title = title + ", " + album;
						}
						if (fg) {
							title = title + ", " + genre;
						}
					} else if (fb) {
						title = title + album;
						if (fg) {
							title = title + ", " + genre;
						}
					} else if (fg) {
						title = title + genre;
					}
					title = title + ")";
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				response = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					response = item.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to string.
		return response.length() > 0 ? getString(R.string.listening_to, response) : "";
	}

	/**
	 * Second step of the ringtone flow, after the write-settings check. The pending pair is stored
	 * first because the rationale dialog and the system prompt finish later and read it back. If
	 * storage permission is already granted, setAsRingtone runs at once. Otherwise the request
	 * code is the request type, which onRequestPermissionsResult uses to choose the ringtone type.
	 */
	private void requestRingtonePermission(int requestType, int position) {
		this.pendingRequestType = requestType;
		this.pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							// Only the positive button requests the permission, passing the
							// pending type as the request code. The negative button and any other
							// value fall into the same branch, which drops the pending request.
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio73414.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Radio73414.this.pendingRequestType);
										break;
									default:
									case DialogInterface.BUTTON_NEGATIVE:
										Radio73414.this.pendingRequestType = -1;
										Radio73414.this.pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							// Dismissing the dialog without a button also drops the pending
							// request, so a stale index is not used later.
							public void onCancel(DialogInterface dialogInterface) {
								Radio73414.this.pendingRequestType = -1;
								Radio73414.this.pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				// Request types 1, 2 and 3 become ringtone types 1, 2 and 4, which
				// ringtoneTypeName maps to the ringtone, notification and alarm strings. Example:
				// request type 3 for row 5 calls setAsRingtone(5, 4).
				case 1:
					setAsRingtone(position, 1);
					break;
				case 2:
					setAsRingtone(position, 2);
					break;
				case 3:
					setAsRingtone(position, 4);
					break;
			}
			// The request finished synchronously, so the pending pair is cleared here.
			this.pendingRequestType = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Asks Radio73414_PlaylistManager to load the saved playlist JSON, passing the maximum age in
	 * milliseconds. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED makes the receiver expand the
	 * playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.action.LOAD", null, this, Radio73414_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73414_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Ends a live-stream lookup. It clears the pending item and task at once, so a state save does
	 * not restart the fetch. The UI work is posted to the handler, which belongs to the thread
	 * that built the activity, so a task callback may call this method. The progress dialog closes
	 * and dialog 2 opens with the title and any known stream status.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		this.pendingItem = null;
		this.pendingTask = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Radio73414.this.removeDialog(3); // Getting title dialog.
					String shoutcastInfo = "";
					// This compares references with StreamStatus.empty(), so only that exact
					// instance counts as having no metadata.
					if (info != null && info != StreamStatus.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a song title, the dialog title stacks the item title, a blank line
						// and the song. Example: item "Jazz One" and song "Blue" give "Jazz One",
						// an empty line, then "Blue". Without a song title, only the item title
						// shows.
						Radio73414.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
						// Builds five lines from the status: online or offline, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each through
						// its own format string.
						shoutcastInfo = Radio73414.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
										Radio73414.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
										Radio73414.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
										Radio73414.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
										Radio73414.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						Radio73414.this.trackInfoTitle = item.title;
					}
					Radio73414.this.trackInfoShoutcast = shoutcastInfo;
					// Streams have no artist, album or year here, so these fields are set empty,
					// which hides those sections in onPrepareDialog.
					Radio73414.this.trackInfoArtist = "";
					Radio73414.this.trackInfoAlbum = "";
					Radio73414.this.trackInfoYear = "";
					Radio73414.this.trackInfoDescription = item.description;
					Radio73414.this.trackInfoScrollY = 0;
					Radio73414.this.showingTrackInfo = true;
					Radio73414.this.showDialog(2); // Track info dialog.
					Radio73414.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: clears the pending item and task so a later state save does not restart
	 * the fetch.
	 */
	void stopTrackInfoLoading() {
		this.pendingItem = null;
		this.pendingTask = null;
	}

	/**
	 * Drops the track info dialog, so the next showDialog(2) builds its view anew.
	 */
	void resetTrackInfoView() {
		removeDialog(2);
	}

	/**
	 * New track info text starts at the top of the dialog's scroll view.
	 */
	void updateTrackInfoText() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Applies the shuffle mode to this activity's playlist and to the service's playlist, which
	 * can be a different instance. It then stores the mode's name under PLAYLIST_MODE, where
	 * getPlaylistMode and later playlist builds read it. A toast appears only for a non-empty
	 * message, so the options menu, which passes null, changes the mode silently.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist playerPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
		}
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place before the method
				// returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Follows the same pattern as setPlaylistMode for the repeat mode. The service gets the mode
	 * through its setter, this playlist gets it by field, and its name is stored under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows one of play and pause. Pause shows only when the service is playing and holds this
	 * activity's playlist, so playback of another list leaves play visible. The views are looked
	 * up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaybackActive();
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true for a non-null uri other than the last stream whose status failed. A null uri
	 * gives false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * First step of the ringtone flow from API 23 on. After confirmation, it opens the system
	 * screen for the write-settings permission with request code 50. onActivityResult then checks
	 * the permission again and continues to requestRingtonePermission with the stored pair.
	 * Declining or cancelling clears the pair.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		this.pendingRequestType = type;
		this.pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri selects which app's entry the settings screen opens.
						intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
						startActivityForResult(intent, 50);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						Radio73414.this.pendingRequestType = -1;
						Radio73414.this.pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				Radio73414.this.pendingRequestType = -1;
				Radio73414.this.pendingItemIndex = -1;
			}
		});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Sets toolbarColor and tints the play, pause and stop icons and the title and time text with
	 * it. The value 0xffffffff acts as a marker meaning the toolbar theme's text color. If the
	 * theme attribute resolves to 0, the previous color stays. toolbarSecondaryColor becomes the
	 * theme's accent, with toolbarColor as the fallback argument.
	 */
	private void applyToolbarTheme(int color) {
		if (color == 0xffffffff) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			this.toolbarColor = color;
		}
		this.toolbarSecondaryColor = this.toolbarColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.toolbarSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarColor);
		}
		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.toolbarColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.toolbarColor);
		}
		iv = findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
	 * and the item is not a live stream. Ringtone type 1 also needs a phone, while types 2 and 4
	 * do not. When all checks pass, SetRingtoneService receives the item, the playlist folder and
	 * the type. Each failed check shows its own long toast instead.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem ai = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(position)) {
					ai = this.playlist.getItem(position);
				}
				if (ai != null) {
					if (!ai.type.isLiveStream()) {
						if (hasTelephony() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// ringtoneTypeName throws IllegalArgumentException for any type other than
						// 1, 2 and 4, so only those types may reach this method.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Caches the time label on first use. A missing view makes the call do nothing.
	 */
	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Starts a track by index. The playlist's current index is set first, then the item is looked
	 * up through the adapter. Nothing is sent unless both the item and the service exist. In that
	 * case the service receives this playlist and a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter pa = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = pa != null ? (AudioItem)pa.getItem(index) : null;
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes refreshPlaybackUi set the title again,
				// because it writes the title only while that reference is null.
				this.trackTitleView = null;
				// The service was started before binding, so unbinding in onStop does not end it.
				// A service that is not yet bound is bound here. Otherwise the controls are
				// refreshed at once.
				if (!this.serviceBound) {
					this.serviceBinding = true;
					bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Records the text in statusText before touching the view, so the saved state holds it even
	 * when the view is absent.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names. Any other type throws.
	 */
	private String ringtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Requests a fresh expansion of the playlist from the resource arrays. A description built by
	 * the expander is set as the manager's last playlist. It carries the stored shuffle mode,
	 * repeat OFF and the class name as id. The EXPAND request then carries the array ids, the JSON
	 * filename and the save-afterwards flag. Refresh progress starts here and stops on
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio73414_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Radio73414/radio_playlist_395821_432666_73414";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.id = this.getClass().getName();
		Radio73414_PlaylistManager.setLastPlaylist(pe.build());
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73414_track_files);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73414_track_titles);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73414_track_descriptions);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73414_track_types);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73414_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Shows this.playlist. It creates the adapter on first use and otherwise swaps the adapter's
	 * playlist, then scrolls to the row that savePlaylistState saved as listIndex. A pending
	 * auto-play runs only when the service is stopped, or is paused on a different playlist. The
	 * request is cleared either way. Example: with autoPlayTrack 3 and the service paused on this
	 * same playlist, nothing plays and autoPlayTrack becomes -1.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio73414));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(this.playlist);
			}
		}
		// The scroll position lives in the activity's own preferences, while the modes live in the
		// named file from getPrefs.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isPlaylistMatch = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistMatch)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				boolean isPlaylistMatch = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistMatch)) {
					this.playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Named preferences file shared by any component that opens the same name. It holds
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode. A stored PLAYLIST_MODE wins, then this playlist's mode, then the
	 * service's mode. SEQUENTIAL is used only when neither the playlist nor the service exists.
	 * Enum valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sp = getPrefs();
		String savedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible, in the
	 * activity's preferences. When a playlist exists, its player state and current index are
	 * stored too. Nothing is stored while the layout manager is missing.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a playlist that matches this one. The buttons, the service
	 * receiver and previous and next all depend on this test.
	 */
	private boolean isPlaybackActive() {
		return this.audioService != null && this.playlist != null &&
			   this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * A negative position is ignored. Any other position starts that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the group id and the row in the item id. Group 6 is track info, and
	 * groups 1 to 4 are ringtone, notification, alarm and share. onContextItemSelected reads both
	 * ids back. Nothing is added for an invalid index. The track info entry needs a non-null item,
	 * and the ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem ai = this.playlist.getItem(position);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio73414_activity_title);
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
	protected boolean isParentReachable() {
		return Radio73414.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now held and a request is pending, the
	 * flow goes on to the storage permission step. Otherwise the pending pair is cleared. Every
	 * result still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
					requestRingtonePermission(this.pendingRequestType, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands this playlist to the service and starts its current
	 * index, or 0 without a playlist, with player type 3. Previous and next go to the service only
	 * while it plays this playlist. Otherwise they just move the playlist's current index and
	 * redraw the rows, without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (this.isPlaybackActive()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (this.isPlaybackActive()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
			// getPlaylistMode resolves.
			Playlist.ShuffleMode mode = this.getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
			// counts as OFF.
			Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	/**
	 * Reads the action from the group id and the playlist row from the item id set in
	 * onCreateItemContextMenu. An item id of -1 goes to the superclass. Groups 1 to 19 listed
	 * below return true even when their checks fail and nothing happens, because each break falls
	 * through to the final return. Only unlisted groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				// From API 23 on, the write-settings permission comes first, and
				// requestRingtonePermission runs after the settings screen returns. Older versions
				// go straight to the storage step. Groups 2 and 3 follow the same path with their
				// own type.
				if (this.ringtoneAllowed) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(1, index);
							return true;
						}
					}
					requestRingtonePermission(1, index);
					return true;
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(2, index);
							return true;
						}
					}
					requestRingtonePermission(2, index);
					return true;
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(3, index);
							return true;
						}
					}
					requestRingtonePermission(3, index);
					return true;
				}
				break;
			case 4:
				if (this.shareAllowed) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(index);
						if (item2 != null) {
							String shareText = this.describeItem(item2);
							// When describeItem yields nothing, the share text names the station
							// instead.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case 6:
				// Stores the item and opens progress dialog 3. onPrepareDialog(3) starts the
				// actual lookup for pendingItem.
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						item2.type.isLiveStream();
						this.pendingItem = item2;
						this.showDialog(3); // Getting track title.
					}
				}
				return true;
			case 11: // Play from cache
			{
				// Queues an autoplay download of a non-live, downloadable item. A play intent for
				// AudioService is wrapped in a PendingIntent and passed with the download. It
				// carries the index, player type 3, the playlist id, the manager prefix, the title
				// and a PendingIntent that reloads the playlist. The cache service gets it
				// directly when connected, otherwise through a DOWNLOAD intent with AUTOPLAY set.
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73414_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
						}
						Intent loadIntent = Radio73414_PlaylistManager.createLoadIntent(this, "Radio73414_playlist.json");
						// A fresh request code from IdGenerator.next() is needed for each call.
						// PendingIntents that differ only in their extras count as the same
						// intent, so with flags 0 a reused code would return an older
						// PendingIntent that still carries the old track index.
						playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(item2.uri, false, true, autoplayIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case 12: // Download
			{
				// Downloads without autoplay, under the same non-live and downloadable rule. Items
				// that fail the rule fall through to the shared return true.
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						if (item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(item2.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;
			}
			case 13: // Remove from download queue
				// Cancelling a queued download needs the connected cache service. Without it,
				// nothing is sent.
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						this.audioCacheService.cancelDownload(item2.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // Pause
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing, so the menu on any other row does nothing.
				if (this.audioService != null && this.playlist != null &&
					this.playlist.matches(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(index)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17: // Stop
				if (this.audioService != null && this.playlist != null &&
					this.playlist.matches(this.audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(index)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 18:
			{
				// Resets the row's stored progress to 0. If the row is the service's current
				// track, playback stops first, and the rows are redrawn even when no cache service
				// is connected to reset the progress. For other rows, only a connected cache
				// service leads to a reset and a redraw.
				boolean updatedRow = false;
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.matches(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(index)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
						}
						updatedRow = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
						updatedRow = true;
					}
					if (updatedRow) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: // Delete cache
			{
				// Deletes the cached copy directly when the cache service is connected, otherwise
				// through a DELETE intent.
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item2.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item2.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the screen. It inflates the control bar into its stub, wires the buttons and the
	 * list, restores saved state, and reads the auto-play extra only on a fresh launch so
	 * recreation does not replay it. It then gets a playlist. If the manager is idle, an
	 * expandable playlist is loaded from its JSON file, and a non-expandable one is built straight
	 * from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio73414_activity_title);
		ViewStub stub = this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated view keep the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		this.pauseButton = this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		this.stopButton = this.findViewById(R.id.stop);
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = findViewById(R.id.recycler);
		// Adapter changes never resize the list view itself, so it can skip relaying itself out on
		// updates.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.stationId == -1) {
			this.stationId = StationNames.getDefaultStationId(this);
		}
		// A lookup that was running at save time also counts as an open info dialog.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = this.showingTrackInfo =
						savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status text is shown at once, before the service reconnects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		boolean loading = Radio73414_PlaylistManager.isLoading(this);
		if (!loading) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73414_track_types, R.array.Radio73414_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age is 86400000 ms, one day, unless the info dialog was open, in
				// which case 0 is passed.
				loadPlaylist(showingTrackInfo || this.showingTrackInfo ? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Radio73414/radio_playlist_395821_432666_73414";
				pe = pe.addTracks(this, R.array.Radio73414_track_files, R.array.Radio73414_track_titles, R.array.Radio73414_track_descriptions, R.array.Radio73414_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getPlaylistMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.id = this.getClass().getName();
				this.playlist = pe.build();
				this.refreshList();
			}
		} else {
			// The manager is already busy, so its broadcast will bring the result. After
			// recreation the saved flags stand, and only a fresh launch recomputes them. Refresh
			// progress shows while the manager expands.
			if (savedInstanceState == null) {
				this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio73414_track_types, R.array.Radio73414_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio73414_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout ll = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ll);
		// "window" is the WINDOW_SERVICE name.
		Display d = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (d != null) {
			this.rotation = d.getRotation();
		}
		this.applyToolbarTheme(0xffffffff);
	}

	/**
	 * Dialog 2 is built over a fresh layout kept in trackInfoView and filled in onPrepareDialog.
	 * Its OK button and its cancel both mark it closed. Dialog 3 is an indeterminate progress
	 * dialog. Cancelling it while a task runs cancels the task, clears the pending item and
	 * removes the dialog, so the dialog is created afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: // Track info dialog.
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				View layout = inflater.inflate(R.layout.audio_track_info, null);
				this.trackInfoView = layout;
				android.support.v7.app.AlertDialog.Builder b = (new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(layout)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Radio73414.this.showingTrackInfo = false;
								}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Radio73414.this.showingTrackInfo = false;
								}
						}));
				return b.create();
			}
			case 3: // Getting track title.
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Radio73414.this.pendingTask != null) {
							Radio73414.this.pendingTask.cancel(true);
							Radio73414.this.pendingTask = null;
							Radio73414.this.pendingItem = null;
							Radio73414.this.removeDialog(3); // Getting title dialog.
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Pins share as an always-shown action, or drops it. The refresh item stays only when
	 * needRefreshAction is set. The kept item becomes refreshMenuItem, and any progress requested
	 * earlier starts now. The superclass receives the inflater and false through its own overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout again after the superclass handles the delayed
		// load.
		LinearLayout ll = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ll);
	}

	/**
	 * Cancels any running lookup, clears the pending item and drops the service reference before
	 * the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Actions marked handled return true at once. The shuffle items, the repeat items without a
	 * playlist and unknown ids also go to the superclass. Share prefers the service's current
	 * track: its now-playing text unless that is the no_track string, plus a shareable uri.
	 * Otherwise it describes this playlist's current item, and it falls back to the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
			{
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String playerTitle = this.audioService.getNowPlayingText();
					if (playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, playerTitle);
					AudioItem item2 = this.audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + item2.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem item2 = this.playlist.getCurrentItem();
					shareText = this.describeItem(item2);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion rebuilds the list.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
			{
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				handled = false;
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Fills dialog 2 only while showingTrackInfo is set. The title falls back to
			// track_has_no_title. Artist, album, year, stream status and description each show
			// their heading, divider and text when non-empty, and hide all three when empty or
			// null.
			case 2: // Track info dialog.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView tv = this.trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
						tv.setText(title);
					}
					View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
					View lineView = this.trackInfoView.findViewById(R.id.artist_line);
					tv = this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(this.trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					headerView = this.trackInfoView.findViewById(R.id.album_heading);
					lineView = this.trackInfoView.findViewById(R.id.album_line);
					tv = this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(this.trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					headerView = this.trackInfoView.findViewById(R.id.year_heading);
					lineView = this.trackInfoView.findViewById(R.id.year_line);
					tv = this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(this.trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					tv = this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(this.trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					headerView = this.trackInfoView.findViewById(R.id.description_heading);
					lineView = this.trackInfoView.findViewById(R.id.description_line);
					tv = this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(this.trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll position is restored only when a description is shown,
							// and through a post, so it runs after the text is laid out.
							final ScrollView sv = this.trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
										public void run() {
											sv.scrollTo(0, Radio73414.this.trackInfoScrollY);
										}
								});
							}
						}
					} else {
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			// Starts the lookup for pendingItem. Live streams fetch their status unless their uri
			// equals lastBadHtml, in which case the dialog opens with the empty status. Other
			// items read their tags: assets through AssetInfoTask on a file descriptor, other uris
			// through UrlMetadataTask. Both report to the same callback.
			case 3:
				AudioItem item = this.pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (this.isNewHtml(item.uri)) {
							final AudioItem fitem = item;
							this.pendingItem = item;
							TrackInfoTask.Callback tiListener = new TrackInfoTask.Callback() {
								public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
									Radio73414.this.showTrackInfo(fitem, info);
								}

								// A status that can't be read shows the item without it, as for
								// a stream equal to lastBadHtml.
								public void trackInfoNotAvailable(AudioItem audioItem) {
									Radio73414.this.lastBadHtml = fitem.uri;
									Radio73414.this.showTrackInfo(fitem, StreamStatus.empty());
								}
							};
							StreamMetadataTask smt = new StreamMetadataTask(item, tiListener);
							this.pendingTask = smt;
							smt.execute(item.uri);
						} else {
							this.showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						final AudioItem fitem = item;
						this.pendingItem = item;
						TrackInfoCallback tiListener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								if (Radio73414.this.handler != null) {
									Radio73414.this.handler.post(new Runnable() {
										@Override
										public void run() {
											Radio73414.this.removeDialog(3); // Getting track title dialog.
											Radio73414.this.trackInfoTitle = fitem.title;
											if (info != null) {
												Radio73414.this.trackInfoArtist = fitem.artist;
												// The item's own artist stays unless the fetched one
												// equals it or the platform is API 19 or later,
												// where the fetched value replaces it. An empty item
												// artist always takes the fetched one. Example: item
												// "A" and fetched "B" give "B" on API 19 and "A"
												// below it. The album follows the same rule.
												if (Radio73414.this.trackInfoArtist != null && Radio73414.this.trackInfoArtist.length() > 0) {
													if (fitem.artist.equals(info.artist) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
														Radio73414.this.trackInfoArtist = info.artist;
													}
												} else {
													Radio73414.this.trackInfoArtist = info.artist;
												}
												Radio73414.this.trackInfoAlbum = fitem.album;
												if (Radio73414.this.trackInfoAlbum != null && Radio73414.this.trackInfoAlbum.length() > 0) {
													if (fitem.album.equals(info.album) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
														Radio73414.this.trackInfoAlbum = info.album;
													}
												} else {
													Radio73414.this.trackInfoAlbum = info.album;
												}
												// A missing year shows as empty, which hides the
												// year section.
												Radio73414.this.trackInfoYear = info.year != null ? info.year : "";
											} else {
												// Without fetched info, the item's own fields are
												// used, and null shows as empty.
												Radio73414.this.trackInfoArtist = fitem.artist != null ? fitem.artist : "";
												Radio73414.this.trackInfoAlbum = fitem.album != null ? fitem.album : "";
												Radio73414.this.trackInfoYear = "";
											}
											Radio73414.this.trackInfoDescription = fitem.description;
											Radio73414.this.trackInfoShoutcast = "";
											Radio73414.this.trackInfoScrollY = 0;
											Radio73414.this.showingTrackInfo = true;
											Radio73414.this.showDialog(2); // Track info dialog.
											Radio73414.this.setTrackTitle(fitem.uri);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask ait = new AssetInfoTask(tiListener);
							this.pendingTask = ait;
							try {
								String path = item.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								// Asset paths are relative to the playlist folder when one is set.
								// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								// openFd throws IOException for a missing asset and for one stored
								// compressed. The catch then opens the dialog with the item's own
								// fields.
								AssetFileDescriptor afd = getAssets().openFd(path);
								ait.execute(afd);
							} catch (IOException ioe) {
								ioe.printStackTrace();
								this.pendingTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public void run() {
											Radio73414.this.removeDialog(3); // Getting track title dialog.
											Radio73414.this.trackInfoTitle = item.title;
											Radio73414.this.trackInfoArtist = item.artist != null ? item.artist : "";
											Radio73414.this.trackInfoAlbum = item.album != null ? item.album : "";
											Radio73414.this.trackInfoYear = "";
											Radio73414.this.trackInfoDescription = item.description;
											Radio73414.this.trackInfoShoutcast = "";
											Radio73414.this.trackInfoScrollY = 0;
											Radio73414.this.showingTrackInfo = true;
											Radio73414.this.showDialog(2); // Track info dialog.
											Radio73414.this.setTrackTitle(item.uri);
										}
									});
								}
							}
						} else {
							UrlMetadataTask umt = new UrlMetadataTask(tiListener);
							this.pendingTask = umt;
							umt.execute(item.uri);
						}
					}
				} else if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Radio73414.this, R.string.no_track, Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the pending types 1, 2 and 3, mapped to ringtone types 1, 2 and 4 as in
	 * requestRingtonePermission. A denial or an empty result does nothing. The pending pair is
	 * cleared for every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
                                          int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemIndex, 1);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemIndex, 2);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * When a stopped screen returns with an expandable playlist, the manager's stored status
	 * decides what happens. EXPANDED expands again, SAVED reloads with the one-day limit, and any
	 * other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio73414_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change before the superclass returns its retained object. onPause
		// clears the mark.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the lookup item, lastBadHtml, the dialog content and flags, and the status text. The
	 * scroll offset is read live from the dialog's scroll view and saved only while the dialog
	 * shows. Otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View sv = this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type and binds AudioService with a START intent carrying player type 3,
	 * unless already bound or binding. It registers the service, ringtone and playlist manager
	 * receivers with LocalBroadcastManager when each field is null, then refreshes the controls.
	 * Because onStop nulls those fields after unregistering, each stop is matched by one
	 * registration here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// Bind to local service
			Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		this.refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
	 * and unbinds the service. It unregisters the three receivers and clears their fields so
	 * onStart registers new ones. The cached title and seek bar views are dropped, refresh
	 * progress stops, and the time updater and the blink stop with the time label left visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio73414_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			// Detach our existing connection.
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
		// The blink and the progress updates restart from onServiceConnected after the next bind.
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
		}
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
			if (this.timeCurrentView != null) {
				this.timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A swatch of 0xffffffff leaves the control bar background unchanged. The text color always
	 * goes to applyToolbarTheme, where the same value means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != 0xffffffff) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing manager also
	 * counts as a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * With the refresh item present, its action view is expanded and progressWhenReady is cleared.
	 * Otherwise progressWhenReady remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean progress = false;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		} else {
			progress = true;
		}
		this.progressWhenReady = progress;
	}

	/**
	 * Collapses the refresh action view if present and forgets any deferred request.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Updates the controls only while the service plays this playlist. With a track, the title is
	 * set when the cached view was cleared, and the time shows the position, or 0:00 for -1. While
	 * playing, the progress updater is rescheduled after 1000 ms. Removing it first keeps a single
	 * chain of updates.
	 */
	private void refreshPlaybackUi() {
		if (this.audioService != null) {
			if (this.isPlaybackActive()) {
				boolean hasTrack = this.audioService.hasTrack();
				if (hasTrack) {
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
					if (this.audioService.isPlaying() && this.timeCurrentView != null) {
						this.timeCurrentView.removeCallbacks(this.progressUpdater);
						this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.setTimeText("0:00");
				}
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist is stored as the manager's last playlist, then a SAVE request for the JSON file
	 * follows.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.action.SAVE", null, this, Radio73414_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73414_playlist.json");
		Radio73414_PlaylistManager.setLastPlaylist(this.playlist);
		startService(intent);
	}

	/* Hands a freshly loaded playlist to the audio service, keeping the service's current track selected. */
	private void syncServicePlaylist(Playlist mergedPlaylist) {
		if (this.audioService != null && mergedPlaylist != null) {
			Playlist cp = this.audioService.getPlaylist();
			if (cp != null) {
				Playlist.ensureInitialized();
				// Callers run this before the new list is assigned to this.playlist, so the
				// comparison is between the service's list and the one shown until now.
				if (!cp.isSameAs(this.playlist)) {
					// A service list that is neither this playlist nor a match for the merged one
					// is left playing. The method returns without handing the merged list over.
					if (!cp.matches(mergedPlaylist)) {
						return;
					}
					// Keeps the service's index while it still points at the service's current
					// item. Otherwise it searches the merged list by item, then by uri, and leaves
					// the index unchanged when neither search finds it. Example: index 4 no longer
					// holds the current item, which the merged list has at 6, so 6 becomes
					// current.
					int tt = cp.getCurrentIndex();
					if (tt == -1 || !AudioItem.areSame(cp.getItem(tt), this.audioService.getCurrentItem())) {
						AudioItem ai = this.audioService.getCurrentItem();
						if (ai != null) {
							tt = mergedPlaylist.indexOf(ai);
							if (tt == -1) {
								tt = mergedPlaylist.indexOfUri(ai.uri);
							}
						} else {
							tt = -1;
						}
					}
					if (mergedPlaylist.isValidIndex(tt)) {
						mergedPlaylist.setCurrentIndex(tt);
					}
				}
				// The service's playback state is copied in even when the index is left alone.
				mergedPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(mergedPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Set in onCreate. savePlaylistState and refreshList use the layout manager for the saved
	 * scroll position.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/* Blinks the current time while playback is paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			// Each tick toggles the time label between visible and invisible. The Paused state
			// starts the timer, and the other states stop it and make the label visible.
			public void run() {
				if (Radio73414.this.timeCurrentView != null) {
					Radio73414.this.timeCurrentView.setVisibility(trackTitleBlink ? View.VISIBLE : View.INVISIBLE);
					trackTitleBlink = !trackTitleBlink;
				}
			}
		}
	);
	/* Progress update timer. */
	private Runnable progressUpdater = new Runnable() {
		// While the service plays, reposts itself every 1000 ms on the seek bar or the time label.
		// Once the service is not playing, it stops, and refreshPlaybackUi starts it again. A
		// position of -1 shows 0:00.
		public void run() {
			if (Radio73414.this.audioService != null) {
				if (seekBar != null) {
					int position = Radio73414.this.audioService.getPosition();
					if (position != -1) {
						Radio73414.this.seekBar.setProgress(position);
						Radio73414.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio73414.this.seekBar.setProgress(position);
						Radio73414.this.setTimeText("0:00");
					}
					if (Radio73414.this.audioService.isPlaying()) {
						Radio73414.this.seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = Radio73414.this.audioService.getPosition();
					Radio73414.this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
					if (Radio73414.this.audioService.isPlaying()) {
						Radio73414.this.timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/* SetRingtoneService event receiver. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/* PlaylistManager event receiver. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// replaceCurrent is computed before the swap. The service gets the new list only
				// if it had none or its list matched the old one, so playback of another list is
				// left alone.
				boolean replaceCurrent = Radio73414.this.audioService != null &&
										(Radio73414.this.audioService.getPlaylist() == null ||
										Radio73414.this.audioService.getPlaylist().matches(Radio73414.this.playlist));
				Playlist.RepeatMode repeatMode = Radio73414.this.playlist != null && Radio73414.this.playlist.repeatMode != null ? Radio73414.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio73414.this.getPlaylistMode();
				// The current repeat and shuffle modes are reapplied, because the manager's
				// playlist replaces the activity's.
				Playlist np = Radio73414_PlaylistManager.getLastPlaylist();
				if (np != null) {
					// syncServicePlaylist runs before this.playlist changes, because it compares
					// the service's list with the old one.
					Radio73414.this.syncServicePlaylist(np);
					Radio73414.this.playlist = np;
					Radio73414.this.playlist.repeatMode = repeatMode;
					Radio73414.this.playlist.shuffleMode = shuffleMode;
					Radio73414.this.refreshList();
					// A loaded list is saved back at once. After the swap, the controls refresh
					// and a paused service restarts the blink.
					Radio73414.this.savePlaylist();
					if (replaceCurrent) {
						Radio73414.this.audioService.setPlaylist(Radio73414.this.playlist);
						Radio73414.this.audioService.playerType = 3;
					}
					Radio73414.this.refreshPlaybackUi();
					if (Radio73414.this.audioService != null && Radio73414.this.isPlaybackActive() && Radio73414.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio73414.this.blinkTimer != null) {
							Radio73414.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is expanded from the resource arrays
				// instead.
				Radio73414.this.expandPlaylist();
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, but without saving or refreshing the
				// controls. Refresh progress stops even when no playlist came back.
				boolean replaceCurrent = Radio73414.this.audioService != null &&
										(Radio73414.this.audioService.getPlaylist() == null ||
										Radio73414.this.audioService.getPlaylist().matches(Radio73414.this.playlist));
				Playlist.RepeatMode repeatMode = Radio73414.this.playlist != null && Radio73414.this.playlist.repeatMode != null ? Radio73414.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio73414.this.getPlaylistMode();
				Playlist np = Radio73414_PlaylistManager.getLastPlaylist();
				if (np != null) {
					Radio73414.this.syncServicePlaylist(np);
					Radio73414.this.playlist = np;
					Radio73414.this.playlist.repeatMode = repeatMode;
					Radio73414.this.playlist.shuffleMode = shuffleMode;
					Radio73414.this.refreshList();
					if (replaceCurrent) {
						Radio73414.this.audioService.setPlaylist(Radio73414.this.playlist);
						Radio73414.this.audioService.playerType = 3;
					}
				}
				Radio73414.this.stopRefreshProgress();
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73414.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the extra is not a PlaylistStatus name. Only an expansion
					// error stops the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							Radio73414.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/* AudioService event receiver. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds another playlist.
			if (!Radio73414.this.isPlaybackActive()) return;
			if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. valueOf throws for a null or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title and the pause button, stops the blink, and
					// resets the time and progress to zero.
					case Preparing:
					{
						if (Radio73414.this.audioService != null) {
							Radio73414.this.setTrackTitle(Radio73414.this.audioService.getNowPlayingText());
						}
						Radio73414.this.updatePlayPauseButtons(true);
						if (Radio73414.this.blinkTimer != null && Radio73414.this.timeCurrentView != null) {
							Radio73414.this.blinkTimer.stop();
							Radio73414.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (Radio73414.this.seekBar != null) {
							Radio73414.this.seekBar.setProgress(0);
						}
						Radio73414.this.setTimeText("0:00");
					}
					break;
					case Playing:
					{
						// refreshPlaybackUi schedules the progress updater because the service now
						// reports playing.
						Radio73414.this.refreshPlaybackUi();
						Radio73414.this.updatePlayPauseButtons(true);
						if (Radio73414.this.blinkTimer != null && Radio73414.this.timeCurrentView != null) {
							Radio73414.this.blinkTimer.stop();
							Radio73414.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
					case Paused:
						Radio73414.this.updatePlayPauseButtons(false);
						if (Radio73414.this.blinkTimer != null) {
							Radio73414.this.blinkTimer.start();
						}
						break;
					// Stopped resets the seek bar and the time, and clears the title unless it
					// already reads no_track.
					case Stopped:
						if (Radio73414.this.seekBar == null) {
							Radio73414.this.seekBar = findViewById(R.id.seekbar);
						}
						if (Radio73414.this.seekBar != null) {
							Radio73414.this.seekBar.setProgress(0);
						}
						Radio73414.this.setTimeText("0:00");
						Radio73414.this.updatePlayPauseButtons(false);
						if (Radio73414.this.blinkTimer != null && Radio73414.this.timeCurrentView != null) {
							Radio73414.this.blinkTimer.stop();
							Radio73414.this.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (Radio73414.this.statusText != null) {
							if (!Radio73414.this.statusText.equals(getString(R.string.no_track))) {
								Radio73414.this.setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows, so row state follows the service.
				RecyclerView.Adapter a = Radio73414.this.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio73414.this.seekBar != null) {
					// The position defaults to 0 when the extra is absent.
					int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					Radio73414.this.seekBar.setProgress(position);
					Radio73414.this.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					Radio73414.this.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, other text is blanked
				// unless the current title is null or already reads no_track.
				if (playingText == null || playingText.length() == 0) {
					playingText = Radio73414.this.getString(R.string.no_track);
				} else {
					if (Radio73414.this.audioService != null) {
						if (Radio73414.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (Radio73414.this.statusText != null) {
								if (!Radio73414.this.statusText.equals(getString(R.string.no_track))) {
									playingText = "";
								}
							}
						}
					}
				}
				Radio73414.this.setTrackTitle(playingText);
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				// Error text replaces the title. A missing message leaves the title unchanged.
				if (errorMessage != null) {
					Radio73414.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/* Syncs the cache state of the playlist items with the audio cache service. */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Radio73414 activity;

		/**
		 * For each playlist item the cache service tracks, makes the cache record agree with the
		 * file system and the player. It returns true when any record changed, so onPostExecute
		 * redraws. isCancelled is checked before each item. Without a connected AudioService, only
		 * the file checks run.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean result = false;
			Playlist p = this.activity.playlist;
			if (p != null && this.activity.audioCacheService != null) {
				boolean flushQueue = NetworkState.isWifiConnected();
				if (this.activity.audioService != null) {
					boolean isActivePlaylist = p.matches(this.activity.audioService.getPlaylist());
					AudioItem nowPlaying = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int c = p.size();
					final AudioCacheService cs = this.activity.audioCacheService;
					for (int i = 0; i < c && !this.isCancelled(); i++) {
						AudioItem item = p.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							if (cs.isTracked(fileName)) {
								CacheItem ci = cs.getCacheItem(fileName);
								// An available record whose file is gone becomes unavailable. A
								// DOWNLOADED record that is not yet available becomes available if
								// its file exists and falls back to NONE if not. Both outcomes
								// count as a change.
								if (ci.available) {
									// A cached item stays available only while its file
									// exists.
									if (!this.isCachedFile(ci.fileName)) {
										cs.setAvailable(fileName, false);
										result = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (this.isCachedFile(ci.fileName)) {
										cs.setAvailable(fileName, true);
									} else {
										cs.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cs_state = ci.state;
								// On Wi-Fi, queued items that are downloadable and not live are
								// sent to download.
								if ( flushQueue && cs_state == CacheItem.CacheState.QUEUED ) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if (cs_state == CacheItem.CacheState.PLAYING || cs_state == CacheItem.CacheState.STREAMING) {
									if (!isActivePlaylist || !isNowPlaying) {
										cs.setStatus(fileName, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused. In any other state, continue skips it and leaves its
							// record unchanged.
							if (isActivePlaylist && isNowPlaying) {
								CacheItem.CacheState newState = null;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (this.activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								cs.setStatus(fileName, newState);
								result = true;
							}
						}
					}
				} else {
					int c = p.size();
					final AudioCacheService cs = this.activity.audioCacheService;
					for (int i = 0; i < c && !this.isCancelled(); i++) {
						AudioItem item = p.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (cs.isTracked(fileName)) {
								CacheItem ci = cs.getCacheItem(fileName);
								if (ci.available) {
									if (!this.isCachedFile(ci.fileName)) {
										cs.setAvailable(fileName, false);
										result = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (this.isCachedFile(ci.fileName)) {
										cs.setAvailable(fileName, true);
									} else {
										cs.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cs = this.activity.audioCacheService;
			}
			return new Boolean(result);
		}

		/**
		 * True only when the cache service is present, the name is non-empty and a file exists at
		 * the service's path for that name.
		 */
		private boolean isCachedFile(String fileName) {
			boolean isCached = false;
			if (this.activity.audioCacheService != null &&
				fileName != null && fileName.length() > 0) {
				String filePath = this.activity.audioCacheService.getFilePath(fileName);
				isCached = new File(filePath).exists();
			}
			return isCached;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only for an uncancelled run that changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			boolean refresh = result;
			if (!this.isCancelled() && refresh && this.activity.recyclerView != null) {
				RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}
}
