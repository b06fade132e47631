/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, which it commands by sending action intents with startService. The playlist comes
 * from Radio81342_PlaylistManager: onCreate either asks that service to load a saved JSON file or
 * builds the list directly from resource arrays. PlaylistManagerReceiver then swaps in the loaded
 * or expanded result, and a failed load triggers an expansion. AudioServiceReceiver copies
 * playback state, title and position into the control bar; onStart binds and registers receivers,
 * and onStop saves, unbinds and unregisters. Context menu actions set ringtones after a
 * write-settings and storage permission chain, share tracks, manage cached downloads and open a
 * track info dialog filled by background lookups.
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
 * The activity registers itself as the click listener for the control buttons, and refreshList
 * passes it as both the item click and the context menu listener of the PlaylistAdapter.
 */
public class Radio81342 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The same file name goes into the LOAD, SAVE and EXPAND intents, so all three read or write
	 * one saved playlist; createAutoplayIntent repeats the literal.
	 */
	private static final String PLAYLIST_FILENAME = "Radio81342_playlist.json";
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it about
	 * the "material" parent.
	 */
	static private final MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
	private static boolean initialFlag = true;
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	protected boolean isDetailActivity() {
		return false;
	}
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	protected boolean isToolbarEnabled() {return true;}

	/**
	 * -1 means no station chosen yet; onCreate then takes StationNames.getDefaultStationId, and
	 * the share actions fall back to that station's name.
	 */
	int stationId = -1;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. onCreate and onRestart pass this as the saved
	 * playlist's maximum age, but onCreate passes 0 instead while a track info dialog is being
	 * restored.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24; // milliseconds * seconds * minutes * hours = 1 day
	/**
	 * Holds the sound type (1, 2 or 3) of the ringtone request in progress, and it doubles as the
	 * permission request code; -1 means no request is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the item waiting for permission; it is cleared to -1 together with
	 * permissionRequestCode whenever a request ends, whether it was granted or refused.
	 */
	private int pendingItemId = -1;
	/**
	 * onStart refreshes this from PodcastPreferences on each start.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Both colors keep this initial value until applyToolbarColors resolves a toolbar theme or
	 * receives a color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Background color from onToolbarSwatchReady, applied to the music control bar.
	 */
	private int toolbarColor;
	/**
	 * Last text shown as the track title; setTrackTitle writes it and it survives recreation
	 * through the "StatusText" key.
	 */
	private String statusText;

	private AudioService audioService;
	/**
	 * Becomes true in onServiceConnected and false in onServiceDisconnected or onStop.
	 */
	private boolean boundToService = false;
	/**
	 * True from the bindService call until onStop; together with boundToService it stops onStart
	 * from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and whether the
	 * matching groups in onContextItemSelected do anything; only share starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is shown as a toolbar action, otherwise onCreateOptionsMenu removes
	 * it.
	 */
	private boolean showShare = true;
	/**
	 * Flipped on each progressUpdater tick to alternate the time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on its thread; lookup callbacks use it to
	 * change dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog.
	 */
	private View trackInfoView;
	private int lastRotation = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheLoader cacheLoader;
	private Radio81342.CacheSyncTask cacheSyncTask;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start. Whichever of
	 * refreshList or onServiceConnected first has both a playlist and a service plays it and
	 * resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;

	/**
	 * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". A remote item then
	 * gets " " plus its uri. Without a title the uri alone is used. A non-empty result goes through
	 * the listening_to format; with no text an empty string is returned.
	 */
	private String getPlaylistItemDescription(AudioItem item) {
		// Starting from an empty string lets a null item fall through to the empty result.
		String s = "";
		if(item != null) {
			String needParen = item.title;
			if(needParen != null && needParen.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Only fields that are non-empty are joined, separated by ", ", in the order
				// album, artist, year.
				if(haveAlbum || haveArtist || haveYear) {
					needParen = needParen + " (";
					if(haveAlbum) {
						needParen = needParen + album;
						if(haveArtist) {
							needParen = needParen + ", " + artist;
						}

						if(haveYear) {
							needParen = needParen + ", " + year;
						}
					} else if(haveArtist) {
						// Without an album the list starts at the artist: title "Song", artist
						// "B", year "1999" gives "Song (B, 1999)".
						needParen = needParen + artist;
						if(haveYear) {
							needParen = needParen + ", " + year;
						}
					} else if(haveYear) {
						needParen = needParen + year;
					}

					needParen = needParen + ")";
				}

				s = needParen;
				// Asset items are described by their text alone; other items also carry their uri
				// so the share text points at the stream.
				if(!item.isAsset()) {
					if(needParen.length() > 0) {
						s = needParen + " ";
					}

					s = s + item.uri;
				}
			} else {
				// With no title, a non-empty uri becomes the whole text; if both are empty, s
				// stays empty and the method returns "".
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					s = item.uri;
				}
			}
		}

		if(s.length() == 0) {
			return "";
		}

		return this.getString(R.string.listening_to, s);
	}

	/**
	 * Dispatches on the view id; ids that are not controls are ignored, as is a null view.
	 */
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					// The activity's playlist is handed to the service before PLAY is sent, so the
					// service plays this list at the requested index, or at index 0 when there is
					// no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent eventName = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					eventName.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
					eventName.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
					this.startService(eventName);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// When the service already plays this list it moves to the previous track itself.
				// Otherwise only the local cursor moves and the rows are redrawn, and nothing
				// starts playing.
				if(this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				// Same split as previous: the service advances its own list, or the local cursor
				// advances with the MANUAL reason.
				if(this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL, including a mode from a stored preference,
				// toggles back to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = this.currentShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a
				// null mode counts as OFF, so the first tap turns on single-track repeat.
				Playlist.RepeatMode l = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(l) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}

	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onUserLeaveHint() {}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private Playlist playlist;
	/**
	 * Builds an empty playlist with the same name, id and modes that onCreate uses and hands it to
	 * the manager, then sends EXPAND with the track resource arrays and asks the manager to save
	 * afterwards. The result comes back as PLAYLIST_EXPANDED, and PlaylistManagerReceiver reads it
	 * through getCurrentPlaylist.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio81342_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio81342/radio_playlist_395821_432666_81342";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio81342_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81342_track_files);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81342_track_titles);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81342_track_descriptions);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81342_track_types);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(i);
		// Shows the refresh item's action view while the expansion runs, or remembers to do so
		// once the menu exists.
		this.updateRefreshAction();
	}

	/**
	 * Attaches the adapter on first use and only swaps its playlist afterwards, then restores the
	 * scroll position saved under "listIndex" by savePlaylistState. A pending auto-play runs only
	 * when the service is already bound.
	 */
	private void refreshList() {
		if(this.recyclerView != null) {
			if(this.recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio81342);
				this.recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter p = (PlaylistAdapter)this.recyclerView.getAdapter();
				if(p != null) {
					p.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if(this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}

			if(this.playlist != null && this.audioService != null) {
				boolean sameList;
				// An explicit auto-play index takes priority over pendingAutoPlay.
				if(this.autoPlayTrackIndex >= 0) {
					sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
					// && binds tighter than ||, so a stopped service always plays, while a paused
					// one plays only when it holds a different list; a paused service on this same
					// list keeps its position.
					if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
						this.playTrack(this.autoPlayTrackIndex);
					}

					// The index is used up even when nothing was played, so a later refresh does
					// not try again.
					this.autoPlayTrackIndex = -1;
				} else {
					if(!this.pendingAutoPlay) {
						// Without a pending auto-play nothing more happens and the flag is left as
						// it is.
						return;
					}

					sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
						this.playTrack(0);
					}
				}

				this.pendingAutoPlay = false;
			}

		}
	}

	/**
	 * The shuffle mode (key PLAYLIST_MODE) and the repeat mode are stored here. This file is
	 * separate from getPreferences(Context.MODE_PRIVATE), which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Priority order: the name saved under PLAYLIST_MODE, then the playlist's own mode, then the
	 * service's mode, and SEQUENTIAL if none of them exist. The saved name comes from mode.name()
	 * in setShuffleMode, so valueOf converts it back.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(mode == null) {
			if(this.playlist != null) {
				return this.playlist.shuffleMode;
			}

			if(this.audioService != null) {
				return this.audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Reads only the in-memory playlist, and is OFF without one.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		return this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Writes the mode to both the activity's and the service's playlist, which can be the same
	 * object after onServiceConnected adopts the service's list. It then persists the mode with a
	 * synchronous commit; a null or empty message skips the toast, which the options menu uses.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(this.audioService != null) {
			// Repeat goes through the service's setter rather than straight onto its playlist.
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored under REPEAT_MODE next to PLAYLIST_MODE in the same preferences file.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Stores the list scroll position and, when a playlist exists, its player state and current
	 * track in the activity's private preferences; it is called from onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if(this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is fully visible, for example an empty list, so 0 is saved instead.
			if(index == -1) {
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}

			}
		}
	}

	/**
	 * True only with a bound service whose playlist isSameAs this activity's; most UI updates and
	 * the broadcast receiver are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); on older versions write-settings access is
	 * granted with the install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasTelephony() {
		// "phone" is Context.TELEPHONY_SERVICE. A missing TelephonyManager counts as having
		// telephony; only PHONE_TYPE_NONE means a device without a phone.
		TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction holds; null means there is no refresh
	 * item to expand or collapse.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh request made before the menu existed, so onCreateOptionsMenu can show
	 * the progress once the item is available; it survives recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh item stays in the menu; onCreate sets it only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 shows track info; restoring it makes onCreate load the playlist with a
	 * maximum age of 0.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info the progress dialog (id 3) is fetching; it is saved as a Parcelable
	 * across recreation and cleared when the lookup ends or is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoLoader;
	/**
	 * Uri of the live stream whose last status lookup returned nothing; isNewTrackInfo compares
	 * against it so that stream is shown with empty status instead of being queried again.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;

	/**
	 * The steps run in order: inflate the control bar, wire the buttons and list, restore saved
	 * state, read the auto-play extra, then obtain the playlist, and finally set the volume
	 * stream, ad, rotation and colors.
	 */
	public void onCreate(Bundle savedInstanceState) {
		boolean restoringTrackInfo = false;
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio81342_activity_title);
		ViewStub controlStub = this.findViewById(R.id.music_controls);
		if(controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it declares itself.
			controlStub.setInflatedId(-1);
			View v = controlStub.inflate();
			if(v == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if(this.stopButton == null) {
			this.stopButton = this.findViewById(R.id.stop);
		}

		if(this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = this.findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.stationId == -1) {
			this.stationId = StationNames.getDefaultStationId(this);
		}

		if(savedInstanceState != null) {
			// A saved in-flight lookup item also counts as restoring track info, because the
			// dialog will be reopened for it.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			// These keys must match those written in onSaveInstanceState, including the spelling
			// "LastBad7Html".
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if(intent != null) {
			// The auto-play index is read only on a fresh creation, so a rotation does not start
			// the track again.
			this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;
		// While the manager is still loading or expanding, no second request is sent; the playlist
		// arrives later by broadcast. Expandability is computed only on a fresh start, because a
		// restart restores it from the saved state.
		if(Radio81342_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81342_track_types, R.array.Radio81342_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if(Radio81342_PlaylistManager.isExpanding(this)) {
				this.updateRefreshAction();
			}
		} else {
			// Expandable playlists are loaded from the saved file, and a PLAYLIST_NOT_LOADED
			// answer makes the receiver expand them. Other playlists are built at once from the
			// resource arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81342_track_types, R.array.Radio81342_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = MAX_PLAYLIST_AGE_MILLISECS;
				if(this.showingTrackInfo || restoringTrackInfo) {
					maxAge = 0L;
				}

				this.startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio81342/radio_playlist_395821_432666_81342";
				expander = expander.addTracks(this, R.array.Radio81342_track_files, R.array.Radio81342_track_titles, R.array.Radio81342_track_descriptions, R.array.Radio81342_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// "window" is Context.WINDOW_SERVICE; the current display rotation is recorded in
		// lastRotation.
		WindowManager windowManager = (WindowManager)this.getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the color from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * The playlist to save is passed through the manager's static current playlist, which must be
	 * set before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.action.SAVE", null, this, Radio81342_PlaylistManager.class);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio81342_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(i);
	}

	/**
	 * Expands the refresh item's action view and clears the pending flag, or sets the flag when
	 * the menu has not been created yet.
	 */
	private void updateRefreshAction() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshPending = false;
		} else {
			// the menu is not ready yet; start once it is created
			this.refreshPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later menu creation does not show
	 * the progress again.
	 */
	private void hideRefreshAction() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshPending = false;
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio81342_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Type 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult can
	 * repeat the same type mapping. When the permission is already held, types 1, 2 and 3 become
	 * sound types 1, 2 and 4, the values soundTypeName accepts.
	 */
	private void requestStorageAndSetSound(final int type, final int itemId) {
		this.permissionRequestCode = type;
		this.pendingItemId = itemId;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						// -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; both
						// buttons share this listener, and only OK goes on to the permission
						// request.
						case -1:
							ActivityCompat.requestPermissions(Radio81342.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio81342.this.permissionRequestCode);
							break;
						default:
							Radio81342.this.permissionRequestCode = -1;
							Radio81342.this.pendingItemId = -1;
							break;
						case -2:
							Radio81342.this.permissionRequestCode = -1;
							Radio81342.this.pendingItemId = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Radio81342.this.permissionRequestCode = -1;
						Radio81342.this.pendingItemId = -1;
					}
				});
			} else {
				// Without a rationale to show, the system prompt is requested directly; its answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			switch(type) {
			case 1:
				this.setAsSound(itemId, 1);
				break;
			case 2:
				this.setAsSound(itemId, 2);
				break;
			case 3:
				this.setAsSound(itemId, 4);
			}

			// The request finished synchronously, so the pending state is cleared here.
			this.permissionRequestCode = -1;
			this.pendingItemId = -1;
		}

	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult continues the chain. The type and item are stored first so they survive the
	 * trip to the settings screen.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemId) {
		this.permissionRequestCode = type;
		this.pendingItemId = itemId;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case -1:
					Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					i.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
					Radio81342.this.startActivityForResult(i, 50);
					break;
				default:
					Radio81342.this.permissionRequestCode = -1;
					Radio81342.this.pendingItemId = -1;
					break;
				case -2:
					Radio81342.this.permissionRequestCode = -1;
					Radio81342.this.pendingItemId = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Radio81342.this.permissionRequestCode = -1;
				Radio81342.this.pendingItemId = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument, while a back
	 * press or a tap outside goes to cancelListener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alert = (new AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		alert.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			// The settings screen reports no useful result code, so access is checked again. When
			// it is now granted and a request is still pending, the storage permission step runs
			// next.
			if(this.canWriteSettings()) {
				if(this.permissionRequestCode != -1 && this.pendingItemId != -1) {
					this.requestStorageAndSetSound(this.permissionRequestCode, this.pendingItemId);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.action.LOAD", null, this, Radio81342_PlaylistManager.class);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(i);
	}

	/**
	 * Each bind and registration is guarded, so a repeated onStart without an onStop does not
	 * register anything twice; onStop reverses all of them.
	 */
	protected void onStart() {
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		if(!this.boundToService && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent filter = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
			filter.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
			// The START action and player type 3 travel in the bind intent, and the binder arrives
			// in playbackConnection.onServiceConnected.
			this.bindService(filter, this.playbackConnection, BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			// The receivers are registered with LocalBroadcastManager, so they get only broadcasts
			// sent inside this app process.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = this.new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = this.new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}

		// This has no effect until the service is bound and playing this list; onServiceConnected
		// calls it again.
		this.updateNowPlayingUi();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
		// Saved on every pause, so the list position and player state survive even if the process
		// is killed in the background.
		this.savePlaylistState();
		this.configChanging = false;
	}

	protected void onStop() {
		super.onStop();
		// The expandable playlist is saved unless the manager is already saving or expanding it.
		if(this.playlistExpandable && !Radio81342_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if(this.boundToService || this.serviceBinding) {
			// A binding that has been requested but not yet connected is unbound as well, so no
			// connection arrives after the activity has stopped.
			this.unbindService(this.playbackConnection);
			this.boundToService = false;
			this.serviceBinding = false;
		}

		if(this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The blink and the progress updates restart from onServiceConnected after the next bind.
		this.stopBlinking();
		// Cancels the pending one-second position update chain started in updateNowPlayingUi.
		if(this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.positionRunnable);
		}
		// Dropping the cached views makes the next lookup find them again; updateNowPlayingUi sets
		// the title only while trackTitleView is null.
		this.trackTitleView = null;
		this.progressBar = null;
		this.hideRefreshAction();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only when it is showing; otherwise the
		// last stored trackInfoScrollY is not written.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	protected void onDestroy() {
		// Cancels an unfinished track info lookup and drops the references kept for it before the
		// activity goes away.
		if(this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}

		this.gettingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * With -1, the primary color becomes the text color of the toolbar theme; if no theme is
	 * found, the previous primaryColor stays. The secondary color is the theme's accent with the
	 * primary as its fallback, while only the primary tints the play, pause and stop icons and
	 * colors the title and time text.
	 */
	private void applyToolbarColors(int primaryToolbarColor) {
		if(primaryToolbarColor == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarThemeResId != 0) {
				primaryToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				this.primaryColor = primaryToolbarColor;
			}
		} else {
			this.primaryColor = primaryToolbarColor;
		}

		this.secondaryColor = this.primaryColor;
		int toolbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbar != 0) {
			this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbar), this.primaryColor);
		}

		ImageView buttonBar = this.findViewById(R.id.play);
		if(buttonBar != null) {
			buttonBar.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		buttonBar = this.findViewById(R.id.pause);
		if(buttonBar != null) {
			buttonBar.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = this.findViewById(R.id.track_title);
		if(title != null) {
			title.setTextColor(this.primaryColor);
		}

		title = (TextView)this.findViewById(R.id.time_current);
		if(title != null) {
			title.setTextColor(this.primaryColor);
		}

		buttonBar = this.findViewById(R.id.stop);
		if(buttonBar != null) {
			buttonBar.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

	}

	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		// -1 means the swatch gave no background, so the control bar keeps its current color.
		if(bgColor != -1) {
			this.toolbarColor = bgColor;
			LinearLayout controlBar = this.findViewById(R.id.music_controls);
			if(controlBar != null) {
				controlBar.setBackgroundColor(this.toolbarColor);
			}
		}

		// The title color is passed on as-is, so a -1 here falls back to the theme-derived color.
		this.applyToolbarColors(titleColor);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode sMode;
		switch(item.getItemId()) {
		default:
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle items change the mode silently but leave handled false, so the superclass
		// also receives them.
		case R.id.shuffle_mode_on:
			sMode = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(sMode, null);
			break;
		case R.id.shuffle_mode_off:
			sMode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(sMode, null);
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				Playlist.RepeatMode l = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(l, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				Playlist.RepeatMode l = Playlist.RepeatMode.OFF;
				this.setRepeatMode(l, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				Playlist.RepeatMode l = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(l, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before the playlist is replaced by the expansion.
			this.savePlaylistState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if(this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}

			handled = true;
			break;
		case R.id.share:
			String shareText = "";
			// The text comes from the service's now-playing text plus the uri of a non-asset item,
			// else from the current playlist item, else from the station name. For example,
			// now-playing "Song" with a remote uri U gives the listening_to text for "Song"
			// followed by a space and U.
			if(this.audioService != null && this.audioService.hasTrack()) {
				String s = this.audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a song title.
				if(s != null && s.length() > 0 && !s.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, new Object[]{s});
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if(currentItem != null && !currentItem.isAsset()) {
					if(shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + currentItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.getPlaylistItemDescription(this.playlist.getCurrentItem());
			}

			if(shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
		}

		return handled?true:super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem;
		// Share is forced to show as an action with its own icon, or removed completely.
		if(this.showShare) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a refresh request made before this menu existed, such as one from onCreate
			// while the manager was expanding.
			if(this.refreshPending) {
				this.updateRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every group returns early except 11 (when the download started) and 14/15. Those break out
	 * of logEvent to the shared analytics lines. An item id of -1 goes straight to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = true;
		// The item id is the playlist position, because onCreateItemContextMenu adds each entry
		// with the position as its id and the action as its group.
		int id = item.getItemId();
		if(id != -1) {
			PendingIntent event;
			logEvent: {
				Intent shareIntent = null;
				switch(item.getGroupId()) {
				case 1:
					// Groups 1 to 3 match the types of requestStorageAndSetSound. Without
					// write-settings access the settings screen comes first, and the storage step
					// follows from onActivityResult.
					if(this.ringtoneEnabled) {
						if(this.canWriteSettings()) {
							this.requestStorageAndSetSound(1, id);
						} else {
							this.requestWriteSettingsPermission(1, id);
						}
					}
					return true;
				case 2:
					if(this.notificationEnabled) {
						if(this.canWriteSettings()) {
							this.requestStorageAndSetSound(2, id);
						} else {
							this.requestWriteSettingsPermission(2, id);
						}
					}
					return true;
				case 3:
					if(this.alarmEnabled) {
						if(this.canWriteSettings()) {
							this.requestStorageAndSetSound(3, id);
						} else {
							this.requestWriteSettingsPermission(3, id);
						}
					}
					return true;
				case 4:
					if(this.shareEnabled) {
						int shareMessageResId = R.string.error_could_not_get_selected_item;
						if(this.playlist != null) {
							// getItem is given the item id, which is the position of the row that
							// was pressed.
							AudioItem sharedItem = this.playlist.getItem(id);
							if(sharedItem != null) {
								String msg = this.getPlaylistItemDescription(sharedItem);
								if(msg.length() == 0) {
									msg = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", msg);
							} else {
								Toast.makeText(this, shareMessageResId, Toast.LENGTH_LONG).show();
							}
						} else {
							shareMessageResId = R.string.error_no_playlist;
							Toast.makeText(this, shareMessageResId, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					return true;
				case 6:
					if(this.playlist != null) {
						AudioItem infoItem = this.playlist.getItem(id);
						if(infoItem != null) {
							infoItem.type.isLiveStream();
							this.gettingTrackInfoItem = infoItem;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the lookup
							// for gettingTrackInfoItem each time it is shown.
							this.showDialog(3);
						}
					}
					return true;
				case 11:
					if(this.playlist != null) {
						AudioItem downloadItem = this.playlist.getItem(id);
						// Only downloadable items that are not live streams can be cached.
						if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							// The PendingIntent plays this track from this playlist once the
							// download finishes; it is given to the bound cache service or sent
							// with the DOWNLOAD intent.
							event = this.createAutoplayIntent(this.playlist, id, downloadItem.title);
							if(event != null) {
								if(this.audioCacheService != null) {
									this.audioCacheService.startDownload(downloadItem.uri, false, true, event);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", downloadItem.uri);
									downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", event);
									this.startService(downloadIntent);
								}
								break logEvent;
							}

							// Reached only when no autoplay intent could be made; the download is
							// then not started.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					return true;
				case 12:
					if(this.playlist != null) {
						AudioItem downloadItem = this.playlist.getItem(id);
						if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							if(this.audioCacheService != null) {
								this.audioCacheService.download(downloadItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
					return true;
				case 13:
					if(this.playlist != null && this.audioCacheService != null) {
						AudioItem cancelItem = this.playlist.getItem(id);
						if(cancelItem != null) {
							this.audioCacheService.cancelDownload(cancelItem.uri);
						}
					}
					return true;
				case 14:
				case 15:
					this.playTrack(id);
					break logEvent;
				case 16:
					// Pause and stop act only when the pressed row is the service's current track
					// in this same list; auto-play is turned off first.
					if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					return true;
				case 17:
					if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					return true;
				case 18:
					if(this.audioService != null && this.playlist != null) {
						boolean changed = false;
						// For the track now playing, playback stops before its saved progress is
						// reset to 0. For any other track only the progress is reset, which needs
						// the cache service. The rows redraw only when something changed.
						if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.stopPlayback();
							if(this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
							}

							changed = true;
						} else if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
							changed = true;
						}

						if(changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					if(this.playlist != null) {
						AudioItem deleteItem = this.playlist.getItem(id);
						if(deleteItem != null) {
							if(this.audioCacheService != null) {
								// With the cache service bound the file is deleted directly,
								// otherwise a DELETE intent starts the service to do it.
								this.audioCacheService.deleteCachedFile(deleteItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", deleteItem.uri);
								this.startService(deleteIntent);
							}
						}
					}
					return true;
				default:
					retVal = super.onContextItemSelected(item);
					return retVal;
				}
			}

			getEventName();
			this.getActivityTitleForAnalytics();
			retVal = true;
		} else {
			retVal = super.onContextItemSelected(item);
		}

		return retVal;
	}

	/**
	 * A single Toast is reused, so quick messages replace each other instead of queuing one after
	 * another.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}

	}

	private boolean isNewTrackInfo(String errorFile) {
		// A null uri never counts as new, and neither does the uri stored in lastBadHtml.
		return errorFile != null && !errorFile.equals(this.lastBadHtml);
	}

	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or with a null or empty name; otherwise it checks
		// the file at the path the service gives for that name.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			// The request code is the sound type from requestStorageAndSetSound; an empty result
			// array, which comes from an interrupted request, sets nothing.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingItemId, 1);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingItemId, 2);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Type 3 becomes sound type 4 here too, matching requestStorageAndSetSound.
				this.setAsSound(this.pendingItemId, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared for every code, including codes passed on to the
		// superclass.
		this.permissionRequestCode = -1;
		this.pendingItemId = -1;
	}

	protected void onRestart() {
		super.onRestart();
		// After a restart, an expandable playlist repeats the manager's last step: an EXPANDED
		// status expands again and a SAVED status reloads with the one-day limit.
		if(this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio81342_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(MAX_PLAYLIST_AGE_MILLISECS);
			}

		}
	}

	private void playTrack(int position) {
		AudioItem playItem = null;
		if(this.playlist != null) {
			// The current index moves even when no service is bound, so the row is marked and a
			// later PLAY starts here.
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if(adapter != null) {
			// The item is read through the adapter, so nothing plays before refreshList has
			// attached one.
			playItem = (AudioItem)adapter.getItem(position);
		}

		if(playItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent manager = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			manager.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
			this.startService(manager);
			// Clearing the cached title view lets updateNowPlayingUi put the new track's title in.
			this.trackTitleView = null;
			if(!this.boundToService) {
				this.serviceBinding = true;
				// 1 is Context.BIND_AUTO_CREATE; binding with the PLAY intent lets
				// onServiceConnected finish the UI update once the service exists.
				this.bindService(manager, this.playbackConnection, 1);
			} else {
				this.updateNowPlayingUi();
			}

		}
	}

	/**
	 * Moves the service's playback position onto a newly loaded playlist before the service is
	 * given that list. For example, if the service's index 4 no longer holds its playing item and
	 * that item is found at 7 in the new list, the new list's index becomes 7.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service list still matches the activity's old list, no index is carried
				// over; only the player state is copied.
				if(!servicePlaylist.matches(this.playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playing some other playlist keeps it, and newPlaylist is not
						// pushed.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept if it still points at its playing item;
					// otherwise the item is searched for by identity and then by uri, and -1 means
					// it was not found.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private void startBlinking() {
		if(this.progressUpdater != null) {
			this.progressUpdater.start();
		}
	}

	private void stopBlinking() {
		// Stopping makes the time visible again, so it does not stay hidden on an off tick.
		if(this.progressUpdater != null && this.currentTimeView != null) {
			this.progressUpdater.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if(this.progressBar == null) {
			this.progressBar = this.findViewById(R.id.seekbar);
		}

		if(this.progressBar != null) {
			this.progressBar.setProgress(0);
		}

		// Resets both the seek bar and the elapsed time shown to zero.
		this.setCurrentTime("0:00");
	}

	/**
	 * The binder carries the service through serviceReference.get(), so audioService is null-checked
	 * after assignment. If the service already holds a non-empty list that isSame as ours, the
	 * activity adopts the service's instance so both share one current index. Otherwise our list
	 * is pushed to the service. A deferred auto-play runs last, once a service exists to receive
	 * it.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// The paused-state blink has to resume here, because onStop stopped it and no
		// STATE_CHANGED broadcast arrives for a state that already holds.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Radio81342.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			Radio81342.this.boundToService = true;
			Radio81342.this.updateNowPlayingUi();
			if(Radio81342.this.audioService != null && Radio81342.this.isPlayingThisPlaylist() && Radio81342.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio81342.this.startBlinking();
			}

			if(Radio81342.this.playlist != null && Radio81342.this.audioService != null) {
				Playlist servicePlaylist = Radio81342.this.audioService.getPlaylist();
				// An empty service list counts the same as no list, so the activity's list
				// replaces it.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Radio81342.this.playlist.isSameAs(servicePlaylist)) {
						Radio81342.this.playlist = servicePlaylist;
						Radio81342.this.audioService.playerType = 3;
						Radio81342.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Radio81342.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Radio81342.this.audioService.setPlaylist(Radio81342.this.playlist);
					Radio81342.this.audioService.playerType = 3;
					Radio81342.this.audioService.setAutoPlay(false);
				}

				// An explicit auto-play index beats pendingAutoPlay; both are cleared once used.
				if(Radio81342.this.autoPlayTrackIndex >= 0) {
					Radio81342.this.playTrack(Radio81342.this.autoPlayTrackIndex);
					Radio81342.this.autoPlayTrackIndex = -1;
					Radio81342.this.pendingAutoPlay = false;
				} else if(Radio81342.this.pendingAutoPlay) {
					Radio81342.this.playTrack(0);
					Radio81342.this.pendingAutoPlay = false;
				}
			}

		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Radio81342.this.boundToService = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Radio81342.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			Radio81342.this.cacheBound = true;
			// Selects the shared "audio_cache.dat" file, then merges the entries of this
			// activity's own cache file into it.
			Radio81342.this.audioCacheService.selectFile("audio_cache.dat");
			Radio81342.this.audioCacheService.mergeAndDelete("Radio81342_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// cacheBound and cacheLoader are reset, while audioCacheService keeps its reference.
			Radio81342.this.cacheBound = false;
			Radio81342.this.cacheLoader = null;
		}
	};
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar progressBar;
	private TextView currentTimeView;
	/**
	 * Each tick flips the visibility of the time view; startBlinking runs it while the track is
	 * paused.
	 */
	private BlinkTimer progressUpdater = new BlinkTimer(new Runnable() {
		public void run() {
			if(Radio81342.this.currentTimeView != null) {
				Radio81342.this.currentTimeView.setVisibility(Radio81342.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
				Radio81342.this.blinkVisible = !Radio81342.this.blinkVisible;
			}

		}
	});
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String desc;
		// Dialog 2 shows the info fields stored for the last track. The title falls back to
		// track_has_no_title, and each other section, with its heading and separator, is shown
		// only when its text is non-empty and is hidden with GONE otherwise.
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					desc = this.trackInfoTitle;
					if(desc == null || desc.length() <= 0) {
						desc = this.getString(R.string.track_has_no_title);
					}

					titleText.setText(desc);
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so the saved scroll offset is applied after the new text has
							// been laid out; scrolling earlier would be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Radio81342.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			final AudioItem track = this.gettingTrackInfoItem;
			if(track != null) {
				// Live streams get a status lookup by uri, unless that uri last returned nothing,
				// in which case the dialog opens at once with empty status.
				if(track.type.isLiveStream()) {
					if(this.isNewTrackInfo(track.uri)) {
						this.gettingTrackInfoItem = track;
						TrackInfoTask.Callback shoutcastListener = new TrackInfoTask.Callback() {
							public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
								if(info == null || info == StreamStatus.empty()) {
									// remember the stream whose status page could not be read so it is not asked again
									Radio81342.this.lastBadHtml = track.uri;
								}

								Radio81342.this.showTrackInfo(track, info);
							}

							public void trackInfoNotAvailable(AudioItem audioItem) {
								// Forwards to this callback's own showTrackInfo with null info, so
								// the stream is also recorded in lastBadHtml.
								this.showTrackInfo(audioItem, null);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(track, shoutcastListener);
						this.trackInfoLoader = task;
						task.execute(new String[]{track.uri});
					} else {
						this.showTrackInfo(track, StreamStatus.empty());
					}
				} else {
					this.gettingTrackInfoItem = track;
					// The callback posts to the UI thread, closes the progress dialog, prefers the
					// tag title over the item's title and clears the stream status before showing
					// dialog 2.
					TrackInfoCallback metadataListener = new TrackInfoCallback() {
						public void onTrackInfo(final TrackInfo tags) {
							Radio81342.this.trackInfoLoader = null;
							Radio81342.this.gettingTrackInfoItem = null;
							if(Radio81342.this.uiHandler != null) {
								Radio81342.this.uiHandler.post(new Runnable() {
									public void run() {
										Radio81342.this.removeDialog(3);
										Radio81342.this.trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : track.title;
										Radio81342.this.trackInfoArtist = tags != null ? tags.artist : null;
										Radio81342.this.trackInfoAlbum = tags != null ? tags.album : null;
										Radio81342.this.trackInfoYear = tags != null ? tags.year : null;
										Radio81342.this.trackInfoShoutcast = "";
										Radio81342.this.trackInfoDescription = track.description;
										Radio81342.this.trackInfoScrollY = 0;
										Radio81342.this.showingTrackInfo = true;
										Radio81342.this.showDialog(2);
									}
								});
							}

						}
					};
					// Remote items are read through their uri, while assets are opened from the
					// APK through AssetManager.
					if(!track.isAsset()) {
						UrlMetadataTask infoTask = new UrlMetadataTask(metadataListener);
						this.trackInfoLoader = infoTask;
						infoTask.execute(new String[]{track.uri});
					} else {
						AssetInfoTask infoTask = new AssetInfoTask(metadataListener);
						this.trackInfoLoader = infoTask;

						try {
							String path = track.uri;
							// The playlist folder is put in front of the asset name: "a.mp3" in
							// folder "f" opens "f/a.mp3"; a null or empty folder leaves the name
							// as it is.
							String folder = this.playlist != null ? this.playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							infoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch(IOException e) {
							e.printStackTrace();
							this.trackInfoLoader = null;
							this.gettingTrackInfoItem = null;
							if(this.uiHandler != null) {
								this.uiHandler.post(new Runnable() {
									public void run() {
										Radio81342.this.removeDialog(3);
										Radio81342.this.applyShoutcastInfo(track, null);
										Radio81342.this.trackInfoScrollY = 0;
										Radio81342.this.showingTrackInfo = true;
										Radio81342.this.showDialog(2);
									}
								});
							}
						}
					}
				}
			} else if(this.uiHandler != null) {
				// Without an item there is nothing to look up, so the progress dialog is just
				// removed.
				this.uiHandler.post(new Runnable() {
					public void run() {
						Radio81342.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Ends a stream lookup. The loader state is cleared at once, and the dialog change is posted
	 * to the UI thread because the callback may run elsewhere.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		this.trackInfoLoader = null;
		this.gettingTrackInfoItem = null;
		if(this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				public void run() {
					Radio81342.this.removeDialog(3);
					Radio81342.this.applyShoutcastInfo(item, info);
					Radio81342.this.trackInfoScrollY = 0;
					Radio81342.this.showingTrackInfo = true;
					Radio81342.this.showDialog(2);
					Radio81342.this.isNewTrackInfo(item.uri);
				}
			});
		}

	}

	/**
	 * Clears the track info fields, so values from an earlier track do not remain.
	 */
	void resetTrackInfo() {
		this.trackInfoTitle = "";
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = "";
	}

	/**
	 * New track info starts at the top of the dialog's scroll view.
	 */
	void refreshTrackInfo() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * The lookup is over: the loader and item are cleared, so the finished request is neither
	 * saved in the instance state nor cancelled by the progress dialog.
	 */
	void updateTrackInfoState() {
		this.trackInfoLoader = null;
		this.gettingTrackInfoItem = null;
	}

	/**
	 * With a real status the title becomes the item title, two line separators and the song title,
	 * for example "Station", a blank line, then "Tune". The status block holds five lines: online
	 * or offline, current and unique listeners, peak, max, and bitrate. Without a status only the
	 * item title is shown, and the artist, album and year fields are always emptied.
	 */
	private void applyShoutcastInfo(AudioItem item, StreamStatus info) {
		String shoutcast;
		if(info != null && info != StreamStatus.empty()) {
			String property = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(property)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(property)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}

		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Dialog 2 is the info dialog, whose OK and cancel both clear showingTrackInfo, and dialog 3
	 * is an indeterminate progress dialog. The code uses removeDialog rather than dismiss, so each
	 * is built fresh the next time it is shown.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Radio81342.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					Radio81342.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// Cancelling stops the running lookup and clears its state; without a loader
					// the dialog simply closes.
					if(Radio81342.this.trackInfoLoader != null) {
						Radio81342.this.trackInfoLoader.cancel(true);
						Radio81342.this.trackInfoLoader = null;
						Radio81342.this.gettingTrackInfoItem = null;
						Radio81342.this.removeDialog(3);
					}

				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Checks in this order: mounted external storage, a playlist, a valid index, an item that is
	 * not a live stream, and for ringtones (type 1) a telephony-capable device. Only then does
	 * SetRingtoneService receive the item, its folder and the sound type.
	 */
	private void setAsSound(int itemId, int type) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(itemId)) {
					item = this.playlist.getItem(itemId);
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.soundTypeName(type)});
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if(!this.hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent2 = new Intent(this, SetRingtoneService.class);
						intent2.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
						intent2.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent2.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent2);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.soundTypeName(type)});
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}

	}

	private String soundTypeName(int type) {
		int nameResId;
		// Only 1, 2 and 4 are accepted; 3 and every other value throw IllegalArgumentException, so
		// callers must pass the mapped sound type.
		switch(type) {
		case 1:
			nameResId = R.string.ringtone;
			break;
		case 2:
			nameResId = R.string.notification_sound;
			break;
		case 3:
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case 4:
			nameResId = R.string.alarm_sound;
		}

		return this.getString(nameResId);
	}

	/**
	 * Runs through the playlist on a background thread to match cache entries with the files on
	 * disk and with the service's playback state. It returns whether anything changed, and
	 * onPostExecute then redraws the list on the UI thread unless cancelled; it reads the activity
	 * through its radio field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio81342 radio;

		protected final void onCancelled() {}

		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.radio.playlist;
			boolean refresh = false;
			if(currentPlaylist != null && this.radio.audioCacheService != null) {
				// Queued downloads start only while Wi-Fi is connected.
				boolean canDownload = NetworkState.isWifiConnected();
				if(this.radio.audioService != null) {
					boolean playingThisList = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
					// When another list is playing, items are compared against AudioItem.empty()
					// instead of the service's item.
					AudioItem currentItem = playingThisList?this.radio.audioService.getCurrentItem():AudioItem.empty();
					int count = this.radio.playlist.size();
					for(int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.radio.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(this.radio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
								// Rules: an entry marked available loses that flag when its
								// file is gone. A DOWNLOADED entry
								// not yet available gains the flag if its file exists, otherwise
								// it drops to NONE.
								if(cacheItem.available) {
									if(!this.radio.cacheFileExists(cacheItem.fileName)) {
										this.radio.audioCacheService.setAvailable(uri, false);
										refresh = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(this.radio.cacheFileExists(cacheItem.fileName)) {
										this.radio.audioCacheService.setAvailable(uri, true);
									} else {
										this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									refresh = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								if(canDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										this.radio.audioCacheService.download(item.uri);
									}
								} else if((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrentItem)) {
									this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other state leaves
							// the entry as it is.
							if(playingThisList && isCurrentItem) {
								CacheItem.CacheState state;
								if(this.radio.audioService.isPlaying()) {
									if(this.radio.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!this.radio.audioService.isPaused()) {
										continue;
									}

									state = CacheItem.CacheState.PAUSED;
								}

								this.radio.audioCacheService.setStatus(uri, state);
								refresh = true;
							}
						}
					}
				} else {
					// Without a service only the file availability is matched, using the same
					// rules as above.
					int count = this.radio.playlist.size();
					for(int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.radio.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(this.radio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
								if(cacheItem.available) {
									if(this.radio.cacheFileExists(cacheItem.fileName)) {
										continue;
									}

									this.radio.audioCacheService.setAvailable(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if(this.radio.cacheFileExists(cacheItem.fileName)) {
										this.radio.audioCacheService.setAvailable(uri, true);
									} else {
										this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								refresh = true;
							}
						}
					}
				}
			} else if(this.radio.playlist != null) {
				AudioCacheService cacheService = this.radio.audioCacheService;
			}

			return new Boolean(refresh);
		}

		/**
		 * The change flag is checked only when the task was not cancelled, and the adapter redraws
		 * every row.
		 */
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean)result;
			if(!this.isCancelled() && refresh.booleanValue() && this.radio.recyclerView != null) {
				RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while this list is playing; in every other case, including another
		// list playing, the play button is shown.
		boolean isPlayingThisList = isPlaying && this.isPlayingThisPlaylist();
		if(this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setVisibility(isPlayingThisList?View.GONE:View.VISIBLE);
		}

		if(this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlayingThisList?View.VISIBLE:View.GONE);
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen reflects only its own
			// list.
			if(!Radio81342.this.isPlayingThisPlaylist()) {
				return;
			}

			if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold the name of a PlaybackState for valueOf to convert it.
				String playerStateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(playerStateName)) {
				// Preparing already shows the pause button and a zeroed position, before any audio
				// plays.
				case Preparing:
					if(Radio81342.this.audioService != null) {
						Radio81342.this.setTrackTitle(Radio81342.this.audioService.getNowPlayingText());
					}

					Radio81342.this.updatePlayPauseButtons(true);
					Radio81342.this.stopBlinking();
					if(Radio81342.this.progressBar != null) {
						Radio81342.this.progressBar.setProgress(0);
					}

					Radio81342.this.setCurrentTime("0:00");
					break;
				case Stopped:
					Radio81342.this.resetProgress();
					Radio81342.this.updatePlayPauseButtons(false);
					Radio81342.this.stopBlinking();
					// A stopped player clears the title, unless it already shows the no_track
					// text.
					if(Radio81342.this.statusText != null && !Radio81342.this.statusText.equals(Radio81342.this.getString(R.string.no_track))) {
						Radio81342.this.setTrackTitle("");
					}
					break;
				case Playing:
					Radio81342.this.updateNowPlayingUi();
					Radio81342.this.updatePlayPauseButtons(true);
					Radio81342.this.stopBlinking();
					break;
				case Paused:
					Radio81342.this.updatePlayPauseButtons(false);
					Radio81342.this.startBlinking();
					break;
				default:
					break;
				}

				// Every state change redraws the rows so the playing row's indicator updates.
				RecyclerView.Adapter adapter = Radio81342.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if(Radio81342.this.progressBar != null) {
					// The same SEEK_POSITION value drives the seek bar and the time text; without
					// a seek bar only the text changes.
					int seekPercent = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					Radio81342.this.progressBar.setProgress(seekPercent);
					Radio81342.this.setCurrentTime(TimeFormatter.format(seekPercent));
				} else {
					int seekPercent = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					Radio81342.this.setCurrentTime(TimeFormatter.format(seekPercent));
				}
			} else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped is blanked, unless the title already shows no_track.
				if(text != null && text.length() != 0) {
					if(Radio81342.this.audioService != null && Radio81342.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio81342.this.statusText != null && !Radio81342.this.statusText.equals(Radio81342.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = Radio81342.this.getString(R.string.no_track);
				}

				Radio81342.this.setTrackTitle(text);
			} else if(!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED matches none of the branches and changes nothing; ERROR shows its
				// message as the title when one is given.
				String errorText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				if(errorText != null) {
					Radio81342.this.setTrackTitle(errorText);
				}
			}

		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when no title view exists, so it still survives recreation.
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}

	}

	private void updateNowPlayingUi() {
		// Does nothing unless the bound service is playing this list. The title is set only while
		// trackTitleView is not cached, and the time shows 0:00 for position -1 or when no track
		// is loaded.
		if(this.audioService != null && this.isPlayingThisPlaylist()) {
			if(this.audioService.hasTrack()) {
				if(this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				String currentTime = "0:00";
				if(position != -1) {
					currentTime = TimeFormatter.format(position);
				}

				this.setCurrentTime(currentTime);
				if(this.audioService.isPlaying() && this.currentTimeView != null) {
					// Removing first keeps a single update chain running, even when this method is
					// called repeatedly.
					this.currentTimeView.removeCallbacks(this.positionRunnable);
					this.currentTimeView.postDelayed(this.positionRunnable, 1000L);
				}
			} else {
				this.setCurrentTime("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Repeats every 1000 ms while the service is playing, posting itself on the seek bar when
	 * there is one and on the time view otherwise; the chain ends once playback stops.
	 */
	private Runnable positionRunnable = new Runnable() {
		public void run() {
			if(Radio81342.this.audioService != null) {
				if(Radio81342.this.progressBar != null) {
					int position = Radio81342.this.audioService.getPosition();
					if(position != -1) {
						Radio81342.this.progressBar.setProgress(position);
						Radio81342.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Radio81342.this.progressBar.setProgress(position);
						Radio81342.this.setCurrentTime("0:00");
					}

					if(Radio81342.this.audioService.isPlaying()) {
						Radio81342.this.progressBar.postDelayed(Radio81342.this.positionRunnable, 1000L);
					}
				} else {
					int position = Radio81342.this.audioService.getPosition();
					if(position != -1) {
						Radio81342.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Radio81342.this.setCurrentTime("0:00");
					}

					if(Radio81342.this.audioService.isPlaying()) {
						Radio81342.this.currentTimeView.postDelayed(Radio81342.this.positionRunnable, 1000L);
					}
				}
			}

		}
	};

	private void setCurrentTime(String text) {
		// The time view is looked up once and cached until onStop clears the related views.
		if(this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}

		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the position as its item id and the action as its group, which
	 * onContextItemSelected reads back. Track info needs an item, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Builds a PLAY PendingIntent for AudioService carrying the track index, player type 3, the
	 * playlist id and the manager prefix, with the title when one is given. A second PendingIntent
	 * that reloads the saved playlist is nested inside it. Each gets its own IdGenerator request
	 * code, and the request code is part of a PendingIntent's identity, so one intent does not
	 * replace another.
	 */
	private PendingIntent createAutoplayIntent(Playlist currentList, int trackIndex, String title) {
		int playRequestCode = IdGenerator.next();
		Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
		playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
		if(currentList != null) {
			playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", currentList.id);
		}

		playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81342_PlaylistManager.getActionPrefix());
		if(title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
		}

		Intent loadIntent = Radio81342_PlaylistManager.createLoadIntent(this, "Radio81342_playlist.json");
		playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		return PendingIntent.getService(this, playRequestCode, playIntent, 0);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED replace the activity's playlist with the manager's current one, and only
	 * LOADED saves it again afterwards. NOT_LOADED starts an expansion, SAVED changes nothing, and
	 * ERROR only hides the refresh progress for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean setPlaylist = false;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist playlist;
			if("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service gets the new list only if
				// it has none or holds the list being replaced.
				if(Radio81342.this.audioService != null && (Radio81342.this.audioService.getPlaylist() == null || Radio81342.this.audioService.getPlaylist().isSameAs(Radio81342.this.playlist))) {
					setPlaylist = true;
				}

				// The modes are read before replacement, because currentRepeatMode reads the
				// playlist being replaced and the loaded list would otherwise lose them.
				repeatMode = Radio81342.this.currentRepeatMode();
				shuffleMode = Radio81342.this.currentShuffleMode();
				playlist = Radio81342_PlaylistManager.getCurrentPlaylist();
				if(playlist != null) {
					Radio81342.this.syncServicePlaylist(playlist);
					Radio81342.this.playlist = playlist;
					Radio81342.this.playlist.repeatMode = repeatMode;
					Radio81342.this.playlist.shuffleMode = shuffleMode;
					Radio81342.this.refreshList();
					Radio81342.this.savePlaylist();
					if(setPlaylist) {
						Radio81342.this.audioService.setPlaylist(Radio81342.this.playlist);
						Radio81342.this.audioService.playerType = 3;
					}

					Radio81342.this.updateNowPlayingUi();
					// A paused track in this list starts blinking again after the reload.
					if(Radio81342.this.audioService != null && Radio81342.this.isPlayingThisPlaylist() && Radio81342.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio81342.this.startBlinking();
					}
				}
			} else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio81342.this.expandPlaylist();
			} else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(Radio81342.this.audioService != null && (Radio81342.this.audioService.getPlaylist() == null || Radio81342.this.audioService.getPlaylist().isSameAs(Radio81342.this.playlist))) {
					setPlaylist = true;
				}

				repeatMode = Radio81342.this.currentRepeatMode();
				shuffleMode = Radio81342.this.currentShuffleMode();
				playlist = Radio81342_PlaylistManager.getCurrentPlaylist();
				if(playlist != null) {
					Radio81342.this.syncServicePlaylist(playlist);
					Radio81342.this.playlist = playlist;
					Radio81342.this.playlist.repeatMode = repeatMode;
					Radio81342.this.playlist.shuffleMode = shuffleMode;
					Radio81342.this.refreshList();
					if(setPlaylist) {
						Radio81342.this.audioService.setPlaylist(Radio81342.this.playlist);
						Radio81342.this.audioService.playerType = 3;
					}
				}

				// Hidden even when the manager returned no playlist, so the progress does not stay
				// visible.
				Radio81342.this.hideRefreshAction();
			} else if(!"com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev432666.app395821.Salsa.radio.Radio81342.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING has a
					// visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Radio81342.this.hideRefreshAction();
						return;
					default:
						return;
					}
				}
			}

		}
	}
}
