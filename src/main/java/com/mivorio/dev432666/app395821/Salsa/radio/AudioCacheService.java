/*
 * Keeps a map of audio downloads keyed by URI for the cache file named by currentFile, and drives
 * four helper services: FileDownloader fetches audio, AudioCacheSaver writes a map,
 * AudioCacheLoader reads one, and AudioCacheUpdater records a finished download in another file's
 * map. Each helper answers with local broadcasts, which four inner receivers turn into map updates
 * and AudioCache broadcasts for the app. loadingFilename and savingFilename block a second load or
 * save of the same name until a result clears them. pendingCount and queuedFiles track downloads
 * in flight and keep the service in the foreground; when the count reaches zero the map is saved
 * if lastChangeTime is later than lastSaveTime. The static caches registry passes maps by
 * filename: saveFile fills it before starting the saver, and openCache reuses maps found there.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheLoader by passing setStatus, setProgress and setAvailable through to the current
 * map. All three do nothing after onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheLoader
{
	/**
	 * Shared by every instance and created on the first registration with a non-empty name.
	 * ConcurrentHashMap rejects null keys and values, so registerCacheMap removes the entry
	 * instead of storing a null map.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Set as the statusListener of each map the service adopts, in onCreate, openCache and the
	 * merge path of the loader receiver. Every state change goes through it.
	 */
	private CacheLoader.Listener serviceListener = new CacheLoader.Listener()
	{
		@Override
		public final void setStatus(String filename, CacheItem.CacheState s)
		{
			// Marks the map as changed, so a later isChangedSinceSave returns true and
			// saveIfChanged writes the map.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATUS", s.name());
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.setStatus(filename, s);

		}
	};

	/**
	 * Turns the map's own delete result into either a DELETED broadcast or an ERROR broadcast
	 * whose localized message names the path.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener()
	{
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean success)
		{
			if (success)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	LocalBroadcastManager localBroadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built when the instance is created. onCreate replaces it only if it is null or
	 * AudioCacheMap.EMPTY, and openCache swaps it whenever another cache file is selected.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Compared with lastSaveTime by isChangedSinceSave. Only the listener and the loader receiver
	 * update it.
	 */
	private long lastChangeTime;
	/**
	 * Taken from saveStartTime rather than from the time the save finished, so a change made while
	 * a save is running still counts as unsaved.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Number of downloads that keep the service in the foreground. Each place that lowers it
	 * clamps it at zero before saving and calling stopForeground.
	 */
	private int pendingCount;
	private NotificationManager notificationManager;
	private CacheLoader.Listener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * An empty value means no cache file has been opened yet. selectFile then merges the entries
	 * gathered so far into the first file it opens.
	 */
	private String currentFile = "";
	/**
	 * A load deferred until the running save ends; each saver result starts it and clears it.
	 * loadFile also clears it when it loads that name.
	 */
	private String nextFile = "";
	/**
	 * Name of the load in flight, used by loadFile to skip a repeat request. Loader results clear
	 * it, and onCreate resets it to an empty string.
	 */
	private String loadingFilename;
	/**
	 * Name of the save in flight. saveFile skips a repeat request, and only saver results naming
	 * this file are acted on.
	 */
	private String savingFilename;
	/**
	 * URIs already handed to the downloader. It is created lazily and set back to null once it
	 * empties, which is why isQueued checks it for null.
	 */
	private Set<String> queuedFiles;

	public final void setStatus(String file, CacheItem.CacheState s)
	{
		if (cacheMap != null)
			cacheMap.setState(file, s);
	}

	public final void setProgress(String file, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(file, progress);
	}

	public final void setAvailable(String file, boolean isAvailable)
	{
		if (cacheMap != null)
			cacheMap.setAvailable(file, isAvailable);
	}

	/**
	 * Ignores a null or empty filename. A null map removes the name, so a caller can unregister
	 * with the same method.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap m)
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
				caches = new ConcurrentHashMap<>();
			if (caches != null)
			{
				if (m != null)
					caches.put(filename, m);
				else
					caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map has been registered, or when nothing is
	 * stored under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap m = null;
		if (filename != null && filename.length() > 0 && caches != null)
			m = caches.get(filename);
		return m;
	}

	/**
	 * Saves the map under currentFile only, never under any other registered name.
	 */
	private void saveIfChanged()
	{
		if (isChangedSinceSave())
			saveFile(currentFile);
	}

	/**
	 * Stores the key notfound_ plus the filename in the private preferences file named
	 * AudioCacheService. mergeAndDelete reads the same key, so a marked file is never handed to
	 * the loader for merging again. apply writes to disk in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			final String PREF_KEY_PREFIX = "notfound_";
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					editor.putBoolean(PREF_KEY_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the filename, so the map is first placed in the static
	 * registry under that name. saveStartTime is recorded so a successful save can set
	 * lastSaveTime. The saver is started with startForegroundService, which on Android O and later
	 * requires it to call startForeground soon after.
	 */
	private void saveFile(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCacheMap(filename, cacheMap);
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Starts the loader in the background; the result reaches AudioCacheLoaderReceiver. That
	 * receiver adopts the loaded map only if the name still equals currentFile, otherwise it only
	 * clears loadingFilename.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(nextFile))
				nextFile = "";
		}
	}

	/**
	 * An already registered map is reused, and its listeners are moved to this service. With
	 * attemptMerge, the entries of the map in use are merged into it first, unless it is the same
	 * object. Otherwise a new map is registered, taking the entries of the map in use when
	 * attemptMerge is set, and filled asynchronously by the loader.
	 */
	private void openCache(String newFile, boolean attemptMerge)
	{
		AudioCacheMap m = getCacheMap(newFile);
		if (m == null)
		{
			AudioCacheMap old = cacheMap;
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = serviceListener;
			if (attemptMerge && old != null)
				cacheMap.mergeFrom(old);
			registerCacheMap(newFile, cacheMap);
			// loadFile returns before the loader runs, so currentFile is already set when the
			// LOADED broadcast arrives. That handler then calls openCache again and finds this
			// registered map.
			loadFile(newFile);
		}
		else
		{
			m.mapListener = mapListener;
			m.statusListener = serviceListener;
			if (attemptMerge && cacheMap != null && m != cacheMap)
				m.mergeFrom(cacheMap);
			cacheMap = m;
		}
		// Set last, after the map swap. Loader and downloader results are matched against this
		// value when they arrive.
		currentFile = newFile;
	}

	/**
	 * filename must not be null, since length is called on it. Names marked not found and the
	 * current file are skipped. Otherwise the loader reads the file with MERGE_AND_DELETE set, and
	 * the LOADED handler merges the current map into the loaded one, deletes the file and marks it
	 * not found.
	 */
	public final void mergeAndDelete(String filename)
	{
		if (filename.length() > 0)
		{
			final String PREF_KEY_PREFIX = "notfound_";
			boolean notFound = false;
			if (filename.length() > 0)
			{
				SharedPreferences sp = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sp != null)
				{
					notFound = sp.getBoolean(PREF_KEY_PREFIX + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Selecting the current file again does nothing. If no file is open yet, the new file's map
	 * takes in the current entries. Otherwise, for example with current a and new b, the map is
	 * registered and saved under a, and b opens without merging. When cacheMap is null no save
	 * runs and b opens directly.
	 */
	public final void selectFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentFile))
					return;
				if (currentFile == null || currentFile.length() <= 0)
				{
					openCache(filename, true);
					return;
				}
				registerCacheMap(currentFile, cacheMap);
				saveFile(currentFile);
			}
			openCache(filename, false);
		}
	}

	/**
	 * Equal timestamps count as unchanged, so a save that started at the same millisecond as the
	 * last change clears the changed state.
	 */
	private boolean isChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. Each caller sets its own content text, so the progress bar set by the
	 * PROGRESS handler stays on the builder for later builds. The audio_cache channel it names is
	 * created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Uses the support library's ArraySet, which suits the small number of URIs that are in flight
	 * at any time.
	 */
	private void markQueued(String fromUri)
	{
		if (queuedFiles == null)
			queuedFiles = new android.support.v4.util.ArraySet<>();
		queuedFiles.add(fromUri);
	}

	final boolean isQueued(String fromUri)
	{
		return queuedFiles != null && fromUri != null && queuedFiles.contains(fromUri);
	}

	/**
	 * Plain request with no overwrite and no autoplay; returns the same result as startDownload.
	 */
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Sends ERROR with an empty file name and no message, for failures that cannot be tied to one
	 * item.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * This broadcast puts the name under the FILENAME extra, while the error broadcasts use the
	 * FILE extra.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.DELETED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true when the URI is already queued, already cached with an existing file, or handed
	 * to the downloader. Returns false when there is no map, the URI is empty, or the network
	 * check fails. For example, two calls for different URIs raise the count to 2, the first
	 * DOWNLOADED result lowers it to 1, and the second lowers it to 0, which saves the map and
	 * leaves the foreground.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isQueued(fromUri))
			return true;
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The count rises for every call that gets past the queued check. Calls that start no
		// download lower it again; otherwise only the downloader and updater results lower it.
		pendingCount++;
		// Uses the same notification id on every call, so repeated downloads update one ongoing
		// notification instead of stacking several.
		startForeground(R.id.audio_download_notification, notification);
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// overwrite only bypasses this check. A cached entry whose file is gone falls through
			// and downloads again into a newly created path.
			if (!overwrite && cacheMap.isCached(fromUri))
			{
				String filepath = cacheMap.getFilePath(fromUri);
				if ((new File(filepath)).exists())
				{
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH", filepath);
					localBroadcastManager.sendBroadcast(intent);
					pendingCount--;
					if (pendingCount <= 0)
					{
						pendingCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}
			// Without a network the request counts as failed and falls through to the decrement at
			// the end of the method.
			if (NetworkState.isAvailable())
			{
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
				(new File(cacheMap.getDirectory())).mkdirs();
				// The path is assigned before the intent is built, because TO_PATH reads it back
				// from the map.
				cacheMap.setFilePath(fromUri, cacheMap.createFilePath(fromUri));
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file that is current now. When the result
				// arrives after another file has been selected, the DOWNLOADED handler sees no
				// match and passes the result to the updater for this file.
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
				// Always false, whatever the overwrite argument was.
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.OVERWRITE", false);
				ArrayList<String> types = new ArrayList<>();
				types.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.UNACCEPTABLE_MIME_TYPES", types);
				startService(intent);
				// Recorded only after the downloader has started, so a second request for the same
				// URI returns true at the first check.
				markQueued(fromUri);
				return true;
			}
		}
		// Balances the increment above for requests that started no download.
		pendingCount--;
		if (pendingCount <= 0)
		{
			pendingCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * sets the state and releases the pending count.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheState s = cacheMap.getState(fromUri);
			if (s == CacheItem.CacheState.QUEUED || s == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Requires a map, a non-empty name, the network check and a cached item. It returns true even
	 * when the stored path is empty and nothing was done. When the file is missing, the item is
	 * marked unavailable and READY at once without a broadcast. Otherwise deletion runs in
	 * FileDeleter and its callback reports the result.
	 */
	public final boolean deleteCachedFile(final String filename)
	{
		if (cacheMap != null && filename != null && filename.length() > 0 && NetworkState.isAvailable() && cacheMap.isCached(filename))
		{
			String filepath = cacheMap.getFilePath(filename);
			if (filepath != null && filepath.length() > 0)
			{
				File f = new File(filepath);
				final String thePath = filepath;
				// Captured so the callback updates the map that held the item, even if cacheMap
				// has been swapped before deletion finishes.
				final AudioCacheMap map = cacheMap;
				if (f.exists())
				{
					FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Listener() {
						@Override
						public final void onResult(boolean success)
						{
							if (success)
							{
								map.setAvailable(filename, false);
								map.setState(filename, CacheItem.CacheState.READY);
								broadcastDeleted(filename, thePath);
							}
							else
							{
								broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, thePath));
							}
						}
					});
					fileDeleter.execute(filepath);
					return true;
				}
				else
				{
					cacheMap.setAvailable(filename, false);
					cacheMap.setState(filename, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no map, so callers need no null
	 * check.
	 */
	public final CacheItem getCacheItem(String uri)
	{
		CacheItem cacheItem;
		if (cacheMap != null)
			cacheItem = cacheMap.getItem(uri);
		else
			cacheItem = CacheItem.empty();
		return cacheItem;
	}

	public final boolean isTracked(String uri)
	{
		return cacheMap != null && cacheMap.isTracked(uri);
	}

	public final boolean isCached(String uri)
	{
		return cacheMap != null && cacheMap.isCached(uri);
	}

	/**
	 * Returns an empty string when there is no map, for example after onDestroy.
	 */
	public final String getFilePath(String uri)
	{
		String result = "";
		if (cacheMap != null)
			result = cacheMap.getFilePath(uri);
		return result;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true makes Android call onRebind, rather than onBind, when a client binds again
	 * after all had unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * localBroadcastManager is assigned first because every receiver registration below uses it.
	 * The channel uses low importance and hides the notification on the lock screen.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer has normally already built a map; this replaces a null map or the
		// shared EMPTY one.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		cacheMap.statusListener = serviceListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting the guard along with the registration means no stale name blocks the
				// first save.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first so no result arrives while the map is being released.
	 * saveIfChanged runs before cacheMap is set to null because saveFile needs the map. Listeners
	 * are detached so maps still held in the static registry no longer call back into this
	 * service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start intent must carry an action, since equals is called on it directly. Unknown
		// actions are ignored.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
			// A missing name falls back to currentFile. If both are empty, saveFile ignores the
			// request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			// With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
			// lastSaveTime.
			boolean saveOnlyIfChanged = intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ONLY_IF_CHANGED", false);
			if (!saveOnlyIfChanged || isChangedSinceSave())
				saveFile(filename);
		}
		else if (action.equals("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			loadFile(filename);
		}
		else if (action.equals("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// The system does not restart the service after killing it, so any work in flight is lost
		// until a new command arrives.
		return START_NOT_STICKY;
	}

	/**
	 * fileMatch is true when the result was tagged with the current cache file. Without that
	 * match, a result is still accepted when the current map tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String intentFilename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUDIO_CACHE_FILENAME");
			boolean fileMatch = intentFilename != null && intentFilename.equals(currentFile);
			// This is a separate if, not part of the else-if chain below. For a DOWNLOADING action
			// the DOWNLOADED test that follows simply fails.
			if ("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileMatch || cacheMap.isTracked(fromUri)))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Adding the URI here lets the later DOWNLOADED, CANCELLED or ERROR result
					// find it with isQueued.
					markQueued(fromUri);
					Intent newIntent = new Intent();
					newIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.DOWNLOADING");
					newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", fromUri);
					newIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(newIntent);
				}
			}
			if ("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileMatch || cacheMap.isTracked(fromUri)))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH");
					cacheMap.setAvailable(fromUri, true);
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}
					// Read before the URI is removed from the set; a matching file name also
					// counts as queued.
					boolean queued = fileMatch || isQueued(fromUri);
					if (queuedFiles != null)
					{
						queuedFiles.remove(fromUri);
						if (queuedFiles.isEmpty())
							queuedFiles = null;
					}
					broadcastDownloaded(fromUri, toPath);
					// Example: with pendingCount at 1, this result lowers it to 0, saves the map
					// if it changed, and removes the foreground notification.
					if (queued)
					{
						pendingCount--;
						if (pendingCount <= 0)
						{
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				else if (!fileMatch)
				{
					// the download belongs to another cache file, so let the updater record it there
					String toPath = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH");
					if (intentFilename != null && !intentFilename.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty())
					{
						Intent updateIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// All extras of the downloader result are copied, so AUTOPLAY and
						// AUTOPLAY_INTENT reach the updater and come back in its SAVED broadcast.
						if (intent != null)
							updateIntent.putExtras(intent.getExtras());

						updateIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUDIO_CACHE_FILENAME", intentFilename);
						updateIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.KEY", fromUri);
						updateIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileMatch || cacheMap.isTracked(fromUri)))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH");
					// Keeps the part after the last slash, or after the last backslash if there is
					// no slash. For example, /music/a/song.mp3 becomes song.mp3, and a path with
					// neither stays whole.
					String filename = "";
					if (toPath != null)
					{
						int slash = toPath.lastIndexOf('/');
						if (slash < 0)
							slash = toPath.lastIndexOf('\\');
						if (slash >= 0)
							filename = toPath.substring(slash + 1);
						else
							filename = toPath;
					}
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Same id as startForeground, so this replaces the foreground notification
					// with the current progress.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileMatch || cacheMap.isTracked(fromUri)))
				{
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
					// Only results counted as queued lower pendingCount, so results for URIs that
					// were never counted leave it unchanged.
					boolean queued = fileMatch || isQueued(fromUri);
					if (queued)
					{
						if (queuedFiles != null)
						{
							queuedFiles.remove(fromUri);
							if (queuedFiles.isEmpty())
								queuedFiles = null;
						}
						pendingCount--;
						if (pendingCount <= 0)
						{
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileMatch || cacheMap.isTracked(fromUri)))
				{
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
					String errmsg = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
					// Sends the downloader's message when there is one, otherwise the generic
					// error. Neither broadcast names the URI.
					if (errmsg != null && errmsg.length() > 0)
					{
						Intent newIntent = new Intent();
						newIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.ERROR");
						newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE", errmsg);
						localBroadcastManager.sendBroadcast(newIntent);
					}
					else
						broadcastError();
					boolean queued = fileMatch || isQueued(fromUri);
					if (queued)
					{
						if (queuedFiles != null)
						{
							queuedFiles.remove(fromUri);
							if (queuedFiles.isEmpty())
								queuedFiles = null;
						}
						pendingCount--;
						if (pendingCount <= 0)
						{
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores every result that does not name savingFilename. Each handled outcome clears the
	 * guard and starts any deferred nextFile load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Example: a save starts at 1000 ms, a change comes at 1500 and SAVED arrives
					// at 2000. lastSaveTime becomes 1000, which is below 1500, so the map still
					// counts as changed.
					lastSaveTime = saveStartTime;
					Intent newIntent = new Intent();
					newIntent.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.broadcast.SAVED");
					newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(newIntent);
					savingFilename = "";
					if (nextFile != null && nextFile.length() > 0)
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (nextFile != null && nextFile.length() > 0)
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (nextFile != null && nextFile.length() > 0)
					{
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles both normal loads and merge loads; the MERGE_AND_DELETE extra from mergeAndDelete
	 * tells them apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						boolean shouldDelete = false;
						// The map registered under the loaded name absorbs the current entries and
						// becomes the current map, registered under currentFile. Its stored file
						// is then deleted, marked not found and removed from the registry, so it
						// is never merged again. Nothing changes if no map is registered under
						// that name.
						if (filename.length() > 0 && !filename.equals(currentFile))
						{
							AudioCacheMap m = getCacheMap(filename);
							if (m != null)
							{
								m.mapListener = mapListener;
								m.statusListener = serviceListener;
								if (m != cacheMap && cacheMap != null)
									m.mergeFrom(cacheMap);
								cacheMap = m;
								registerCacheMap(currentFile, cacheMap);
								final File f = getFileStreamPath(filename);
								final String filepath = f.getAbsolutePath();
								if (f.exists())
								{
									FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Listener()
									{
										@Override
										public final void onResult(boolean success)
										{
											// the merged file is deleted silently
										}
									});
									fileDeleter.execute(filepath);
								}
								markNotFound(AudioCacheService.this, filename);
								if (caches != null)
									caches.remove(filename);
								shouldDelete = true;
							}
						}
						if (shouldDelete)
						{
							// Marks the merged map as changed so the next saveIfChanged writes it
							// under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A normal load is adopted only if its name is still currentFile.
						// openCache finds the map the loader registered and merges the previous
						// map's entries into it. A stale load for another name only clears the
						// guard.
						if (filename.equals(currentFile))
						{
							openCache(filename, true);
							if (filename.equals(nextFile))
								nextFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename))
							loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is marked so mergeAndDelete never asks for it
				// again. Otherwise the error is reported only for the load in flight.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without any broadcast, and the file is not
				// marked.
				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests sent by the downloader receiver. SAVED always
	 * broadcasts DOWNLOADED. Only queued URIs release the pending count, so results for URIs this
	 * instance never queued leave it unchanged.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}
					boolean queued = isQueued(fromUri);
					if (queued)
					{
						if (queuedFiles != null)
						{
							queuedFiles.remove(fromUri);
							if (queuedFiles.isEmpty())
								queuedFiles = null;
						}
						broadcastDownloaded(fromUri, toPath);
						pendingCount--;
						if (pendingCount <= 0)
						{
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean queued = isQueued(fromUri);
					if (queued)
					{
						if (queuedFiles != null)
						{
							queuedFiles.remove(fromUri);
							if (queuedFiles.isEmpty())
								queuedFiles = null;
						}
						pendingCount--;
						if (pendingCount <= 0)
						{
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean queued = isQueued(fromUri);
					if (queued)
					{
						if (queuedFiles != null)
						{
							queuedFiles.remove(fromUri);
							if (queuedFiles.isEmpty())
								queuedFiles = null;
						}
						pendingCount--;
						if (pendingCount <= 0)
						{
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
