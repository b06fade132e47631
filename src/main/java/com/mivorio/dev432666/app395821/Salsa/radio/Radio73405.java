/*
 * Shows a playlist of radio tracks and streams, drives a bound AudioService with start-service
 * intents, and keeps its controls in step with the service's local broadcasts. onCreate either
 * builds the list straight from resource arrays or, when the arrays need expanding, asks
 * Radio73405_PlaylistManager to load or expand a saved JSON file; the PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts then swap the new list in and copy the service's position onto it.
 * onStart binds the service and registers three receivers, and onStop undoes both, so code that
 * touches the service first tests audioService for null. Row context menus route by group id to
 * setting a ringtone (a chain of write-settings and storage permission steps held in
 * pendingRequestCode and pendingTrackIndex), sharing, caching, playback commands and a track info
 * lookup shown through managed dialogs 3 and 2.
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
 * Receives row clicks and row context menu requests from PlaylistAdapter, and is the click
 * listener that onCreate attaches to the play, pause and stop buttons.
 */
public class Radio73405 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
															PlaylistAdapter.ContextMenuListener {
    /**
     * Background of the music controls, set only when onToolbarSwatchReady gets a color other than
     * -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is carried through instance state, and the Stopped
     * handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

	private static boolean initialized = true;

 	/**
 	 * Filled in when playerConnection connects and cleared in onDestroy; it is null until binding
 	 * completes, so callers test it before use.
 	 */
 	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Both cache fields are written only by cacheConnection. While audioCacheService is null, the
	 * download and delete menu actions fall back to starting AudioCacheService with an intent.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means no save is pending. pendingRequestCode and pendingTrackIndex are always set and
	 * cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads the scroll position of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Description scroll offset for dialog 2. It is saved and restored across recreation and reset
	 * to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are what dialog 2 shows. showTrackInfo fills them, and instance state carries
	 * them across recreation. A null or empty value hides the matching heading, underline and
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup was requested or is running. It is set before showDialog(3), cleared
	 * when the lookup ends or is cancelled, and saved as a parcelable while non-null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved in instance state. isNewHtml compares each stream URI against it, so a URL that just
	 * failed is not fetched again.
	 */
	volatile String lastBadHtml;	// Stream URL whose metadata lookup last failed
	/**
	 * True when the track resource arrays contain entries that need expanding. This flag chooses
	 * loading versus direct building in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit autoPlayTrack is set, refreshList or the service connection starts
	 * track 0 and then clears the flag.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;	// whether config will be retained on next pause

	/**
	 * Both fields start at the same default and are replaced by applyToolbarColors.
	 */
	private int toolbarThemeColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;
	/**
	 * onStart binds only when neither flag is set, so a bind that is still in progress is not
	 * repeated. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These views are looked up lazily on first use. onStop drops trackTitleView and
	 * progressSeekBar so they are looked up again later.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar progressSeekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * These flags gate both the context menu entries and the handlers in onContextItemSelected.
	 * For example, with ringtoneAllowed false the ringtone entry is neither added nor acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Visibility the blinker applies on its next tick.
	 */
	private boolean labelVisible = false;
	/**
	 * -1 until onCreate fills it from StationNames.getDefaultStationId. It is passed to
	 * StationNames.getName for the fallback share text.
	 */
	int themeColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu was built with needRefreshAction set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
	 * can show it later. It is saved in instance state.
	 */
	private boolean progressWanted;
	/**
	 * Whether the options menu keeps its refresh item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is showing. The dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
    /**
     * Created during activity construction, so it posts to the main thread. Task callbacks use it
     * to remove and show dialogs.
     */
    private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, or -1 for none. It is cleared once
	 * the track has been started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheRequest;

	// Blinks the elapsed time while playback is paused
	private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Applies the current visibility and then flips it, so successive ticks alternate
				// between visible and invisible while the blinker runs.
				if (labelVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				labelVisible = !labelVisible;
			}
		}
	});

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names are read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}

    /**
     * Builds share text for an item. For example, a title "Song" with artist "A", no album and
     * year "1999" becomes "Song (A, 1999)", then gets the item's URI appended when it is
     * shareable, and is finally wrapped in the listening_to string. An item without a title falls
     * back to its URI alone. A null item, or one with no title and no URI, yields "".
     */
    private String formatNowPlaying(AudioItem item) {
        String results = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                // With no artist, the album leads and the year joins it. For example, album "B"
                // and year "2001" give "Song (B, 2001)", and a year alone gives "Song (2001)".
                if (artistPresent || albumPresent || yearPresent) {
                    title += " (";
                    if (artistPresent) {
                        title += artist;
                        if (albumPresent) {
                            title += ", " + album;
                        }
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else {
                        if (albumPresent) {
                            title += album;
                            if (yearPresent) {
                                title += ", " + year;
                            }
                        } else if (yearPresent) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                results = title;
                if (item.hasShareableUrl()) {
                    if (results.length() > 0) {
                        results += " ";
                    }
                    results += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                results = item.uri;
            }
        }
        // Returns an empty string rather than wrapping nothing, so callers can test for length 0
        // and use their own fallback.
        if (results.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, results);
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio73405_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
	 * permission was granted and a save is pending, the flow continues to the storage permission
	 * step; otherwise the pending save is dropped. Every result is still passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveAudioWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of setting a track as a sound. It records the pending save and, if storage
	 * permission is missing, either shows a rationale dialog or requests the permission directly.
	 * The group id is used as the request code, so onRequestPermissionsResult can map codes 1 to 3
	 * back to a sound type. With permission already held, it calls setAsAudio at once and clears
	 * the pending pair.
	 */
	private void saveAudioWithPermission(int typeRequestCode, int pos) {
		pendingRequestCode = typeRequestCode;
		pendingTrackIndex = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				// The positive button requests the permission using the recorded
				// pendingRequestCode. The negative button or any other button drops the pending
				// save.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Show permission prompt
								ActivityCompat.requestPermissions(Radio73405.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Dismissing the rationale without a button also drops the pending save.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						typeRequestCode);
			}
		} else {
			// Any request code other than the three sound groups falls through without setting
			// anything, but the pending pair is still cleared below.
			switch (typeRequestCode) {
				case CMGROUP_RINGTONE:
					setAsAudio(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case CMGROUP_NOTIFICATION:
					setAsAudio(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CMGROUP_ALARM:
					setAsAudio(pos, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Hands a freshly built, automatic playlist to the manager through its static setter, then
	 * starts the EXPAND action with the resource array ids and the same JSON file name that is
	 * used for loading and saving. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast
	 * handled by PlaylistManagerReceiver. The refresh item shows progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio73405_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio73405/radio_playlist_395821_432666_73405";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio73405_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73405_track_files);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73405_track_titles);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73405_track_descriptions);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73405_track_types);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73405_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshButton();
	}

    /**
     * Before Android M, apps need no runtime grant to write system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having phone service; only an explicit
		// PHONE_TYPE_NONE blocks ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item exists, its action view is expanded now. Otherwise progressWanted is set
	 * so that onCreateOptionsMenu expands it once the menu is built.
	 */
	private void updateRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		} else {
			progressWanted = true;
		}
	}

	/**
	 * Clears progressWanted even when the item does not exist, so a later menu build does not show
	 * progress.
	 */
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWanted = false;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the saved scroll position and handles any pending auto-play. It returns early
	 * without a RecyclerView, so nothing else runs before onCreate has set one up.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73405));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// What position do we want?
		SharedPreferences prefs =
			getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		if (playlist != null && audioService != null) {
			// An explicit auto-play index wins over autoPlayPending. For example, if the service
			// is paused on this same playlist, nothing restarts and the paused track is kept; if
			// it is paused on another list or stopped, the requested track plays.
			if (autoPlayTrack >= 0) {
				boolean playingThisOne = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisOne)) {
					// Didn't get a chance to start, or user wants something else to play
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playingThisOne = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisOne)) {
					// Didn't get a chance to start, or user wants something else to play
					playTrackAt(0);
				}
			}
			// Reached only when auto-play was considered, so the flag is cleared after one
			// attempt.
			autoPlayPending = false;
		}
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
	 * activity-private preferences that hold list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved preference wins; an unknown saved name makes Enum.valueOf throw
	 * IllegalArgumentException. Without a saved value the mode comes from the activity's playlist,
	 * then from the service, and finally defaults to SEQUENTIAL. A playlist's own mode is returned
	 * as it is, even if null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode results = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			results = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (results == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			results = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return results;
	}

	/**
	 * Writes the first fully visible row, the player state and the current track index.
	 * NO_POSITION, for example in an empty list, is stored as 0. Nothing is written while
	 * layoutManager is null, and commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs =
				getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * False whenever the service is not bound or no playlist is loaded; otherwise it defers to
	 * Playlist.isSameAs.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean results = false;
		if (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist())) {
			results = true;
		}
		return results;
	}

	/**
	 * A null or empty file name, or an unbound cache service, counts as no file.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

    /**
     * First step of setting a sound on Android M and later. It records the pending save and
     * explains why it is needed. The positive button opens the system write-settings screen for
     * this package with request code 50, which onActivityResult then handles.
     */
    private void requestSettingsPermission(int typeRequestCode, int pos) {
        pendingRequestCode = typeRequestCode;
        pendingTrackIndex = pos;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show permission prompt
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener and are told apart by the which argument, so the
     * listeners above must switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

	/**
	 * Reuses a single Toast, updating its text, instead of making a new one per message. Null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private Toast statusToast = null;

	/**
	 * Passes the current playlist through the manager's static setter before starting the SAVE
	 * action. The file name must match the one used by LOAD and EXPAND.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.action.SAVE", null, this,
			Radio73405_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73405_playlist.json");
		Radio73405_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, which may be the same
	 * object, then persists it under PLAYLIST_MODE so getPlaylistMode returns it later. A toast is
	 * shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service's setter is called for its list, the activity's list is updated directly, and
	 * the mode is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playback is active and the service is on this playlist. For
		// example, while the service plays another list, this screen shows play.
		boolean showingAsPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingAsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingAsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String formattedTime) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(formattedTime);
		}
	}

	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * A tint of -1 means "use the text color of the toolbar theme"; any other value is used
	 * directly. toolbarTint becomes the theme's accent color, falling back to toolbarThemeColor,
	 * but the controls below are tinted with toolbarThemeColor.
	 */
	private void applyToolbarColors(int tint) {
		if (tint == -1) {
			int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
			}
		} else {
			toolbarThemeColor = tint;
		}
		toolbarTint = toolbarThemeColor;
		int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyle), toolbarThemeColor);
		}
		// Tint the music controls
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textTitle = findViewById(R.id.track_title);
		if (textTitle != null) {
			textTitle.setTextColor(toolbarThemeColor);
		}
		TextView textTime = findViewById(R.id.time_current);
		if (textTime != null) {
			textTime.setTextColor(toolbarThemeColor);
		}
		ImageView stopImage = findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // A color of -1 leaves the controls' background unchanged but still applies the tint.
        if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(tint);
    }

	/**
	 * Checks run in this order: external storage is mounted, a playlist is loaded, the index is
	 * valid, the item is not a live stream, and phone service exists when the target is a
	 * ringtone. Each failure shows a toast naming the sound type. On success it hands the item,
	 * the playlist folder and the type to SetRingtoneService.
	 */
	private void setAsAudio(int pos, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem localItem = null;
			if (playlist.isValidIndex(pos)) {
				localItem = playlist.getItem(pos);
			}
			if (localItem != null) {
				// Streams can't be set as audio
				if (localItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// No phone services means no ringtones
				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent setAudioIntent = new Intent(this, SetRingtoneService.class);
                setAudioIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", localItem);
                setAudioIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setAudioIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setAudioIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws, so callers must
	 * pass one of them.
	 */
	private String getTypeLabel(int type) {
		String results;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				results = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				results = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				results = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return results;
	}

	@Override
	protected void setContentView() {
		// audio_main must contain the music_controls stub and the recycler view that onCreate
		// looks up.
		setContentView(R.layout.audio_main);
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
	public final void onItemClick(int pos) {
		// Negative positions are ignored, so row clicks without a valid position play nothing.
		if (pos < 0) {
			return;
		}
		playTrackAt(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or at 0 without a
	 * playlist. Pause and stop send service actions. Previous and next go through the service only
	 * when it is on this playlist; otherwise they move the local index and redraw the rows.
	 * Shuffle flips between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL turns it
	 * off. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, with a null mode treated as OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int elementId = view.getId();
			if (elementId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (elementId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (elementId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (elementId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (elementId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (elementId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (elementId == R.id.indicator_repeat) {
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	/**
	 * Dialog 3 is an indeterminate progress dialog for the lookup, and dialog 2 shows the result.
	 * Cancelling the progress dialog cancels the running task and removes the dialog, so the next
	 * showDialog(3) builds it anew; with no task running, cancelling does nothing more.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							Radio73405.this.showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Radio73405.this.showingTrackInfo = false;
						}
					}).
					create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Managed dialogs are reused, so setup happens here on every showing. Case 3 starts a lookup
	 * chosen by item kind, and case 2 copies the trackInfo fields into the inflated view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3:
				// Get the data
				final AudioItem pendingItem = pendingTrackItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						// Only look it up again if the last lookup for this stream didn't fail
						if (isNewHtml(pendingItem.uri)) {
							pendingTrackItem = pendingItem;
							TrackInfoTask.Callback streamListener = new TrackInfoTask.Callback() {
								@Override
								public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
									// A null or empty status marks this URL as failed, so
									// isNewHtml skips it next time.
									if (info == null || info == StreamStatus.empty()) {
										lastBadHtml = pendingItem.uri;
									}
									Radio73405.this.showTrackInfo(pendingItem, info);
								}

								@Override
								public void trackInfoNotAvailable(AudioItem audioItem) {
									// No status page counts as a null result.
									showTrackInfo(audioItem, null);
								}
							};
							StreamMetadataTask streamTask = new StreamMetadataTask(pendingItem, streamListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{pendingItem.uri});
						} else {
							// Show without going to the web
							showTrackInfo(pendingItem, StreamStatus.empty());
						}
					} else {
						pendingTrackItem = pendingItem;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
								Radio73405.this.showTrackInfo(pendingItem, info);
							}

							@Override
							public void trackInfoNotAvailable(AudioItem audioItem) {
								// Unreadable tags show only the item's own info.
								Radio73405.this.showTrackInfo(pendingItem, StreamStatus.empty());
							}
						};
						// Assets are opened through the AssetManager; other items are looked up by
						// URL.
						if (pendingItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(pendingItem, listener);
							trackInfoTask = assetTask;
							try {
								String safeFile = pendingItem.uri;
								String playlistFolder = playlist != null ? playlist.folder : null;
								// The asset path is made relative to the playlist folder when one
								// is set. For example, folder "music" and URI "a.mp3" open
								// "music/a.mp3".
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									safeFile = playlistFolder + "/" + safeFile;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(safeFile)});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							UrlMetadataTask urlTask = new UrlMetadataTask(pendingItem, listener);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{pendingItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to look up, so the progress dialog is
					// taken down again.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			case 2:
				// Each section below is shown only when its field is non-empty. Otherwise its
				// heading, underline and text are all set to GONE, so a reused dialog does not
				// keep values from an earlier track.
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackInfoTitleView = trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleView != null) {
						trackInfoTitleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistContentView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistUnderlineView != null) {
							artistUnderlineView.setVisibility(View.VISIBLE);
						}
						if (artistContentView != null) {
							artistContentView.setText(trackInfoArtist);
							artistContentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistUnderlineView != null) {
							artistUnderlineView.setVisibility(View.GONE);
						}
						if (artistContentView != null) {
							artistContentView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumContentView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumUnderlineView != null) {
							albumUnderlineView.setVisibility(View.VISIBLE);
						}
						if (albumContentView != null) {
							albumContentView.setText(trackInfoAlbum);
							albumContentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumUnderlineView != null) {
							albumUnderlineView.setVisibility(View.GONE);
						}
						if (albumContentView != null) {
							albumContentView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearContentView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearUnderlineView != null) {
							yearUnderlineView.setVisibility(View.VISIBLE);
						}
						if (yearContentView != null) {
							yearContentView.setText(trackInfoYear);
							yearContentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearUnderlineView != null) {
							yearUnderlineView.setVisibility(View.GONE);
						}
						if (yearContentView != null) {
							yearContentView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastContentView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastUnderlineView != null) {
							shoutcastUnderlineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastContentView != null) {
							shoutcastContentView.setText(trackInfoShoutcast);
							shoutcastContentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastUnderlineView != null) {
							shoutcastUnderlineView.setVisibility(View.GONE);
						}
						if (shoutcastContentView != null) {
							shoutcastContentView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionContentView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionUnderlineView != null) {
							descriptionUnderlineView.setVisibility(View.VISIBLE);
						}
						if (descriptionContentView != null) {
							descriptionContentView.setText(trackInfoDescription);
							descriptionContentView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable, after the
							// new text has been laid out.
							final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionUnderlineView != null) {
							descriptionUnderlineView.setVisibility(View.GONE);
						}
						if (descriptionContentView != null) {
							descriptionContentView.setVisibility(View.GONE);
						}
					}
				}
		}
	}

    private boolean isNewHtml(String requestUrl) {
        // A null URL counts as already failed, so no lookup is started for it.
        return requestUrl != null && !requestUrl.equals(lastBadHtml);
    }

    /**
     * Called from lookup callbacks. It clears the request state at once, then does the dialog work
     * on the handler. That work removes the progress dialog, builds the title and status text,
     * clears artist, album and year, takes the description from the item, resets the scroll offset
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast;
					if (info != null && info != StreamStatus.empty()) {
						String ls = System.getProperty("line.separator");
						// A non-empty song title is placed under the item title after a blank
						// line. For example, item "Station" and song "Tune" give "Station", a
						// blank line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							Radio73405.this.trackInfoTitle = item.title + ls + ls + info.getSongTitle();
						} else {
							Radio73405.this.trackInfoTitle = item.title;
						}
						// A non-zero online value selects the online text. Listener counts, peak,
						// maximum and bitrate follow, each on its own line.
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								ls +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								ls +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								ls +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								ls +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						Radio73405.this.trackInfoTitle = item.title;
						shoutcast = "";
					}
					Radio73405.this.trackInfoShoutcast = shoutcast;
					Radio73405.this.trackInfoArtist = "";
					Radio73405.this.trackInfoAlbum = "";
					Radio73405.this.trackInfoYear = "";
					Radio73405.this.trackInfoDescription = item.description;
					Radio73405.this.trackInfoScrollY = 0;
					Radio73405.this.showingTrackInfo = true;
					Radio73405.this.showDialog(2);
					Radio73405.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: clears the task and the pending item, as showTrackInfo does, so the
	 * finished request is neither saved in the instance state nor cancelled by the progress dialog.
	 */
	void endTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New track info starts at the top of the dialog's scroll view.
	 */
	void resetTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog built for earlier values, so the next showDialog(2) builds it
	 * from the trackInfo fields as they are now.
	 */
	void updateTrackInfoDialog() {
		removeDialog(2);
	}

	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Each entry's item id is the row position and its group id selects the action, which
	 * onContextItemSelected reads back. The track info entry is added only when the row has an
	 * item. The ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int p) {
		if (playlist != null && playlist.isValidIndex(p)) {
			AudioItem localItem = playlist.getItem(p);
			if (localItem != null) {
				menu.setHeaderTitle(localItem.title);
				menu.add(CMGROUP_INFO, p, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(CMGROUP_RINGTONE, p, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CMGROUP_NOTIFICATION, p, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CMGROUP_ALARM, p, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CMGROUP_SHARE, p, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids for context menu actions. Groups 1 to 3 also serve as permission request codes, so
	 * they must stay distinct from the other request codes this activity uses.
	 */
	static final int CMGROUP_RINGTONE = 1;
	static final int CMGROUP_NOTIFICATION = 2;
	static final int CMGROUP_ALARM = 3;
	static final int CMGROUP_SHARE = 4;
	static final int CMGROUP_INFO = 6;
	static final int CMGROUP_PLAY = 11;
	static final int CMGROUP_CACHE_DOWNLOAD = 12;
	static final int CMGROUP_CACHE_CANCEL = 13;
	static final int CMGROUP_TRACK_PLAY = 14;
	static final int CMGROUP_TRACK_START_STREAMING = 15;
	static final int CMGROUP_TRACK_PAUSE = 16;
	static final int CMGROUP_TRACK_STOP = 17;
	static final int CMGROUP_TRACK_RESET = 18;
	static final int CMGROUP_CACHE_DELETE = 19;

	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * playback state. activity must be assigned before execute, because doInBackground
	 * dereferences it without a check. The result tells onPostExecute whether any row needs
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio73405 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Check for files that are gone
				boolean downloadMissing = NetworkState.isWifiConnected();
				if (activity.audioService != null) {
					boolean currentTrackInPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used so that no row
					// matches the current track.
					AudioItem currentItem = currentTrackInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int max = activity.playlist.size();
					for (int i = 0; i < max && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matchedToCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked available whose file is gone becomes
								// unavailable. A record in DOWNLOADED that is not yet available
								// becomes available if its file exists, or is reset to NONE if
								// not.
								if (cacheItem.available) {
									// Marked as cached - make sure the file is still there
									if (!activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadMissing && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(currentTrackInPlaylist && matchedToCurrentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The row the service is playing gets STREAMING or PLAYING while it
							// plays, and PAUSED while paused; a stopped service leaves the record
							// as is.
							if (currentTrackInPlaylist && matchedToCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int max = activity.playlist.size();
					for (int i = 0; i < max && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Redraws only when something changed and the task was not cancelled, for example by
			// onStop.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is bound and playing this playlist, so events
	 * for another list never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
				// The state extra is turned into an enum by valueOf, so a missing or unknown name
				// throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (labelBlinker != null && timeCurrentView != null) {
							labelBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (progressSeekBar == null) {
							progressSeekBar = findViewById(R.id.seekbar);
						}
						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (labelBlinker != null && timeCurrentView != null) {
							labelBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The no_track text is kept; any other title is blanked when playback
						// stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (labelBlinker != null && timeCurrentView != null) {
							labelBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (labelBlinker != null) {
							labelBlinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so per-row status stays current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressSeekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, any status other than
				// no_track is blanked instead of showing the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

	// Moves the service's playing state and position over to a newly loaded copy of the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				// matches is checked against the field playlist, not newPlaylist. When the service
				// already holds the activity's own instance, the index search is skipped and only
				// the state is copied.
				if (!oldPlaylist.matches(playlist)) {
					// A loaded list that is a different playlist leaves the service's list alone.
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if the item it names is the one playing.
					// For example, if old index 4 holds a different item, the playing item is
					// searched for in the new list by item and then by URI; if neither is found,
					// the new list's index is left as it is.
					int copyIndex = oldPlaylist.getCurrentIndex();
					if (copyIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(copyIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							copyIndex = newPlaylist.indexOf(playingItem);
							if (copyIndex == -1) {
								copyIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							copyIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(copyIndex)) {
						newPlaylist.setCurrentIndex(copyIndex);
					}
				}
				// Playback state is copied in every case, and the service is switched to the new
				// instance.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * Handles results from the playlist manager. A loaded list replaces the current one, is saved
     * back, and the controls are resynced. If the saved list is missing, expansion is started. An
     * expanded list replaces the current one and hides refresh progress. Save confirmations are
     * ignored, and an expansion error also hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// If loaded playlist is the same, use existing service playlist (it might have state)
				boolean playingSomethingToFix = false;
				// The service is pointed at the new list only if it had no list or was on this
				// one, so playback of another list is left untouched.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playingSomethingToFix = true;
					}
				}
				// Repeat keeps the current list's mode. Shuffle comes from getPlaylistMode, so
				// values saved in the loaded file do not win.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio73405_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					syncServicePlaylist(loadedPlaylist);
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					refreshList();
					savePlaylist();
					if (playingSomethingToFix) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					// Restarts the blinking label when the list is loaded while the service is
					// paused on it.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (labelBlinker != null) {
							labelBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If loaded playlist is the same, use existing service playlist (it might have state)
				boolean playingSomethingToFix = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playingSomethingToFix = true;
					}
				}
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio73405_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					syncServicePlaylist(loadedPlaylist);
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					refreshList();
					if (playingSomethingToFix) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshButton();
			} else if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String errorExtra = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
					if (errorExtra != null) {
						// The status extra is turned into an enum by valueOf, so an unknown name
						// throws.
						final PlaylistStatus status = PlaylistStatus.valueOf(errorExtra);
						switch (status) {
							case ERROR_SAVING:
								break;
							case ERROR_LOADING:
								break;
							case ERROR_EXPANDING:
								hideRefreshButton();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Inflates the controls from the stub before looking up the buttons, because they live in that
	 * layout. The recycler view is used without a null check, so audio_main must provide it.
	 * Instance state, the launch intent and the playlist source are then handled in turn.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio73405_activity_title);
      	ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			stub.setInflatedId(-1);
			View stubView = stub.inflate();
			if (stubView == null) {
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
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = StationNames.getDefaultStationId(this);
        }

		boolean gettingTrackInfo;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A lookup counts as involved when dialog 2 was showing or a pending item was saved;
			// this affects the load age below.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent startIntent = getIntent();
		if (startIntent != null && savedInstanceState == null) {
			// Auto-play comes from the intent only on a fresh start, so recreation does not replay
			// the track.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its saved file, and the
		// result arrives as a broadcast; otherwise the list is built synchronously from the arrays
		// and shown at once. When the manager is busy, its broadcasts will deliver the list, so
		// only the flags and progress are set here.
		if (!Radio73405_PlaylistManager.isWorking(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio73405_track_types, R.array.Radio73405_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;	// one day unless track info is involved
				saveAudioPlaceholder(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio73405/radio_playlist_395821_432666_73405";
				Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Radio73405_track_files, R.array.Radio73405_track_titles,
						R.array.Radio73405_track_descriptions, R.array.Radio73405_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio73405_track_types, R.array.Radio73405_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio73405_PlaylistManager.isExpanding(this)) {
				updateRefreshButton();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation at creation is recorded.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is set only when the title
	 * view has not been cached yet. A position of -1 shows "0:00". While playing, any queued
	 * progress update is removed before a new one is posted, so only one update loop runs.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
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

	/**
	 * Polls the service once a second. It posts itself again only while the service is playing, on
	 * the seek bar if present and otherwise on the time view, so it stops by itself once playback
	 * ends. onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressSeekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						progressSeekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Binds the service once and registers the service, ringtone and playlist manager receivers
	 * with LocalBroadcastManager, so only broadcasts from inside this process arrive. Each
	 * receiver is created only when its field is null, and onStop unregisters it and nulls the
	 * field, which keeps registration one-to-one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceStartIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
			serviceStartIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
			bindService(serviceStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		syncPlaybackUi();
	}

	@Override
	protected void onRestart() {
		// Only expandable lists react to a restart. A manager status of EXPANDED triggers a new
		// expansion, and SAVED triggers a reload that accepts a file up to one day old.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus pendingAction = Radio73405_PlaylistManager.getStatus(this);
			if (pendingAction == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (pendingAction == PlaylistStatus.SAVED) {
				saveAudioPlaceholder(86400000L);
			}
		}
	}

	/**
	 * Sends the LOAD action with the shared file name and a maximum age in milliseconds. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void saveAudioPlaceholder(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73405.PlaylistManager.action.LOAD", null, this,
		Radio73405_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73405_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the coming pause belongs to a configuration change; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		// The list position and player state are stored on every pause, so refreshList can scroll
		// back to it.
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless a save is already running, then cancels the cache task,
		// unbinds, and unregisters the receivers. Progress updates and blinking stop with the
		// label left visible, and the cached views are dropped.
		super.onStop();
		if (playlistExpandable && !Radio73405_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (progressSeekBar != null) {
			progressSeekBar.removeCallbacks(progressUpdater);
		}
		if (labelBlinker != null && timeCurrentView != null) {
			labelBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		progressSeekBar = null;
		hideRefreshButton();
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so its callback cannot show dialogs for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * On connect, a non-empty service list that is the same playlist replaces the activity's copy,
	 * keeping the service's position and state. An empty or missing service list receives the
	 * activity's copy instead, while a different service list is left alone. Auto-play then runs,
	 * with an explicit index taking priority over autoPlayPending.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
			final ComponentName className, final IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (labelBlinker != null) {
					labelBlinker.start();
				}
			}
			// Get playlist
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSameAs(oldPlaylist)) {
						// Switch to saved playlist
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(oldPlaylist);
						}
					}
				} else {
					// Save this playlist to service anyway
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file first and then merges the older per-activity file into it, so
	 * entries from both end up in one place.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// Use latest selected file
			audioCacheService.selectFile("audio_cache.dat");
			// Merge 'old' one
			audioCacheService.mergeAndDelete("Radio73405_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is off, the share item is removed; otherwise it is pinned to the action bar
		// with its icon.
		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. Progress requested before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted) {
				updateRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Shuffle items set handled to false after applying the mode, so super also receives them.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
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
			case R.id.share:
				// Share text comes from the service's now-playing text plus a shareable URI, or
				// else from the list's current item. If both are empty, it falls back to the
				// station name from StationNames.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = formatNowPlaying(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

 	/**
 	 * Sets the list's index and then starts the service on that track. The row item is taken from
 	 * the adapter, so recyclerView must exist; without an item or a bound service nothing starts.
 	 * If the service is not yet bound, it is bound with the same intent; otherwise the controls
 	 * are synced at once.
 	 */
 	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem listItem = null;
		if (adapter != null) {
			listItem = (AudioItem) adapter.getItem(index);
		}
		if (listItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * The menu item id is the row position and the group id the action; an id of -1 or an unknown
	 * group goes to super. The sound groups start the permission chain: the write-settings screen
	 * if needed, then storage permission, then setAsAudio.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem listItem;
		int pos = item.getItemId();
		if (pos != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case CMGROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							saveAudioWithPermission(CMGROUP_RINGTONE, pos);
						} else {
                            requestSettingsPermission(CMGROUP_RINGTONE, pos);
						}
					}
					break;
				case CMGROUP_NOTIFICATION:
					if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(CMGROUP_NOTIFICATION, pos);
                        } else {
                            requestSettingsPermission(CMGROUP_NOTIFICATION, pos);
                        }
					}
					break;
				case CMGROUP_ALARM:
					if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(CMGROUP_ALARM, pos);
                        } else {
                            requestSettingsPermission(CMGROUP_ALARM, pos);
                        }
					}
					break;
				case CMGROUP_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem localItem = playlist.getItem(pos);
							if (localItem != null) {
                                String message = formatNowPlaying(localItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case CMGROUP_INFO:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(pos);
						if (infoItem != null) {
							infoItem.type.isLiveStream();
							pendingTrackItem = infoItem;
							showDialog(3);
						}
					}
					break;
				// Downloads the track first and starts playback afterwards through a
				// PendingIntent. That PLAY intent carries the position, playlist id, manager
				// prefix, title and a load intent for the playlist file. It goes to the bound
				// cache service if there is one, and otherwise inside a DOWNLOAD intent.
				case CMGROUP_PLAY:
					if (playlist != null) {
						listItem = playlist.getItem(pos);
						if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
							int requestIdentifier = IdGenerator.next();
							Playlist playlist = this.playlist;
							String autoplayTitle = listItem.title;
							Intent playSongActionIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
							playSongActionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", pos);
							playSongActionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playSongActionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", playlist.id);
							}
							playSongActionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73405_PlaylistManager.getPrefix());
							if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
								playSongActionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", autoplayTitle);
							}
							Intent mediaLoadIntent = Radio73405_PlaylistManager.createLoadIntent(this, "Radio73405_playlist.json");
							playSongActionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), mediaLoadIntent, 0));
							PendingIntent startAudioServiceIntent = PendingIntent.getService(this, requestIdentifier, playSongActionIntent, 0);
							if (startAudioServiceIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(listItem.uri, false, true, startAudioServiceIntent);
								} else {
									Intent actionIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									actionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", listItem.uri);
									actionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
									actionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", startAudioServiceIntent);
									this.startService(actionIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CMGROUP_CACHE_DOWNLOAD:
					if (playlist != null) {
						listItem = playlist.getItem(pos);
						if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(listItem.uri);
							} else {
								Intent actionIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", listItem.uri);
								actionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
								this.startService(actionIntent);
							}
						}
					}
					break;
				case CMGROUP_CACHE_CANCEL:
					if (playlist != null && audioCacheService != null) {
						listItem = playlist.getItem(pos);
						if (listItem != null) {
							audioCacheService.cancelDownload(listItem.uri);
						}
					}
					break;
				case CMGROUP_TRACK_PLAY:
				case CMGROUP_TRACK_START_STREAMING:
					playTrackAt(pos);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CMGROUP_TRACK_PAUSE:
					// Pause and stop act only when the service is on this playlist and the row is
					// its current track.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case CMGROUP_TRACK_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case CMGROUP_TRACK_RESET:
					if (audioService != null && playlist != null) {
						boolean reset = false;
						// For the playing row, playback stops and its saved progress is reset. For
						// any other row, only the progress is reset, which needs the cache
						// service. The rows are redrawn only when something was reset.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(pos), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(pos), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CMGROUP_CACHE_DELETE:
					if (playlist != null) {
						listItem = playlist.getItem(pos);
						if (listItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(listItem.uri);
							} else {
								Intent actionIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", listItem.uri);
								this.startService(actionIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Request codes 1 to 3 come from saveAudioWithPermission. The list position is taken from
	 * pendingTrackIndex, not from the callback.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The pending pair is cleared after every result, granted or not, so a denied request
		// leaves nothing pending.
		switch (requestCode) {
			case CMGROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CMGROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CMGROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
}
