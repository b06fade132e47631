/*
 * Shows a fixed station playlist in a RecyclerView and drives playback through a bound
 * AudioService: play, pause, stop, next and previous go out as service intents, and the service's
 * local broadcasts update a control bar with a title, elapsed time, a seek bar and a blinking time
 * while paused. When the playlist is not expandable it is built at once from resource arrays;
 * otherwise Radio97135_PlaylistManager loads, expands and saves it, and its broadcasts replace the
 * activity's playlist and pass the new list to the service. Binding and receiver registration
 * happen in onStart and are undone in onStop, so the service reference, playlist sync and
 * broadcasts only work between those two calls. A long-press menu on a row sets the track as a
 * ringtone, notification or alarm sound after the write-settings and storage permission steps,
 * shares it, manages cache downloads, or opens a track-info dialog that background metadata tasks
 * fill and that survives recreation through the saved instance state.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so each row callback lands in this activity with the row position.
 */
public class Radio97135 extends MivorioActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Stays -1 until onCreate picks the default station; the share actions use the station name as
     * fallback text when a track gives no text.
     */
    private int stationId = -1;
    /**
     * Holds the pending ringtone action (1 ringtone, 2 notification sound, 3 alarm sound, the same
     * numbers as the context menu groups) across the permission dialogs and the write-settings
     * screen; -1 means nothing is pending, and each path resets it once the action runs or is
     * refused.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting for the permission steps; cleared to -1 together with
     * permissionRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text given to the title view, kept even when the view is missing so it can be saved in
     * the instance state and compared against the no_track string.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Starts as a translucent white and is replaced by applyToolbarColors with the theme's text
     * color or the swatch tint.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is on its
     * way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private View trackInfoView;
    /**
     * These trackInfo fields mirror what the info dialog shows; onSaveInstanceState stores them
     * and onCreate reads them back, so the dialog can be rebuilt after recreation without a new
     * lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running; the task callbacks compare their track's uri with it, so
     * a result for another track only closes the progress dialog.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup gave no info; a later request for the same uri
     * shows an empty status at once instead of starting another lookup. Marked volatile so a write
     * from one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is on screen; cleared by its OK button or cancel, saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track arrays contain entries that need expanding; decides if the playlist
     * manager loads, expands and saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are ready; it is
     * cleared after being used.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Current phase of the time blink, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra on a fresh start only; -1
     * means no autoplay is pending.
     */
    private int autoPlayTrack = -1;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refresh menu item, kept only when the menu shows it; its action view is expanded while the
     * playlist is being expanded and collapsed afterwards.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress was asked for before the menu existed;
     * onCreateOptionsMenu replays showRefreshAction when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and restored
     * from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Connection to the playback service; on connect it aligns the service's playlist with the
     * activity's and starts any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the referenced service can still come back null,
            // which is why each use below checks audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Restarts the blinking time when the activity returns to paused playback of its own
            // list, since onStop stopped the blink.
            if(audioService != null && isServicePlaylistActive() && audioService.getState()==AudioService.PlaybackState.Paused)
                startBlink();
            if(playlist != null && audioService != null)
            {
                Playlist service_playlist = audioService.getPlaylist();
                // A service with no list or an empty one is given the activity's playlist with
                // autoplay off, so it is ready without starting to play.
                if(service_playlist == null || service_playlist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSameAs(service_playlist))
                {
                    playlist = service_playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter!=null)
                        adapter.setPlaylist(service_playlist);
                }
                // An explicit track from the launch intent wins over the generic autoplay flag;
                // both are cleared so a later reconnect does not start playback again.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // bindRequested stays set, so onStart does not bind again; only onStop unbinds and
            // clears both flags.
            serviceBound = false;
        }
    };
    /**
     * Connection to the audio cache service; on connect it selects the shared cache file and then
     * merges the activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio97135_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping the loader with the connection means a new one must be made after the next
            // connect.
            cacheLoader = null;
        }
    };
    /**
     * Each tick shows or hides the elapsed time and then flips blinkOn, so the view alternates
     * between visible and invisible while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Shows the service position once and schedules itself again one second later for as long as
     * the service is playing, so the time and seek bar advance about once per second. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() { @Override public void run() {
        if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // The chain ends once playback stops; updatePlaybackUi starts a new one when
                    // playback is seen again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, (long) DateUtils.SECOND_IN_MILLIS);
                        return;
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, (long) DateUtils.SECOND_IN_MILLIS);
                }
            }}};

    /**
     * The text falls back to the uri when there is no title. A titled track lists the non-empty
     * artist, album and year in brackets, and remote tracks add their uri. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A non-empty result is
     * wrapped in the listening_to string; with no text an empty string is returned.
     */
    private String buildTrackText(AudioItem track) {
        boolean has_year = false;
        String trackText = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String streamText = track.uri;
                if (streamText != null && streamText.length() > 0) {
                    trackText = track.uri;
                }
            } else {
                trackText = trackTitle;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_album = album != null && album.length() > 0;
                if (year != null && year.length() > 0) {
                    has_year = true;
                }
                if (has_artist || has_album || has_year) {
                    trackText = trackText + " (";
                    if (has_artist) {
                        trackText = trackText + artist;
                        if (has_album) {
                            trackText = trackText + ", " + album;
                        }
                        if (has_year) {
                            trackText = trackText + ", " + year;
                        }
                    } else {
                        if (has_album) {
                            trackText = trackText + album;
                            if (has_year) {
                                trackText = trackText + ", " + year;
                            }
                        } else if (has_year) {
                            trackText = trackText + year;
                        }
                    }
                    trackText = trackText + ")";
                }
                // Non-asset tracks also get their uri after a space; title "Song", artist "A",
                // album "B" and uri "u" give "Song (A, B) u". Tracks without a title already show
                // only the uri.
                if (!track.isAsset()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + track.uri;
                }
            }
        }
        // An empty result, rather than a listening_to text with nothing in it, lets the share code
        // fall back to the station name.
        if (trackText.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, new Object[] { trackText });
    }

    /**
     * Second permission step: stores the action and track, then checks WRITE_EXTERNAL_STORAGE.
     * Without it the method shows a rationale or asks directly and returns, and the work continues
     * in onRequestPermissionsResult with the same request code; with it the ringtone service
     * starts at once.
     */
    private void requestStorageAndSave(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field instead of the argument because the listener
                                // runs later, after the user answers the rationale dialog.
                                ActivityCompat.requestPermissions(Radio97135.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionRequestCode);
                                break;
                            // Cancel and any other button drop the pending action, so a later
                            // permission result has nothing stale to act on.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
            // Nothing more happens here until the permission answer arrives.
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
        // code starts nothing but still clears the pending state below.
        switch(permissionRequestCode)
        {
            case 1: startSetRingtoneService(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE); break;
            case 2: startSetRingtoneService(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: startSetRingtoneService(pendingTrackIndex,RingtoneManager.TYPE_ALARM); break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Implements PlaylistAdapter.ItemClickListener.
     */

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if(position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Implements PlaylistAdapter.ContextMenuListener.
     */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu,int position)
    {
        // The menu item id carries the row position and the group id chooses the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if(track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6,position,Menu.NONE,R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs telephony as well as the flag, since ringtones do not apply
            // to a device that cannot take calls.
            if(ringtoneEnabled && hasTelephony())
                menu.add(1,position,Menu.NONE,R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2,position,Menu.NONE,R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3,position,Menu.NONE,R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4,position,Menu.NONE,R.string.audio_context_menu_share);
        }
    }


    /**
     * Called by the lookup callbacks. Clearing the pending task and track first stops the progress
     * dialog's cancel listener from cancelling a finished task; the dialog work is posted to the
     * handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem track_final,final StreamStatus info)
    {
        pendingTask = null;
        pendingTrack = null;
        if(handler != null)
            handler.post(new Runnable() { @Override public void run()
            {
                // The progress dialog 3 is removed before the info dialog 2 is shown; the fields
                // are filled first because onPrepareDialog copies them into the views.
                removeDialog(3);
                setTrackInfoFields(track_final,info);
                // A new track's info always opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLastBad(track_final.uri);
            }});
    }


    /**
     * The lookup is over: clears the pending task and track, so cancelling the progress dialog
     * afterwards doesn't cancel a finished task.
     */
    void closeTrackInfoDialog()
    {
        pendingTask = null;
        pendingTrack = null;
    }


    /**
     * The title and description are shown from the top of the info dialog's scroll view.
     */
    void makeTitleDescription()
    {
        trackInfoScrollY = 0;
    }


    /**
     * Drops the info dialog kept from an earlier track, so the next showDialog(2) creates it anew.
     */
    void createTrackInfoDialog()
    {
        removeDialog(2);
    }


    private void setTrackInfoFields(AudioItem item,StreamStatus info)
    {
        // Compared by reference, so only the instance returned by StreamStatus.empty() counts as no
        // info. With info, the title gets the current song after a blank line: "Station" and
        // "Song" give "Station\n\nSong".
        if(info == null || info == StreamStatus.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // The status line reads online for any non-zero online value.
            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners,new Object[]{ info.currentListeners,info.uniqueListeners }) + newline +
                    getString(R.string.metadata_peak_listeners,new Object[]{ info.peakListeners }) + newline +
                    getString(R.string.metadata_max_listeners,new Object[]{ info.maxListeners }) + newline +
                    getString(R.string.metadata_bitrate,new Object[]{ info.bitrate });
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for every lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * The same listener handles OK and Cancel and tells them apart by the button value; Back or
     * touching outside goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,DialogInterface.OnClickListener command,DialogInterface.OnCancelListener cancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,command)
                .setNegativeButton(android.R.string.cancel,command)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * The mode is set on both the activity list and the service's list, which can be different
     * instances, then saved under PLAYLIST_MODE as the enum name that getPlaylistShuffleMode reads
     * back with valueOf. The toast only shows for non-empty messages; the options menu passes
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String message)
    {
        if(playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
        if(service_playlist != null)
            service_playlist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE",shuffleMode.name());
                // commit writes synchronously, so the saved mode is in place before any later
                // read.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat mode goes to the service through its setter and to the activity list's field, and is
     * saved under REPEAT_MODE; as with shuffle, a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Exactly one of play and pause is visible: pause only when it was asked for and the service
     * is playing this activity's list, play in every other case. The buttons are looked up lazily
     * because onStop and layout changes can leave the fields empty.
     */
    private void updatePlayPauseButtons(boolean displayPauseButton)
    {
        boolean show = false;
        if(displayPauseButton && isServicePlaylistActive())
            show = true;
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            if(show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * False when there is no cache service or the name is null or empty; otherwise true only if
     * the file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFile(String filename) {
        if(audioCacheService!=null)
            return filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
        return false;
    }

    /**
     * A null uri counts as not different, so a track without a uri never starts a live-stream
     * lookup.
     */
    private boolean isDifferentFromLastBad(String url) { return url != null && !url.equals(lastBadHtml); }


    /**
     * First permission step on devices that restrict system settings: asks for confirmation, then
     * opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles. Declining or cancelling clears the pending action.
     */
    private void requestWriteSettings(int requestCode,int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                        startActivityForResult(intent,50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * Called before a reloaded or expanded list replaces the current one, so the service keeps its
     * place. If the service list matches the activity's current list, the index check is skipped;
     * any other service list that is not the same as the new list is left alone and the method
     * returns. Otherwise the service's current index is checked against its current item and, when
     * stale, the item is looked up in the new list by identity and then by uri.
     */
    private void syncPlaylistPosition(Playlist new_list)
    {
        if (audioService != null && new_list != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.ensureInitialized();
                if (!service_playlist.matches(playlist)) {
                    if (!service_playlist.isSameAs(new_list)) {
                        return;
                    }
                    int current_index = service_playlist.getCurrentIndex();
                    // Example: the service reports index 4 but the item there is not the one
                    // playing; the playing item is found at 2 in the new list, so the new list's
                    // current index becomes 2. If no match is found the index stays -1 and the
                    // list's own index is kept.
                    if (current_index == -1 || !AudioItem.areSame(service_playlist.getItem(current_index), audioService.getCurrentItem())) {
                        current_index = -1;
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            current_index = new_list.indexOf(current_item);
                            if (current_index == -1)
                                current_index = new_list.indexOfUri(current_item.uri);
                        }
                    }
                    if (new_list.isValidIndex(current_index))
                        new_list.setCurrentIndex(current_index);
                }
                // The new list takes the service's playback state before it is handed over, so the
                // rows show the right state at once.
                new_list.playerState = audioService.getState();
            }
            // With a service but no service list, the new list is handed over directly.
            audioService.setPlaylist(new_list);
            audioService.playerType = 3;
        }
    }


    /**
     * One Toast is reused so quick messages replace each other instead of queueing.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * 0xffffffff means use the theme: the text color of the toolbar theme becomes the control
     * color, and if no theme is set the previous color is kept. Any other tint is used as given.
     * The tint field then gets the theme's accent color, with the control color as fallback; play,
     * pause and stop icons get an SRC_IN filter and the title and time texts the same color.
     */
    private void applyToolbarColors(int tint)
    {
        if(tint == 0xffffffff)
        {
            int theme = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
            if(theme != 0)
            {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,theme));
                toolbarThemeColor = tint;
            }
        }
        else
            toolbarThemeColor = tint;
        toolbarTint = toolbarThemeColor;
        int theme = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
        if(theme != 0)
        {
            Context theme_color = ThemeUtils.getThemedContext(this,theme);
            toolbarTint = ThemeUtils.getAccentColor(theme_color,toolbarThemeColor);
        }
        ImageView img = findViewById(R.id.play);
        if(img != null)
            img.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView )findViewById(R.id.pause);
        if(img != null)
            img.setColorFilter(toolbarThemeColor,PorterDuff.Mode.SRC_IN);
        TextView text = findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(toolbarThemeColor);
        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(toolbarThemeColor);
        img = (ImageView )findViewById(R.id.stop);
        if(img != null)
            img.setColorFilter(toolbarThemeColor,PorterDuff.Mode.SRC_IN);
    }


    /**
     * Only the first result is checked because one permission is asked for at a time. Codes other
     * than 1 to 3 go to the superclass, and the pending action is cleared in every case, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when the type is a ringtone; each failure shows a long toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the ringtone type as extras.
     */
    private void startSetRingtoneService(int trackIndex,int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                        Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
                    else if(!hasTelephony() && ringtoneType==RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(Radio97135.this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this,SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM",item);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
    }

    /**
     * Reconciles cache records with the playlist off the main thread and returns whether anything
     * changed. The activity field must be set before execute, and the activity's fields are read
     * from the background thread. With a service, it also starts queued downloads on Wi-Fi and
     * keeps the playing, streaming, paused and stopped states in step with the service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio97135 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing to check without a playlist or cache service; returning false leaves the
            // list untouched.
            if(activity.playlist == null || activity.audioCacheService == null)
                return false;
            boolean is_changed = false;
            // Queued downloads only start while Wi-Fi is connected.
            boolean auto_download = NetworkState.isWifiConnected();
            if(activity.audioService != null)
            {
                boolean playing_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another list is playing, the current item is AudioItem.empty(); the later
                // checks also require playing_playlist, so no track of this list is marked as
                // playing.
                AudioItem current_item = playing_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int track_count = activity.playlist.size();
                for(int i=0; i < track_count && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if(item != null)
                    {
                        String filename = item.uri;
                        boolean playing = item.isSameAs(current_item);
                        if(activity.audioCacheService.isTracked(filename))
                        {
                            CacheItem cache_item = activity.audioCacheService.getCacheItem(filename);
                            // A record marked available whose file is gone is marked
                            // unavailable.
                            if(cache_item.available)
                            {
                                boolean on_disk = activity.isCachedFile(cache_item.fileName);
                                if(!on_disk)
                                {
                                    activity.audioCacheService.setAvailable(filename,false);
                                    is_changed = true;
                                }
                            }
                            else
                            {
                                // A record that is not available but marked downloaded is made
                                // available again if its file exists, or reset to NONE if not;
                                // both count as a change.
                                if(cache_item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean on_disk = activity.isCachedFile(cache_item.fileName);
                                    if(on_disk)
                                        activity.audioCacheService.setAvailable(filename,true);
                                    else
                                        activity.audioCacheService.setStatus(filename,CacheItem.CacheState.NONE);
                                    is_changed = true;
                                }
                            }
                            // The recorded state picks the follow-up: QUEUED starts a download on
                            // Wi-Fi for downloadable non-live items; PLAYING or STREAMING becomes
                            // STOPPED unless this is the current item of the list the service is
                            // playing.
                            CacheItem.CacheState old_state = cache_item.state;
                            if(auto_download && old_state==CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if(old_state == CacheItem.CacheState.PLAYING || old_state == CacheItem.CacheState.STREAMING)
                            {
                                if(!playing_playlist || !playing)
                                {
                                    activity.audioCacheService.setStatus(filename,CacheItem.CacheState.STOPPED);
                                    is_changed = true;
                                }
                            }
                        }
                        // Runs even for untracked items, so the current track gets a playing,
                        // streaming or paused status as the service reports.
                        if(playing_playlist && playing)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(filename,CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(filename,CacheItem.CacheState.PLAYING);
                                is_changed = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(filename,CacheItem.CacheState.PAUSED);
                                is_changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                int track_count = activity.playlist.size();
                for(int i=0; i < track_count && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if(item != null)
                    {
                        String filename = item.uri;
                        if(activity.audioCacheService.isTracked(filename))
                        {
                            CacheItem cache_item = activity.audioCacheService.getCacheItem(filename);
                            if(cache_item.available)
                            {
                                boolean on_disk = activity.isCachedFile(cache_item.fileName);
                                // A record whose file exists needs no change and skips the change
                                // flag.
                                if(on_disk)
                                    continue;
                                activity.audioCacheService.setAvailable(filename,false);
                            }
                            else
                            {
                                // Unavailable records are only rechecked when marked downloaded;
                                // others are skipped.
                                if(cache_item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean on_disk = activity.isCachedFile(cache_item.fileName);
                                if(on_disk)
                                    activity.audioCacheService.setAvailable(filename,true);
                                else
                                    activity.audioCacheService.setStatus(filename,CacheItem.CacheState.NONE);
                            }
                            is_changed = true;
                        }
                    }
                }
            }
            return is_changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always a Boolean from doInBackground; the adapter refresh runs only
            // when something changed and the task was not cancelled.
            if(!isCancelled() && ((Boolean)result) && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Localized name for the three ringtone types used in the toast texts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97135_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }


    /**
     * Starts a full expansion: an empty list with the fixed name, the saved shuffle mode, repeat
     * off and the class name as id is handed to the playlist manager, and the intent passes the
     * resource ids of the track arrays, the JSON file name and a save flag. The result comes back
     * as a PLAYLIST_EXPANDED broadcast; the refresh progress shows until then.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.action.EXPAND",null,getApplicationContext(),Radio97135_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio97135/radio_playlist_395821_432666_97135";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio97135_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",R.array.Radio97135_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio97135_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio97135_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio97135_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME","Radio97135_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the playlist, then scrolls to
     * the row saved by savePlaybackState (0 if none). A pending autoplay runs only when the
     * service is stopped, or paused on a different list, so it does not interrupt this list's
     * paused track; the pending values are cleared either way.
     */
    private void refreshPlaylistAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_radio97135));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter!=null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int scroll_index = prefs.getInt("listIndex",0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(scroll_index);
        }
        if(playlist == null || audioService == null)
            return;
        if(autoPlayTrack >= 0)
        {
            boolean is_same_list = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !is_same_list))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if(autoPlayPending)
        {
            boolean is_same_list = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !is_same_list))
                playTrack(0);
            autoPlayPending = false;
        }
    }


    /**
     * A fixed named preference file shared by the shuffle and repeat settings, separate from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity",MODE_PRIVATE);
    }

    /**
     * A saved mode wins; valueOf requires the stored text to be an exact enum name. Without one,
     * the current list's mode, then the service's mode, then SEQUENTIAL are used in that order.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(shuffleMode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService!=null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    /**
     * Saves the first fully visible row, or 0 when none is fully visible, and the list's player
     * state and current index, into the activity-private preferences; nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(list_index == RecyclerView.NO_POSITION)
                list_index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex",list_index);
                    if(playlist != null)
                    {
                        editor.putString("playerState",playlist.playerState.name());
                        editor.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * The guard for most playback UI work: true only when a service object is held and it plays a
     * list that is the same as the activity's.
     */
    private boolean isServicePlaylistActive()
    {
        return audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * The current index is set first, even if nothing plays, so the row selection follows the tap.
     * The service gets the list and a play intent with the position; trackTitleView is cleared so
     * updatePlaybackUi fetches the new title. If the service is not bound yet, it is bound with
     * the same intent and onServiceConnected refreshes the UI.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if(track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",position);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent,playbackConnection,BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }


    /**
     * The text is stored even when the view cannot be found so it is still saved and restored.
     */
    private void setTrackTitle(String trackTitleText)
    {
        statusText = trackTitleText;
        if(trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(trackTitleText);
    }


    /**
     * Stops the blink and forces the time visible, since the blink can stop while the view is
     * hidden.
     */
    private void stopBlinkAndShow()
    {
        if(blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    private void setTimeText(String s)
    {
        if(timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(s);
    }


    /**
     * Asks the playlist manager to load the saved JSON list; maxAgeInMilliseconds goes along as
     * MAX_AGE_MILLISECS. onCreate passes one day on a fresh start and 0 when restoring, and the
     * answer comes back as a loaded or not-loaded broadcast.
     */
    private void requestPlaylistLoad(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.action.LOAD",null,this,Radio97135_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME","Radio97135_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeInMilliseconds);
        startService(intent);
    }


    /**
     * Does nothing unless the service plays this activity's list. The title is only fetched when
     * trackTitleView is empty, as after playTrack or onStop. While playing, any pending progress
     * tick is removed before a new one is posted, so only one update chain runs.
     */
    private void updatePlaybackUi()
    {
        if(audioService != null && isServicePlaylistActive())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1)
                    setTimeText(TimeFormatter.format(seekPosition));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater,DateUtils.SECOND_IN_MILLIS);
                }
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * The list goes to the manager through its static setter before the service starts, since the
     * intent only carries the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.action.SAVE",null,this,Radio97135_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME","Radio97135_playlist.json");
        Radio97135_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }


    /**
     * A missing TelephonyManager counts as telephony being present; only a phone type of NONE
     * means no telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager==null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * With no menu item yet the request is remembered in startProgressWhenReady; with one, the
     * action view expands and no replay is needed.
     */
    private void showRefreshAction()
    {
        boolean should_expand = true;
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            should_expand = false;
        }
        startProgressWhenReady = should_expand;
    }


    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }


    /**
     * Collapses the progress and drops any remembered request, so a menu built later shows no
     * progress.
     */
    private void hideRefreshAction()
    {
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }


    private void startBlink()
    {
        if(blinker != null)
            blinker.start();
    }


    /**
     * Below Android M apps may write system settings without asking, so the write-settings step is
     * skipped there.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }


    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // Code 50 is the return from the write-settings screen; if permission was granted, the
        // storage step continues with the saved action and track, otherwise the pending action is
        // dropped.
        if(requestCode==50)
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageAndSave(permissionRequestCode,pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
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
            int resId = view.getId();
            // Play hands the activity's list to the service and starts at its current index, or 0
            // without a list; PLAYER_TYPE 3 matches the playerType value set on the service
            // elsewhere.
            if(resId == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",trackIndex);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(resId == R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
            }
            else if(resId == R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
            }
            else if(resId == R.id.prev)
            {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local list's index moves and the rows redraw, with no
                // playback.
                if(isServicePlaylistActive())
                    startService(new Intent(audioService.getPreviousAction(),null,this,audioService.getClass()));
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
            else if(resId == R.id.next)
            {
                // Next follows the same split as previous, with the local list advanced for a
                // MANUAL reason.
                if(isServicePlaylistActive())
                    startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
            else if(resId==R.id.indicator_shuffle)
            {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast either way.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
            else if(resId==R.id.indicator_repeat)
            {
                // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    /**
     * The item id is the row position and the group id the action. Any group not listed falls to
     * the superclass, as does an item with id -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int position = item.getItemId();
        if(position != -1)
        {
            handled = true;
            Intent intent = null;
            switch(item.getGroupId())
            {
                // Groups 1 to 3 check their enable flag again, then go through the write-settings
                // step first when it is still needed and the storage step after it.
                case 1:
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                            requestStorageAndSave(1,position);
                        else
                            requestWriteSettings(1,position);
                    }
                    break;
                case 2:
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                            requestStorageAndSave(2,position);
                        else
                            requestWriteSettings(2,position);
                    }
                    break;
                case 3:
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                            requestStorageAndSave(3,position);
                        else
                            requestWriteSettings(3,position);
                    }
                    break;
                case 4:
                    if(shareEnabled)
                    {
                        if(playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);
                            if(track != null)
                            {
                                String text = buildTrackText(track);
                                if(text.length()==0)
                                    text = getString(R.string.listening_to,new Object[]{ StationNames.getName(this,stationId) });
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                        if(intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if(playlist != null)
                    {
                        AudioItem item_cache = playlist.getItem(position);
                        if(item_cache != null)
                        {
                            item_cache.type.isLiveStream();
                            // The lookup itself starts in onPrepareDialog for dialog 3, which
                            // reads pendingTrack; setting it before showDialog is required.
                            pendingTrack = item_cache;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live track and plays it when done: the play intent carries the
                // position, player type, playlist id, manager prefix, title and a pending load
                // intent, and is wrapped in a PendingIntent with a fresh id. Without a bound cache
                // service the same request goes out as a DOWNLOAD intent with autoplay on.
                case 11:
                    if(playlist != null)
                    {
                        AudioItem item_cache = playlist.getItem(position);
                        if(item_cache != null && item_cache.isDownloadable() && !item_cache.type.isLiveStream())
                        {
                            int action_id = IdGenerator.next();
                            Playlist current_list = playlist;
                            String name = item_cache.title;
                            intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",null,this,AudioService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",position);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",3);
                            if(current_list!=null)
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",current_list.id);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",Radio97135_PlaylistManager.getPrefix());
                            if(name!=null && !name.isEmpty())
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE",name);
                            Intent load_intent = Radio97135_PlaylistManager.getLoadIntent(this,"Radio97135_playlist.json");
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,IdGenerator.next(),load_intent,0));
                            PendingIntent action = PendingIntent.getService(this,action_id,intent,0);
                            if(action != null)
                            {
                                if(audioCacheService != null)
                                    audioCacheService.startDownload(item_cache.uri,false,true,action);
                                else
                                {
                                    intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",item_cache.uri);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",true);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",action);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only, through the bound cache service or a DOWNLOAD intent with
                // autoplay off; live streams and non-downloadable items are skipped.
                case 12:
                    if(playlist != null)
                    {
                        AudioItem item_cache = playlist.getItem(position);
                        if(item_cache != null && item_cache.isDownloadable() && !item_cache.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                                audioCacheService.download(item_cache.uri);
                            else
                            {
                                intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",item_cache.uri);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem item_cache = playlist.getItem(position);
                        if(item_cache != null)
                            audioCacheService.cancelDownload(item_cache.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16:
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the stored progress of the row's file to 0; if it is the track now
                // playing, playback stops first. The rows redraw only when something was reset.
                case 18:
                    if(audioService != null && playlist != null)
                    {
                        boolean refresh = false;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if(audioCacheService!=null)
                                audioCacheService.setProgress(playlist.getUri(position),0);
                            refresh = true;
                        }
                        else if(audioCacheService!=null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position),0);
                            refresh = true;
                        }
                        if(refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter!=null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or a DELETE intent when it is
                // not bound.
                case 19:
                    if(playlist != null)
                    {
                        AudioItem item_cache = playlist.getItem(position);
                        if(item_cache != null)
                        {
                            if(audioCacheService != null)
                                audioCacheService.deleteCachedFile(item_cache.uri);
                            else
                            {
                                intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",item_cache.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        if(!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Control layout is inflated into the music_controls stub; NO_ID keeps the stub's own id,
        // so later lookups of music_controls find the inflated controls.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97135_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub !=null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate()==null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The default station is chosen only if none is set yet.
        if(stationId == -1)
            stationId = StationNames.getDefaultStationId(this);
        boolean restored_instance = false;
        // Restores the info dialog state; restored_instance is true when the dialog was open or a
        // lookup was pending, which makes the playlist load below pass a max age of 0.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored_instance = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null)
                restored_instance = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // The autoplay track is honored only on a fresh launch, so a rotation does not start
            // playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack",-1) : -1;
            intent.getBooleanExtra("fromNotification",false);
        }
        autoPlayPending = false;
        // If the playlist manager is already running, its broadcasts will deliver the list, so
        // only the expandable flags are set on a fresh start and the progress shows while it
        // expands. Otherwise expandable lists are loaded through the manager and fixed lists are
        // built here right away.
        if(Radio97135_PlaylistManager.isRunning(this))
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,R.array.Radio97135_track_types,R.array.Radio97135_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio97135_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,R.array.Radio97135_track_types,R.array.Radio97135_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !restored_instance ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio97135/radio_playlist_395821_432666_97135";
                expander = expander.addTracks(this,R.array.Radio97135_track_files,R.array.Radio97135_track_titles,R.array.Radio97135_track_descriptions,R.array.Radio97135_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAd = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this,contentAd);
        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if(display!=null)
            displayRotation = display.getRotation();
        // The sentinel white makes applyToolbarColors take the colors from the toolbar theme until
        // a swatch arrives.
        applyToolbarColors(0xffffffff);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            // Dialog 2 is the track info; the inflated view is kept so onPrepareDialog can fill it
            // and onSaveInstanceState can read its scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog,int which)
                        {
                            showingTrackInfo = false;
                        }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }})
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running lookup and removes the dialog so it
                // is rebuilt next time; once the lookup has finished the task is already cleared
                // and nothing is cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog)
                {
                    if(pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }});
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu,menu);
        // The share item is forced into the action bar with its own icon; when sharing is off it
        // is removed.
        if(shareMenuEnabled)
        {
            MenuItem miShare = menu.findItem(R.id.share);
            if(miShare != null)
            {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(miShare != null)
                {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable lists; a progress request made before the
        // menu existed is replayed now.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater,menu,false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAd = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this,contentAd);
    }


    @Override
    protected void onDestroy()
    {
        // Cancels the running lookup so its callbacks find no pending track, and drops the service
        // reference.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            // Repeat items are handled only when a list exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            // Shares the service's now-playing text unless it is the no_track text, followed by
            // the uri for non-asset items; without a service track it uses the list's current
            // item, and the station name when both give nothing.
            case R.id.share:
                String text = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String track_title = audioService.getNowPlayingText();
                    if(track_title != null && track_title.length() > 0 && !track_title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to,new Object[] { track_title });
                    AudioItem item_cache = audioService.getCurrentItem();
                    if(item_cache != null && !item_cache.isAsset())
                    {
                        if(text.length() > 0)
                            text = text + " ";
                        text = text + item_cache.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildTrackText(playlist.getCurrentItem());
                if(text.length()==0)
                    text = getString(R.string.listening_to,new Object[]{ StationNames.getName(this,stationId) });
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The scroll position is saved first so it can be restored once the expanded list
            // arrives.
            case R.id.refresh:
                savePlaybackState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                handled = true;
                break;
        }
        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and player state whenever the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id,Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);
        // Dialog 2 shows each section (heading, divider, text) only when its value is non-empty; a
        // missing title shows the track_has_no_title text.
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView!=null)
            {
                TextView field = trackInfoView.findViewById(R.id.title_text);
                if(field!=null)
                    field.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                field = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(field!=null)
                    {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(field!=null)
                        field.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                field = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(field!=null)
                    {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(field!=null)
                        field.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                field = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(field!=null)
                    {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(field!=null)
                        field.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                field = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(field!=null)
                    {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(field!=null)
                        field.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                field = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(field!=null)
                    {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null)
                            scroll.post(new Runnable() { @Override public void run()
                            {
                                scroll.scrollTo(0,trackInfoScrollY);
                            }});
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(field!=null)
                        field.setVisibility(View.GONE);
                }
            }
        }
        else if(id==3)
        {
            // Dialog 3 starts the lookup for pendingTrack: a live stream uses StreamMetadataTask
            // unless its uri is the last one that gave no info, an asset uses AssetInfoTask on a
            // file opened from the assets, and anything else uses UrlMetadataTask.
            final AudioItem track = pendingTrack;
            if(track != null)
            {
                if(track.type.isLiveStream())
                {
                    if(isDifferentFromLastBad(track.uri))
                    {
                        pendingTrack = track;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                        {
                            public void showTrackInfo(AudioItem track, StreamStatus info)
                            {
                                // A result is shown only while it is still for the pending track;
                                // a late result for another track just closes the progress dialog.
                                if(pendingTrack!=null && track.uri.equals(pendingTrack.uri))
                                {
                                    Radio97135.this.showTrackInfo(track,info);
                                    // A null info result also marks the uri, so the next request
                                    // for this stream skips the lookup.
                                    if(info==null)
                                        lastBadHtml = track.uri;
                                }
                                else if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            pendingTask = null;
                                            pendingTrack = null;
                                            removeDialog(3);
                                        }
                                    });
                            }

                            public void trackInfoNotAvailable(AudioItem track)
                            {
                                if (pendingTrack != null && track.uri.equals(pendingTrack.uri))
                                {
                                    Radio97135.this.showTrackInfo(track,StreamStatus.empty());
                                    lastBadHtml = track.uri;
                                }
                                else if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            pendingTask = null;
                                            pendingTrack = null;
                                            removeDialog(3);
                                        }
                                    });
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(track,listener);
                        pendingTask = task;
                        String streamUrl = track.uri;
                        task.execute(streamUrl);
                    }
                    else
                    {
                        // A stream known to give no info shows the dialog with an empty status at
                        // once.
                        showTrackInfo(track,StreamStatus.empty());
                    }
                }
                else
                {
                    pendingTrack = track;
                    final TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                    {
                        public void showTrackInfo(AudioItem track,StreamStatus info)
                        {
                            if (pendingTrack != null && track.uri.equals(pendingTrack.uri))
                                Radio97135.this.showTrackInfo(track,info);
                            else if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pendingTask = null;
                                        pendingTrack = null;
                                        removeDialog(3);
                                    }
                                });
                        }

                        public void trackInfoNotAvailable(AudioItem track)
                        {
                            if (pendingTrack != null && track.uri.equals(pendingTrack.uri))
                            {
                                Radio97135.this.showTrackInfo(track,StreamStatus.empty());
                            }
                            else if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pendingTask = null;
                                        pendingTrack = null;
                                        removeDialog(3);
                                    }
                                });
                        }
                    };
                    if(track.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(track,listener);
                        pendingTask = task;
                        try
                        {
                            String filename = track.uri;
                            // The playlist folder is prefixed when set: folder "radio" and uri
                            // "a.mp3" open "radio/a.mp3"; a null or empty folder opens the uri as
                            // is.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if(assetFolder!=null && !"".equals(assetFolder))
                                filename = assetFolder + "/" + filename;
                            AssetFileDescriptor info = getAssets().openFd(filename);
                            task.execute(info);
                        }
                        catch(IOException exInfo)
                        {
                            exInfo.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if(handler != null)
                                handler.post(new Runnable() { @Override public void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Radio97135.this,R.string.error_getting_track_info,Toast.LENGTH_LONG).show();
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }});
                        }
                    }
                    else
                    {
                        UrlMetadataTask task = new UrlMetadataTask(track,listener);
                        pendingTask = task;
                        String fileUrl = track.uri;
                        task.execute(fileUrl);
                    }
                }
            }
            else if(handler != null)
                handler.post(new Runnable() { @Override public void run()
                {
                    removeDialog(3);
                }});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to an expandable list, a list left in the EXPANDED status is expanded again
        // and a SAVED one reloaded with a one-day max age.
        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio97135_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if(status==PlaylistStatus.SAVED)
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stores everything onCreate reads back; the key names must match those reads exactly.
        if(pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo",pendingTrack);
        savedInstanceState.putString("LastBad7Html",lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        // The scroll position is captured only while the info dialog is open; otherwise the key is
        // left out and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        savedInstanceState.putString("StatusText",statusText);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Player type is reread from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to the playback service with a START action and player type 3, unless already
        // bound or a bind is pending.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",null,this,AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",3);
            bindService(intent,playbackConnection,BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Each receiver is created and registered only when absent; onStop unregisters them and
        // clears the fields, so every start registers a fresh set.
        if(audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,filter);
        }
        if(setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver,filter);
        }
        if(playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver!=null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver,filter);
        }
        // Shows the current state at once if the service is still connected; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving.
        if(playlistExpandable && !Radio97135_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending, and clears both flags so the next
        // onStart binds again.
        if(serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink and the progress updates restart from onServiceConnected after the next bind.
        stopBlinkAndShow();
        if(timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        // Clearing the cached views makes the next start look them up again and lets
        // updatePlaybackUi set the title afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this,"material");
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies the playback service's local broadcasts to the controls; all of them are ignored
     * unless the service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlaylistActive())
                return;
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state)
                {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkAndShow();
                        break;
                    // Stopped resets the position and shows play; the title is cleared unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinkAndShow();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Preparing shows the new title from the service and pause, and resets the
                    // position to 0 before playback starts.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinkAndShow();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                }
                // Every state change redraws the rows so the current track's state is shown.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped and the title shows
                // something else, the title is cleared instead.
                if(nowPlayingText == null || nowPlayingText.length()==0)
                    nowPlayingText = getString(R.string.no_track);
                else if(audioService!=null && audioService.getState()==AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if(message!=null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Replaces the activity's list when the playlist manager finishes loading or expanding, starts
     * an expansion when loading fails, and ends the refresh progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Read before the list is replaced: true when the service has no list or holds the
                // old one, so only then is the new list handed to the service.
                boolean service_has_list = audioService != null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode carries over from the old list and shuffle from the saved
                // preference, since the loaded list is a new object.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist new_list = Radio97135_PlaylistManager.getPlaylist();
                if(new_list != null)
                {
                    syncPlaylistPosition(new_list);
                    playlist = new_list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistAdapter();
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();
                    if(service_has_list)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Resumes the blink when the service is paused on the new list, as
                    // onServiceConnected does after a bind.
                    if(audioService != null && isServicePlaylistActive() && audioService.getState()==AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing to load, so the list is expanded from the resource arrays instead.
                startPlaylistExpand();
            }
            else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean service_has_list = audioService != null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist new_list = Radio97135_PlaylistManager.getPlaylist();
                if (new_list != null)
                {
                    syncPlaylistPosition(new_list);
                    playlist = new_list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistAdapter();
                    if(service_has_list)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio97135.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status_str = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if(status_str != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_str);
                    switch(status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error ends the refresh progress; save and load errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
        }
    }


    @Override
    protected void onToolbarSwatchReady(int toolbarColor_,int toolbarTint_)
    {
        // A color of -1 means no color was found; the control bar background then keeps its old
        // color, while the tint is still applied.
        if(toolbarColor_ != -1)
        {
            this.toolbarColor = toolbarColor_;
            LinearLayout controls = findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(toolbarTint_);
    }

    @Override
    protected void setContentView()
    {
        // Every screen of this activity uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
