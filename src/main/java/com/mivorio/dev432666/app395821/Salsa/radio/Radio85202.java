/*
 * Runs the playlist screen of one radio station and keeps it in step with a bound audio service
 * and with a playlist manager service. onStart binds the audio service and registers three local
 * broadcast receivers, and onStop undoes both and saves the playlist. A playlist is either built
 * at once from string-array resources or requested from the manager service, which answers with
 * broadcasts. Each broadcast answer replaces the shared playlist field and is handed on to the
 * audio service. Taps, menu items and context-menu groups become intents to the audio, ringtone or
 * cache services. Playback broadcasts drive the play and pause buttons, the seek bar, the time
 * text and the blinking shown while paused, but only while the service plays this screen's
 * playlist.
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
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for the playlist adapter, so row taps and long presses arrive at onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio85202 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultFlag = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * about the "material" parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarSwatch;
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
   * leaves it set, so most callers test it for null and many also check isPlayingThisPlaylist.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared by cacheServiceConnection.
   */
  private boolean cacheServiceBound;
  /**
   * Used directly when set; the download, delete and cache-sync paths fall back to sending intents
   * to AudioCacheService when it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop, so a sync never runs past the time this screen is visible.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog; it is read from the view in onSaveInstanceState and
   * reapplied by onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * This field and the five after it hold the text shown in dialog 2. They are saved and restored
   * through the bundle, so the dialog can be rebuilt after the activity is recreated.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // Item whose track info is being retrieved and the task retrieving it
  AudioItem trackInfoItem;
  /**
   * Running lookup for trackInfoItem; the progress dialog cancels it, and onDestroy cancels it
   * too.
   */
  TrackInfoTask metadataTask;
  // Stream whose metadata could not be read last time
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the manager service rather than straight from resources.
   * Saved in the bundle, and it gates the playlist save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first chance to play, either a service connection or showPlaylist, starts track
   * 0 and then clears the flag. onCreate sets it to false.
   */
  private boolean autoPlayFirst;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu replays it.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be shown; both of its dismiss paths clear it, and
   * onSaveInstanceState stores it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoader cacheHelper;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate picks the default station; the share actions use its name when no track text
   * is available.
   */
  int stationIndex = -1;
  // Ringtone request waiting for a permission
  private int pendingRequestType = -1;
  /**
   * Track index for pendingRequestType; -1 when no request is waiting. Both are reset after each
   * grant, denial or cancel.
   */
  private int pendingItemIndex = -1;
  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * Reused for every message, so a new text replaces the toast on screen instead of queueing
   * another one.
   */
  private Toast toast = null;
  /**
   * Starting value only; applyControlColor replaces it once onCreate runs.
   */
  private int controlColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Tracks the audio service binding. bindingService stops a second bindService call while one is
   * pending, and onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindingService = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * Toggled by every blinker tick, so the time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from lookup callbacks run on
   * the UI thread, where dialogs may be shown.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index passed as the "AutoPlayTrack" extra on a fresh start; it is used once, on service
   * connection or in showPlaylist, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder holds a reference to the service, so get() can give null; the following steps
      // check audioService before use.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updateControls();
      // A service that is already paused on this playlist makes the time text blink at once,
      // matching what the PAUSED broadcast would do.
      if((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        startBlinking();
      }
      if((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that isSameAs this one replaces the local object, so the
        // screen and the service share one instance with its current index and state. An empty or
        // absent service playlist receives this screen's list instead. A different non-empty list
        // is left playing untouched.
        if((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if(playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // A requested track wins over autoPlayFirst, and both flags are cleared, so auto play
        // happens at most once per request.
        if(autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
          return;
        }
        if(autoPlayFirst)
        {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Selects the shared cache file and folds this screen's own cache file into it, so cached
      // items from both are tracked together.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio85202_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The cache service reference itself is kept; only the flag and cacheHelper are reset.
      cacheHelper = null;
    }
  };

  // Blinks the time display while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick flips the visibility of the time text; stopBlinking leaves it visible
      // afterwards.
      if(timeView != null)
      {
        if(blinkVisible)
        {
          timeView.setVisibility(View.VISIBLE);
        }
        else
        {
          timeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Updates the seek bar and time display once a second while playing
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // A position of -1 means the service has none, so the bar gets -1 and the text shows "0:00".
      // The runnable re-posts itself only while the service is playing, so the chain ends by
      // itself after a pause or stop.
      if(audioService != null)
      {
        if(seekBar != null)
        {
          int position = audioService.getPosition();
          if(position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if(audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time text is updated, and the next run is posted on the time
        // view instead.
        int position = audioService.getPosition();
        if(position != -1)
        {
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          setTimeText("0:00");
        }
        if(audioService.isPlaying())
        {
          timeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for an item. For example, title "Song" with artist "Band" and year
   * "1999" gives "Song (Band, 1999)", and album "Album" with year "1999" gives "Song (Album,
   * 1999)". A shareable uri is appended after a space. Without a title the uri alone is used, and
   * with neither an empty string is returned. A non-empty result is wrapped in the listening_to
   * string.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";
    if(item != null)
    {
      String title = item.title;
      if((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if(hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if(hasArtist)
          {
            details = details + artist;
            if(hasAlbum)
            {
              details = details + ", " + album;
            }
            if(hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if(!hasAlbum)
          {
            if(hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if(hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.hasShareableUrl() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if((uri != null) && (uri.length() > 0))
        {
          text = item.uri;
        }
      }
    }
    if(text.length() == 0)
    {
      return "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The request type doubles as the permission request code, so onRequestPermissionsResult can
   * tell ringtone, notification and alarm requests apart. The pending fields keep the item across
   * the asynchronous permission prompt.
   */
  private void handleRingtoneRequest(int requestType, int itemIndex)
  {
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale is due, a dialog explains it first. showPermissionDialog uses one
      // listener for both buttons, so which == BUTTON_POSITIVE tells OK from Cancel; Cancel or a
      // dismissal drops the pending request.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              if(which == DialogInterface.BUTTON_POSITIVE)
              {
                ActivityCompat.requestPermissions(Radio85202.this,
                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                return;
              }
              pendingRequestType = -1;
              pendingItemIndex = -1;
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingRequestType = -1;
              pendingItemIndex = -1;
            }
          });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      return;
    }
    // Request types 1, 2 and 3 map to the ringtone types 1, 2 and 4 that setRingtone and
    // ringtoneTypeName use.
    switch(requestType)
    {
      case 1:
        setRingtone(itemIndex, 1);
        break;
      case 2:
        setRingtone(itemIndex, 2);
        break;
      case 3:
        setRingtone(itemIndex, 4);
        break;
      default:
        break;
    }
    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Asks the manager service to load the saved JSON playlist if it is no older than maxAge
   * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.action.LOAD", null, this, Radio85202_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio85202_playlist.json");
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  void showStreamInfo(final AudioItem item, final StreamStatus metadata)
  {
    // The lookup state is cleared first, so onSaveInstanceState stops saving a lookup that has
    // already finished.
    metadataTask = null;
    trackInfoItem = null;
    if(handler != null)
    {
      // The dialog work is posted to the UI handler, which swaps progress dialog 3 for track info
      // dialog 2 after filling the fields.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * The lookup is done and its result is about to be filled in: clears the track info fields, so
   * values from an earlier track do not remain.
   */
  void onTrackInfoLookupDone()
  {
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
  void updateTrackInfoDialog()
  {
    trackInfoScrollY = 0;
  }

  /**
   * The task and item are cleared, so onSaveInstanceState stops saving the lookup and the
   * progress dialog has nothing to cancel.
   */
  void refreshTrackInfoState()
  {
    metadataTask = null;
    trackInfoItem = null;
  }

  /**
   * The mode is written to both the local playlist and the service's playlist, which may be the
   * same object, and is stored under PLAYLIST_MODE so currentPlaylistMode reads it back. commit
   * writes synchronously; the toast appears only for a non-empty message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if(playlist != null)
    {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if(audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if(servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPrefs();
    if(preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * The service is told through setRepeatMode, while the local playlist field is set directly, and
   * REPEAT_MODE is stored in the same preferences as the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if(audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if(playlist != null)
    {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getAudioPrefs();
    if(preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * Fills the track info fields for dialog 2. Null metadata and StreamStatus.empty() give only
   * the item title and no server block. Otherwise the current song follows the title after a blank
   * line, and the server block has five lines: status, current and unique listeners, peak, maximum
   * and bitrate.
   */
  private void setTrackInfo(AudioItem item, StreamStatus metadata)
  {
    String shoutcast;
    // StreamStatus.empty() is compared by reference, so only that shared value counts as having no
    // status.
    if((metadata != null) && (metadata != StreamStatus.empty()))
    {
      String newline = System.getProperty("line.separator");
      // A song reported by the stream goes below the item title after a blank line, for example
      // "Station", newline, newline, "Artist - Song"; an empty song title leaves just the item
      // title.
      trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + newline + newline + metadata.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
        .append(getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Stream metadata has no artist, album or year, so these are cleared; the file lookup in
    // onPrepareDialog fills them in after calling this with null.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The same click listener handles OK and Cancel; the cancel listener handles back and outside
   * touches.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause shows in place of play only when playing and the service holds this playlist, so a
    // different list playing in the service leaves play visible here. The buttons are looked up
    // lazily, because onStop does not keep them.
    boolean showPause = playing && isPlayingThisPlaylist();
    if(playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if(playButton != null)
    {
      if(showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if(pauseButton != null)
    {
      if(showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean cachedFileExists(String fileName)
  {
    // False when the cache service is not bound or the name is null or empty; otherwise the file
    // is checked under the cache service's path.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private boolean hasNewHtml(String uri)
  {
    // True for any non-null uri other than the last stream whose metadata lookup returned nothing,
    // so onPrepareDialog does not query that stream again; a null uri gives false.
    return (uri != null) && !uri.equals(lastBadHtml);
  }

  /**
   * On OK the system write-settings screen opens for this package with request code 50, and
   * onActivityResult continues the request on return. Cancel or a dismissal clears the pending
   * request.
   */
  private void handleSettingsPermission(int requestType, int itemIndex)
  {
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          if(which == DialogInterface.BUTTON_POSITIVE)
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
            startActivityForResult(intent, 50);
            return;
          }
          pendingRequestType = -1;
          pendingItemIndex = -1;
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingRequestType = -1;
          pendingItemIndex = -1;
        }
      });
  }

  // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
  private void adoptPlaylist(Playlist newPlaylist)
  {
    if((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        // When the service still holds the old local list, only the player state is carried over.
        // Otherwise the new list is handed over only if it isSameAs the service's list; any other
        // list in the service is left alone.
        if(!servicePlaylist.matches(playlist))
        {
          if(!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // The service's current index is kept if it still points at the playing item. Otherwise
          // the playing item is looked up in the new list, first as an item and then by uri. For
          // example, if index 3 no longer holds the current item and that item now sits at 5, the
          // new list's current index becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if(current != null)
            {
              index = newPlaylist.indexOf(current);
              if(index == -1)
              {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if(newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied, so the new list reports the same state as the
        // one it replaces.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void showToast(String message)
  {
    // Null or empty messages are ignored.
    if((message != null) && (message.length() > 0))
    {
      if(toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // A color of -1 means the color is taken from the toolbar theme
  private void applyControlColor(int color)
  {
    if(color == -1)
    {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(theme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        controlColor = color;
      }
    }
    else
    {
      controlColor = color;
    }
    // The secondary color starts as the control color and becomes the toolbar theme's accent when
    // the theme resolves. If the theme resolves to 0 while color is -1, controlColor keeps its
    // earlier value.
    secondaryColor = controlColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if(theme != 0)
    {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), controlColor);
    }
    ImageView play = findViewById(R.id.play);
    if(play != null)
    {
      play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if(pause != null)
    {
      pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if(trackTitle != null)
    {
      trackTitle.setTextColor(controlColor);
    }
    TextView timeCurrent = findViewById(R.id.time_current);
    if(timeCurrent != null)
    {
      timeCurrent.setTextColor(controlColor);
    }
    ImageView stop = findViewById(R.id.stop);
    if(stop != null)
    {
      stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The checks run in order: external storage mounted, a playlist exists, a valid index, not a
   * live stream, and, for type 1 only, telephony. Each failure shows its own long toast. On
   * success the item, folder and type go to SetRingtoneService, which reports back by broadcast.
   */
  private void setRingtone(int itemIndex, int type)
  {
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if(playlist != null)
      {
        AudioItem item;
        if(playlist.isValidIndex(itemIndex))
        {
          item = playlist.getItem(itemIndex);
        }
        else
        {
          item = null;
        }
        if(item != null)
        {
          if(item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only type 1 (ringtone) needs a phone; notification and alarm sounds are allowed on
          // devices without telephony.
          if(!hasTelephony() && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTimeText(String text)
  {
    if(timeView == null)
    {
      timeView = findViewById(R.id.time_current);
    }
    if(timeView != null)
    {
      timeView.setText(text);
    }
  }

  private void playTrack(int index)
  {
    if(playlist != null)
    {
      // The current index is set even when the service is missing, so the list still marks the
      // chosen row.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Nothing is sent when the adapter has no item at that index or the service is not bound.
    if(((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing titleView makes updateControls fetch the now-playing text again on its next call,
      // since it only sets the title when the view is null.
      titleView = null;
      // When the screen is not bound, the bind is started here, and the connection callback runs
      // updateControls once bound.
      if(!serviceBound)
      {
        bindingService = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  private void setStatusText(String text)
  {
    // Stored as well as shown, so onSaveInstanceState can restore the text after recreation.
    statusText = text;
    if(titleView == null)
    {
      titleView = findViewById(R.id.track_title);
    }
    if(titleView != null)
    {
      titleView.setText(text);
    }
  }

  private String ringtoneTypeName(int type)
  {
    int stringRes;
    // Types 1, 2 and 4 map to the ringtone, notification-sound and alarm-sound names; any other
    // value throws. Callers here pass only those three.
    if(type != 4)
    {
      switch(type)
      {
        case 1:
          stringRes = R.string.ringtone;
          break;
        case 2:
          stringRes = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      stringRes = R.string.alarm_sound;
    }
    return getString(stringRes);
  }

  private static String eventName()
  {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio85202_PlaylistManager.class);
    // An empty named playlist carrying the current shuffle mode and repeat OFF is parked in the
    // manager's static slot. The EXPAND intent then names the four resource arrays to fill it from
    // and asks for the result to be saved to the JSON file. The answer comes as PLAYLIST_EXPANDED.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Radio85202/radio_playlist_395821_432666_85202";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = currentPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio85202_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85202_track_files);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85202_track_titles);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85202_track_descriptions);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85202_track_types);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio85202_playlist.json");
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until stopRefreshSpinner, which the EXPANDED broadcast or an
    // ERROR_EXPANDING status triggers.
    setRefreshActionProgress();
  }

  private void showPlaylist()
  {
    // Does nothing before onCreate has found the recycler view.
    if(recyclerView == null)
    {
      return;
    }
    // The adapter is created once and later only given the new playlist, so the same RecyclerView
    // keeps its adapter across reloads.
    if(recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85202));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if(adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if(preferences != null)
    {
      // Scrolls back to the first fully visible row saved by savePlaybackPrefs; 0 when nothing was
      // saved.
      int listIndex = preferences.getInt("listIndex", 0);
      if(layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if((playlist != null) && (audioService != null))
    {
      if(autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto play starts only when the service is stopped, or paused on a different list, so
        // ongoing playback of this list is not restarted.
        if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        // The requested track is consumed even when playback was left alone.
        autoPlayTrack = -1;
      }
      else
      {
        if(!autoPlayFirst)
        {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * One preference file holds the shuffle and repeat modes.
   */
  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode currentPlaylistMode()
  {
    // The saved PLAYLIST_MODE wins, then the playlist's own mode, then the service's, then
    // SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode constant.
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getAudioPrefs();
    String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
    if(savedMode != null)
    {
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if(mode == null)
    {
      if(playlist != null)
      {
        return playlist.shuffleMode;
      }
      if(audioService != null)
      {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Nothing is saved until the layout manager exists. With no fully visible row the position is
   * -1, and it is stored as 0.
   */
  private void savePlaybackPrefs()
  {
    if(layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstVisible == -1)
      {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if(preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if(playlist != null)
          {
            // The player state is stored by enum name, and the current track by index, which may
            // be -1.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // False when either side is missing; true only when the service's playlist isSameAs this
    // screen's.
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  private void stopBlinking()
  {
    // Leaves the time text visible, whatever phase the blink was in.
    if((blinker != null) && (timeView != null))
    {
      blinker.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings()
  {
    // Below Android 6.0 write-settings is granted at install, so true is returned.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // Shows the refresh item as in progress, or remembers to do so once the menu exists
  private void setRefreshActionProgress()
  {
    boolean pending;
    if(refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    // The flag is true only when the menu item did not exist yet, so onCreateOptionsMenu knows to
    // start the spinner later.
    startProgressWhenReady = pending;
  }

  private void resetProgress()
  {
    if(seekBar == null)
    {
      seekBar = findViewById(R.id.seekbar);
    }
    if(seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void stopRefreshSpinner()
  {
    if(refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Clearing the flag stops a recreated menu from restarting the spinner.
    startProgressWhenReady = false;
  }

  private void updateControls()
  {
    // Does nothing unless the service is playing this screen's playlist.
    if((audioService != null) && isPlayingThisPlaylist())
    {
      if(audioService.hasTrack())
      {
        if(titleView == null)
        {
          // The title is only filled when the view has not been looked up yet, which is the case
          // after playTrack or onStop clears it.
          setStatusText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
        if(audioService.isPlaying() && (timeView != null))
        {
          // Removing before posting keeps a single update chain alive instead of stacking one per
          // call.
          timeView.removeCallbacks(progressUpdater);
          timeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.action.SAVE", null, this, Radio85202_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio85202_playlist.json");
    // The manager takes the playlist from its static slot, so it is placed there before the SAVE
    // intent starts.
    Radio85202_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if(blinker != null)
    {
      blinker.start();
    }
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative indices, such as a row without a position, are ignored.
    if(index < 0)
    {
      return;
    }
    playTrack(index);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action and the item id carries the track index, and
   * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
   * sound, 3 alarm sound and 4 share.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if((playlist != null) && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if(item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setRingtone.
      if(ringtoneAllowed && hasTelephony())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if(notificationAllowed)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if(alarmAllowed)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if(shareAllowed)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio85202_activity_title);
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
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared static checker whether the "material" parent can be reached from this
    // screen.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returning from the write settings screen
    if(requestCode == 50)
    {
      // With the setting granted, the request moves on to the storage-permission step. If either
      // pending value is already -1, nothing further happens. A refusal drops the pending request.
      if(canWriteSettings())
      {
        if((pendingRequestType != -1) && (pendingItemIndex != -1))
        {
          handleRingtoneRequest(pendingRequestType, pendingItemIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if(view != null)
    {
      switch(view.getId())
      {
        case R.id.play:
        {
          // Play hands this playlist to the service and asks for its current index, or 0 without a
          // playlist, with the same player type that onStart passes.
          if(audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            startService(intent);
            eventName();
            getActivityTitleForAnalytics();
          }
          break;
        }
        case R.id.pause:
        {
          if(audioService != null)
          {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case R.id.stop:
        {
          if(audioService != null)
          {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case R.id.prev:
        {
          // While the service plays this list, the service moves back. Otherwise only the local
          // cursor moves, and the list is redrawn to show the new current row.
          if(isPlayingThisPlaylist())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          }
          else
          {
            if(playlist != null)
            {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.next:
        {
          if(isPlayingThisPlaylist())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          }
          else
          {
            if(playlist != null)
            {
              playlist.advance(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        case R.id.indicator_shuffle:
        {
          // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
          // currentPlaylistMode.
          if(currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }
        case R.id.indicator_repeat:
        {
          // A missing playlist or repeat mode counts as OFF, so the cycle goes OFF to ONE_TRACK to
          // ALL_TRACKS and back to OFF.
          Playlist.RepeatMode currentMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch(currentMode)
          {
            case OFF:
            {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            }
            case ONE_TRACK:
            {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            }
            case ALL_TRACKS:
            {
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            }
            default:
            {
              break;
            }
          }
          break;
        }
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // The item id is the track index set in onCreateItemContextMenu; -1 is passed to the
    // superclass.
    if(itemId != -1)
    {
      int groupId = item.getGroupId();
      if(groupId != 6)
      {
        Intent shareIntent = null;
        switch(groupId)
        {
          // Groups 1 to 3 first need the write-settings permission, which goes through the
          // settings screen, and then the storage permission in handleRingtoneRequest.
          case 1:
          {
            if(ringtoneAllowed)
            {
              if(canWriteSettings())
              {
                handleRingtoneRequest(1, itemId);
                return true;
              }
              handleSettingsPermission(1, itemId);
              return true;
            }
            break;
          }
          case 2:
          {
            if(notificationAllowed)
            {
              if(canWriteSettings())
              {
                handleRingtoneRequest(2, itemId);
                return true;
              }
              handleSettingsPermission(2, itemId);
              return true;
            }
            break;
          }
          case 3:
          {
            if(alarmAllowed)
            {
              if(canWriteSettings())
              {
                handleRingtoneRequest(3, itemId);
                return true;
              }
              handleSettingsPermission(3, itemId);
              return true;
            }
            break;
          }
          case 4:
          {
            if(shareAllowed)
            {
              if(playlist != null)
              {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null)
                {
                  String listeningTo = describeTrack(audioItem);
                  // An item with no title or uri gives empty text, so the station name is shared
                  // instead.
                  String text = (listeningTo.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : listeningTo;
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
              // When no share intent was built, the case falls through to the final return true
              // after showing a toast.
              if(shareIntent != null)
              {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          }
          default:
          {
            switch(groupId)
            {
              case 11:
              {
                if(playlist != null)
                {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    // A fresh request code keeps this PendingIntent from replacing another one
                    // built from an equal intent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String itemTitle = audioItem.title;
                    // Group 11 builds a play intent for the chosen track, with playlist id,
                    // manager prefix, optional title and a PendingIntent that reloads the saved
                    // playlist. It is wrapped as a PendingIntent and handed over together with a
                    // download request marked for auto play.
                    Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    if(currentPlaylist != null)
                    {
                      playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio85202_PlaylistManager.getActionPrefix());
                    if((itemTitle != null) && !itemTitle.isEmpty())
                    {
                      playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent = Radio85202_PlaylistManager.createLoadIntent(this, "Radio85202_playlist.json");
                    playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(autoPlayIntent != null)
                    {
                      // A bound cache service is called directly; otherwise the same request is
                      // sent as a DOWNLOAD intent.
                      if(audioCacheService != null)
                      {
                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                      }
                      else
                      {
                        Intent downloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                      }
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                return true;
              }
              case 12:
              {
                if(playlist != null)
                {
                  AudioItem audioItem = playlist.getItem(itemId);
                  // Group 12 downloads without auto play, and only for downloadable items that are
                  // not live streams.
                  if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    if(audioCacheService != null)
                    {
                      audioCacheService.download(audioItem.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                return true;
              }
              case 13:
              {
                // Group 13 cancels a download, and needs a bound cache service.
                if((playlist != null) && (audioCacheService != null))
                {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if(audioItem != null)
                  {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                  }
                }
                return true;
              }
              // Groups 14 and 15 both play the track, like a row tap.
              case 14:
              case 15:
              {
                playTrack(itemId);
                break;
              }
              case 16:
              {
                // Groups 16 (pause) and 17 (stop) act only when the item is the current track of
                // the list the service is playing.
                if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
                }
                return true;
              }
              case 17:
              {
                if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
                }
                return true;
              }
              case 18:
              {
                // Group 18 resets the stored progress to 0. If the item is the one playing from
                // this list, playback is stopped first. The list is redrawn when anything changed.
                if((audioService != null) && (playlist != null))
                {
                  boolean changed = false;
                  if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                  {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if(audioCacheService != null)
                    {
                      audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                  }
                  else if(audioCacheService != null)
                  {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                  }
                  if(changed)
                  {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                return true;
              }
              case 19:
              {
                // Group 19 deletes the cached file, through the bound service or by a DELETE
                // intent.
                if(playlist != null)
                {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if(audioItem != null)
                  {
                    if(audioCacheService != null)
                    {
                      audioCacheService.deleteCachedFile(audioItem.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                return true;
              }
              // Groups not handled here go to the superclass.
              default:
                return super.onContextItemSelected(item);
            }
            eventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      }
      else if(playlist != null)
      {
        // Group 6 records the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the lookup.
        AudioItem audioItem = playlist.getItem(itemId);
        if(audioItem != null)
        {
          audioItem.type.isLiveStream();
          trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio85202_activity_title);
    ViewStub stub = findViewById(R.id.music_controls);
    if(stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 leaves the inflated root with the id it has in its own layout.
      stub.setInflatedId(-1);
      // If inflation gives nothing, the stub is hidden.
      if(stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if(playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if(playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if(pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if(stopButton == null)
    {
      stopButton = findViewById(R.id.stop);
    }
    if(stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if(stationIndex == -1)
    {
      stationIndex = StationNames.getDefaultStationId(this);
    }
    boolean trackInfoPending;
    // Restores the track-info and menu state written by onSaveInstanceState, with the same keys. A
    // saved in-flight lookup item also counts as a pending track info request.
    if(bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = bundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if(trackInfoItem != null)
      {
        trackInfoPending = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if(statusText != null)
      {
        setStatusText(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if(intent != null)
    {
      // The auto-play extra is honoured only on a fresh start, so recreating the activity does not
      // start the track again.
      autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // While the manager is idle, an expandable playlist is requested by LOAD, and its answer
    // arrives by broadcast. A fixed playlist is built from the four resource arrays at once. While
    // the manager is busy, its coming broadcast is awaited and the spinner is resumed if it is
    // expanding.
    if(!Radio85202_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio85202_track_types, R.array.Radio85202_track_files);
      if(playlistExpandable)
      {
        needRefreshAction = true;
        // The maximum age is 86400000 ms, that is 24 hours, so a saved file up to a day old is
        // reused. When a track info dialog is showing or pending, 0 is passed instead.
        loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio85202/radio_playlist_395821_432666_85202";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio85202_track_files, R.array.Radio85202_track_titles, R.array.Radio85202_track_descriptions, R.array.Radio85202_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = currentPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        showPlaylist();
      }
    }
    else
    {
      if(bundle == null)
      {
        // A fresh start while the manager is busy must still work out whether the list is
        // expandable, because no bundle holds it.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio85202_track_types, R.array.Radio85202_track_files);
      }
      if(Radio85202_PlaylistManager.isExpanding(this))
      {
        setRefreshActionProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(defaultDisplay != null)
    {
      rotation = defaultDisplay.getRotation();
    }
    // -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies one.
    applyControlColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch(id)
    {
      case 2:
      {
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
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
      }
      case 3:
      {
        // Dialog 3 is an indeterminate progress dialog; cancelling it stops the running lookup and
        // drops the dialog, so it is built afresh next time.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if(metadataTask != null)
            {
              metadataTask.cancel(true);
              metadataTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progress;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is shown as an always-visible action with its icon when shareVisible is set, and
    // removed otherwise.
    if(shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a spinner requested before the
    // menu existed starts now.
    if(needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if(startProgressWhenReady)
      {
        setRefreshActionProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // A running lookup is cancelled so its callback does not post dialogs to a destroyed activity.
    if(metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem current)
  {
    boolean handled;
    switch(current.getItemId())
    {
      case R.id.goto_current_track:
      {
        // This screen has no jump to the current track; the item only shows a toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh:
      {
        // The scroll position is saved first, so the list returns to the same row after the
        // expanded list is shown.
        savePlaybackPrefs();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
      {
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_off:
      {
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.repeat_mode_single:
      {
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      }
      case R.id.share:
      {
        String textToShare = "";
        // The service's now-playing text is preferred, unless it is the no_track placeholder, and
        // a shareable uri of the playing item is appended. Without a service track, the playlist's
        // current item is described instead. The station name is the last fallback.
        if((audioService != null) && audioService.hasTrack())
        {
          String track = audioService.getNowPlayingText();
          if((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track)))
          {
            textToShare = getString(R.string.listening_to, track);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if((audioItem != null) && audioItem.hasShareableUrl())
          {
            if(textToShare.length() > 0)
            {
              textToShare = textToShare + " ";
            }
            textToShare = textToShare + audioItem.uri;
          }
        }
        else if((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          textToShare = describeTrack(playlist.getCurrentItem());
        }
        String text = (textToShare.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : textToShare;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        // Both shuffle items leave handled false, so the superclass also receives them after the
        // mode changes.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop:
      {
        if(audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      default:
      {
        handled = false;
        break;
      }
    }
    if(!handled)
    {
      if(super.onOptionsItemSelected(current))
      {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Scroll position and playback state are stored each time the screen leaves the foreground.
    savePlaybackPrefs();
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if(id == 2)
    {
      // Each of the artist, album, year, server and description sections shows its heading,
      // divider and text only when its value is non-empty; otherwise all three are hidden.
      if(showingTrackInfo && (trackInfoView != null))
      {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if(titleText != null)
        {
          // An empty title shows the track_has_no_title text.
          titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = trackInfoView.findViewById(R.id.artist_text);
        if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if(textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if(line != null)
          {
            line.setVisibility(View.GONE);
          }
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if(textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if(line != null)
          {
            line.setVisibility(View.GONE);
          }
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if(textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if(line != null)
          {
            line.setVisibility(View.GONE);
          }
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if(textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if(line != null)
          {
            line.setVisibility(View.GONE);
          }
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if(heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if(textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
              // Posted, so the scroll applies after the dialog is laid out and the saved offset is
              // not lost.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if(heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if(line != null)
          {
            line.setVisibility(View.GONE);
          }
          if(textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if(id == 3)
    {
      final AudioItem item = trackInfoItem;
      if(item != null)
      {
        // Live streams are queried for server status, unless this uri last gave no metadata; then
        // an empty status is shown at once without a network call.
        if(item.type.isLiveStream())
        {
          if(hasNewHtml(item.uri))
          {
            trackInfoItem = item;
            TrackInfoTask.Callback metadataListener = new TrackInfoTask.Callback()
            {
              @Override
              public void showTrackInfo(AudioItem audioItem, StreamStatus metadata)
              {
                // A null result marks the uri as bad, so the next request for it skips the lookup.
                if(metadata == null)
                {
                  lastBadHtml = item.uri;
                }
                showStreamInfo(item, metadata);
              }

              @Override
              public void trackInfoNotAvailable(AudioItem audioItem)
              {
                // A stream without info goes down the same path with null metadata, and is marked
                // bad too.
                showTrackInfo(audioItem, null);
              }
            };
            StreamMetadataTask task = new StreamMetadataTask(item, metadataListener);
            metadataTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          showStreamInfo(item, StreamStatus.empty());
          return;
        }
        trackInfoItem = item;
        TrackInfoCallback infoListener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(final TrackInfo info)
          {
            metadataTask = null;
            trackInfoItem = null;
            if(handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  // The item's title and description are filled first. Non-empty info replaces the
                  // title, and album, artist and year are taken from info even when they are null.
                  setTrackInfo(item, null);
                  if(info != null)
                  {
                    if((info.title != null) && (info.title.length() > 0))
                    {
                      trackInfoTitle = info.title;
                    }
                    trackInfoAlbum = info.album;
                    trackInfoArtist = info.artist;
                    trackInfoYear = info.year;
                  }
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset tracks are read through a file descriptor from the app's assets, and other tracks
        // are looked up by uri.
        if(item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(infoListener);
          metadataTask = task;
          try
          {
            String fileName = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            // For example folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
            // folder gives "a.mp3".
            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            metadataTask = null;
            trackInfoItem = null;
            if(handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  setTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        UrlMetadataTask task = new UrlMetadataTask(infoListener);
        metadataTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // Without an item, for example after a recreation that had no lookup in flight, the progress
      // dialog is just removed.
      if(handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from handleRingtoneRequest and map to ringtone types 1, 2 and 4. An empty
    // result array, as when the prompt is interrupted, sets nothing. The pending request is
    // cleared in every case.
    switch(requestCode)
    {
      case 1:
        if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingItemIndex, 1);
        }
        break;
      case 2:
        if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingItemIndex, 2);
        }
        break;
      case 3:
        if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingItemIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists, an EXPANDED status means a fresh expand is started. A SAVED status
    // reloads the file if it is under a day old.
    if(playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Radio85202_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if(status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set when the activity is being recreated for a configuration change; onPause clears it
    // again.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // An in-flight lookup is saved as its item, so onCreate treats the track info as pending and
    // the restored progress dialog can restart it.
    if(trackInfoItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && (trackInfoView != null))
    {
      // The scroll offset is read from the live view, because nothing updates trackInfoScrollY
      // while the user scrolls.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    playbackMode = PodcastPreferences.getPlayerType(this);
    // The bind uses the START action and player type; the connection callback then syncs playlists
    // and controls.
    if(!serviceBound && !bindingService)
    {
      bindingService = true;
      Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered at most once per start, and onStop unregisters it
    // and sets it to null.
    if(audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if(ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if(ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if(playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless a save is already running.
    if(playlistExpandable && !Radio85202_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    if(cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if(serviceBound || bindingService)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingService = false;
    }
    if(audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if(playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The blink and the progress updates restart from onServiceConnected after the next bind.
    stopBlinking();
    if(timeView != null)
    {
      timeView.removeCallbacks(progressUpdater);
    }
    // The cached views are dropped so they are looked up again after the next start; a null
    // titleView also lets updateControls refresh the now-playing text.
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    // A swatch of -1 leaves the controls background unchanged; the text color still goes to
    // applyControlColor, where -1 means use the theme.
    if(color != -1)
    {
      toolbarSwatch = color;
      LinearLayout layout = findViewById(R.id.music_controls);
      if(layout != null)
      {
        layout.setBackgroundColor(toolbarSwatch);
      }
    }
    applyControlColor(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's answers. LOADED adopts the list and saves it, NOT_LOADED starts an
   * expand, EXPANDED adopts the list and stops the spinner, and an ERROR carrying ERROR_EXPANDING
   * also stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = false;
      if(loaded)
      {
        // The service is updated only if it has no list or holds the list being replaced; this is
        // decided before the playlist field changes.
        if((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
        {
          updateService = true;
        }
        // Loaded lists keep the current repeat mode and take the current shuffle mode.
        Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
        Playlist loadedPlaylist = Radio85202_PlaylistManager.getPlaylist();
        if(loadedPlaylist != null)
        {
          adoptPlaylist(loadedPlaylist);
          // The adopted list becomes the screen's list, takes the kept modes and is saved back to
          // the JSON file.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          showPlaylist();
          savePlaylist();
          if(updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateControls();
          // A service already paused on this list starts the blink, as in onServiceConnected.
          if((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            startBlinking();
          }
        }
        return;
      }
      if("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if("com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
        {
          updateService = true;
        }
        Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
        Playlist expandedPlaylist = Radio85202_PlaylistManager.getPlaylist();
        if(expandedPlaylist != null)
        {
          adoptPlaylist(expandedPlaylist);
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          showPlaylist();
          if(updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshSpinner();
        return;
      }
      if(!"com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev432666.app395821.Salsa.radio.Radio85202.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusExtra = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
        if(statusExtra != null)
        {
          // valueOf throws if the STATUS extra is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch(status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              return;
            default:
              return;
          }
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
   * Applies audio service broadcasts to the controls, and ignores them all while the service plays
   * a list other than this screen's.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(!isPlayingThisPlaylist())
      {
        return;
      }
      if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
        intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
        // The STATE extra must name an AudioService.PlaybackState; valueOf throws on a null or unknown
        // name.
        switch(AudioService.PlaybackState.valueOf(state))
        {
          // Preparing shows pause, resets the bar and time, and refreshes the title from the
          // service.
          case Preparing:
            if(audioService != null)
            {
              setStatusText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if(seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopped clears the title unless it already shows the no_track placeholder.
            if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              setStatusText("");
            }
            break;
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // After any state change the list is redrawn, so rows can show the new playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action))
      {
        if(seekBar != null)
        {
          // A missing SEEK_POSITION extra counts as 0.
          int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. Non-empty text is blanked while the service
        // is stopped, unless the title already shows the placeholder.
        if((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
          {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setStatusText(nowPlaying);
        return;
      }
      // TRACK_CHANGED needs no work here; ERROR shows its message in the title when one is given.
      if(!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
        && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
        if(errorMessage != null)
        {
          setStatusText(errorMessage);
        }
      }
    }
  }

  // Brings the cache state of every playlist item in line with the cached files and the player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Screen whose playlist and services are read; doInBackground dereferences it.
     */
    Radio85202 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The result is true when any cache state was changed, so the list is redrawn afterwards.
      // The loops stop early when the task is cancelled.
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if((playlist != null) && (activity.audioCacheService != null))
      {
        // Queued downloads start only while Wi-Fi is connected.
        boolean syncAllowed = NetworkState.isWifiConnected();
        if(activity.audioService != null)
        {
          boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, the empty item stands in, so no row counts as
          // current.
          AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          changed = false;
          for(int i = 0; (i < trackCount) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if(item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if(activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A cached flag is cleared when the file is gone.
                if(cacheItem.available)
                {
                  if(!activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.audioCacheService.setAvailable(uri, false);
                    changed = true;
                  }
                }
                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A finished download is marked cached if its file
                  // exists; otherwise it is reset to NONE.
                  if(activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.audioCacheService.setAvailable(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // QUEUED items are downloaded only when they are downloadable and not live
                // streams. PLAYING or STREAMING marks on any row that is not the playing one are
                // reset to STOPPED.
                if(syncAllowed && (state == CacheItem.CacheState.QUEUED))
                {
                  if(item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !isCurrent))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The playing row gets STREAMING or PLAYING from the service, or PAUSED when paused.
              if(playingThisPlaylist && isCurrent)
              {
                if(activity.audioService.isPlaying())
                {
                  if(activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if(!activity.audioService.isPaused())
                  {
                    // A current item that is neither playing nor paused keeps its state and leaves
                    // changed as it is.
                    continue;
                  }
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service only the availability checks run: a flagged file that is gone
          // is unflagged, and a DOWNLOADED entry is flagged or reset to NONE.
          int trackCount = activity.playlist.size();
          changed = false;
          for(int i = 0; (i < trackCount) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if(item != null)
            {
              String uri = item.uri;
              if(activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if(cacheItem.available)
                {
                  if(activity.cachedFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.audioCacheService.setAvailable(uri, false);
                }
                else
                {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if(activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.audioCacheService.setAvailable(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if(activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // The list is redrawn only when the task finished uncancelled and some state changed.
      if(!isCancelled() && changed && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
