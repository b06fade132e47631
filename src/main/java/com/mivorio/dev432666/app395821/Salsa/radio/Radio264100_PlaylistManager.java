/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each outcome is reported as a local broadcast, and each step is written as a
 * status name to SharedPreferences so that the static readStatus, isLoading, isExpanding and
 * isSaving helpers can poll progress. The loaded or expanded playlist lives in a static field that
 * EXPAND and SAVE read, so EXPAND needs a LOAD that succeeded earlier in the same process. CANCEL
 * is caught in onStartCommand, which flags the volatile loader, expander and cancelled fields that
 * the worker checks after each step.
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

public class Radio264100_PlaylistManager extends IntentService {
    
//=========================================================================

	private static final String PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager.";

	// Extras use a prefix without the "Radio264100" part
	private static final String EXTRA_PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.";

	/**
	 * Name of the private preferences file whose single "STATUS" key is written by setStatus and
	 * read by readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev432666.app395821.Salsa.radio.Radio264100.PlaylistManager";
	
	/**
	 * These constants are private; getPrefix exposes only PREFIX, and the extras use EXTRA_PREFIX
	 * instead.
	 */
	private static final String
		ACTION_LOAD    = PREFIX + "action.LOAD",
		ACTION_EXPAND  = PREFIX + "action.EXPAND",
		ACTION_SAVE    = PREFIX + "action.SAVE",
		ACTION_CANCEL = PREFIX + "action.CANCEL",
		
		BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR               = PREFIX + "broadcast.ERROR",

		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
//=========================================================================

	private static Playlist loadedPlaylist;

//=========================================================================

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel these objects
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Obtained in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Set by CANCEL and never reset in this class, so any later LOAD or EXPAND handled by the same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
//=========================================================================
	
	public Radio264100_PlaylistManager() {
		// Name given to the IntentService worker thread; intents are handled on it one at a time.
		super("Radio264100_PlaylistManager");
	}

//=========================================================================

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264100_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. This replaces the one-day
		// default (86400000 ms) that onHandleIntent uses when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /** Loads the playlist from the given file; returns null if it was not loaded. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// The time is taken before load so the age is measured from the moment the request
				// started.
				long t = System.currentTimeMillis();
                
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					// Cancelled, return silently
					return null;
				}

                // A failed load returns null without setting a status, so the status stays as it
                // was (LOADING when called from onHandleIntent).
                if (playlistLoader.hasFailed()) {
                    return null;
                }

                // Example: with a maxAgeMillis of 86400000 and a file timestamp 90000000 ms before
                // t, the age of 90000000 exceeds the limit, so the status becomes STALE. A
                // timestamp later than t gives a negative age, which also counts as stale.
                long playlistAge = t - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					// Playlist is stale, return silently
					return null;
				}
				
				// FRESH is set only once the age check has passed, and AudioService receives the
				// playlist before onHandleIntent sends its broadcast.
				loadedPlaylist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                
				// Update playlist in AudioService
				AudioService.onPlaylistLoaded(loadedPlaylist);
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

//=========================================================================
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when the key has never been written. Enum valueOf throws
		// IllegalArgumentException for a stored name that matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
		loadedPlaylist = newLoadedPlaylist;
	}

//=========================================================================

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING;
		// broadcastError leaves out the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader is built around the given playlist so that its save routine can write it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			// SAVED is persisted before the broadcast, so receivers that call readStatus see the
			// final state.
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
	
			broadcastError(filename, null);
		}
	}
	
//=========================================================================

	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so every status change costs a disk write on the calling
		// thread, and the new value is visible to readStatus as soon as this returns.
		this.status = status;
		// Set playlist status in SharedPreferences
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

//=========================================================================

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent as the error reason, so callers set the status before calling
		// this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

//=========================================================================

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

//=========================================================================

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
//=========================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// This must run before any intent is handled, because every broadcast path dereferences
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

//=========================================================================
    
	@Override
	public void onDestroy() {

        // If the playlist loader was busy (and not saving), signal it to cancel
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is not cancelled while SAVING, so a write that is under way can finish.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If playlist expansion was in progress, signal it to cancel
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

		super.onDestroy();
	}

//=========================================================================
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, so a CANCEL sent during a long LOAD is
		// handled in onStartCommand instead of waiting its turn here.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOAD
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is missing.
                final long maxSavedPlayListAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
				if (filename != null && !"".equals(filename)) {
                    
					Playlist newLoadedPlaylist = loadPlaylist(filename, maxSavedPlayListAge);
                    
					// Cancellation wins over a result that was returned. The expander checked here
					// can be one left from an earlier EXPAND on this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() || (playlistExpander != null && playlistExpander.isCancelled()))) {
						// Loading was cancelled; broadcast an error
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
						
					} else {
						if (newLoadedPlaylist != null) {
							// Playlist loaded
							if (null != newLoadedPlaylist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is stored before the broadcast, so receivers that
								// call getLoadedPlaylist see the new one.
								setLoadedPlaylist(newLoadedPlaylist);

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newLoadedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
						} else {
							// Playlist not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status here explains the failure: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader reported failure.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename fails the load without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the loaded playlist from the resource arrays
				Playlist newExpandedPlaylist = null;
				
				// Taking a local copy keeps this expansion on one playlist even if the static
				// field changes during the work.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Every resource id defaults to 0 when missing; Resources.getStringArray
					// throws NotFoundException for an id that does not exist, so all four extras
					// must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Only an empty filename turns saving off. A null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					// This check runs before any resource is read, so a CANCEL that has already
					// arrived skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
						
					} else {
	
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// The expanded playlist keeps the id, name, description,
									// author, image URL and category of the loaded playlist.
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.category = playlist.category;
	
									newExpandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// The expander's own cancel flag is checked after build, because cancel() may
					// be called from the main thread while tracks are being added.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
						broadcastError(null, playlistId);
						
					} else {
						if (newExpandedPlaylist != null) {
							
							// Update status and playlist in AudioService
							
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is updated and the static field is replaced before the
							// broadcast is sent.
							AudioService.onPlaylistExpanded(newExpandedPlaylist);
							
							if (null != newExpandedPlaylist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setLoadedPlaylist(newExpandedPlaylist);

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newExpandedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newExpandedPlaylist, filename);
							}
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, playlistId);
						}
					}
					
				} else {
					// Expansion needs a playlist from an earlier LOAD; without one, the error is
					// broadcast with no filename and no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
	
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE
				setStatus(PlaylistStatus.SAVING);
				
				// savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
				// when the playlist or filename is missing.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// CANCEL is handled in onStartCommand
			}
		}
 	}

//=========================================================================

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches work already
		// under way on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// CANCEL
				cancelled = true;

				// If playlist loading was in progress, signal it to cancel
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If playlist expansion was in progress, signal it to cancel
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// The intent is still passed to super afterwards, so CANCEL is also queued and
				// reaches onHandleIntent, which does nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

//=========================================================================
	
}
