/*
 * Shows one radio playlist in a list under a play/pause/stop bar and drives playback through a
 * bound AudioService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the Radio73419_PlaylistManager service, which answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist handed on to the player.
 * AudioServiceReceiver turns player broadcasts into title, time, seek bar, blinking and button
 * changes, and progressUpdater polls the position once a second while playing. The per-track
 * context menu offers track info (fetched by a task and shown in managed dialogs 2 and 3),
 * sharing, and setting a track as ringtone, notification or alarm sound after the needed
 * permissions. Binding and receiver registration happen in onStart and are undone in onStop, so
 * receivers only act while the activity is started.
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

public class Radio73419 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name for the saved playlist; the LOAD, EXPAND and SAVE intents and the retry load
     * intent all pass this name, so they read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Radio73419_playlist.json";
    private static boolean verboseLogging = true;
    /**
     * Static and shared by every instance of this activity; isParentReachable queries it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * Last primary swatch colour from onToolbarSwatchReady, set as the control bar background;
     * unchanged when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * Null until the audio binding connects, and set to null again in onDestroy; most uses check
     * it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until its onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track info dialog's inflated layout; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, restored by a posted scrollTo when the
     * dialog is prepared; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog contents filled by setTrackInfo and read by onPrepareDialog; an empty or
     * null value hides the matching row, and all of them are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set from the context menu before showDialog(3), saved as
     * "GettingTrackInfo" so the lookup restarts after recreation, and cleared once the result is
     * shown or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup gave no info; isNewBadHtml returns false
     * for that URI, so the stream is not queried again and the dialog opens with no server data.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types and files allow expanding the playlist; it decides between loading
     * through the manager and building directly, and whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service and playlist are both ready; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until the options menu is created or when the menu drops the refresh
     * entry.
     */
    private MenuItem refreshItem;
    /**
     * Marks that the refresh spinner should run; it is set when startRefreshSpinner runs before
     * the menu exists so onCreateOptionsMenu can start it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh entry; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is, or should be, on screen; saved so the dialog is
     * refilled after recreation and cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; it may be the very instance the service holds when
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private CacheLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate fills it from StationNames.getDefaultStationId and it is
     * passed to StationNames.getName for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * A pending set-as-sound request (1 ringtone, 2 notification, 3 alarm) kept across the
     * permission dialog, the runtime request and the write-settings screen; -1 means none.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the pending set-as-sound request; -1
     * means none.
     */
    private int ringtoneType = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon tint and text colour for the control bar, replaced by applyToolbarColors once a theme
     * or swatch colour is known.
     */
    private int foregroundColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop; together with serviceBound it keeps onStart from
     * binding twice and tells onStop that an unbind is due.
     */
    private boolean serviceStarting = false;
    /**
     * These four flags decide which context menu entries are added and whether choosing them acts;
     * only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink; the next tick shows the time when this is true and hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables from the info task
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 if no display was found.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is used once by
     * onServiceConnected or refreshPlaylistView, whichever finds both a playlist and a service,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service; on connect it syncs the screen and the two playlists and
     * runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the reference it holds can yield null, which is
            // why later code checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            shouldUpdateProgress();
            updateNowPlaying();
            // A service already paused on this playlist gets the blinking time display right away.
            if ((null != audioService) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Playlist hand-off: if the service holds a non-empty playlist that isSameAs ours, the
            // activity adopts the service's instance so both share one current index and state; if
            // the service holds none or an empty one, ours is given to it. A different non-empty
            // service playlist is left alone.
            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null != servicePlaylist) && (0 != servicePlaylist.size())) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is set on every hand-off of a playlist to the service in
                        // this class.
                        audioService.playerType = 3;
                        // shouldSyncCache returns false, so this turns the service's auto-play
                        // off.
                        audioService.setAutoPlay(shouldSyncCache());
                        shouldSyncCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(shouldSyncCache());
                }
                shouldSyncCache();

                // A specific track beats the generic pending flag; the return skips the flag
                // check, and both are cleared. For example, AutoPlayTrack 2 plays index 2 and
                // leaves autoPlayTrack -1 and autoPlayPending false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Only reached when no specific track was requested.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects the shared cache file and folds this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder shape as the audio connection: a ServiceBinder whose reference yields
            // the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The file must be selected before mergeAndDelete so the merged entries land in
            // "audio_cache.dat".
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73419_cache.dat");
            shouldSyncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The observer of the lost service is dropped so it is not used after disconnect.
            cacheObserver = null;
            shouldSyncCache();
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                // blinkVisible starts false, so the first tick after start hides the time; with
                // each later tick the time alternates between shown and hidden.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays; it reschedules itself only while
     * isPlaying is true, so a pause or stop ends the loop without removing the callback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the seek bar still receives -1 but the
                    // text shows 0:00. For example, position 75000 becomes whatever TimeFormatter
                    // makes of it, and the bar moves to 75000.
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar the next tick is posted on the bar; without one it is
                        // posted on the time view instead.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated.
                shouldUpdateProgress();
                int position = audioService.getPosition();
                if (-1 != position) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text as title, a bracket with artist, album and year (whichever are
     * non-empty), then the URL. For example, title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)" plus a space and the URL. Without a title only the URL is used. A non-empty label is
     * wrapped in the listening_to string; an empty one is returned as is.
     */
    private String formatTrackLabel(AudioItem item) {
        // Stays empty when the item is null or has neither title nor URI, and the method then
        // returns "" instead of a listening_to text.
        String label = "";

        if (null != item) {
            String title = item.title;
            if ((null != title) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (null != artist) && (artist.length() > 0);
                boolean hasAlbum = (null != album) && (album.length() > 0);
                boolean hasYear = (null != year) && (year.length() > 0);

                // The bracket is added only if at least one of artist, album and year is
                // non-empty; with only a title the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // With no shareable URL the label is the title alone, bracket included.
                if (item.hasShareableUrl()) {
                    label = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    label = title;
                }
            } else {
                // Without a title the URI is used even if hasShareableUrl would be false.
                String url = item.uri;
                if ((null != url) && (url.length() > 0)) {
                    label = item.uri;
                }
            }
        }

        // Wraps a non-empty label in the listening_to resource.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Sets a playlist track as a ringtone (request 1), notification (2) or alarm sound (3). The
     * request and position are stored first so that the rationale dialog, the runtime permission
     * result or a later call can finish the job; with WRITE_EXTERNAL_STORAGE already granted the
     * sound is set at once and the pending request cleared.
     */
    private void setTrackAsSound(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.ringtoneType = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the request is sent only after the user accepts the dialog;
            // otherwise the system prompt is shown directly, and its answer arrives in
            // onRequestPermissionsResult with this request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The negative button and any other button clear the pending
                                // request; only the positive button requests the permission with
                                // the stored code.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        ringtoneType = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio73419.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        ringtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes map to sound types 1, 2 and 4, the values getSoundTypeName accepts. For
        // example, the alarm entry on track 5 comes in as request 3 and calls setAsRingtone(5, 4).
        switch (requestCode) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }

        // Clearing here stops onActivityResult from repeating a request that has already been
        // carried out.
        this.permissionRequestCode = -1;
        this.ringtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist if it is no older than
     * maxAgeMillis; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes 0 while a track info dialog is showing
     * or pending and 86400000 (one day) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.action.LOAD",
                null, this, Radio73419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The lookup is over: clears the task and its item so the finished request is neither saved in
     * the instance state nor cancelled by the progress dialog.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info text starts at the top of the dialog's scroll view.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the track info dialog, so the next showDialog(2) builds its view anew.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Task callbacks call this with the item and its server status; the request is cleared at
     * once, and the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // so the two never appear together.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The URI is checked against the last failing stream; the result is not used
                    // here.
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist (which may
     * be the same object), stores its name under PLAYLIST_MODE for getPlaylistMode, then shows the
     * message if it is non-empty. The menu passes null to change the mode without a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so getPlaylistMode sees the new mode right after this
        // returns.
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistMode, but the service is told through setRepeatMode and the mode name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Fills the track info fields from the item and, when the server answered, a status block.
     * Artist, album and year are set empty, so the dialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, StreamStatus info) {
        String shoutcastText;

        // StreamStatus.empty() is compared by reference, so only that exact instance counts as "no
        // server data".
        if ((null != info) && (info != StreamStatus.empty())) {
            // With server data the title gets the server's song title after a blank line, for
            // example item "X" and song "Y" give "X", two line separators, "Y"; an empty song
            // title leaves just "X". The status block has five lines: online or offline, current
            // and unique listeners, peak, maximum and bitrate.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener that switches on the button; the cancel listener
     * covers back press and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service holds this activity's playlist. Views are looked up lazily and skipped if missing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Fixed switches; most call sites ignore their results.
    private static boolean shouldResetCache() {
        return false;
    }

    /**
     * True only when a cache service is bound, the name is non-empty and the file at the path the
     * service resolves exists on disk; CacheSyncTask calls it off the main thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (null != audioCacheService) && (null != filename) && (filename.length() > 0)
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True for any non-null URL other than the last failing one; with lastBadHtml null every
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (null != url) && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when the app may not write system settings: the pending request is stored and, on
     * acceptance, the system write-settings screen for this package opens with request code 50;
     * onActivityResult then rechecks and resumes setTrackAsSound.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.ringtoneType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                    }
                });
    }

    // Points a freshly loaded playlist at the track the service is currently on.
    private void syncWithService(Playlist list) {
        // Index search: when the service's playlist does not match the activity's current one but
        // isSameAs the new list, the service's current track is found in the new list. The
        // service's own index is kept if it points at the service's current item; otherwise the
        // item is searched for, then its URI. For example, a track at index 4 of the old list and
        // index 6 of the new one sets the new list to 6.
        if ((null != audioService) && (null != list)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (null != servicePlaylist) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if ((-1 == index) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            index = list.indexOf(item);
                            if (-1 == index) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service holds a playlist, whether or not
                // an index was found.
                list.playerState = audioService.getState();
            }

            // Reached when the service has no playlist or when the lists match; a different
            // playlist on the service returned early above and keeps playing undisturbed.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast object is created on first use and its text replaced for each message; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean shouldUpdateProgress() {
        return true;
    }

    /**
     * color -1 means derive the foreground from the toolbar theme's text colour; if no theme is
     * found, foregroundColor keeps its previous value. The secondary colour is the theme's accent
     * with the foreground as fallback, and the foreground tints the play, pause and stop icons and
     * colours the title and time text.
     */
    private void applyToolbarColors(int color) {
        if (-1 == color) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != themeId) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.foregroundColor = color;
            }
        } else {
            this.foregroundColor = color;
        }

        secondaryColor = this.foregroundColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != themeId) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.foregroundColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (null != titleView) {
            titleView.setTextColor(this.foregroundColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (null != timeView) {
            timeView.setTextColor(this.foregroundColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (null != stopView) {
            stopView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream and, for ringtones, that the telephony check
     * passes; each failure shows a long toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone (type 1) is refused when the telephony manager reports
                    // PHONE_TYPE_NONE.
                    if (!isNotCellular() && (1 == type)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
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

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily; nothing happens if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    /**
     * Moves the activity's playlist to the position, then, if the adapter has an item there and
     * the service is known, hands the playlist to the service with auto-play off and starts
     * playback of that index. Without a service only the cursor moves.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (((null != adapter) ? (AudioItem) adapter.getItem(position) : null) != null && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updateNowPlaying fetch the service's
            // now-playing text again, since it sets the title only when this view is null.
            trackTitleView = null;
            // When not yet bound, the binding is made and onServiceConnected refreshes the screen;
            // otherwise the refresh happens here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved instance state
     * still carries it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Fixed at false; callers that pass it to setAutoPlay turn auto-play off.
     */
    private static boolean shouldSyncCache() {
        return false;
    }

    /**
     * OFF without a playlist; the value is read from the playlist object, not from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound types 1, 2 and 4 to ringtone, notification and alarm names; any other type throws
     * IllegalArgumentException, so request code 3 must already have become type 4.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (4 != type) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it
     * afterwards; the reply is PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio73419_PlaylistManager.class);

        // The template gets a fixed name, this class's name as id, the stored shuffle mode and
        // repeat OFF.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73419/radio_playlist_395821_432666_73419";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The template is handed to the manager through its static setter rather than inside the
        // intent.
        Radio73419_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio73419_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio73419_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio73419_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio73419_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, scrolls to the
     * row saved by savePlaybackState, then runs any pending auto-play. Auto-play fires only when
     * the service is stopped, or paused on a different playlist; for example, a service paused on
     * this same playlist is not restarted, but the request is still consumed.
     */
    private void refreshPlaylistView() {
        if (null == recycler) {
            return;
        }

        if (null == recycler.getAdapter()) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73419));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity-private preferences hold the list position; 0 is used when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((null != playlist) && (null != audioService)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a specific track nor the pending flag there is nothing to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode source order: stored preference, the activity's playlist, the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            String saved = preferences.getString("PLAYLIST_MODE", null);
            if (null != saved) {
                shuffleMode = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row (0 if none is fully visible), and with a playlist its
     * player state and current index; nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == firstVisible) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisible);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs ours, whether or not it is playing; false without
     * a service or playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the timer and leaves the time visible, so a stop never leaves it hidden mid-blink;
     * nothing happens if the time view is not yet found.
     */
    private void stopBlinking() {
        if ((null != blinker) && (null != currentTimeView)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no telephony manager exists or the phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean isNotCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == telephonyManager) || (TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }

    /**
     * Expands the refresh item's action view; if the menu is not built yet, refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // The menu is not created yet; start once it is.
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00; the seek bar lookup is lazy.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the refresh action view if the item exists and clears the pending request either
     * way.
     */
    private void stopRefreshSpinner() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes title, time and buttons only while the service holds this playlist. The title is
     * fetched only when the cached title view is null, which playTrack and onStop force; without a
     * track the time shows 0:00.
     */
    private void updateNowPlaying() {
        if ((null != audioService) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(-1 != position ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (null != currentTimeView)) {
                    // The pending tick is removed before posting, so only one progress loop runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.action.SAVE",
                null, this, Radio73419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio73419_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (null != blinker) {
            blinker.start();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio73419_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the classes that count as parents of this activity, read from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static checker.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldSyncCache();
        }
    }


    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one and goes to the service if it was playing ours, a missing saved playlist starts
     * an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist tempList;
            boolean playingPlaylist;

            action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because isSameAs compares the
                // service's list with the old one; a service without a playlist also counts.
                playingPlaylist = false;
                if (null != audioService) {
                    if ((null == audioService.getPlaylist())
                            || (audioService.getPlaylist().isSameAs(playlist))) {
                        playingPlaylist = true;
                    }
                }

                // Read before replacement, so the new list takes the old list's repeat mode and
                // the stored shuffle mode.
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                tempList = Radio73419_PlaylistManager.getLoadedPlaylist();

                if (null != tempList) {
                    // Syncing first moves the new list's cursor to the service's current track
                    // before it is shown and saved.
                    syncWithService(tempList);

                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    shouldResetCache();
                    shouldUpdateProgress();
                    updateNowPlaying();

                    if ((null != audioService) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                    shouldSyncCache();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved or it was too old, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingPlaylist = false;
                if (null != audioService) {
                    if ((null == audioService.getPlaylist())
                            || (audioService.getPlaylist().isSameAs(playlist))) {
                        playingPlaylist = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                tempList = Radio73419_PlaylistManager.getLoadedPlaylist();

                if (null != tempList) {
                    syncWithService(tempList);

                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();

                    // Unlike a load, an expansion is not saved here; the EXPAND intent asked the
                    // manager to save after expanding.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    shouldSyncCache();
                }

                stopRefreshSpinner();
            } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr;
                PlaylistStatus playlistStatus;

                statusStr = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (null == statusStr) {
                    return;
                }

                // The STATUS extra must be a PlaylistStatus name; valueOf throws on unknown text.
                playlistStatus = PlaylistStatus.valueOf(statusStr);

                switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                }
            }
         }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies player broadcasts to the control bar and list, but only while the service holds this
     * activity's playlist; all broadcasts are dropped otherwise, and also while no service is
     * known.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String variant;

            action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String audioServiceStateStr;
                AudioService.PlaybackState audioServiceState;

                audioServiceStateStr = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an AudioService.PlaybackState name. valueOf throws on null or
                // unknown text.
                audioServiceState = AudioService.PlaybackState.valueOf(audioServiceStateStr);

                switch (audioServiceState) {
                    // Preparing: show the service's title and the pause button, stop blinking and
                    // zero the position.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: zero the position, show play, stop blinking, and blank the title
                    // unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((null != statusText)&&(! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateNowPlaying restarts the progress loop and the pause button is
                    // shown.
                    case Playing:
                        shouldResetCache();
                        shouldUpdateProgress();
                        updateNowPlaying();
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

                // Rows are redrawn after every state change so each row can reflect the new player
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when missing.
                if (null != seekBar) {
                    int position;
                    position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    int position;
                    shouldUpdateProgress();
                    position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();

                variant = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text while the service is stopped
                // and the title is something other than no_track is replaced by "" and blanks the
                // title.
                if ((null == variant)||(0 == variant.length())) {
                    // We're no longer playing
                    variant = getString(R.string.no_track);
                } else if ((null != audioService)&&(AudioService.PlaybackState.Stopped == audioService.getState())
                        &&(null != statusText)&&(! statusText.equals(getString(R.string.no_track)))) {
                    // We've just stopped, so ignore non-empty NOW_PLAYING_TEXT broadcasts.
                    variant = "";
                }

                setTrackTitle(variant);
            } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");

                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings; with the
        // permission now granted the stored request resumes, otherwise it is dropped.
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if ((-1 != permissionRequestCode)&&(-1 != ringtoneType)) {
                    setTrackAsSound(permissionRequestCode, ringtoneType);
                }
            } else {
                permissionRequestCode = -1;
                ringtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int viewId;

        if (null != v) {
            viewId = v.getId();
            if (viewId == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                            (null != playlist ? playlist.getCurrentIndex() : 0));
                    audioPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(audioPlayIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (null != audioService) {
                    Intent audioPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioPauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (null != audioService) {
                    Intent audioStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioStopIntent);
                }
            } else if (viewId == R.id.prev) {
                Intent prevIntent;
                if (isPlayingThisPlaylist()) {
                    prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (null != playlist) {
                    RecyclerView.Adapter adapter;

                    playlist.previous();
                    adapter = recycler.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                Intent nextIntent;

                if (isPlayingThisPlaylist()) {
                    nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (null != playlist) {
                    RecyclerView.Adapter adapter;
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    adapter = recycler.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getPlaylistMode();

                // SEQUENTIAL switches to SHUFFLE; any other mode goes back to SEQUENTIAL.
                if (Playlist.ShuffleMode.SEQUENTIAL == shuffleMode) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                repeatMode = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // starts from OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if ((null != playlist) && (playlist.isValidIndex(position))) {
            item = playlist.getItem(position);

            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isNotCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId;
        int tracknum;

        itemId = menuItem.getItemId();
        if (-1 != itemId) {
            switch (menuItem.getGroupId()) {
                // Sound entries first need permission to write system settings; without it
                // requestWriteSettings asks and resumes later.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        String msg;
                        AudioItem item;

                        if (null != playlist) {
                            item = playlist.getItem(itemId);
                            if (null != item) {
                                msg = formatTrackLabel(item);
                                // With no title or URI the text falls back to listening_to with
                                // the default station name.
                                if (0 == msg.length()) {
                                    msg = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (null != playlist) {
                        AudioItem item;

                        item = playlist.getItem(itemId);

                        if (null != item) {
                            // Track info: the item is stored and the progress dialog shown;
                            // onPrepareDialog for dialog 3 starts the actual lookup.
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Stream and cache: the play intent for this track is wrapped in a PendingIntent
                // and given to the cache download, which can start playback once caching begins;
                // live streams and items that cannot be downloaded are skipped.
                case 11: // Stream and cache.
                    if (null != playlist) {
                        AudioItem item;

                        item = playlist.getItem(itemId);
                        if ((null == item)||(! item.isDownloadable())||(item.type.isLiveStream())) {
                            break;
                        }

                        // Separate request codes from IdGenerator keep the retry and play
                        // PendingIntents from being merged with each other or with earlier ones.
                        int nextReqCode = IdGenerator.next();

                        Playlist listCopy = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);

                        if (null != listCopy) {
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", listCopy.id);
                        }

                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio73419_PlaylistManager.getPackagePrefix());

                        if ((null != title)&&(! title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                        }

                        // A PendingIntent for reloading the playlist file travels with the play
                        // intent.
                        Intent loadIntent = Radio73419_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent retry = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", retry);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, nextReqCode, playIntent, 0);

                        if (null != autoPlayIntent) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by intent with the same URI and auto-play intent.
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12: // Cache.
                    if (null != playlist) {
                        AudioItem item;
                        item = playlist.getItem(itemId);

                        if ((null != item)&&(item.isDownloadable())&&(! item.type.isLiveStream())) {
                            if (null != audioCacheService) {
                                // Cache only: same checks as above, but with auto-play off.
                                audioCacheService.download(item.uri);
                            } else {
                                Intent cacheIntent;
                                cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((null != playlist)&&(null != audioCacheService)) {
                        AudioItem item;
                        item = playlist.getItem(itemId);

                        if (null != item) {
                            // Cancel needs a bound cache service; there is no intent fallback.
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    tracknum = itemId;
                    playTrack(tracknum);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    tracknum = itemId;
                    playTrack(tracknum);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                case 16:  // Pause.
                    if (null == audioService) {
                        break;
                    }
                    if (null == playlist) {
                        break;
                    }
                    if (! playlist.isSameAs(audioService.getPlaylist())) {
                        break;
                    }
                    if (! playlist.isCurrentIndex(itemId)) {
                        break;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent audioPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioPauseIntent);

                    break;

                case 17:  // Stop.
                    if (null == audioService) {
                        break;
                    }
                    if (null == playlist) {
                        break;
                    }
                    if (! playlist.isSameAs(audioService.getPlaylist())) {
                        break;
                    }
                    if (! playlist.isCurrentIndex(itemId)) {
                        break;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent audioStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioStopIntent);

                    break;

                // Stops the service if the row is its current track, and resets the saved progress
                // for the track's URI to 0 through a bound cache service, even when the track is
                // not playing.
                case 18: { // Stop and reset the saved position.
                    RecyclerView.Adapter adapter;
                    boolean needsUpdate = false;

                    if (null == audioService) {
                        break;
                    }
                    if (null == playlist) {
                        break;
                    }

                    if ((playlist.isSameAs(audioService.getPlaylist()))&&(playlist.isCurrentIndex(itemId))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        needsUpdate = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        adapter = recycler.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19:  // Remove cached file.
                    if (null != playlist) {
                        AudioItem item;
                        item = playlist.getItem(itemId);

                        if (null != item) {
                            if (null != audioCacheService) {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent is sent.
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent removeIntent;
                                removeIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73419_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (null != musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of overriding it.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);

            if (null == musicControlsStub.inflate()) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only set once; a value other than -1 is kept.
        if (-1 == defaultColor) {
            defaultColor = StationNames.getDefaultStationId(this);
        }

        if (null != savedInstanceState) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a lookup was running, so the playlist load below uses max
            // age 0.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackItem) {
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
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // The auto-play extra is read only on first creation, so recreating the activity does not
        // start the track again.
        if ((null != intent) && (null == savedInstanceState)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (Radio73419_PlaylistManager.isLoading(this)) {
            // A broadcast arrives when loading completes.
            if (null == savedInstanceState) {
                // Only decided here on a fresh start; after recreation the saved flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio73419_track_types, R.array.Radio73419_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio73419_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio73419_track_types, R.array.Radio73419_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // For example, a fresh start with no dialog loads with max age 86400000, while a
                // restored, open info dialog forces 0.
                loadPlaylist(((!showingTrackInfo)&&(!gettingTrackInfo))?(86400000L):(0L));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio73419/radio_playlist_395821_432666_73419";
                // A non-expandable playlist is built on the spot from the four resource arrays,
                // with this class's name as id and repeat OFF.
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio73419_track_files,
                        R.array.Radio73419_track_titles, R.array.Radio73419_track_descriptions, R.array.Radio73419_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display;
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display) {
            rotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves the dialog for onPrepareDialog or
                        // showTrackInfo to remove.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean handledItem = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handledItem = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handledItem = true;
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledItem = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                }
                break;

            case R.id.share:
                AudioItem item2;

                String msg = "";

                // Share text: the service's now-playing text (unless empty or no_track) plus the
                // current item's shareable URI, for example title "Song" and URI u give the
                // listening_to text for "Song", a space and u. Without a service track the
                // playlist's current item is formatted instead, and an empty result falls back to
                // the station name.
                if ((null != audioService) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title)&&(title.length() > 0)
                            &&(! title.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    item2 = audioService.getCurrentItem();
                    if ((null != item2)&&(item2.hasShareableUrl())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.uri;
                    }
                } else if ((null != playlist)&&(-1 != playlist.getCurrentIndex())) {
                    msg = formatTrackLabel(playlist.getCurrentItem());
                }

                if (0 == msg.length()) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(shareIntent);

                handledItem = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handledItem = true;
                break;

            default:
                break;
        }

        if (! handledItem) {
            if (super.onOptionsItemSelected(item)) {
                handledItem = true;
            }
        }

        return handledItem;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (null != trackInfoView) {
                        TextView tv = trackInfoView.findViewById(R.id.title_text);
                        if (null != tv) {
                            if ((null != trackInfoTitle)&&(0 < trackInfoTitle.length())) {
                                tv.setText(trackInfoTitle);
                            } else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View hdgLine;
                        View topLine;

                        hdgLine = trackInfoView.findViewById(R.id.artist_heading);
                        topLine = trackInfoView.findViewById(R.id.artist_line);
                        tv = trackInfoView.findViewById(R.id.artist_text);

                        if ((null != trackInfoArtist)&&(0 < trackInfoArtist.length())) {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.VISIBLE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.VISIBLE);
                            }
                            if (null != tv) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.GONE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.GONE);
                            }
                            if (null != tv) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hdgLine = trackInfoView.findViewById(R.id.album_heading);
                        topLine = trackInfoView.findViewById(R.id.album_line);
                        tv = trackInfoView.findViewById(R.id.album_text);

                        if ((null != trackInfoAlbum)&&(0 < trackInfoAlbum.length())) {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.VISIBLE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.VISIBLE);
                            }
                            if (null != tv) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.GONE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.GONE);
                            }
                            if (null != tv) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hdgLine = trackInfoView.findViewById(R.id.year_heading);
                        topLine = trackInfoView.findViewById(R.id.year_line);
                        tv = trackInfoView.findViewById(R.id.year_text);

                        if ((null != trackInfoYear)&&(0 < trackInfoYear.length())) {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.VISIBLE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.VISIBLE);
                            }
                            if (null != tv) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.GONE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.GONE);
                            }
                            if (null != tv) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hdgLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                        topLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((null != trackInfoShoutcast)&&(0 < trackInfoShoutcast.length())) {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.VISIBLE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.VISIBLE);
                            }
                            if (null != tv) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.GONE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.GONE);
                            }
                            if (null != tv) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hdgLine = trackInfoView.findViewById(R.id.description_heading);
                        topLine = trackInfoView.findViewById(R.id.description_line);
                        tv = trackInfoView.findViewById(R.id.description_text);

                        if ((null != trackInfoDescription)&&(0 < trackInfoDescription.length())) {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.VISIBLE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.VISIBLE);
                            }
                            if (null != tv) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // The scroll offset is restored only when a description is shown,
                                // and the scroll is posted so it runs after the view is laid out.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (null != scrollView) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }

                        } else {
                            if (null != hdgLine) {
                                hdgLine.setVisibility(View.GONE);
                            }
                            if (null != topLine) {
                                topLine.setVisibility(View.GONE);
                            }
                            if (null != tv) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // No pending item, for example after the lookup ended before recreation: the
                // progress dialog is removed through a post, so removal happens after this prepare
                // call returns.
                if (null == pendingTrackItem) {
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else {
                    final AudioItem item = pendingTrackItem;

                    // Live streams are queried by StreamMetadataTask unless the URI is the last
                    // one that failed, in which case the dialog opens at once with no server data.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;

                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                    if (null == info) {
                                        // Remember the stream so it is not queried again.
                                        lastBadHtml = item.uri;
                                    }
                                    Radio73419.this.showTrackInfo(item, (null != info) ? info : StreamStatus.empty());
                                }

                                @Override
                                public void trackInfoNotAvailable(AudioItem audioItem) {
                                    // Inside the callback the unqualified call resolves to the
                                    // callback's own showTrackInfo, so a null result records
                                    // lastBadHtml and shows the dialog with no server data.
                                    showTrackInfo(audioItem, null);
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(item, callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                Radio73419.this.showTrackInfo(item, (null != info) ? info : StreamStatus.empty());
                            }

                            @Override
                            public void trackInfoNotAvailable(AudioItem audioItem) {
                                showTrackInfo(audioItem, null);
                            }
                        };

                        // Assets are read by AssetInfoTask from an asset file descriptor; other
                        // items are read from their URI by UrlMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(item, callback);
                            trackInfoTask = task;

                            String path = item.uri;
                            String folder = (null != playlist) ? playlist.folder : null;

                            // The playlist folder is prefixed when set, for example folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            if ((null != folder)&&(! "".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            try {
                                AssetFileDescriptor assetFD = getAssets().openFd(path);
                                task.execute(assetFD);
                            } catch (IOException exc) {
                                // If the asset cannot be opened, the request is cleared and the
                                // dialog is shown through a post with no server data.
                                exc.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(item, callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(ringtoneType, 1);
                }

                break;
            case 2:
                if ((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(ringtoneType, 2);
                }

                break;
            case 3:
                if ((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(ringtoneType, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        ringtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status;
            status = Radio73419_PlaylistManager.readStatus(this);

            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
                return;
            }

            if (PlaylistStatus.SAVED == status) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (null != pendingTrackItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo)&&(null != trackInfoView)) {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (null != scrollView) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((! serviceBound)&&(! serviceStarting)) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73419.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if ((playlistExpandable)&&(! Radio73419_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a binding still in progress too; both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping cached views makes the next updateNowPlaying and progress tick find them again
        // and refetch the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
        // The blink and the progress updates restart from onServiceConnected after the next bind.
        if (null != currentTimeView) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (-1 != primary) {
            toolbarColor = primary;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // *******************************************************************
    // * Objects
    // *******************************************************************

    // Brings the cache service's item states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services are read; doInBackground uses it without a null
         * check, so it must be set before execute.
         */
        Radio73419 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = radio.playlist;
            boolean needsUpdate = false;

            if ((null != list)&&(null != radio.audioCacheService)) {
                // Queued items are downloaded only while Wi-Fi is connected.
                boolean autoCache = NetworkState.isWifiConnected();

                if (null != radio.audioService) {
                    boolean forPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist the empty item is used, so no track
                    // counts as current.
                    AudioItem activeItem = forPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();

                    for (int ii = 0; (ii < count) && (!isCancelled()); ii++) {
                        AudioItem track = radio.playlist.getItem(ii);
                        if (null == track) {
                            continue;
                        }
                        String url = track.uri;

                        boolean isCurrentTrack = track.isSameAs(activeItem);

                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem item = radio.audioCacheService.getCacheItem(url);

                            // An entry stays available only while its file
                            // still exists. A DOWNLOADED entry that is not flagged available is
                            // either flagged available again or reset to NONE.
                            if (item.available) {
                                if (!radio.isCachedFileAvailable(item.fileName)) {
                                    radio.audioCacheService.setAvailable(url, false);
                                    needsUpdate = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.isCachedFileAvailable(item.fileName)) {
                                    radio.audioCacheService.setAvailable(url, true);
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }

                            CacheItem.CacheState status = item.state;

                            // A queued, downloadable, non-live track starts downloading; an entry
                            // marked PLAYING or STREAMING that is not the service's current track
                            // of this playlist is set STOPPED.
                            if ((autoCache)&&(status == CacheItem.CacheState.QUEUED)) {
                                if (track.isDownloadable()&&(! track.type.isLiveStream())) {
                                    radio.audioCacheService.download(track.uri);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING)||(status == CacheItem.CacheState.STREAMING))
                                    && ((!forPlaylist)||(!isCurrentTrack))) {
                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }

                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other player state it is left
                        // alone. This applies even to tracks the cache service does not yet track.
                        if ((forPlaylist)&&(isCurrentTrack)) {
                            CacheItem.CacheState status;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setStatus(url, status);
                            needsUpdate = true;
                        }
                    }
                } else {
                    // Without an audio service only the availability flags are fixed; entry states
                    // are not touched.
                    int count = radio.playlist.size();
                    for (int ii = 0; (ii < count) && (!isCancelled()); ii++) {
                        AudioItem track = radio.playlist.getItem(ii);
                        if (null == track) {
                            continue;
                        }

                        String url = track.uri;

                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem item = radio.audioCacheService.getCacheItem(url);

                            // An available entry whose file exists needs no change; a missing file
                            // clears the flag.
                            if (item.available) {
                                if (radio.isCachedFileAvailable(item.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setAvailable(url, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (radio.isCachedFileAvailable(item.fileName)) {
                                    radio.audioCacheService.setAvailable(url, true);
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            needsUpdate = true;
                        }
                    }
                }
            } else if (null != radio.playlist) {
                AudioCacheService service = radio.audioCacheService;
            }

            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean needsUpdate = (Boolean) obj;
            // Rows are redrawn only when the task finished uncancelled, something changed and the
            // list still exists.
            if ((!isCancelled()) && needsUpdate && (null != radio.recycler)) {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
