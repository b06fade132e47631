/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent action picks the path: load reads a
 * stored playlist and checks its age, save writes the shared current playlist, and expand builds a
 * fuller playlist from four string-array resources and may save it afterwards. The resulting
 * playlist is kept in a static field, so it outlives the service instance and other classes can
 * reach it. Progress is kept both in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus. A cancel intent is acted on in onStartCommand, ahead
 * of the request queue.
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

public class Radio73392_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the action names and, through BROADCAST_PREFIX, by the broadcast names.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; 
	
	/**
	 * 24 * 60 * 60 * 1000; a load intent without EXTRA_MAX_AGE_MILLISECS gets 1 *
	 * MILLISECS_PER_DAY as its maximum age.
	 */
	private static final long MILLISECS_PER_DAY = 86400000;
	
	/**
	 * Static, so the playlist survives the service stopping once its queue is empty, and a later
	 * save or expand request can use it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio73392_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so any file that loads
		// fully counts as fresh whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio73392_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio73392_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end
		// with a save.
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Uses the same preferences name and "STATUS" key that setStatus writes. Enum valueOf
		// throws IllegalArgumentException if the stored string names no constant.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager"
				, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = 
					PlaylistStatus.valueOf(
							prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev432666.app395821.Salsa.radio.Radio73392.PlaylistManager"
				, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is updated before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio73392_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers set the error or cancel status first.
		intent.putExtra(Radio73392_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			intent.putExtra(Radio73392_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(Radio73392_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);			
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, skips the store and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(Radio73392_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Radio73392_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);			
					return;
				} catch (IOException e) {
					// An IOException leaves the try and reaches the ERROR_SAVING path below.
					e.printStackTrace();
				}
			}			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	public Radio73392_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super(Radio73392_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast below has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save runs, the loader is not marked cancelled, so the save is left to go on. An
		// expand that is pending or running is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		if (intent != null) {
			// onStartCommand runs on the main thread when the intent arrives, so this cancel
			// reaches a request still running in onHandleIntent. cancelled is never reset, so
			// every later load or expand handled by this instance reports as cancelled.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
			
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);				
				
				// Process params
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always passes 0, so this one-day default applies only to
				// intents built elsewhere.
				long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * MILLISECS_PER_DAY);
			
				if (filename != null && !"".equals(filename)) {
				
					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Broadcast result
					if (this.cancelled) {
						// The service-wide cancel flag wins over the load result, even if a
						// playlist was returned.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (!(playlistStore != null && playlistStore.isCancelled()) &&
							!(expander != null && expander.isCancelled())) {
						// A null playlist means it was stale, missing or failed, and the status
						// set by loadPlaylist travels in EXTRA_STATUS.
						if (playlist != null) {
							if (playlist != null) {
								Intent aIntent = new Intent();
								aIntent.setAction(Radio73392_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								aIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// reading getCurrentPlaylist see the new one.
								Radio73392_PlaylistManager.setCurrentPlaylist(playlist);
								aIntent.putExtra(Radio73392_PlaylistManager.EXTRA_FILENAME, filename);					
								aIntent.putExtra(Radio73392_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(aIntent);			
							}			
						} else {
							Intent aIntent = new Intent();
							aIntent.setAction(Radio73392_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							aIntent.addCategory(Intent.CATEGORY_DEFAULT);
							aIntent.putExtra(Radio73392_PlaylistManager.EXTRA_STATUS, status.name());
							aIntent.putExtra(Radio73392_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(aIntent);
						}		
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);			
					}
					
				} else {
					// Parameter error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);			
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);				

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; savePlaylist sets SAVING again and
				// reports ERROR_SAVING if it is null.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio73392_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				boolean saveAfterExpanding = false;
				
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// Get raw playlist
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, since "".equals(null) is false;
					// savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				}

				if (playlist != null) {
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							expander = 
								new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {						
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
		
								// The four arrays go to the expander together, then build returns
								// the expanded playlist.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the EXPANDED broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent aIntent = new Intent();
							aIntent.setAction(Radio73392_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							aIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio73392_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							aIntent.putExtra(Radio73392_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(aIntent);			
						}			
						// Runs after the EXPANDED broadcast, so receivers get a second broadcast,
						// SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);	
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Actual cancel is performed in onStartCommand
			}
		}
	}


	/**
	 * Returns a playlist only when it is fresh; otherwise it returns null, with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or left as LOADING if the loader was cancelled or failed. With a
	 * maximum age of 86,400,000 and a stored timestamp 90,000,000 ms before now, age exceeds the
	 * limit and the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Attempt to load the playlist
		playlistStore = new Playlist.PlaylistLoader();
		// The loader is kept in playlistStore so a cancel request can mark it.
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Failed to fully load
				} else {
					// Determine whether it's stale
					long age = now - playlistStore.timestamp;
					
					boolean isStale = false;
					if (maxAgeMillisecs > 0) {
						// A negative age, from a timestamp later than now, also counts as stale.
						if (age < 0 || age > maxAgeMillisecs) {
							isStale = true;
						}
					}
					
					if (isStale) {
			    		setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is fully loaded and fresh
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}

	// Members the screen calls, over currentPlaylist and readStatus
	static Playlist getPlaylist() {
		// Same field as getCurrentPlaylist.
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		// Returns ACTION_PREFIX, like getActionPrefix.
		return getActionPrefix();
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the stored status, not the field of a running instance.
		return readStatus(context);
	}

	/** True while loading or expanding: the playlist then comes by broadcast. */
	static boolean hasPlaylist(ContextWrapper context) {
		// Returns the loading status, not whether currentPlaylist is set.
		return isLoading(context);
	}

	/** True while saving or expanding. */
	static boolean isBusy(ContextWrapper context) {
		// Delegates to isSaving, so an expand also counts as busy.
		return isSaving(context);
	}
}
