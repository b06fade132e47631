/*
 * Runs the screen for one radio playlist: it lists the tracks, drives playback through a bound
 * audio service, and keeps the list, the play controls, the title and the time display in step
 * with that service. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded, expanded and saved by a playlist manager service that hands results back
 * through a static shared slot and local broadcasts. The audio service is bound in onStart and
 * released in onStop, and the three broadcast receivers are registered and dropped in the same
 * pair. Context menus offer track info, sharing and setting a track as a ringtone, notification or
 * alarm sound, with a permission flow that parks the request in two fields until the system
 * answers. Track info is fetched by background tasks behind a progress dialog and shown in a
 * second dialog whose contents survive recreation through the saved instance state.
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
import android.content.res.AssetManager;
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

/**
 * Serves as click listener for its own play, pause and stop buttons, and as item and context-menu
 * listener for the playlist adapter, which refreshList creates with this activity passed in three
 * times.
 */
public class Radio73399
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
  /**
   * Station whose name is shared when no track text is available. It stays -1 until onCreate
   * replaces it with the default station id.
   */
  int stationId = -1;
  /**
   * Vertical offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
   * live view while the dialog shows, and onPrepareDialog scrolls back to it; new info resets it
   * to 0.
   */
  int trackInfoScrollY;
  /**
   * These fields hold the track info dialog's text. populateTrackInfo fills them,
   * onSaveInstanceState stores them under matching keys and onCreate reads them back, so a dialog
   * open during recreation shows the same text again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is non-null only while a lookup is pending; it is saved
   * in the instance state, and its presence after recreation makes onCreate load the playlist with
   * a maximum age of 0.
   */
  AudioItem trackInfoItem;
  /**
   * Running info lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * True while dialog 2 is on screen; its OK and cancel listeners set it back to false, and
   * onPrepareDialog fills the dialog only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * Uri compared by isNewHtml: a live stream whose uri equals this value skips the metadata fetch
   * and shows empty info. Being volatile, a write from another thread is seen by the main thread.
   */
  volatile String lastBadHtml;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background cache check; onStop cancels it and clears the reference.
   */
  private CacheSyncTask cacheRefreshTask;
  private View trackInfoView;
  private Playlist playlist;
  /**
   * Parked sound request: the type (1 ringtone, 2 notification, 3 alarm) and the track index, kept
   * while a permission is asked for. Both are -1 when nothing is pending, and every permission
   * result, negative answer or dialog cancel sets them back to -1.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retaining;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int themeColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound is true between onServiceConnected and unbinding; serviceBinding is true once
   * bindService was called, so onStart does not bind a second time while a connection is on its
   * way.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  /**
   * Switches for the context menu entries. With the values set here only the share entry is added,
   * and the ringtone entry also needs a phone service.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When true, onCreateOptionsMenu keeps the share item in the toolbar; when false it removes it.
   */
  private boolean shareVisible = true;
  /**
   * Whether the track arrays need the playlist manager. It decides whether onStop saves a
   * snapshot, whether onRestart reloads, and whether the refresh menu item exists.
   */
  private boolean playlistExpandable;
  /**
   * progressPending remembers a request to show refresh progress made before the refresh menu item
   * existed; onCreateOptionsMenu replays it. refreshPending decides whether the menu keeps the
   * refresh item at all.
   */
  private boolean progressPending;
  private boolean refreshPending;
  /**
   * Null while the menu is not created or the refresh item was removed; startRefreshProgress and
   * stopRefreshProgress check it.
   */
  private MenuItem refreshMenuItem;
  /**
   * When set, the first track is started once the playlist and service are both ready; it is
   * cleared after use.
   */
  private boolean needsPlaylistLoad;
  private CacheLoader cacheHandle;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private TextView titleView;
  private TextView timeView;
  private SeekBar seekBar;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private String statusText;
  /**
   * Current phase of the blinking time display, flipped on each blink tick.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it from
   * background task callbacks run on the main thread and may touch views.
   */
  private final Handler handler = new Handler();
  protected RecyclerView recyclerView;
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once, either
   * when the service connects or when refreshList runs with both playlist and service present, and
   * then reset to -1.
   */
  private int autoPlayTrack = -1;
  private int toolbarColor;
  /**
   * Connection to the audio service. On connect it settles which playlist object both sides share
   * and starts any pending playback; on disconnect only the bound flag changes.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The service object is read through the binder's reference; the null checks below cover a
      // reference that yields nothing.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      // The controls are brought in line with the service before any autoplay, so a track already
      // playing shows its title and time at once.
      updatePlaybackUi();
      if (audioService != null)
      {
        // A track paused on this screen's playlist keeps the time display blinking after the
        // activity comes back.
        if (isPlayingOurPlaylist())
        {
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      }
      if ((playlist == null) || (audioService == null)) {
        return;
      }
      // An empty or absent service playlist is replaced by this screen's. An equal one is adopted
      // here, so the screen shows the service's current index and state. A different non-empty one
      // is left as it is by this block.
      Playlist tmp = audioService.getPlaylist();
      if (tmp != null)
      {
        if (tmp.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(tmp))
        {
          // The adapter is pointed at the adopted instance so its rows follow the service's
          // current track.
          playlist = tmp;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(tmp);
          }
        }
      }
      else
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
      }
      // A track requested by the launching intent wins over the default start at track 0. Both
      // flags are cleared so a later reconnect does not start playback again.
      if (autoPlayTrack >= 0)
      {
        playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        needsPlaylistLoad = false;
      }
      else if (needsPlaylistLoad)
      {
        playTrack(0);
        needsPlaylistLoad = false;
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag changes; audioService keeps its last reference until onDestroy clears it.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The cache service first selects the shared cache file and then merges this screen's own
      // cache file into it.
      cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Radio73399_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      // Dropping cacheHandle with the flag keeps a stale handle from being used after the cache
      // service goes away.
      cacheBound = false;
      cacheHandle = null;
    }
  };
  /**
   * Each tick flips the time display between VISIBLE (0) and INVISIBLE (4), so a paused track's
   * time flashes; stopBlink stops the timer and leaves the display visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run()
    {
      if (timeView != null)
      {
        int visibility;
        if (titleBlinkOn) {
          visibility = 0;
        } else {
          visibility = 4;
        }
        timeView.setVisibility(visibility);
        titleBlinkOn = (!titleBlinkOn);
      }
    }
  });
  /**
   * Polls the service once a second while it plays. Each run shows the position and re-posts
   * itself only while isPlaying() is true, so the loop ends by itself on pause or stop. A position
   * of -1 means none and shows 0:00. The view used for posting is the seek bar when it exists,
   * else the time view.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        int position;
        if (seekBar != null)
        {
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
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };
  
  @Override
  public final void onItemClick(int trackIndex)
  {
    // Negative indices come from rows with no track position and are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    
    String eventLabel = getEventName();
    String activityTitle = getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the share text for one item. Empty or null fields are skipped. For example, title
   * "Song", album "A", no artist and year "1999" gives "Song (A, 1999)". A remote item gets " "
   * plus its uri appended. With no title the uri alone is used, and with neither an empty string
   * is returned.
   */
  private String describeItem(AudioItem item)
  {
    String audioDescription = "";
    if (item != null)
    {
      String title = item.title;
      if ((title == null) || (title.length() <= 0))
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          audioDescription = item.uri;
        }
      }
      else
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String details = title + " (";
          if (hasAlbum)
          {
            details = details + album;
            if (hasArtist) {
              details = details + ", " + artist;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasArtist)
          {
            details = details + artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        if (item.hasShareableUrl())
        {
          audioDescription = title;
          if (audioDescription.length() > 0) {
            audioDescription = audioDescription + " ";
          }
          audioDescription = audioDescription + item.uri;
        }
        else
        {
          audioDescription = title;
        }
      }
    }
    if (audioDescription.length() == 0) {
      return audioDescription;
    }
    // A non-empty description is wrapped in the listening_to format string; an empty one is
    // returned unformatted so callers can test its length and fall back to the station name.
    return getString(R.string.listening_to, new Object[] { audioDescription });
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
  {
    // The group ids added here are read back by onContextItemSelected: 6 track info, 1 ringtone, 2
    // notification sound, 3 alarm sound, 4 share. Every entry carries the track index as its item
    // id.
    if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
      return;
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      // With no item at that index the menu gets a generic header and no track info entry.
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs a device with a phone service; on a device without one
    // hasPhoneService returns false and the entry is left out.
    if ((ringtoneAllowed) && (hasPhoneService())) {
      menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio73399_activity_title);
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
    return helper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the one requestWriteSettings uses to open the system write-settings page.
    // On return, a granted permission resumes the parked request through requestSetSound with the
    // same type and index; a refusal drops it.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestSetSound(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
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
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    int id = v.getId();
    // Play hands the service this screen's playlist before sending the start intent, so the index
    // in the intent refers to that list; with no playlist the index is 0.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
        startService(intent);
        
        String eventLabel = getEventName();
        String category = getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        // Pause and stop go to the service as start intents carrying its own action strings, so
        // the service handles them on its side.
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service holds this playlist the move is delegated to it. Otherwise only the local
      // current index moves and the list is redrawn so the highlighted row follows, without
      // starting playback.
      if (isPlayingOurPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingOurPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored or current mode.
      Playlist.ShuffleMode mode = currentShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode counts
      // as OFF, so a press turns on ONE_TRACK.
      Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Context items carry the track index as item id and the action as group id; an item id of -1
    // goes to the superclass.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      // Track info stores the item and opens progress dialog 3; onPrepareDialog for that dialog
      // starts the lookup that ends in dialog 2.
      if (playlist != null)
      {
        AudioItem item2 = playlist.getItem(index);
        if (item2 != null)
        {
          item2.type.isLiveStream();
          trackInfoItem = item2;
          showDialog(3);
        }
      }
      return true;
    }
    Intent intent = null;
    boolean handled = false;
    // Groups 1 to 3 first need permission to write system settings. Without it
    // requestWriteSettings asks the user, and onActivityResult resumes with the same type and
    // index once the user returns.
    switch (groupId)
    {
    case 1: 
      if (ringtoneAllowed) {
        if (canWriteSettings()) {
          requestSetSound(1, index);
        } else {
          requestWriteSettings(1, index);
        }
      }
      break;
    case 2: 
      if (notificationAllowed) {
        if (canWriteSettings()) {
          requestSetSound(2, index);
        } else {
          requestWriteSettings(2, index);
        }
      }
      break;
    case 3: 
      if (alarmAllowed) {
        if (canWriteSettings()) {
          requestSetSound(3, index);
        } else {
          requestWriteSettings(3, index);
        }
      }
      break;
    case 4: 
      if (shareAllowed) {
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null)
          {
            // describeItem gives an empty string for an item with no title and no uri; the
            // station name is shared then.
            String audioDescription = describeItem(item2);
            if (audioDescription.length() == 0) {
              audioDescription = getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationId) });
            }
            // The share text goes out as plain text through ACTION_SEND, so any app that accepts
            // text can receive it.
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", audioDescription);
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
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    default: 
      // Groups 11 to 19 act on the audio cache and on playback. Cases ending in break reach the
      // lines after this inner switch and return true; the others return directly.
      switch (groupId)
      {
      case 11: 
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(index);
          if ((item2 != null) && (item2.isDownloadable()) && (!item2.type.isLiveStream()))
          {
            // Play after download: a play intent for this index, playlist id and title is wrapped
            // in a PendingIntent with a request code from IdGenerator.next(), and passed to the
            // cache download with autoplay on. A second PendingIntent for loading the saved
            // playlist file travels inside the play intent.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item2.title;
            Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73399_PlaylistManager.getPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
            }
            Intent loadIntent = Radio73399_PlaylistManager.createLoadIntent(this, "Radio73399_playlist.json");
            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service takes the call directly; otherwise the same download request
            // is sent to it as a start intent.
            if (cacheService != null)
            {
              cacheService.startDownload(item2.uri, false, true, service);
            }
            else
            {
              intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item2.uri);
              intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", service);
              startService(intent);
            }
            break;
          }
        }
        return true;
      case 12: 
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(index);
          // Downloads without autoplay; live streams and items that are not downloadable are
          // skipped.
          if ((item2 != null) && (item2.isDownloadable()) && (!item2.type.isLiveStream())) {
            if (cacheService != null) {
              cacheService.download(item2.uri);
            } else {
              intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item2.uri);
              intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      case 13: 
        // Cancelling a download needs the bound cache service; without it nothing happens.
        if ((playlist != null) && 
          (cacheService != null))
        {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            cacheService.cancelDownload(item2.uri);
          }
        }
        return true;
      case 14: 
      // Both groups simply play the chosen track.
      case 15: 
        playTrack(index);
        break;
      case 16: 
        if ((audioService != null) && (playlist != null)) {
          // Pause and stop from the context menu only act when the service holds this playlist and
          // the chosen index is its current track.
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
            handled = true;
          }
        }
        if (handled)
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      case 17: 
        if ((audioService != null) && (playlist != null)) {
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
            handled = true;
          }
        }
        if (handled)
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      case 18: 
        // Resets the stored playback progress of the track to 0. If it is the service's current
        // track in this playlist, playback stops first. The list is redrawn only when something
        // was done.
        if ((audioService != null) && (playlist != null))
        {
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(index), 0);
            }
            handled = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(index), 0);
            handled = true;
          }
          if (handled)
          {
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19: 
        // Deletes the track's cached file, through the bound cache service or else through a
        // DELETE start intent.
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(item2.uri);
            } else {
              intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item2.uri);
              startService(intent);
            }
          }
        }
        return true;
      default: 
        return super.onContextItemSelected(item);
      }
      String eventLabel = getEventName();
      String category = getActivityTitleForAnalytics();
      return true;
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio73399_activity_title);
    
    // The control bar is a ViewStub replaced by the radio_controls layout; if inflating yields
    // nothing, the stub is hidden.
    ViewStub stubber = findViewById(R.id.music_controls);
    if (stubber != null)
    {
      stubber.setLayoutResource(R.layout.radio_controls);
      stubber.setInflatedId(-1);
      View view = stubber.inflate();
      if (view == null) {
        stubber.setVisibility(View.GONE);
      }
    }
    // Each button is looked up once and this activity becomes its click listener; a missing button
    // is skipped.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    boolean hadTrackInfoItem = false;
    // A station id still -1 is replaced by the default station.
    if (this.stationId == -1) {
      this.stationId = StationNames.getDefaultStationId(this);
    }
    // The keys read here are the ones onSaveInstanceState writes; a changed key on one side loses
    // that value after recreation.
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.trackInfoItem != null) {
        hadTrackInfoItem = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Launch extras count only on a fresh start. After recreation autoPlayTrack keeps -1, so the
    // same track is not started again.
    if (intent != null && savedInstanceState == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    this.needsPlaylistLoad = false;
    // When the playlist manager is not already loading or expanding, the playlist comes either
    // from the manager, for an expandable list, or is built here from the four track arrays and
    // shown at once.
    if (!Radio73399_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73399_track_types, R.array.Radio73399_track_files);
      if (this.playlistExpandable)
      {
        this.refreshPending = true;
        // Maximum age of the saved playlist file: 86,400,000 ms is 24 hours. When track info was
        // shown or pending, 0 is passed instead.
        long ageInMillis = 86400000L;
        if ((this.showingTrackInfo) || (hadTrackInfoItem)) {
          ageInMillis = 0L;
        }
        loadPlaylist(ageInMillis);
      }
      else
      {
        // A plain list is built in place: files, titles, descriptions and types come from resource
        // arrays, repeat starts OFF and the class name serves as playlist id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73399/radio_playlist_395821_432666_73399";
        Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Radio73399_track_files, R.array.Radio73399_track_titles, R.array.Radio73399_track_descriptions, R.array.Radio73399_track_types);
        configured.source = Playlist.PlaylistSource.AUTOMATIC;
        configured.shuffleMode = currentShuffleMode();
        configured.repeatMode = Playlist.RepeatMode.OFF;
        configured.id = getClass().getName();
        this.playlist = configured.build();
        
        refreshList();
      }
    }
    else
    {
      // The manager is busy, so no request is sent. On a fresh start the expandable and refresh
      // flags are worked out again; after recreation the saved values stay.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73399_track_types, R.array.Radio73399_track_files);
        
        this.refreshPending = this.playlistExpandable;
      }
      // If the manager is expanding, refresh progress is requested; when the menu does not exist
      // yet, progressPending makes onCreateOptionsMenu start it.
      if (Radio73399_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // Volume keys then change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    
    WindowManager windowManager = (WindowManager)getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 asks applyThemeColor for the theme's text color.
    applyThemeColor(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2: 
      // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog and
      // onSaveInstanceState can reach its fields and scroll view.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      // Dialog 3 is the indeterminate wait shown during a lookup. Cancelling it cancels the task,
      // clears the item and removes the dialog, so the next showDialog(3) builds a new one.
      ProgressDialog pd = new ProgressDialog(this);
      
      CharSequence msg = getString(R.string.getting_track_info);
      pd.setMessage(msg);
      pd.setIndeterminate(true);
      
      pd.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface arg0)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      dialog = pd;
    }
    if (dialog == null) {
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
    if (this.shareVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only when refreshPending is set. A progress request made before the
    // menu existed is replayed now that the item is known.
    if (this.refreshPending)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        startRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }
  
  @Override
  protected void onDestroy()
  {
    // The running lookup is cancelled and its item cleared; audioService is cleared here rather
    // than in onServiceDisconnected.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    
    // handled stays false for the shuffle items and any unknown id, so those also reach the
    // superclass. The repeat items count as handled only when a playlist exists.
    boolean handled = false;
    switch (id)
    {
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      
      handled = true;
      break;
    case R.id.refresh: 
      // The list position is saved first, because refreshList scrolls back to the stored listIndex
      // once the expanded playlist arrives.
      saveListPosition();
      expandPlaylist();
      
      String eventLabel = getEventName();
      String category = getActivityTitleForAnalytics();
      
      handled = true;
      break;
    case R.id.share: 
      // Share text priority: the service's now-playing text plus any shareable url when it has a
      // track; else the playlist's current item through describeItem; else the station name. For
      // example, with no service track and a current index of -1, the text is listening_to
      // formatted with the station name.
      String audioDescription = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        // The no_track placeholder counts as no title, so it is never shared as a song name.
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          audioDescription = getString(R.string.listening_to, new Object[] { trackTitle });
        }
        AudioItem item2 = this.audioService.getCurrentItem();
        if ((item2 != null) && (item2.hasShareableUrl()))
        {
          if (audioDescription.length() > 0) {
            audioDescription = audioDescription + " ";
          }
          audioDescription = audioDescription + item2.uri;
        }
      }
      else if ((this.playlist != null) && 
        (this.playlist.getCurrentIndex() != -1))
      {
        audioDescription = describeItem(this.playlist.getCurrentItem());
      }
      if (audioDescription.length() == 0) {
        audioDescription = getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationId) });
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", audioDescription);
      startActivity(intent);
      
      handled = true;
    }
    if (!handled)
    {
      boolean hasItem = super.onOptionsItemSelected(item);
      if (hasItem) {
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
    // Every pause stores the list position, player state and current track in the activity's own
    // preferences.
    saveListPosition();
    this.retaining = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // The dialog is filled only while track info is meant to show and its view exists.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      TextView tv = this.trackInfoView.findViewById(R.id.title_text);
      if (tv != null)
      {
        // An empty or null title shows the track_has_no_title text instead.
        String title = getString(R.string.track_has_no_title);
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
          title = this.trackInfoTitle;
        }
        tv.setText(title);
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
      // Each section (artist, album, year, shoutcast, description) shows its heading, divider line
      // and text together, and hides all three when its field is null or empty.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          
          final ScrollView sv = this.trackInfoView.findViewById(R.id.scrollview);
          if (sv != null) {
            // The scroll is posted so it runs after the new text has been laid out and the saved
            // offset can be reached.
            sv.post(new Runnable()
            {
              @Override
              public final void run()
              {
                sv.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // A live stream is fetched only when its uri differs from lastBadHtml; otherwise empty
        // info is shown without a request.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.trackInfoItem = item;
            
            Radio73399MetadataListener callback = new Radio73399MetadataListener(this, item);
            
            MetadataFetchTask task = new MetadataFetchTask(callback);
            this.trackInfoTask = task;
            task.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, StreamStatus.empty());
          }
        }
        else
        {
          this.trackInfoItem = item;
          
          TrackInfoCallback callback = new Radio73399TrackInfoCallback(this, item);
          // Asset paths are joined with the playlist folder. For example, folder "tracks" and uri
          // "a.mp3" open "tracks/a.mp3"; a null or empty folder leaves the uri alone.
          if (item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(callback);
            this.trackInfoTask = task;
            try
            {
              AssetManager mgr = getAssets();
              String assetPath = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              if ((folder != null) && (!"".equals(folder))) {
                assetPath = folder + "/" + assetPath;
              }
              AssetFileDescriptor fd = mgr.openFd(assetPath);
              task.execute(new AssetFileDescriptor[] { fd });
            }
            catch (IOException e)
            {
              // An asset that cannot be opened clears the lookup state and posts empty info for
              // the item, so the progress dialog is still replaced.
              e.printStackTrace();
              
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Radio73399EmptyTrackInfoRunnable(this, item));
              }
            }
          }
          else
          {
            UrlMetadataTask task = new UrlMetadataTask(callback);
            this.trackInfoTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.handler != null) {
        // With no item to look up, an error runnable is posted instead.
        this.handler.post(new Radio73399TrackInfoErrorRunnable(this));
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
    // Request codes 1 to 3 are the sound types passed by requestSetSound; type 3 maps to sound
    // type 4 for alarms. A denied or empty result does nothing, and the parked request is cleared
    // in every case.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setSound(this.pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setSound(this.pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setSound(this.pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
    }
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Coming back to the screen, an expandable playlist is refreshed by its stored status:
    // EXPANDED runs the expansion again, SAVED reloads the file with a 24 hour maximum age.
    if (this.playlistExpandable)
    {
      AdManager.reset();
      
      PlaylistStatus status = Radio73399_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being kept across a configuration change; onPause clears it
    // again.
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The item is stored only while a lookup is pending; onCreate treats its presence as a reason
    // to load the playlist with age 0.
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    View sv;
    // The scroll offset can only be read from the live dialog, so it is refreshed here only while
    // the dialog shows; otherwise the last known value is saved.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      sv = this.trackInfoView.findViewById(R.id.scrollview);
      if (sv != null)
      {
        this.trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.refreshPending);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type preference is read again on every start, so a change made elsewhere applies
    // when the screen returns.
    this.streamType = PodcastPreferences.getPlayerType(this);
    // The binding flag keeps a second bindService call away while the first connection is on its
    // way.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      
      Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
      
      intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
      // Flag 1 is Context.BIND_AUTO_CREATE, which creates the audio service if it is not running.
      bindService(intent, this.audioConnection, 1);
    }
    // Receivers are registered once per start and dropped in onStop, so a null field here means
    // not yet registered.
    if (this.audioReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
      
      intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      
      intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
      
      intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
      
      intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
      
      intentFilter.addCategory("android.intent.category.DEFAULT");
      
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
      
      intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
      
      intentFilter.addCategory("android.intent.category.DEFAULT");
      
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      
      playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      
      playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.broadcast.ERROR");
      
      playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
      
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
      }
    }
    updatePlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Radio73399_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistSnapshot();
    }
    if (this.cacheRefreshTask != null)
    {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }
    // Unbinding also covers a connection still on its way, and both flags are reset so the next
    // onStart binds again.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // View references are dropped so the next setTitleText or resetSeekBar looks the views up
    // again, and the progress loop is ended.
    stopBlink();
    this.titleView = null;
    this.seekBar = null;
    if (this.timeView != null) {
      this.timeView.removeCallbacks(this.progressRunnable);
    }
    stopRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int titleBarColor)
  {
    // A vibrant color of -1 means none was found, and the control bar keeps its background.
    if (vibrantColor != -1)
    {
      this.toolbarColor = vibrantColor;
      
      LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColor(titleBarColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  private void applyThemeColor(int titleBarColor)
  {
    // A title bar color of -1 means none was given, and the toolbar theme's text color is used; if
    // the theme attribute resolves to 0, the previous themeColor stays. The accent color is then
    // derived from the theme color.
    if (titleBarColor == -1)
    {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      this.themeColor = titleBarColor;
    }
    this.accentColor = this.themeColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
    }
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(this.themeColor);
    }
    tv = findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(this.themeColor);
    }
    imageView = findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private boolean canWriteSettings()
  {
    // From API 23 on, writing system settings needs the user's grant; older versions allow it
    // without asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private void expandPlaylist()
  {
    // Expansion passes a template playlist through the static shared slot and the resource ids of
    // the four track arrays. The manager answers with PLAYLIST_EXPANDED or ERROR broadcasts, and
    // SAVE_AFTER_EXPANDING asks it to write the result to the json file that loadPlaylist reads.
    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio73399_PlaylistManager.class);
    
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio73399/radio_playlist_395821_432666_73399";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio73399_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73399_track_files);
    
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73399_track_titles);
    
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73399_track_descriptions);
    
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73399_track_types);
    
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73399_playlist.json");
    
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }
  
  private static String getEventName()
  {
    // The result is always "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  private Playlist.ShuffleMode currentShuffleMode()
  {
    // Order of sources: the stored PLAYLIST_MODE, then the playlist's mode, then the service's,
    // then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
    // IllegalArgumentException.
    SharedPreferences prefs = getAppPreferences();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  private SharedPreferences getAppPreferences()
  {
    // Preferences file shared by name, holding the PLAYLIST_MODE and REPEAT_MODE keys.
    return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private String getSoundName(int type)
  {
    int resourceId = 0;
    // Accepts the sound types 1, 2 and 4; any other value throws IllegalArgumentException. For
    // example, getSoundName(4) gives the alarm_sound string.
    switch (type)
    {
    case 1: 
      resourceId = R.string.ringtone;
      break;
    case 2: 
      resourceId = R.string.notification_sound;
      break;
    case 4: 
      resourceId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }
  
  private boolean hasPhoneService()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
    // none.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private boolean isCachedFile(String path)
  {
    // True only with a bound cache service, a non-empty name, and a file at the path the service
    // gives for that name.
    return (this.cacheService != null) && (path != null) && (path.length() > 0) && (new File(this.cacheService.getFilePath(path)).exists());
  }
  
  private void populateTrackInfo(AudioItem item, StreamStatus info)
  {
    String shoutcast = "";
    String description = item.description;
    // With no stream status, only the item's title and description are used and the other fields
    // are emptied.
    if ((info == null) || (info == StreamStatus.empty()))
    {
      this.trackInfoTitle = item.title;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
    }
    else
    {
      String sep = System.getProperty("line.separator");
      
      // The stream's song title goes below the item title after two line breaks. The shoutcast
      // block has five lines: online or offline, current and unique listeners, peak, maximum and
      // bitrate.
      this.trackInfoTitle = item.title;
      if (info.getSongTitle().length() > 0) {
        this.trackInfoTitle = (this.trackInfoTitle + sep + sep + info.getSongTitle());
      }
      shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;shoutcast = shoutcast + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + sep;
      
      shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + sep;
      
      shoutcast = shoutcast + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + sep;
      
      shoutcast = shoutcast + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
      
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoDescription = description;
  }
  
  private void setSound(int index, int type)
  {
    // Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
    // and for a ringtone a phone service. Each failure shows its own toast; only when all pass is
    // SetRingtoneService started with the item, folder and type.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem select = null;
        if (this.playlist.isValidIndex(index)) {
          select = this.playlist.getItem(index);
        }
        if (select != null) {
          if (!select.type.isLiveStream())
          {
            if ((!hasPhoneService()) && (type == 1)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", select);
              
              intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              
              intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", type);
              
              startService(intent);
            }
          }
          else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundName(type) }), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundName(type) }), Toast.LENGTH_LONG).show();
    }
  }
  
  private boolean isNewHtml(String html)
  {
    // True for any non-null uri other than the last one recorded in lastBadHtml.
    return (html != null) && (!html.equals(this.lastBadHtml));
  }
  
  private void loadPlaylist(long maxAgeInMs)
  {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns a failed
    // load into an expansion.
    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.action.LOAD", null, this, Radio73399_PlaylistManager.class);
    
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73399_playlist.json");
    
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
    startService(intent);
  }
  
  private boolean isPlayingOurPlaylist()
  {
    // True only when both exist and the service's playlist counts as the same as this screen's.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private void playTrack(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The item is taken from the adapter; without an adapter or an item at that index nothing is
    // played, though the playlist's current index has already moved.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if (item == null) {
      return;
    }
    if (this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      
      intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
      
      startService(intent);
      
      // Clearing titleView makes updatePlaybackUi set the title from the service's now-playing
      // text again.
      this.titleView = null;
      // If the service is not bound yet, the play intent also binds it, and the connection
      // callback updates the controls.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.audioConnection, 1);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }
  
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    // The adapter is created once with this activity as listeners; later calls only hand it the
    // new playlist.
    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio73399);
      
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Scrolls back to the listIndex stored by saveListPosition, or to 0 if none was stored.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0)
      {
        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // A pending autoplay fires only if the service reports isStopped, or is paused on some
        // other playlist. A pause on this same playlist is left as it is. The request is cleared
        // either way, so it is tried once.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSamePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
        this.needsPlaylistLoad = false;
      }
      else if (this.needsPlaylistLoad)
      {
        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSamePlaylist))) {
          playTrack(0);
        }
        this.needsPlaylistLoad = false;
      }
    }
  }
  
  private void requestSetSound(int type, int index)
  {
    // The type and index are parked first, because a permission answer arrives later in
    // onRequestPermissionsResult.
    this.permissionRequestCode = type;
    this.pendingTrackIndex = index;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; only the positive
            // answer asks the system for the permission.
            case -1: 
              ActivityCompat.requestPermissions(Radio73399.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
              
              break;
            case -2: 
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            default: 
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // The sound type doubles as the permission request code, so onRequestPermissionsResult
        // knows which sound to set.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    } else {
      // With permission already held the sound is set at once; type 3 becomes sound type 4 for
      // alarms, and the parked request is cleared.
      switch (type)
      {
      case 1: 
        setSound(index, 1);
        break;
      case 2: 
        setSound(index, 2);
        break;
      case 3: 
        setSound(index, 4);
      }
      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  private void requestWriteSettings(int type, int index)
  {
    this.permissionRequestCode = type;
    this.pendingTrackIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2: 
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        // The positive answer opens the system write-settings page for this app; request code 50
        // brings the result back to onActivityResult.
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          
          intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
          startActivityForResult(intent, 50);
          break;
        default: 
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one click listener, which tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  private void savePlaylistSnapshot()
  {
    Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.action.SAVE", null, this, Radio73399_PlaylistManager.class);
    
    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73399_playlist.json");
    // The playlist goes into the static shared slot before the service starts, so the manager can
    // read it when it handles SAVE.
    Radio73399_PlaylistManager.setSharedPlaylist(this.playlist);
    startService(intent);
  }
  
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      // The first fully visible row is stored; -1, when no row is fully visible, is stored as 0.
      // commit writes synchronously before returning.
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // Repeat goes to the service through its setter and to the local playlist directly, and is
    // stored under REPEAT_MODE.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    // Shuffle is set on both the local playlist and the service's own playlist object, then stored
    // so currentShuffleMode finds it first next time.
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // One Toast is reused, so quick presses replace its text instead of queuing several toasts.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  void showTrackInfo(final AudioItem item, final StreamStatus info)
  {
    // Task and item are cleared at once; the dialog swap is posted to the main thread because this
    // may be called from a background callback.
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed before the info is filled and dialog 2 shown, starting
          // at the top of its scroll view.
          removeDialog(3);
          populateTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Clears the track info fields before a new track's values are set.
   */
  void resetTrackInfo()
  {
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
  void refreshTrackInfo()
  {
    this.trackInfoScrollY = 0;
  }
  
  /**
   * The lookup is over: clears the task and item so the finished request is neither saved in the
   * instance state nor cancelled by the progress dialog.
   */
  void updateTrackInfoState()
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
  }
  
  private void startBlink()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  private void startRefreshProgress()
  {
    // The request is remembered; if the menu item already exists, progress starts now and the
    // request is cleared.
    this.progressPending = true;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressPending = false;
    }
  }
  
  private void stopBlink()
  {
    // Stops only when the time view exists, and leaves it visible so a stopped blink never hides
    // the time.
    if ((this.blinkTimer != null) && (this.timeView != null))
    {
      this.blinkTimer.stop();
      this.timeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void resetSeekBar()
  {
    // The seek bar is looked up again after onStop dropped the reference.
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  private void stopRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressPending = false;
  }
  
  private void updatePlayPause(boolean playing)
  {
    // The pause button shows only while the service plays this screen's playlist; otherwise the
    // play button shows.
    boolean state = (playing) && (isPlayingOurPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (state) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (state) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void updatePlaybackUi()
  {
    // Nothing changes unless the service holds this screen's playlist. The progress loop is
    // removed before it is posted again, so repeated calls never run two loops.
    if ((this.audioService != null) && (isPlayingOurPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.titleView == null) {
          setTitleText(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.timeView != null)) {
          this.timeView.removeCallbacks(this.progressRunnable);
          this.timeView.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPause(this.audioService.isPlaying());
    }
  }
  
  private void setTimeText(String timeString)
  {
    if (this.timeView == null) {
      this.timeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeView != null) {
      this.timeView.setText(timeString);
    }
  }
  
  private void setTitleText(String title)
  {
    // The text is kept in statusText so it is saved and restored across recreation.
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(title);
    }
  }
  
  private void syncPlaylist(Playlist playlist2)
  {
    // Prepares a freshly loaded playlist before it replaces the current one. When the service's
    // list does not match the current one but is the same as the new one, the new list's current
    // index is found from the service's current item, first by item and then by uri. The player
    // state is copied and the new list handed to the service.
    if ((this.audioService == null) || (playlist2 == null)) {
      return;
    }
    Playlist servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.ensureInitialized();
      if (!servicePlaylist.matches(this.playlist))
      {
        if (!servicePlaylist.isSameAs(playlist2)) {
          // A service playing some other playlist is left alone.
          return;
        }
        int index = servicePlaylist.getCurrentIndex();
        if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
        {
          AudioItem item = this.audioService.getCurrentItem();
          if (item != null)
          {
            index = playlist2.indexOf(item);
            if (index == -1) {
              index = playlist2.indexOfUri(item.uri);
            }
          }
          else
          {
            index = -1;
          }
        }
        if (playlist2.isValidIndex(index)) {
          playlist2.setCurrentIndex(index);
        }
      }
      playlist2.playerState = this.audioService.getState();
    }
    this.audioService.setPlaylist(playlist2);
    this.audioService.playerType = 3;
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context ctxt, Intent intent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    /**
     * Updates the controls from audio service broadcasts; anything arriving while the service is
     * not on this screen's playlist is ignored.
     */
    public AudioServiceReceiver() {}
    
    @Override
    public final void onReceive(Context ctxt, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio73399.this.isPlayingOurPlaylist()) {
        return;
      }
      if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action))
      {
        String playerState = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
        
        int playerType = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
        
        // valueOf throws IllegalArgumentException for a state name that is not a constant of
        // PlaybackState.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
        switch (state)
        {
        case Preparing: 
          if (Radio73399.this.audioService != null) {
            Radio73399.this.setTitleText(Radio73399.this.audioService.getNowPlayingText());
          }
          Radio73399.this.updatePlayPause(true);
          Radio73399.this.stopBlink();
          if (Radio73399.this.seekBar != null) {
            Radio73399.this.seekBar.setProgress(0);
          }
          Radio73399.this.setTimeText("0:00");
          break;
        case Paused: 
          Radio73399.this.updatePlayPause(false);
          Radio73399.this.startBlink();
          break;
        case Playing: 
          Radio73399.this.updatePlaybackUi();
          Radio73399.this.updatePlayPause(true);
          Radio73399.this.stopBlink();
          break;
        case Stopped: 
          // Stop resets the seek bar and time, and clears the title unless it already shows the
          // no_track text.
          Radio73399.this.resetSeekBar();
          Radio73399.this.updatePlayPause(false);
          Radio73399.this.stopBlink();
          if ((Radio73399.this.statusText != null) && (!Radio73399.this.statusText.equals(Radio73399.this.getString(R.string.no_track)))) {
            Radio73399.this.setTitleText("");
          }
          break;
        }
        // After any state change the list is redrawn so row states follow playback.
        RecyclerView.Adapter adapter = Radio73399.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action))
      {
        int position;
        if (Radio73399.this.seekBar != null)
        {
          position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
          
          Radio73399.this.seekBar.setProgress(position);
          Radio73399.this.setTimeText(TimeFormatter.format(position));
        }
        else
        {
          position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
          
          Radio73399.this.setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String title = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder. While the service is stopped and a real
        // title is shown, the title is cleared instead.
        if ((title == null) || (title.length() == 0))
        {
          title = Radio73399.this.getString(R.string.no_track);
        }
        else if ((Radio73399.this.audioService != null) && (Radio73399.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio73399.this.statusText != null) && (!Radio73399.this.statusText.equals(Radio73399.this.getString(R.string.no_track)))) {
          title = "";
        }
        Radio73399.this.setTitleText(title);
      }
      else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action))
      {
        String title = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
        if (title != null) {
          Radio73399.this.setTitleText(title);
        }
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    /**
     * Handles the playlist manager's load, expand and error broadcasts.
     */
    public PlaylistManagerReceiver() {}
    
    @Override
    public final void onReceive(Context ctxt, Intent intent)
    {
      PlaylistStatus status = null;
      int startAutoPlay = 0;
      String action = intent.getAction();
      if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The loaded list goes to the service only when the service has no playlist or the same
        // one, so a different playlist keeps playing undisturbed.
        if ((Radio73399.this.audioService != null) && ((Radio73399.this.audioService.getPlaylist() == null) || (Radio73399.this.audioService.getPlaylist().isSameAs(Radio73399.this.playlist)))) {
          startAutoPlay = 1;
        }
        Playlist.RepeatMode repeatMode = Radio73399.this.playlist != null ? Radio73399.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio73399.this.currentShuffleMode();
        
        Playlist playlist2 = Radio73399_PlaylistManager.getSharedPlaylist();
        if (playlist2 != null)
        {
          Radio73399.this.syncPlaylist(playlist2);
          // The loaded playlist keeps the current repeat mode and gets the current shuffle mode,
          // whatever was stored with it.
          Radio73399.this.playlist = playlist2;
          Radio73399.this.playlist.repeatMode = repeatMode;
          Radio73399.this.playlist.shuffleMode = shuffleMode;
          
          Radio73399.this.refreshList();
          // A loaded list is saved back at once through savePlaylistSnapshot.
          Radio73399.this.savePlaylistSnapshot();
          if (startAutoPlay != 0)
          {
            Radio73399.this.audioService.setPlaylist(Radio73399.this.playlist);
            Radio73399.this.audioService.playerType = 3;
          }
          Radio73399.this.updatePlaybackUi();
          if ((Radio73399.this.audioService != null) && (Radio73399.this.isPlayingOurPlaylist()))
          {
            AudioService.PlaybackState state = Radio73399.this.audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              Radio73399.this.startBlink();
            }
          }
        }
      }
      else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A failed load falls back to expanding the playlist from its resource arrays.
        Radio73399.this.expandPlaylist();
      }
      else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as a load, except that no snapshot is saved here, since the expansion request
        // asked the manager to save, and refresh progress is stopped.
        if ((Radio73399.this.audioService != null) && ((Radio73399.this.audioService.getPlaylist() == null) || (Radio73399.this.audioService.getPlaylist().isSameAs(Radio73399.this.playlist)))) {
          startAutoPlay = 1;
        }
        Playlist.RepeatMode repeatMode = Radio73399.this.playlist != null ? Radio73399.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio73399.this.currentShuffleMode();
        
        Playlist playlist2 = Radio73399_PlaylistManager.getSharedPlaylist();
        if (playlist2 != null)
        {
          Radio73399.this.syncPlaylist(playlist2);
          Radio73399.this.playlist = playlist2;
          
          Radio73399.this.playlist.repeatMode = repeatMode;
          Radio73399.this.playlist.shuffleMode = shuffleMode;
          
          Radio73399.this.refreshList();
          if (startAutoPlay != 0)
          {
            Radio73399.this.audioService.setPlaylist(Radio73399.this.playlist);
            Radio73399.this.audioService.playerType = 3;
          }
        }
        Radio73399.this.stopRefreshProgress();
      }
      else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73399.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // An ERROR_EXPANDING status stops the refresh progress; other statuses change nothing.
        String extra = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
        if (extra != null)
        {
          status = PlaylistStatus.valueOf(extra);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Radio73399.this.stopRefreshProgress();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public final void onReceive(Context ctxt, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Reconciles the cache service's records for every playlist track with the files on disk and the
   * current playback, off the main thread. It returns whether any record changed, and
   * onPostExecute then redraws the list.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Void, Object>
  {
    Radio73399 activity;
    
    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean changed = false;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        // Network state decides whether queued downloads are started during this pass.
        boolean isOnline = NetworkState.isAvailable();
        if (this.activity.audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          
          // With the service on another playlist, AudioItem.empty() stands in for the current
          // item, so no row counts as current.
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          boolean anyRowChanged = false;
          int trackCount = this.activity.playlist.size();
          // Cancellation is checked before each track, so a cancel from onStop ends the pass
          // early.
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              
              boolean isCurrentItem = item.isSameAs(currentItem);
              boolean isTracked = this.activity.cacheService.isTracked(uri);
              if (isTracked)
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                // A cached copy counts as available only while its file still exists.
                // Losing it clears the flag.
                if (cacheItem.available)
                {
                  boolean isAvailable = this.activity.isCachedFile(cacheItem.fileName);
                  if (!isAvailable)
                  {
                    this.activity.cacheService.setAvailable(uri, false);
                    anyRowChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean isAvailable = this.activity.isCachedFile(cacheItem.fileName);
                  if (isAvailable)
                  {
                    this.activity.cacheService.setAvailable(uri, true);
                  }
                  else
                  {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  anyRowChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A queued item starts downloading only when the network is available and the item
                // is downloadable and not a live stream.
                if ((isOnline) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.activity.cacheService.download(uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrentItem)))
                {
                  // A row still marked playing or streaming that is not the service's current
                  // track is set to STOPPED.
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  anyRowChanged = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused.
              if ((samePlaylist) && (isCurrentItem)) {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  anyRowChanged = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  anyRowChanged = true;
                }
              }
            }
          }
          changed = anyRowChanged;
        }
        else
        {
          // Without the audio service only file availability is reconciled.
          boolean anyRowChanged = false;
          int trackCount = this.activity.playlist.size();
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.available)
                {
                  boolean isAvailable = this.activity.isCachedFile(cacheItem.fileName);
                  if (!isAvailable) {
                    this.activity.cacheService.setAvailable(uri, false);
                  } else {
                    // A record whose file still exists needs no change and does not set the
                    // changed flag.
                    continue;
                  }
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  boolean isAvailable = this.activity.isCachedFile(cacheItem.fileName);
                  if (isAvailable) {
                    this.activity.cacheService.setAvailable(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                anyRowChanged = true;
              }
            }
          }
          changed = anyRowChanged;
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.cacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object oChanged)
    {
      // The list is redrawn only when the pass was not cancelled, a record changed and the list
      // view still exists.
      Boolean changed = (Boolean)oChanged;
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
