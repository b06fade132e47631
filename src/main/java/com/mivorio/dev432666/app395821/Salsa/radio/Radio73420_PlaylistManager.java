/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand runs on the main thread before a
 * request is queued, so a cancel request can flag the shared cancelled field and the live loader
 * or expander while another job is still running. Results go into the static currentPlaylist, and
 * AudioService is told about each result before any broadcast goes out. Each status change is also
 * written to private shared preferences, so the static status checks can read it from other
 * components.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73420_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. Only broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist assign it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Radio73420_PlaylistManager() {
		super("Radio73420_PlaylistManager");
	}
	
	public static String getPrefsKeyPrefix() {
		return "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so the file write is not cut
		// short. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This method runs before the intent is queued, so a cancel reaches a job already inside
		// onHandleIntent instead of waiting behind it.
		boolean cancelling = false;
		if (intent != null) {
			cancelling = ACTION_CANCEL.equals(intent.getAction());
		}
		if (cancelling) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it when it comes
		// up.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always sends 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// This is checked after loading because a cancel can arrive mid-load. It also
					// sees an expander left over from an earlier expand in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// With no cancel, a null playlist leaves the status as STALE, NOT_FOUND or
						// ERROR_LOADING. If the loader failed without throwing, it stays LOADING.
						// The status name is sent so receivers can tell these cases apart.
						if (playlist == null) {
							Intent bIntent = new Intent();
				    		bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		bIntent.putExtra(EXTRA_STATUS, status.name());
				    		bIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastManager.sendBroadcast(bIntent);
						} else {
							broadcastLoaded(filename, playlist);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot so that a setCurrentPlaylist call during the expand cannot swap
				// the source playlist midway.
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					final String originalPlaylistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it, so the
					// expand still succeeds and a save error follows.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Even an early exit sends the error broadcast with the original id, so
					// listeners always get an answer.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastExpanded(null, originalPlaylistId);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources(); 
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The id and name go to the constructor. These four fields are
								// copied so the expanded playlist keeps the old metadata.
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.category = oldPlaylist.category;
								
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
					// A cancel may have arrived while addTracks and build were running, so the
					// result is dropped even if it was built.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastExpanded(null, originalPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before broadcastExpanded makes it
						// currentPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastExpanded(newPlaylist, null);
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and the status then moves to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastExpanded(null, originalPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastExpanded(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when the job runs, which may differ from what was
				// current when the save was requested.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				; // already handled by onStartCommand
			}
		}
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio73420_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when setStatus has never stored a value. valueOf throws
	 * IllegalArgumentException if the stored string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(
							prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so it also works from components that hold no reference to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				  || status == PlaylistStatus.EXPANDING
				  ;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				  || status == PlaylistStatus.EXPANDING
				  ;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast. The
	 * new loader replaces the field, and onDestroy will not cancel it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not count
				// toward the age.
				long currMs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long ageMs = currMs - loader.timestamp;
					// Example: timestamp 1,000 and currMs 90,000 give an age of 89,000, which is
					// within 86,400,000, so the playlist is FRESH. A timestamp later than currMs
					// gives a negative age, which counts as STALE unless maxAgeMillis is 0 or
					// less.
					if (maxAgeMillis <= 0 || (ageMs >= 0 && ageMs <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						// FRESH is set at once. AudioService gets the playlist before
						// broadcastLoaded makes it current.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		// Set only when no FRESH result was recorded. If the loader was cancelled or failed, the
		// status stays LOADING.
		if (newStatus != null) {
			setStatus(newStatus);
		}
		return playlist;
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) { // without expanding
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Assigned before sending, so receivers that call getCurrentPlaylist already see the
    		// new playlist. A null playlist sends nothing at all.
    		currentPlaylist = playlist;
    		intent.putExtra(EXTRA_FILENAME, filename);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(intent);
    	}
    }
	
	private void broadcastExpanded(Playlist playlist, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Success makes the playlist current and sends its id. Failure becomes a general error
		// broadcast carrying the original id, if one was given.
		if (playlist != null) {
    		currentPlaylist = playlist;
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(intent);
		} else {
			broadcastError(null, playlistId);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so one error action can report load, expand, save and
		// cancel failures. The filename and id extras are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status field and the stored preference are updated together, so readStatus matches what
	 * this instance reports.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// save to preferences so the static status checks can read it
		SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Each action goes to onHandleIntent, except CANCEL, which onStartCommand acts on.
	 */
	private static final String ACTION_LOAD   = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR               = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file that setStatus writes and readStatus reads.
	 */
	private static final String PREF_PLAYLIST_MANAGER = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73420.PlaylistManager";

	// Member the screen calls, over currentPlaylist
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
}
