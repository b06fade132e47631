/*
 * Hosts one radio playlist screen: it builds or loads the playlist, shows it in a RecyclerView,
 * and drives playback through a bound AudioService while following an AudioCacheService for
 * downloaded copies. A playlist built straight from resource arrays is shown at once in onCreate;
 * an expandable one is loaded or expanded by the Radio73415_PlaylistManager service, which answers
 * with local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers three receivers, and onStop undoes both, so playback state reaches the screen only
 * between those two calls. Commands go to the service as started intents and results come back as
 * STATE_CHANGED, POSITION_CHANGED and similar broadcasts. Track info opens a progress dialog whose
 * onPrepareDialog starts a lookup task; the task's callback fills the trackInfo fields and opens
 * the info dialog.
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

public class Radio73415 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Registered in onStart for the SetRingtoneService result actions and unregistered in onStop;
	 * it sorts each broadcast into a success or an error action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			boolean success, error;

			action = intent.getAction();
			success = "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!success)
			{
				error = "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies PlaylistManager answers. LOADED and EXPANDED replace the shown playlist while
	 * keeping the user's repeat and shuffle modes, NOT_LOADED falls back to expanding from
	 * resources, and an ERROR ends the refresh animation only when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();
			if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean play;
				Playlist newPlaylist;

				// Keep the service on this playlist if it has none or already plays this one
				play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Get playlist mode and repeat mode
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Both modes are read before the swap so the loaded list, which may carry its own
				// saved modes, takes the ones in effect now. Shuffle comes from getPlaylistMode,
				// which prefers the stored preference.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Set the loaded playlist as the current playlist
				newPlaylist = Radio73415_PlaylistManager.getPlaylist();
				// With no playlist held by the manager the broadcast changes nothing and the old
				// list stays on screen.
				if (newPlaylist != null)
				{
					// Hand the playlist to the audio service
					syncServicePlaylist(newPlaylist);

					// Assigned only after syncServicePlaylist, which needs `playlist` to still be
					// the old list when it compares it with the service's list.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Refresh the view
					updatePlaylistView();

					// Save the playlist
					savePlaylist();

					// The service is pointed at the list that now carries the restored modes, and
					// player type 3 is the value this screen uses in every command it sends.
					if (play)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Refreshes the title, time text and play/pause buttons from the service for
					// the new list.
					updatePlaybackUi();

					// A service paused on this playlist shows its state by blinking the time text,
					// the same cue the Paused broadcast starts.
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load is not final: the playlist is rebuilt from the resource arrays,
				// and that answer comes back as PLAYLIST_EXPANDED or as an ERROR carrying
				// ERROR_EXPANDING.
				expandPlaylist();
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean play;
				Playlist newPlaylist;

				// Determine if the new playlist should be set as the current playlist
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					// Same rule as in the LOADED branch: take over the service only when it has no
					// list or plays the one shown.
					play = true;
				}
				else
				{
					play = false;
				}

				// Get playlist mode and repeat mode
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Set the expanded playlist as the current playlist
				newPlaylist = Radio73415_PlaylistManager.getPlaylist();
				// Unlike the LOADED branch there is no savePlaylist call here, because
				// expandPlaylist already asks the manager to save after expanding.
				if (newPlaylist != null)
				{
					// Hand the playlist to the audio service
					syncServicePlaylist(newPlaylist);

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Refresh the view
					updatePlaylistView();

					if (play)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
				// always ends on this answer.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorName;
				PlaylistStatus status;

				// The extra holds the name of a PlaylistStatus constant; Enum.valueOf throws
				// IllegalArgumentException for a name that matches no constant.
				errorName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
				if (errorName != null)
				{
					status = PlaylistStatus.valueOf(errorName);
					switch (status)
					{
						// Only expansion starts the refresh animation, so only an expansion error
						// stops it; load and save errors leave the screen as it is.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
	/**
	 * Background pass that reconciles the cache records of each playlist item with the files on
	 * disk and with what the service is playing. doInBackground returns a Boolean that is true
	 * when any record was changed, and onPostExecute then redraws the list. onStop cancels it
	 * through cacheSyncTask.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be set before execute; doInBackground reads it without a null check and reaches the
		 * activity's fields from the worker thread.
		 */
		Radio73415 owner;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Set by every write to a record, so onPostExecute knows the rows need redrawing.
			boolean modified = false;
			
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				AudioItem serviceCurrent;
				boolean downloadAllowed;
				boolean playlistIsPlaying;
				
				// Queued downloads are only started while Wi-Fi is connected; the other checks run
				// on any network.
				downloadAllowed = NetworkState.isWifiConnected();
				if (owner.audioService != null)
				{
					int i, cnt;
					AudioItem current;
					CacheItem cacheItem;
					
					// The service's current item is only meaningful when it plays this same list;
					// otherwise an empty item is compared, so `same` is false for every row.
					playlistIsPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					if (playlistIsPlaying)
					{
						serviceCurrent = owner.audioService.getCurrentItem();
					}
					else
					{
						serviceCurrent = AudioItem.empty();
					}
					
					// Iterate through all items of the playlist
					cnt = owner.playlist.size();
					for (i = 0; i < cnt; ++i)
					{
						// Checked before each item so that cancel(true) from onStop ends the pass
						// early; records changed before that point keep their changes.
						if (isCancelled())
						{
							break;
						}
						
						current = owner.playlist.getItem(i);
						if (current != null)
						{
							boolean same;
							String uri;
							
							uri = current.uri;
							
							// Determine if the service is playing the same current item
							same = current.isSameAs(serviceCurrent);
							
							// Handle the current item if it is being cached
							if (owner.audioCacheService.isTracked(uri))
							{
								cacheItem = owner.audioCacheService.getCacheItem(uri);
								// A record marked available whose file is gone
								// is flipped to unavailable.
								if (cacheItem.available)
								{
									if (!owner.cachedFileExists(cacheItem.fileName))
									{
										// The file has been deleted
										owner.audioCacheService.setAvailable(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record not yet marked available becomes
									// available when its file exists; if the file is gone its
									// state drops back to NONE. Both branches count as a change.
									if (owner.cachedFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setAvailable(uri, true);
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								
								// Start queued downloads if downloading is allowed
								if (downloadAllowed && cacheItem.state == CacheItem.CacheState.QUEUED)
								{
									// Live streams and items that are not downloadable stay queued
									// even on Wi-Fi.
									if (current.isDownloadable() && !current.type.isLiveStream())
									{
										owner.audioCacheService.download(current.uri);
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
								{
									// At most the service's current item may show as playing or
									// streaming. Any other row left in one of those states, or
									// every such row when the service plays another list, is set
									// to STOPPED.
									if (!playlistIsPlaying || !same)
									{
										// The item is incorrect, fix it
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// Handle the current item if it is playing
							if (playlistIsPlaying && same)
							{
								// Writes the live state of the item the service is on: STREAMING
								// or PLAYING while playing, PAUSED while paused; a stopped service
								// leaves the record alone. These writes mark a change even if the
								// state was already the same, so a playing item makes each pass
								// redraw the list.
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound service no item can be playing, so only the file checks run
					// here; play states and queued downloads are not touched.
					int i, cnt;
					AudioItem current;
					CacheItem cacheItem;
					
					// The service isn't available so no item can be playing
					
					// Iterate through all items of the playlist
					cnt = owner.playlist.size();
					for (i = 0; i < cnt; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						
						current = owner.playlist.getItem(i);
						if (current != null)
						{
							String uri;
							
							uri = current.uri;
							
							// Handle the current item if it is being cached
							if (owner.audioCacheService.isTracked(uri))
							{
								cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.available)
								{
									if (!owner.cachedFileExists(cacheItem.fileName))
									{
										// The file has been deleted
										owner.audioCacheService.setAvailable(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (owner.cachedFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setAvailable(uri, true);
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
			}
			
			// Indicate whether there were any changes or not
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			// The argument is always the Boolean built by doInBackground.
			Boolean isModified = (Boolean)obj;
			
			// Redraws only when the pass finished, changed something and the list view exists.
			if (!isCancelled() && isModified && owner.recycler != null)
			{
				RecyclerView.Adapter adapter;

				adapter = owner.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Turns service broadcasts into title, time, seek bar and button updates. Every broadcast is
	 * ignored unless the service is playing the playlist shown here, so a second screen's playback
	 * never changes this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			
			action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				return;
			}
			
			if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString;
				AudioService.PlaybackState state;
				
				stateString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
				intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
				state = AudioService.PlaybackState.valueOf(stateString);
				
				switch (state)
				{
					// A new track is loading: take the title from the service, show the pause
					// button, end any pause blink with the time visible, and reset progress to
					// 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (progressBlinker != null)
						{
							if (timeCurrentView != null)
							{
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The seek bar is looked up again here because onStop clears the cached
					// reference. A shown title is cleared, but the no_track text is left in place.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (progressBlinker != null)
						{
							if (timeCurrentView != null)
							{
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// updatePlaybackUi restarts the one-second progress updates that stop when
					// playback stops.
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						if (progressBlinker != null)
						{
							if (timeCurrentView != null)
							{
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused is the only state that leaves the blink running; every other state
					// stops it.
					case Paused:
						updateControls(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					default:
						break;
				}
				// Each handled state change redraws all rows, which read playback and cache state
				// through the adapter.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position comes from the SEEK_POSITION extra (0 if missing); without a seek bar
				// only the time text changes.
				if (seekBar != null)
				{
					int position;
					
					position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int offset;
					
					offset = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(offset));
				}
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText;
				
				nowPlayingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. Non-empty text arriving while the service
				// is stopped blanks a shown title instead of replacing it, matching the Stopped
				// branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title; a broadcast without a message
				// changes nothing.
				String message;
				
				message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
				if (message != null)
				{
				 	setTrackTitle(message);
				}
			}
		}		
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Posted from onPrepareDialog when the progress dialog opens with no pending item, so the
	 * dialog closes and a toast explains that there is nothing to look up.
	 */
	private class NoTrackRunnable implements Runnable
	{
		Radio73415 parent;

		NoTrackRunnable(Radio73415 parent)
		{
			this.parent = parent;
		}

		@Override
		public void run()
		{
			// Hide the progress dialog and report that there is no track
			parent.removeDialog(ID_TASK_PROGRESS);
			Toast.makeText(parent, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posted when an asset's file descriptor cannot be opened; it shows the info dialog with only
	 * the item's own fields.
	 */
	private class TrackInfoFallbackRunnable implements Runnable
	{
		AudioItem item;
		Radio73415 parent;
		
		TrackInfoFallbackRunnable(Radio73415 parent, AudioItem item)
		{
			this.parent = parent;
			this.item = item;
		}

		@Override
		public void run()
		{
			// Show the basic details of the track
			parent.showTrackInfo(item, null);
		}
	}
	/**
	 * Receives the status of a live stream for the item chosen from the context menu and hands it
	 * to showTrackInfo, which posts the dialog work to uiHandler.
	 */
	static class StreamTrackInfoCallback implements TrackInfoTask.Callback
	{
		Radio73415 parent;
		AudioItem item;
		
		StreamTrackInfoCallback(Radio73415 parent, AudioItem item)
		{
			this.parent = parent;
			this.item = item;
		}

		@Override
		public void showTrackInfo(AudioItem audioItem, StreamStatus info)
		{
			// Don't query the status of this stream again if it failed
			if (info == null)
			{
				parent.lastBadHtml = item.uri;
			}
			// A null status shows only the item's title and description, and the stream's uri is
			// now remembered so onPrepareDialog shows the short form next time without a new
			// query.
			parent.showTrackInfo(item, info);
		}

		@Override
		public void trackInfoNotAvailable(AudioItem audioItem)
		{
			// A status that can't be read is a null status above.
			showTrackInfo(audioItem, null);
		}
	}
	/**
	 * Receives the tags read from an asset or a remote file and turns them into the fields the
	 * info dialog shows, then opens that dialog.
	 */
	static class FileTrackInfoCallback implements TrackInfoCallback
	{
		Radio73415 parent;
		AudioItem item;
		
		FileTrackInfoCallback(Radio73415 parent, AudioItem item)
		{
			this.parent = parent;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			// Tags that can't be read (a null info) count as missing tags.
			String title = info != null ? info.title : null;
			String album = info != null ? info.album : null;
			String artist = info != null ? info.artist : null;
			String year = info != null ? info.year : null;
			// The request is over, so it is cleared before the progress dialog is removed;
			// onSaveInstanceState then stops saving it and the progress dialog's cancel listener
			// finds no task to cancel.
			parent.trackInfoTask = null;
			parent.pendingTrackInfoItem = null;
			parent.removeDialog(ID_TASK_PROGRESS);

			// A missing or empty title tag falls back to the item title; for example a tag title
			// of "" and an item titled "Song" gives "Song".
			parent.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
			parent.trackInfoAlbum = album;
			parent.trackInfoArtist = artist;
			parent.trackInfoYear = year;
			// Empty, so onPrepareDialog hides the stream status section for files.
			parent.trackInfoShoutcast = "";
			parent.trackInfoDescription = item.description;

			parent.trackInfoScrollY = 0;
			parent.showingTrackInfo = true;
			// showDialog reuses the dialog once it has been created, and onPrepareDialog refills
			// its views from these fields on every show.
			parent.showDialog(ID_DLG_TRACK_INFO);
		}
	}
	/**
	 * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	static final int ID_DLG_TRACK_INFO = 2;
	static final int ID_TASK_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; kept apart from codes 1 to 3, which are
	 * the sound types passed to requestPermissions.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; sent as the maximum age of the saved playlist
	 * file when loading.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this screen through isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Item whose info is being looked up. Set before the progress dialog opens, saved in the
	 * instance state while the lookup runs, and cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status lookup gave no status; isNewHtml compares against it.
	 * Volatile so writes from other threads are seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 until onCreate fills in the default station, whose name is the last fallback for shared
	 * text.
	 */
	int stationId = -1;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and row index of a sound request
	 * waiting on a permission dialog or the settings screen; -1 in both means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors, which onCreate calls before any control is tinted.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;

	private int toolbarColor;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true as bindService is
	 * called. Together they stop onStart or playTrack from binding twice and let onStop unbind in
	 * either state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Asks for track 0 to be played once both the service and the playlist are ready; onCreate
	 * clears it and both ready paths reset it after use.
	 */
	private boolean playPending;
	/**
	 * True while the track info dialog is open; saved across recreation and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;
	/**
	 * progressWhenReady records that the refresh animation was asked for before the menu existed;
	 * refreshNeeded keeps the refresh item in the menu; playlistExpandable means the playlist
	 * comes through the manager service. All three are saved in the instance state.
	 */
	private boolean progressWhenReady;
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private boolean configRetained;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;
	private boolean cacheBound;
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, the main thread, so posts from task
	 * callbacks run there.
	 */
	private final Handler uiHandler = new Handler();

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	private View trackInfoView;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Mirror of the track title text, kept even when the view is missing so it survives recreation
	 * through the instance state.
	 */
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioCacheService audioCacheService;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra; played once the service and
	 * playlist are both ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private CacheLoader cacheConnection;
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	private int displayRotation = -1;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheServiceConnection;
	private BlinkTimer progressBlinker;
	/**
	 * Refreshes the position once and posts itself again after 1000 ms while the service plays, so
	 * only one chain should run; updatePlaybackUi removes a pending run before starting a new one.
	 */
	private Runnable progressRunnable;

	/**
	 * Only builds the connections and runnables; views are found later, because the layout is not
	 * set until onCreate.
	 */
	public Radio73415()
	{
		playerConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				ServiceBinder binder;
				
				binder = (ServiceBinder)service;
				// The service comes from a reference held in the binder; get() may give null, and
				// the steps below check audioService before use.
				audioService = (AudioService)binder.serviceReference.get();
				serviceBound = true;
				
				updatePlaybackUi();
				if (audioService != null && isPlayingPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
				
				// Reconciles the two lists: if the service already plays a non-empty list equal to
				// the shown one, its instance is adopted so both share current index and state; if
				// it has none or an empty one it gets the shown list with autoplay off; a
				// different list is left playing.
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist;
					
					servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSameAs(servicePlaylist))
						{
							PlaylistAdapter adapter;

							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							adapter = (PlaylistAdapter)recycler.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						// Set the current playlist on the audio service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// A track requested by the launching intent wins over playPending; both
					// requests are cleared once one is played.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playPending = false;
					}
					else if (playPending)
					{
						playTrack(0);
						playPending = false;
					}

				}
			}
		
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared; audioService keeps its old reference until onDestroy.
				serviceBound = false;
			}
		};
		
		cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				ServiceBinder binder;

				binder = (ServiceBinder)service;
				audioCacheService = (AudioCacheService)binder.serviceReference.get();
				cacheBound = true;
				
				// Points the cache service at the shared cache file, then passes it this screen's
				// own cache file to mergeAndDelete.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Radio73415_cache.dat");
			}
			
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				// Cleared together with the flag so the dropped connection is not reused.
				cacheConnection = null;
			}			
		};
		
		// Each tick shows or hides the time text and flips blinkVisible, which holds the state the
		// next tick applies.
		progressBlinker = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeCurrentView != null)
				{
					if (blinkVisible)
					{
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else
					{
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		
		// A position of -1 means the service has none; the seek bar still takes -1 and the time
		// shows 0:00. The runnable reposts through whichever view exists, the seek bar first, and
		// stops once the service is no longer playing.
		progressRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position;
						
						position = audioService.getPosition();
						if (position != -1)
						{
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					}
					else
					{
						int position;
						
						position = audioService.getPosition();
						if (position != -1)
						{
							setTimeText(TimeFormatter.format(position));
						}
						else
						{
							setTimeText("0:00");
						}
						if (audioService.isPlaying())
						{
							timeCurrentView.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for an item. For title "Song", album empty, artist "Band" and year
	 * "1999" the text is "Song (Band, 1999)", then a space and the uri for an item that is not an
	 * asset, and finally the whole text goes into the listening_to string. With no title only the
	 * uri is used.
	 */
	private String buildNowPlayingText(AudioItem selected)
	{
		String nowPlayingText = "";
		
		if (selected != null)
		{
			String title;
			
			title = selected.title;
			if (title != null && title.length() > 0)
			{
				String album;
				String artist;
				String year;
				boolean hasAlbum, hasArtist, hasYear;
				
				album = selected.album;
				artist = selected.artist;
				year = selected.year;
				
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}
				nowPlayingText = title;
				// Only items outside the app's assets get their uri appended.
				if (!selected.isAsset())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += selected.uri;
				}
			}
			else
			{
				String uri;
				
				uri = selected.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = selected.uri;
				}
			}
		}
		// The text is wrapped in the listening_to string. An empty text is returned as is.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Sets a playlist item as ringtone (1), notification sound (2) or alarm (3) once storage write
	 * permission is held. The pending fields are stored first so that the permission result, which
	 * arrives later in onRequestPermissionsResult, knows which item and type to use. With
	 * permission already granted it acts at once and clears them.
	 */
	private void saveSoundWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message;

				// Show an explanation for why permissions are needed
				message = getString(R.string.file_save_permission_request);
				// OK requests the permission with the stored code; Cancel, any other button or
				// dismissing the dialog drops the pending request.
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio73415.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Any code other than 1 to 3 does nothing, but the pending fields are still cleared.
			switch (requestCode)
			{
				case 1:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager service to read the saved playlist file, refusing one older than maxAge;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent;

		intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.action.LOAD", null, this, Radio73415_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73415_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream and opens the info dialog. The request is cleared at
	 * once; the view work is posted to uiHandler so callers on any thread can use it. With a
	 * status, a song title of "Tune" on station "Radio" gives "Radio", a blank line, then "Tune",
	 * and the stream section lists online state, current and unique listeners, peak, maximum and
	 * bitrate.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					String shoutcastText;
					String temp;

					removeDialog(ID_TASK_PROGRESS);
					// StreamStatus.empty() is compared by reference. The empty instance and null
					// both show only the item title.
					if (info == null || info == StreamStatus.empty())
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					else
					{
						String lineSeparator;
						StringBuilder builder;

						lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							temp = item.title + lineSeparator;
							temp += lineSeparator;
							temp += info.getSongTitle();
							trackInfoTitle = temp;
						}
						else
						{
							trackInfoTitle = item.title;
						}
						builder = new StringBuilder();
						shoutcastText = builder.append(getString(info.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).toString();

						shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastText += lineSeparator;
						shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Stream items carry no tags, so artist, album and year are emptied and their
					// sections hide.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ID_DLG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: clears the task and its item so the finished request is neither saved
	 * in the instance state nor cancelled by the progress dialog.
	 */
	void endTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New track info starts at the top of the dialog's scroll view.
	 */
	void applyTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Applies a shuffle mode to the shown list and to the service's list (which may be the same
	 * object), and stores it under PLAYLIST_MODE so getPlaylistMode and later builds start with
	 * it. commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		Playlist servicePlaylist;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (playlist != null)
		{
			// Set the shuffle mode on the playlist
			playlist.shuffleMode = mode;
		}

		// Set the shuffle mode on the service playlist
		servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// Set the default playlist mode for the next play
		prefs = getAudioPrefs();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The service gets the mode through its own setter; the mode is also stored under REPEAT_MODE
	 * in the audio preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		prefs = getAudioPrefs();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons; callers switch on `which` to tell OK from Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Show a confirmation dialog
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * The pause button shows only while playing this playlist; in every other case the play button
	 * shows. The buttons are looked up lazily because the controls come from a stub.
	 */
	private void updateControls(boolean playing)
	{
		boolean enable;
		
		enable = playing && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play); 
		}
		if (playButton != null)
		{
			if (enable)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause); 
		}
		if (pauseButton != null)
		{
			if (enable)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False with no cache service or an empty name; otherwise checks the file at the path the
	 * cache service gives for that name.
	 */
	private boolean cachedFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * True for any non-null uri other than the last stream whose status lookup failed.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then on OK opens the system screen that grants writing system
	 * settings to this package. The result returns in onActivityResult with
	 * REQUEST_MANAGE_WRITE_SETTINGS, which goes on to the storage permission step.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex)
	{
		String message;

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		// Show a confirmation dialog
		message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				Intent intent;

				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio")); 
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so quick repeated changes replace the shown text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message)
	{
	    if (message != null && message.length() > 0)
		{
		   if (toast == null)
		   {
		   		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		   }
		   if (toast != null)
		   {
		      toast.setText(message);
		      toast.show();
		   }
		}
	}  
	/**
	 * Tints the control buttons and colours the title and time text. A color of -1 takes the text
	 * color of the toolbar theme; if no toolbar theme is set, themeColor keeps its earlier value.
	 * The accent color is derived from themeColor whenever the toolbar theme exists.
	 */
	private void applyThemeColors(int color)
	{
		ImageView imageView;
		TextView textView;
		int themeRes;

		if (color == -1)
		{
			// Use the control color of the toolbar theme
			themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}
		accentColor = themeColor;
		themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
		}

		imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		imageView = findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony present for a ringtone. Only then is the item and its playlist folder
	 * sent to SetRingtoneService, whose result comes back to SetRingtoneReceiver. Each failed
	 * check ends in its own toast.
	 */
	private void setItemAsSound(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// getSoundTypeName throws for any other type; the callers in this screen
						// pass only the three RingtoneManager constants.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if  (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Looked up lazily and again after onStop, which does not clear this view.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			   timeCurrentView.setText(text);
		}	
	}

	/**
	 * Makes the row the playlist's current index, then asks the service to play it with the
	 * TRACK_INDEX extra. Nothing is sent when the adapter has no item there or the service is not
	 * bound yet.
	 */
	private void playTrack(int position)
	{
		Intent serviceIntent;
		PlaylistAdapter adapter;
		AudioItem item;
		
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		adapter = (PlaylistAdapter)recycler.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}
		else
		{
			item = null;
		}
		
		if (item != null && audioService != null)
		{
			// Set this playlist on the audio service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start the main audio service
			serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Clearing the view makes updatePlaybackUi, which sets the title only when this is
			// null, take the new title from the service.
			trackTitleView = null;
			
			// Bind the activity to the audio service if it is not already bound
			if (!serviceBound)
			{
				serviceBinding = true;
				// The play intent also serves as the bind intent; the service then answers through
				// playerConnection, which reconciles the playlist again.
				bindService(serviceIntent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored before the view lookup so the title survives recreation even when the
	 * view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int stringId;
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventKey()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays. An empty playlist with this
	 * screen's name, automatic source, stored shuffle, repeat OFF and the class name as id is
	 * handed to the manager statically; the service fills it from the track arrays and saves it.
	 * The answer arrives as PLAYLIST_EXPANDED or an ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		Playlist.PlaylistExpander builder;
		
		intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio73415_PlaylistManager.class);

		builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio73415/radio_playlist_395821_432666_73415";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio73415_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73415_track_files);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73415_track_titles);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73415_track_descriptions);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73415_track_types);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73415_playlist.json");
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row saved by savePlaybackState. A pending autoplay runs only when the service is
	 * stopped, or paused on another list, so running playback is not cut off; the request is
	 * cleared either way.
	 */
	private void updatePlaylistView()
	{
		SharedPreferences prefs;
		int listIndex;

		if (recycler == null)
		{
			return;
		}
		
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73415));
		}
		else
		{
			PlaylistAdapter adapter;

			adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist;

				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playPending = false;
			}
			else if (playPending)
			{
				boolean samePlaylist;

				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				playPending = false;
			}
		}
	}

	private SharedPreferences getAudioPrefs()
	{
		 return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of preference: the stored PLAYLIST_MODE, the shown playlist's mode, the service's
	 * mode, then SEQUENTIAL. An empty store therefore follows the current list. A stored name that
	 * matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode;
		SharedPreferences prefs;
		String name;
		
		mode = null;
		prefs = getAudioPrefs();
		name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (name != null)
		{
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
	 * and current index of the playlist. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int listIndex;

		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the one shown here.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && 
			   playlist != null &&
			   playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From Android 6.0 (API 23) writing system settings needs a separate grant; earlier versions
	 * have it with the manifest permission, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager;
		
		manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] array;
		
		array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio73415_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected void setContentView()
	{
		 setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();
    	
        // Tell the ad manager to load the ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Order matters: the controls stub is inflated before the buttons are found, the recycler gets
	 * its layout manager before any playlist is shown, and saved state is read before choosing how
	 * to get the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Display display;
		boolean trackInfoActive;
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio73415_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				// Couldn't inflate the resource for some reason, make it disappear
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Default station title used when sharing
		if (stationId == -1)
		{
			stationId = StationNames.getDefaultStationId(this);
		}
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// An unfinished lookup counts as an active info dialog when choosing the playlist load
			// age below.
			if (pendingTrackInfoItem != null)
			{
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}
		Intent intent = getIntent();
		// Autoplay is taken only on a fresh start, so recreation after a rotation does not play
		// the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playPending = false;

		// With the manager idle, an expandable playlist is loaded from its saved file, normally
		// with the one-day limit and with 0 when the info dialog was active; a plain one is built
		// straight from the resource arrays and shown.
		if (!Radio73415_PlaylistManager.isRunning(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio73415_track_types, R.array.Radio73415_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio73415/radio_playlist_395821_432666_73415";
				builder = builder.addTracks(this
					, R.array.Radio73415_track_files
					, R.array.Radio73415_track_titles
					, R.array.Radio73415_track_descriptions
					, R.array.Radio73415_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		}
		else
		{
			// With the manager busy, its answer arrives by broadcast after onStart registers the
			// receiver; the flags are only recomputed on a fresh start because saved state
			// restores them otherwise.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio73415_track_types, R.array.Radio73415_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Show the refresh animation while the playlist is being expanded
			if (Radio73415_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the default ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);	
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll. The progress dialog cannot time out; cancelling it
	 * cancels the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		
		dlg = null;
		switch (id)
		{
		case ID_DLG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null /* no parent */);
			dlg = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		case ID_TASK_PROGRESS:
			// Create a progress dialog with no timeout
			ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(ID_TASK_PROGRESS);
					}
				}
			});
			dlg = progressDialog;
			break;
			
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	/**
	 * The share action always sits in the toolbar when sharing is allowed. The refresh item stays
	 * only when the playlist can be refreshed, and an animation asked for before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;
		
		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Always show the share action
		if (shareMenuAllowed)
		{
			MenuItem m;
			
			m = menu.findItem(R.id.share);
			if (m != null)
			{
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
			}
			if (m != null)
			{
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				m.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Menu commands go through the same helpers as the on-screen controls; anything not marked
	 * handled is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id;
		boolean handled;
		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode repeatMode;

		handled = false;
		id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(playlistMode, null);
				break;
			case R.id.shuffle_mode_on:
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(playlistMode, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Saving first keeps the scroll row, which updatePlaylistView restores once the
			// expanded list arrives.
			case R.id.refresh:
			{
				// Remember the scroll index so that it can be restored after
				// expanding the playlist
				savePlaybackState();

				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent;
					
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Share text prefers the service's now-playing text plus the current item's uri, then
			// the playlist's current item, and finally the station name.
			case R.id.share:
			{
				String shareThis;
				Intent shareIntent;

				shareThis = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title;
					
					title = audioService.getNowPlayingText();
					boolean titleSet = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));
					if (titleSet)
					{
						shareThis = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null && !audioItem.isAsset())
					{
						if (shareThis.length() > 0)
						{
							shareThis += " ";
						}
						shareThis += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareThis = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (shareThis.length() == 0)
				{
					shareThis = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareThis);

				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		
		if(!handled )
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Play pushes the shown playlist to the service and plays its current index. Previous and next
	 * go through the service when it plays this list; otherwise only the list's cursor moves and
	 * the rows redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			Intent intent;
			
			if (audioService != null)
			{
				// Set this playlist on the audio service
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null)
				{
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", playlist.getCurrentIndex());
				}
				else
				{
					intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", 0);
				}
				intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent;
				
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent;
				
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			Intent intent;
			
			if (isPlayingPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				RecyclerView.Adapter adapter;
				
				if (playlist != null)
				{
					playlist.previous();				
					adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			Intent intent;
			
			if (isPlayingPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));					
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode;

			mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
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
	 * Negative indices from the adapter are ignored; any other row starts playing.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
		
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * The group id picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the row index, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
		{
			return;
		}

		if (!playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item;
		
		item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{			
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Decodes the group id into an action for the row held in the item id. Group -1 rows and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int playlistIndex;
		int groupId;
		Intent intent;
		
		playlistIndex = item.getItemId();
		if (playlistIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		AudioItem selected;

		groupId = item.getGroupId();
		switch (groupId)
		{
			// Writing system settings is checked first; the storage permission step follows only
			// once that grant exists.
			case 1:
				// Ringtone
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						saveSoundWithPermission(1, playlistIndex);
						return true;
					}
					else
					{
						requestWriteSettings(1, playlistIndex);
						return true;
					}
				}
				break;
				
			case 2:
				// Notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						saveSoundWithPermission(2, playlistIndex);
						return true;
					}
					else
					{
						requestWriteSettings(2, playlistIndex);
						return true;
					}
				}
				break;
			case 3:
				// Alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						saveSoundWithPermission(3, playlistIndex);
						return true;
					}
					else
					{
						requestWriteSettings(3, playlistIndex);
						return true;
					}
				}
				break;
			case 4:
				// Share
				if (shareAllowed)
				{
					intent = null;
					
					if (playlist != null)
					{
						String shareThis;

						selected = playlist.getItem(playlistIndex);
						if (selected != null)
						{
							shareThis = buildNowPlayingText(selected);
							if (shareThis.length() == 0)
							{
								shareThis = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareThis);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			// The lookup itself starts in onPrepareDialog when the progress dialog opens, reading
			// pendingTrackInfoItem.
			case 6:
				// Track info
				if (playlist != null)
				{
					selected = playlist.getItem(playlistIndex);
					if (selected != null)
					{
						selected.type.isLiveStream();
						pendingTrackInfoItem = selected;
						showDialog(ID_TASK_PROGRESS);
					}
				}
				break;
			case 11:
				// Download and play
				if (playlist != null)
				{
					selected = playlist.getItem(playlistIndex);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
					{
						int notificationRequestCode;
						Playlist current;
						String name;
						Intent loadIntent;
						PendingIntent playIntent;
						
						// Separate request codes for the two PendingIntents keep the system from
						// treating them as one and replacing the earlier one.
						notificationRequestCode = IdGenerator.next();
						current = playlist;
						name = selected.title;

						// The play intent carries everything the service needs to play this row
						// after the download, including a PendingIntent that reloads the saved
						// playlist file.
						intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", playlistIndex);
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);

						if (current != null)
						{
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", current.id);
						}

						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73415_PlaylistManager.getPrefix());

						if (name != null && !name.isEmpty())
						{
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", name);
						}

						loadIntent = Radio73415_PlaylistManager.createLoadIntent(this, "Radio73415_playlist.json");
						intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						playIntent = PendingIntent.getService(this, notificationRequestCode, intent, 0);
						if (playIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selected.uri, false, true, playIntent);
							}
							else
							{
								intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", selected.uri);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventKey();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case 12:
				// Download now
				if (playlist != null)
				{
					selected = playlist.getItem(playlistIndex);
					if (selected != null)
					{
						if (selected.isDownloadable() && !selected.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selected.uri);
							}
							else
							{
								intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", selected.uri);
								intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null)
				{
					selected = playlist.getItem(playlistIndex);
					if (selected != null)
					{
						audioCacheService.cancelDownload(selected.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Play
				playTrack(playlistIndex);
				getEventKey();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause
				if (audioService != null && playlist != null)
				{
					// Pause, stop and reset act only when the row is the current item of the list
					// the service is playing.
					boolean audioServiceIsPlaying;

					audioServiceIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
					if (audioServiceIsPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null)
				{
					boolean audioServiceIsPlaying;

					audioServiceIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
					if (audioServiceIsPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 18:
				// Reset the playback position
				if (audioService != null && playlist != null)
				{
					boolean audioServiceIsPlaying;
					boolean reset = false;

					// For the current item playback is stopped before its saved progress is
					// zeroed; any other row only gets its progress zeroed, which needs the cache
					// service.
					audioServiceIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
					if (audioServiceIsPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
						reset = true;
					}

					if (reset)
					{
						// Force the item to redraw
						RecyclerView.Adapter adapter;

						adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete the cached file
				if (playlist != null)
				{
					selected = playlist.getItem(playlistIndex);
					if (selected != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selected.uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", selected.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * -1 means no primary color; the buttons are still re-tinted with the secondary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		LinearLayout controls;
		
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			// Update the background of the control buttons
			controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds,
	 * unregisters all three receivers, forgets cached views and stops the animations. onStart
	 * restores the binding and receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Radio73415_PlaylistManager.isBusy(this))
		{
			savePlaylist();
		}
		
		// Stop the background cache task if it is running
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// The blink and the progress updates restart from onServiceConnected after the next bind.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The info dialog's scroll offset is read from its live view so the restored dialog opens at
	 * the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		View scrollView;
		
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Binding uses the START action with player type 3; the receivers are registered here so
	 * broadcasts arrive only between onStart and onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			Intent intent;
			
			serviceBinding = true;
			intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null)
		{
			IntentFilter filter;
			
			filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter;
			
			filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter;
			
			filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume(); 
	}	

	/**
	 * Saves the scroll row and playlist position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * On return, an expanded status triggers a fresh expansion and a saved status a load with the
	 * one-day limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			PlaylistStatus status;
			
			AdManager.reset();
			status = Radio73415_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}	

	/**
	 * Cancels a running lookup so its callback does not reach a destroyed screen.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		// Allow the service to be garbage collected even if
		// the system hasn't cleared all references yet
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Before the info dialog shows, each section (artist, album, year, stream status, description)
	 * is shown or hidden by whether its field has text. Before the progress dialog shows, a lookup
	 * is chosen: a stream query for a live stream not yet failed, the short form for one that
	 * failed, an asset task for an asset, or a URL task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		
		if (id == ID_DLG_TRACK_INFO)
		{
			View layout;
			
			if (showingTrackInfo)
			{
				layout = trackInfoView;
				if (layout != null)
				{
				 	TextView textView;

					textView = layout.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							textView.setText(trackInfoTitle);
						}
					}

					View heading;
					View separator;

					// Hide the artist title, separator, and text if there isn't any artist information
					heading = layout.findViewById(R.id.artist_heading);
					separator = layout.findViewById(R.id.artist_line);
					textView = layout.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = layout.findViewById(R.id.album_heading);
					separator = layout.findViewById(R.id.album_line);
					textView = layout.findViewById(R.id.album_text);

					// Hide the album title, separator, and text if there isn't any album information
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = layout.findViewById(R.id.year_heading);
					separator = layout.findViewById(R.id.year_line);
					textView = layout.findViewById(R.id.year_text);

					// Hide the year title, separator, and text if there isn't any year information
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = layout.findViewById(R.id.shoutcast_heading);
					separator = layout.findViewById(R.id.shoutcast_line);
					textView = layout.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Show the description and restore the scroll position
					heading = layout.findViewById(R.id.description_heading);
					separator = layout.findViewById(R.id.description_line);
					textView = layout.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = layout.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the layout has measured the new
								// text.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == ID_TASK_PROGRESS)
		{
			AudioItem item;
			
			item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						StreamTrackInfoCallback callback;
						StreamMetadataTask infoTask;

						pendingTrackInfoItem = item;
						callback = new StreamTrackInfoCallback(this, item);
						infoTask = new StreamMetadataTask(item, callback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{item.uri});
						return;
					}
					// A stream whose last query failed gets the short form at once, without a new
					// task.
					showTrackInfo(item, StreamStatus.empty());
				}
				else
				{
					FileTrackInfoCallback callback;
					
					pendingTrackInfoItem = item;
					callback = new FileTrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask infoTask;
						
						infoTask = new AssetInfoTask(callback);
						trackInfoTask = infoTask;
						try
						{
							String uri;
							String folder;
							
							uri = item.uri;
							folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset path; folder "music" and uri
							// "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						}
						catch (IOException exception)
						{
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					}
					else
					{
						UrlMetadataTask infoTask;

						infoTask = new UrlMetadataTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if (uiHandler != null)
				{
					uiHandler.post(new NoTrackRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Codes 1 to 3 are the sound types requested by saveSoundWithPermission. The first result
	 * decides; after any result the pending request is cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
		    }
			break;
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
		    }
			break;
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
		    }
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Returning from the write-settings screen continues the stored request only if the grant was
	 * given; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
					{
						saveSoundWithPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Also clears progressWhenReady so a later onCreateOptionsMenu does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * progressWhenReady is saved in the instance state, so a request made before the menu exists
	 * survives recreation.
	 */
	private void startRefreshAnimation()
	{
		// Start the refresh animation now if the menu has been created, otherwise
		// it is started in onCreateOptionsMenu().
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Acts only when the service plays this playlist. The title is taken from the service only
	 * when no title view is cached, which playTrack and onStop arrange. The progress chain is
	 * removed before being posted again so two chains never run at once.
	 */
	void updatePlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through a static setter before the service starts; the
	 * answer is a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent;
		
		intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73415.PlaylistManager.action.SAVE", null, this, Radio73415_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73415_playlist.json");
		Radio73415_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service without losing its place. When the
	 * service's list differs from the one shown but equals the new one, the service's current item
	 * is found in the new list by item, then by uri, and made current; for example an item at
	 * index 2 of the old list that sits at 5 in the new one makes 5 current. A service list that
	 * equals neither is left playing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist;

			// See if a playlist is playing
			oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.ensureInitialized();

				// Both callers run this before assigning newPlaylist to `playlist`, so here
				// `playlist` is still the list shown until now.
				if (!oldPlaylist.matches(playlist))
				{
					int currentIndex;

					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						// The service plays some other list, so it keeps that list and is not
						// given the new one.
						return;
					}

					// Try to preserve the currently playing item in the playlist
					currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem;

						currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Preserve the current playback state
				newPlaylist.playerState = audioService.getState();
			}
			// Reached with no list on the service, or with one that matches the shown list or
			// equals the new one; player type 3 matches every other command from this screen.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
}
