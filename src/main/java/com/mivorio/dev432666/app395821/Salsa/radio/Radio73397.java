/*
 * Runs one radio station screen: a RecyclerView playlist, play/pause/stop controls and a track
 * info dialog. Playback goes to the bound AudioService. Cache work goes to AudioCacheService.
 * Playlist loading, expanding and saving go to Radio73397_PlaylistManager through started intents,
 * and its results return as local broadcasts. In the usual order, onCreate builds the playlist or
 * asks for one, onStart binds and registers the receivers, onServiceConnected reconciles the shown
 * playlist with the service's, the receivers update the screen, and onStop saves, unbinds and
 * unregisters. Several callbacks share state through fields: the playlist object, the pending
 * permission request, and the pending track info lookup.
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
 * Receives clicks from the control buttons plus row clicks and context menu requests from
 * PlaylistAdapter, so the adapter passes this activity to itself three times.
 */
public class Radio73397 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * When set, track 0 is played once both the playlist and the service exist; it is cleared
     * after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" launch extra, with -1 meaning none. Whichever of
     * onServiceConnected() and setupPlaylistAdapter() runs first with both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * This flag, with ringtoneEnabled, notificationEnabled and shareEnabled below, decides which
     * context menu entries are added and whether a selected entry is acted on.
     */
    private boolean alarmEnabled = false;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * Next visibility the blink runnable applies to the current time view; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Set while AudioCacheService is connected through cacheConnection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheRefreshTask cacheTask;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Display rotation read once in onCreate().
     */
    private int displayRotation = -1;
    /**
     * Keeps the refresh item in the options menu. It is saved in the instance state so a recreated
     * activity shows the same menu.
     */
    private boolean needRefreshAction;
    private CacheLoader cacheHandle;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Pending ringtone request carried across permission dialogs and the settings screen: 1
     * ringtone, 2 notification sound, 3 alarm, -1 none. These are the same numbers as the context
     * menu groups.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that goes with permissionRequestCode; -1 when no request is pending.
     */
    private int permissionTrackIndex = -1;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle(), kept for saving and for comparison with the no_track
     * string.
     */
    private String statusText;

    /**
     * Created with no Looper argument, it posts to the thread that creates the activity, so
     * runnables posted from task callbacks touch views there.
     */
    private final Handler mainHandler = new Handler();
    private ImageButton stopButton;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * True from bindService() until onStop(); it keeps onStart() from binding twice before the
     * connection arrives.
     */
    private boolean serviceBinding = false;
    /**
     * True while connected; onServiceDisconnected() clears it but leaves audioService set.
     */
    private boolean serviceBound = false;
    private ImageButton playButton;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu()
     * starts the spinner then.
     */
    private boolean startProgressPending;
    private int toolbarBackground;
    /**
     * Replaced by applyToolbarColor(), which onCreate() calls; toolbarTint is derived from
     * toolbarColor there.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;
    private AudioServiceReceiver audioReceiver;
    private boolean shareEnabled = true;
    /**
     * Playlist shown in the list. It can be replaced by the service's copy, by a loaded or
     * expanded playlist, or by one built from resources.
     */
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance() until the next onPause().
     */
    private boolean retainingInstance;
    private boolean shareMenuEnabled = true;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sEnabled = true;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    /**
     * Whether the playlist comes from the manager's load/expand cycle instead of being built
     * directly from resource arrays; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Station used by the share fallback text; -1 until onCreate() picks the default station.
     */
    int stationIndex = -1;

    /**
     * True while track info dialog 2 is shown. Its OK and cancel handlers clear it, and
     * onPrepareDialog() fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's ScrollView. It is read in onSaveInstanceState() and reapplied
     * by a posted scrollTo in onPrepareDialog().
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * View inflated by onCreateDialog(2); null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo" so a recreated activity
     * knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; the progress dialog's cancel handler and onDestroy() cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Html string passed to MetadataFetchTask's onError. isNewBadHtml() compares a stream URI with
     * it, and it is saved as "LastBad7Html". Being volatile, a write on any thread is seen by the
     * next read.
     */
    volatile String lastBadHtml;

    /**
     * Receives the AudioService connection. It reconciles playlists with the service and runs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceReference.get() may yield null, which is why every later step
            // checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            isProgressEnabled();
            refreshPlaybackUi();

            // onStop() stopped the blink, so reconnecting while this playlist is paused starts it
            // again.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // now that we have a connection to the audio player service,
            // update it with the current playlist.
            if (playlist != null && audioService != null) {
                // An empty service playlist is treated the same as none, so the else branch hands
                // ours over.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // if the playlists have the same tracks, use the service's copy of the playlist.
                    if (playlist.isSameAs(serviceList)) {
                        // Taking the service's object keeps the shown current index and player
                        // state identical to what the service is playing.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isDebug());
                        isDebug();
                        // The adapter is pointed at the same object, so rows reflect the service's
                        // current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // The service has no usable list, so it gets ours; playback itself is not
                    // started here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isDebug());
                }
                isDebug();

                // An explicit track wins over autoPlayPending; the return skips the pending check.
                // For example, AutoPlayTrack 2 plays track 2 and clears both flags.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old service object.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects "audio_cache.dat" as the cache record file, then merges records from
            // "Radio73397_cache.dat" into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73397_cache.dat");
            isDebug();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache handle is dropped with the connection.
            cacheHandle = null;
            isDebug();
        }
    };

    // toggles the visibility of the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag holds the state to apply now: true shows the time, false hides it, and
                // it is then inverted for the next tick.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once a second for as long as the service reports playing.
     * When playback stops the chain ends, and refreshPlaybackUi() starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // The service reports -1 when it has no position; the seek bar receives that
                    // value while the text resets to "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // Reposted on the seek bar in this branch. onStop() removes callbacks from
                    // currentTimeView.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // No seek bar: only the time text is updated, and the next tick is posted on
                // currentTimeView.
                isProgressEnabled();
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTimeText(formatTime(progress));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. The title is followed by any artist, album and year in
     * parentheses. For example, title "Song", artist "Ana", year "1999" gives "Song (Ana, 1999)".
     * An item without a title falls back to its URI. A non-empty result is formatted with
     * R.string.listening_to; with no text an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty when the item is null or has neither title nor URI; the method then returns
        // "" without formatting.
        String nowPlayingText = "";
        if (audioItem != null) {
            String announcerText = audioItem.title;
            if (announcerText != null && announcerText.length() > 0) {
                String anonymousText = audioItem.artist;
                String maleText = audioItem.album;
                String femaleText = audioItem.year;

                boolean hasAnonymous = anonymousText != null && anonymousText.length() > 0;
                boolean hasMale = maleText != null && maleText.length() > 0;
                boolean hasFemale = femaleText != null && femaleText.length() > 0;

                // Only present fields are joined by ", ". For example, album "Live" alone gives
                // "Song (Live)", and artist "Ana" with year "1999" gives "Song (Ana, 1999)".
                if (hasAnonymous || hasMale || hasFemale) {
                    nowPlayingText = announcerText + " (";
                    if (hasAnonymous) {
                        nowPlayingText += anonymousText;
                        if (hasMale) {
                            nowPlayingText += ", " + maleText;
                        }
                        if (hasFemale) {
                            nowPlayingText += ", " + femaleText;
                        }
                    }
                    else {
                        if (hasMale) {
                            nowPlayingText += maleText;
                            if (hasFemale) {
                                nowPlayingText += ", " + femaleText;
                            }
                        }
                        else {
                            if (hasFemale) {
                                nowPlayingText += femaleText;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = announcerText;
                }

                // A shareable URL follows the text after one space.
                if (audioItem.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                // Without a title the bare URI is used, whether or not hasShareableUrl() is true.
                String uriText = audioItem.uri;
                if (uriText != null && uriText.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The empty result is returned unformatted, so callers can detect it and substitute the
        // station name.
        if (nowPlayingText.length() == 0) {
            return nowPlayingText;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound once storage write access
     * exists. The request is stored in the two fields first, because the permission answer can
     * arrive later in onRequestPermissionsResult() or through the rationale dialog.
     */
    private void startStoragePermissionFlow(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is needed to write the ringtone file.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (hasPermission) {
            // Request codes 1, 2 and 3 map to the three RingtoneManager types, as in
            // onRequestPermissionsResult().
            switch(requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Permission was already granted and the work ran, so no request stays pending.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            return;
        }

        // True after an earlier denial without "don't ask again", so the explanation dialog comes
        // first.
        boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (showExplanation) {
            // the user has denied a request before, so explain why
            // the permission is needed, then ask again.
            String permissionTitle = getString(R.string.file_save_permission_request);

            // One listener handles both buttons. OK asks again using the stored request code;
            // Cancel or any other button drops the pending request.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the field rather than the parameter; the field holds the code
                            // stored when this flow started.
                            ActivityCompat.requestPermissions(Radio73397.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            };
            // Dismissing the dialog without a button also drops the pending request.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            };

            // The request stays pending until the user answers this dialog.
            showConfirmDialog(permissionTitle, listener, cancelListener);
            return;
        }

        // request the permission. the result arrives in onRequestPermissionsResult().
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Asks the playlist manager service to load "Radio73397_playlist.json", with the given value
     * as its maximum age extra. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long expandingInterval) {
        Intent action = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.action.LOAD",
                null, this, Radio73397_PlaylistManager.class);
        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73397_playlist.json");
        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expandingInterval);
        startService(action);
    }

    /**
     * Lookup task callbacks end here. The task and item are cleared at once, so
     * onSaveInstanceState() stops saving the item, and the dialog work is posted to mainHandler.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        // we're done with the task and item
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it again and runs its cancel setup afresh.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // trackInfoScrollY is reset before the dialog opens, so onPrepareDialog()
                    // scrolls the new info to the top.
                    showDialog(2); // show the track info dialog
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, which may be the same
     * object. The mode is saved under "PLAYLIST_MODE", where getPlaylistMode() reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's list is updated directly, so a playing list changes mode without being
        // handed over again.
        Playlist playerList = (audioService != null) ? audioService.getPlaylist() : null;
        if (playerList != null) {
            playerList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum name; getPlaylistMode() turns it back with valueOf().
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode() and to the shown playlist, and is
     * stored under "REPEAT_MODE". A null or empty toastText shows nothing, as the option menu
     * callers pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Clears the track info fields before a new track's values are set.
     */
    void resetTrackInfo() {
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
    void applyTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: clears the task and item so the finished request is neither saved in
     * the instance state nor cancelled by the progress dialog.
     */
    void updateTrackInfoView() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Fills the fields that onPrepareDialog() shows for dialog 2. A metadata object other than
     * StreamStatus.empty() adds the stream title and a block of listener statistics. For example,
     * title "Salsa FM" with stream title "Song" gives "Salsa FM", a blank line, then "Song".
     */
    private void setTrackInfo(AudioItem item, StreamStatus metadata) {
        String shoutcast;
        // The comparison with StreamStatus.empty() is by reference, so it treats that exact object
        // as "no metadata".
        if (metadata != null && metadata != StreamStatus.empty()) {
            // The platform line separator is used for the blank line between station title and
            // song title.
            String newLine = System.getProperty("line.separator");
            // Without a song title the title row shows just the item title.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds the status block, one line each: online or offline (any nonzero online value
            // counts as online), current and unique listeners, peak listeners, max listeners, and
            // bitrate.
            shoutcast =
                    getString(metadata.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on every call, so dialog 2 hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // A null or empty description hides the description row, and with it the scroll restore.
        trackInfoDescription = item.description;
    }

    /**
     * Shared by both permission flows. Both buttons use the same listener, which tells them apart
     * by the `which` argument.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is shown. Play shows whenever the service is missing, is on
     * another playlist, or isPlaying is false.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // show either the play button or the pause button.
        // if this playlist is not the service's current playlist, show "stopped".
        boolean play;
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            play = false;
        }
        else {
            play = isPlaying;
        }

        // Buttons are looked up lazily, since the controls come from a ViewStub inflated in
        // onCreate().
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isCachingSupported() {
        return false;
    }

    /**
     * False when the cache service is not bound, or the name is null or empty; otherwise the
     * service's path for the name is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI, so a null stream URI goes straight to showTrackInfo() with empty
     * metadata. Otherwise it returns true unless the URI equals lastBadHtml.
     */
    private boolean isNewBadHtml(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Used when canWriteSettings() is false. The dialog leads to the system write-settings screen,
     * and onActivityResult() with code 50 continues into startStoragePermissionFlow().
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // the write-settings permission has to be granted on the system Settings screen,
        // so remember the request until onActivityResult().
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String permissionTitle = getString(R.string.write_settings_permission_request);

        // OK opens the settings screen; Cancel, any other button or dismissal clears the pending
        // request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI names this app's package, so the screen opens on its own
                        // toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio");
                        intent.setData(uri);
                        // Request code 50 is the one onActivityResult() checks.
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(permissionTitle, listener, cancelListener);
    }

    // brings the audio service's playlist in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist sharedPlaylist) {
        // Hands sharedPlaylist to the service while keeping playback continuous. With no service
        // or no new playlist nothing happens. When the service holds no playlist, the new one is
        // passed on as is. When it holds a different object with other tracks, the method returns
        // early and the service keeps its own list. Callers run this before they assign
        // playlist = sharedPlaylist, so the isSameInstance test compares the service's list
        // with the one shown until now.
        if (audioService != null && sharedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // first, check if they are the same object,
                // or if they have the same tracks.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(sharedPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is 4 but the service plays another item.
                    // The new list is then searched by item and, failing that, by URI; a match at
                    // 7 sets index 7.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // A stale index (-1, or one that no longer points at the service's current
                    // item) triggers the search.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // find the service's current track in the new playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = sharedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                // try matching just on URI
                                trackIndex = sharedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // When no match is found (-1), the new list keeps its own current index.
                    if (sharedPlaylist.isValidIndex(trackIndex)) {
                        sharedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied, so the new list reports what the service is doing.
                sharedPlaylist.playerState = audioService.getState();
            }

            // Even when the service had no list, the new one is handed over here.
            audioService.setPlaylist(sharedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        // The toast is created once with empty text; later calls only swap the text.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". If that theme attribute is
     * missing, toolbarColor keeps its previous value. The tint is then recomputed from the theme
     * accent, with toolbarColor as the fallback.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            // use the text color of the theme requested by attr "toolbar_theme".
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // The text color is read from a context wrapped in the toolbar theme, not from the
                // activity theme.
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                toolbarColor = newColor;
            }
        }
        else {
            toolbarColor = newColor;
        }

        // The tint starts as the text color and is replaced when the toolbar theme exists.
        toolbarTint = toolbarColor;

        // The theme id is looked up again here because the -1 branch above may not have run.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
        }

        // Play, pause, title, current time and stop are tinted with toolbarColor; views not yet
        // inflated are skipped.
        ImageView ctrl = findViewById(R.id.play);
        if (ctrl != null) {
            ctrl.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ctrl = findViewById(R.id.pause);
        if (ctrl != null) {
            ctrl.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
        TextView timer = findViewById(R.id.time_current);
        if (timer != null) {
            timer.setTextColor(toolbarColor);
        }
        ctrl = findViewById(R.id.stop);
        if (ctrl != null) {
            ctrl.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in a fixed order: mounted storage, a playlist, a valid item, not a live stream,
     * and telephony for ringtones. The first failure shows a long toast and nothing is started. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // not mounted or mounted read-only.
            Toast.makeText(Radio73397.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist != null) {
            // An out-of-range index leaves selectedItem null, which reports "could not get
            // selected item".
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }

            if (selectedItem != null) {
                // Live streams cannot become a sound file, so they are refused before the service
                // is started.
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(Radio73397.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed without one.
                    Toast.makeText(Radio73397.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service's outcome comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
            }
            else {
                Toast.makeText(Radio73397.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio73397.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is cached after the first successful lookup; a null view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Sets the current index, then plays the adapter's item at that index. If the adapter has no
     * item or the service is missing, only the index changes. Otherwise the playlist goes to the
     * service, a play intent carries the index, and the screen refreshes at once or once binding
     * completes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, not the playlist; the two hold the same playlist
        // once setupPlaylistAdapter() has run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        // Auto-play is turned off, so the service plays only the requested track.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The service supplies its own play action and class, so this code does not hard-code
            // them.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // clear the status text.
            trackTitleView = null;

            // bind to the audio service (if needed).
            if (!serviceBound) {
                // Binding with the play intent; onServiceConnected() will call
                // refreshPlaybackUi(), so this method returns early.
                serviceBinding = true;
                bindService(intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            // refreshPlaybackUi() sets the title only while trackTitleView is null, which the line
            // above ensures, so the new track's text appears.
            refreshPlaybackUi();
        }
    }

    /**
     * Also records the text in statusText for saving and for the Stopped and now-playing checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private static boolean isDebug() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            // Callers pass only the three types above; anything else throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Lowercasing "Radio" yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from resource arrays. The manager receives an empty
     * playlist carrying the name, source, modes and id, fills it, saves it to the JSON file, and
     * broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent action = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio73397_PlaylistManager.class);

        // The expander builds a playlist with no tracks yet; the arrays named in the extras supply
        // them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73397/radio_playlist_395821_432666_73397";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The shared playlist must be set before startService(), because the manager reads it when
        // it handles EXPAND.
        Radio73397_PlaylistManager.setSharedPlaylist(expander.build());

        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio73397_track_files);
        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio73397_track_titles);
        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio73397_track_descriptions);
        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio73397_track_types);
        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73397_playlist.json");
        // Saving after expanding lets the next start load the file instead of expanding again.
        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(action);

        // Shows the spinning refresh item, or defers it until the menu exists.
        updateRefreshItem();
    }

    /**
     * Connects the current playlist to the list view, restores the saved scroll row, then handles
     * a pending auto-play if the service is available.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) return;

        // The first call creates the adapter; later calls only repoint it at the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio73397));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row index comes from the activity's own preferences (getPreferences), not from the
        // file returned by getPrefs().
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by savePlaybackState(); it defaults to 0, the top.
            int savedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // Auto-play needs both the playlist and the service; otherwise the flags stay set for
        // onServiceConnected().
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matching =
                        playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or is paused on a different
                // list. Paused on this same list, the request is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it runs at most
                // once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean matching =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing pending: return without touching autoPlayPending.
                return;
            }

            // Reached after either auto-play branch, so the pending flag is cleared once it has
            // been tried.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: the saved preference, the shown playlist, the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        // A missing preferences object or key leaves savedMode null.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf() expects a name written by setShuffleMode().
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with the playlist's player state and current index, in
     * the activity's preferences. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        // NO_POSITION (no row fully visible, or an empty list) is stored as row 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // Player state and current track are stored only when a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Most UI updates and all service broadcasts are ignored unless the service holds this
     * playlist, compared with isSameAs().
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The time view is made visible again so a blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // returns false if the API is Marshmallow or newer
    // and the system does not allow the app to write system settings.
    private boolean canWriteSettings() {
        boolean assumeYes = true;

        // Before Marshmallow the method returns true without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        else {
            return true;
        }

        return assumeYes;
    }

    // returns false only if the device reports no phone radio.
    private boolean hasTelephony() {
        // A device with no telephony service object counts as having a phone radio.
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager == null) {
            return true;
        }
        int phoneType = tManager.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it records the wish,
     * and onCreateOptionsMenu() calls this again.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            // Expanding the action view shows the spinner in place of the refresh icon.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;    // wait until onCreateOptionsMenu() is called.
        }
    }

    /**
     * Returns the seek bar to 0 and the time to "0:00", finding the seek bar first if it is not
     * cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag too, so a menu created later does not start the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Redraws the title, time and buttons from the service, and restarts the once-a-second updater
     * while playing.
     */
    private void refreshPlaybackUi() {
        // The screen is left alone when the service is on another playlist, so a foreign list's
        // state is never shown here.
        if (audioService == null || !isPlayingCurrentPlaylist()) return;

        if (audioService.hasTrack()) {
            // The title is set only when no title view is cached, so a title already on screen is
            // not overwritten.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // update media progress display
            int progress = audioService.getPosition();
            // -1 means the service has no position yet.
            if (progress == -1) {
                setCurrentTimeText("0:00");
            }
            else {
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            // post a timeout to update UI
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing first keeps a single pending update even if this method runs
                    // several times in a row.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        // The play/pause swap runs even when there is no track.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager service to write the shown playlist to "Radio73397_playlist.json".
     */
    private void savePlaylist() {
        Intent action = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.action.SAVE",
                null, this, Radio73397_PlaylistManager.class);
        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73397_playlist.json");
        // The manager reads the shared playlist when it handles SAVE, so it is set before the
        // service starts.
        Radio73397_PlaylistManager.setSharedPlaylist(playlist);
        startService(action);
    }

    /**
     * A paused display blinks the time until stopBlinking() runs.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The item id carries the track index and the group id carries
     * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected() decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the item exists; an invalid index adds no
                // entries at all.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone radio as well as the flag; startSetRingtone() checks this
            // again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio73397_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now granted, the
     * stored ringtone request continues into the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returned from the system "write settings" screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still be set, because a dialog that was cancelled in between
                // has reset them to -1.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    startStoragePermissionFlow(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id: play, pause, stop, previous, next, shuffle and
     * repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands the shown playlist to the service and plays its current index, or 0 when
        // there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop send the service's own actions and do nothing when the service is not
            // connected.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // if this playlist is playing, the service moves to the previous track;
            // otherwise only the playlist's current track changes.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // if this playlist is playing, the service moves to the next track;
            // otherwise only the playlist's current track changes.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode,
            // including the saved preference.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track index and the group id is the
     * action. Each handled group returns true, even when a precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // Items with no track index belong to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and opens progress dialog 3; onPrepareDialog(3) starts the
        // lookup that eventually opens dialog 2.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first check write-settings access. With it, the storage permission flow
        // runs; without it, the settings screen is requested and the flow resumes in
        // onActivityResult().
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startStoragePermissionFlow(1, trackIndex);
                    }
                    else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startStoragePermissionFlow(2, trackIndex);
                    }
                    else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startStoragePermissionFlow(3, trackIndex);
                    }
                    else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            // buildNowPlayingText() returns an empty string for an item with no
                            // title and no URI; the station name is shared then.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            // The text goes to a plain-text ACTION_SEND chooser; a missing item or
                            // playlist only shows a toast.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Downloads the track and plays it when done. The cache service receives a
            // PendingIntent for AudioService's PLAY action with the track, player type, playlist
            // id, manager prefix and title. That intent also carries a second PendingIntent that
            // reloads the playlist file.
            case 11:
                // download the track, then play it.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-live items are handled; others fall through to return
                    // true with no effect.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own id from IdGenerator.next(). With flags
                        // 0, a PendingIntent that matches an earlier one in request code and
                        // intent reuses that one, and its extras would be those of the earlier
                        // request.
                        int requestCode = IdGenerator.next();

                        String trackTitle = downloadItem.title;
                        Intent action = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
                        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            // The playlist is non-null here, which the outer check already
                            // guarantees.
                            action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", playlist.id);
                        }

                        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio73397_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", trackTitle);
                        }
                        // The reload intent lets the service get the playlist back from the file.
                        Intent loadIntent = Radio73397_PlaylistManager.buildLoadIntent(this, "Radio73397_playlist.json");
                        // A separate IdGenerator id keeps this PendingIntent from matching the
                        // play PendingIntent below.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        action.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, action, 0);

                        // A null PendingIntent means playback could not be scheduled, so the
                        // download is not started.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // Same checks as group 11, but the download carries no play request (AUTOPLAY false).
            case 12:
                // download the track without playing it.
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(trackIndex);
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(queueItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", queueItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                return true;

            // Both groups simply play the selected track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Groups 16 and 17 act only when the selected row is the service's current track on
            // this playlist.
            case 16:
                // pause the selected track if it is the current one.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent controlIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(controlIntent);
                }
                return true;

            case 17:
                // stop the selected track if it is the current one.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent controlIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(controlIntent);
                }
                return true;

            // Group 18 stops the current track if this row is playing and resets its cached
            // playback progress to 0. A row that is not current only gets the progress reset, and
            // only when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    // update the screen for the cache state change.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deleting a cached file uses the bound service when connected, otherwise a DELETE
            // intent.
            case 19:
                // delete the cache item.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", deleteItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in order: toolbar title, controls, list, restored dialog state, launch
     * auto-play, the playlist source, volume keys, content ad, rotation and toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart() registers its receivers through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73397_activity_title);

        // Get handles to controls in radio_controls.xml
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is swapped for radio_controls; the buttons below exist only after this
        // inflation.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE); // hide the controls
            }
        }

        // hook up listeners for the control buttons.
        if (playButton == null) {
            // Prev and next are not hooked up here; their clicks are still handled in onClick().
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Setup the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field for scroll saving and restoring.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A preset station index is kept; -1 picks the default station.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStationId(this);
        }

        // true if the track info dialog is showing or still being prepared.
        boolean restoringTrackInfo;
        // Restores the state written by onSaveInstanceState(); the keys must match those written
        // there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" is spelled exactly as in onSaveInstanceState().
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item also counts as restoring track info, even if dialog 2 was not
            // yet open.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh spinner state is restored, so an expand that was running shows its
            // spinner again.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // The launch extra is read only on a fresh start, so recreation does not replay auto-play.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // a non-negative track index auto-plays that track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false, so only AutoPlayTrack can trigger auto-play from this
        // launch.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Radio73397_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio73397_track_types,
                    R.array.Radio73397_track_files);

            // An expandable playlist is loaded from the saved file. If none exists,
            // PLAYLIST_NOT_LOADED triggers expandPlaylist().
            if (playlistExpandable) {
                needRefreshAction = true;   // show refresh item in menu
                // 86400000 ms: reload a saved playlist only if it is less than a day old.
                loadPlaylistFile((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built synchronously from the resource arrays, so the list
                // can be shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio73397/radio_playlist_395821_432666_73397";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio73397_track_files,
                        R.array.Radio73397_track_titles,
                        R.array.Radio73397_track_descriptions,
                        R.array.Radio73397_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from the saved preference when there is one; repeat
                // always starts OFF.
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                // The id is the class name, the same id expandPlaylist() gives its playlist.
                playlist = trackExpander.build();
                // The service may not be bound yet; auto-play then waits for onServiceConnected().
                setupPlaylistAdapter();
            }
        }
        else {
            // A fresh start computes the expandability flags itself; a recreated activity keeps
            // the values restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio73397_track_types,
                        R.array.Radio73397_track_files);
            }

            // The spinner is shown only for an expand, not for a plain load.
            if (Radio73397_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();    // show the spinning refresh wheel
            }
        }

        // allow volume to be changed with VOLUME_UP/DOWN keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is requested for the content layout here and again in onDelayedAdLoad().
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text color until onToolbarSwatchReady() supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Builds two dialogs: 2 for track info and 3 for progress while the info is fetched. Their
     * content is filled later in onPrepareDialog().
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog() and
            // onSaveInstanceState() can reach its rows.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState() from saving an
                                // open dialog that the user has closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            // Indeterminate, since the lookup reports no progress.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup, so no result dialog appears later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // abort the running track info task.
                        if (pendingTask != null) {
                            // The task is cancelled with interruption allowed.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing, not just dismissing, makes the next track info request
                            // build a fresh progress dialog.
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins the share item, and keeps the refresh item only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is pinned to the action bar and given the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // only show the refresh menu item if the playlist can be expanded.
        if (needRefreshAction) {
            // The refresh item is stored so the spinner can be expanded and collapsed later.
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (startProgressPending) {
                updateRefreshItem();
            }
        }
        else {
            // Without refresh, the field is cleared so updateRefreshItem() defers instead of
            // touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout mainLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mainLayout);
    }

    /**
     * Cancels the pending lookup and drops the service reference before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        // cancel async tasks.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items left unhandled, including the two shuffle items, are passed
     * on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Shows only a toast; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll row and player state are saved before the playlist is rebuilt, so
            // setupPlaylistAdapter() can scroll back to the saved row.
            case R.id.refresh:
                // save the current playback state, and refresh the content.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Each repeat item needs a playlist; without one it counts as unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // The share text prefers the service's now-playing text, then the playlist's current
            // item, then the station name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // build the track info text, if any.
                    String serviceText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A shareable URL is appended even when there is no now-playing text.
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the shown list has a current item.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With no other text, "listening to" plus the station name is shared.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the item also reaches super.onOptionsItemSelected().
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop sends the service's stop action and counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The superclass decides the result for items not handled here.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save the current scroll position.
        savePlaybackState();
        // The retain flag is reset on each pause.
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored track info, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // fill the track info dialog from the saved values,
                // hiding the rows that have no content.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // An empty title shows the track_has_no_title text instead of a blank row.
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides or shows its heading, divider line and text together.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }

            // Chooses the lookup by item kind: live streams use MetadataFetchTask, assets use
            // AssetInfoTask, and other URIs use UrlMetadataTask. Each path ends in
            // showTrackInfo().
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A stream whose URI equals lastBadHtml skips the fetch and shows the item
                    // with empty status.
                    if (item.type.isLiveStream()) {
                        // fetch the stream's metadata in the background,
                        // unless this stream already returned unusable html.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // Results go to showTrackInfo(), which posts to the main thread
                            // itself.
                            MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(StreamStatus trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // The html is kept for isNewBadHtml() and saved in the
                                    // instance state.
                                    lastBadHtml = html;
                                    // onResult(StreamStatus.empty()) follows, which shows the track
                                    // without status.
                                }
                            };
                            // The stream URI is the task's only argument.
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            // save the task, so we know it's still running
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            break;
                        }

                        showTrackInfo(item, StreamStatus.empty());
                        break;
                    }

                    pendingItem = item;
                    // Both outcomes show dialog 2. When tags are missing, only the item's title
                    // and description appear.
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void showTrackInfo(AudioItem audioItem, StreamStatus trackInfo) {
                            Radio73397.this.showTrackInfo(item, trackInfo);
                        }

                        @Override
                        public void trackInfoNotAvailable(AudioItem audioItem) {
                            // Unreadable tags still show the track's own title and description.
                            Radio73397.this.showTrackInfo(item, StreamStatus.empty());
                        }
                    };

                    // Assets are opened from the app's assets, under the playlist folder when one
                    // is set.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(item, callback);
                        pendingTask = task;
                        try {
                            String path;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A null or empty folder uses the URI as the asset path; folder
                            // "tracks" with URI "a.mp3" gives "tracks/a.mp3".
                            if (folder == null || "".equals(folder)) {
                                path = item.uri;
                            }
                            else {
                                path = folder + "/" + item.uri;
                            }
                            // openFd() throws IOException for an asset that is missing or cannot
                            // be opened by descriptor.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Any other item has its metadata read from its URI in the background.
                    UrlMetadataTask task = new UrlMetadataTask(item, callback);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                }
                else {
                    // With no item there is nothing to fetch, so the progress dialog is removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the ringtone request once the storage permission dialog closes. Codes 1 to 3 run
     * startSetRingtone() with the stored track index when the permission was granted. Other codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // All other requests, handle as usual.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When the activity comes back after stopping, an expandable playlist is refreshed from the
     * manager's last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The ad state is reset before the playlist is refreshed.
            AdManager.reset();
            PlaylistStatus status = Radio73397_PlaylistManager.getStatus(this);
            // An EXPANDED status rebuilds the list again; a SAVED status reloads the file with the
            // one-day maximum age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and lookup state that onCreate() restores. The key names must match
     * onCreate().
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save the item whose track info was still being fetched.
        if (pendingItem != null) {
            // An unfinished lookup saves its item, and onCreate() treats it as restoring track
            // info.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // save the dialog state, including the html that was rejected.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        // The live scroll offset is read only while the dialog shows; otherwise the last stored
        // value is kept in the field.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info fields are saved even when no dialog is open.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // save the animation state of the refresh menu item.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The shown title is saved so onCreate() can display it before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service, registers the three local broadcast receivers, and refreshes the
     * screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind still in progress is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // bind without starting playback.
            Intent bindIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            // The START action binds without starting playback; the connection callback takes over
            // from here.
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start; onStop() unregisters them and sets
        // them to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet this returns early, and onServiceConnected()
        // refreshes later.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart(): saves the playlist if needed, stops the timers and cache task, unbinds,
     * unregisters and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
            !Radio73397_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel the cache refresh task.
        if (cacheTask != null) {
            // The cache refresh task is cancelled with interruption allowed.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // stop blinking; it starts again when the service reconnects while paused.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // unbind from the audio service.
        if (serviceBound || serviceBinding) {
            // Both flags are cleared, so the next onStart() binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister the audio service broadcast receiver.
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister the ringtone service broadcast receiver.
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister the playlist manager broadcast receiver.
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear cached view objects.
        trackTitleView = null;
        // The seek bar is looked up again the next time resetProgress() needs it.
        seekBar = null;

        // Collapses the spinner and clears the pending flag, so it does not restart when the menu
        // is rebuilt.
        hideRefreshProgress();
    }

    /**
     * Applies colors taken from the toolbar swatch to the controls bar and control icons.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls bar unchanged.
        if (backgroundColor != -1) {
            toolbarBackground = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarBackground);
            }
        }
        // A text color of -1 falls back to the theme's toolbar text color in applyToolbarColor().
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart() for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it reads
     * the action and compares it with both.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager: a loaded or expanded playlist replaces the shown
     * one, a missing file starts an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the one shown until now.
                boolean autoPlay = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The current repeat mode and resolved shuffle mode are taken before the
                // replacement, so they carry over to the new list.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio73397_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // Must run before the assignment below, as its comment explains.
                    syncServicePlaylist(sharedPlaylist);
                    // The loaded playlist keeps the repeat mode of the list shown until now and
                    // takes its shuffle mode from getPlaylistMode(), so the modes kept in the saved
                    // file are overridden on every load.
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Repoints the adapter and runs any pending auto-play for the new list.
                    setupPlaylistAdapter();
                    // The loaded list is written back at once, with the modes applied above.
                    savePlaylist();

                    // The service gets the new object only if it had no list or was on the old
                    // one.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingSupported();
                    isProgressEnabled();
                    // make sure the status and play/pause buttons are correct.
                    refreshPlaybackUi();

                    // If the service is paused on this list, the time blinks as after
                    // reconnecting.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isDebug();
                }
                return;
            }
            // No saved file: the playlist is built by expanding instead.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist yet.
                expandPlaylist();
                return;
            }
            // Same replacement as for a load, without the save (the expand was asked to save) and
            // without the blink check. The spinner is then hidden.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio73397_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    syncServicePlaylist(sharedPlaylist);
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupPlaylistAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isDebug();
                }

                // Hidden even when no shared playlist was available.
                hideRefreshProgress();
                return;
            }
            // For an ERROR broadcast the STATUS extra names the failed step. Only ERROR_EXPANDING
            // changes the screen, by hiding the spinner.
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.Radio73397.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf() expects a PlaylistStatus name sent by the manager.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDebug();
        }
    }

    /**
     * Applies AudioService broadcasts to the screen. It acts only while the service holds this
     * playlist, so broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and the new title, stops blinking, and
                    // resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing calls refreshPlaybackUi(), which restarts the once-a-second updater.
                    case Playing:
                        isCachingSupported();
                        isProgressEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change, so their per-track state indicators
                // update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra counts as 0; without a seek bar only the time text
            // changes.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                    return;
                }
                isProgressEnabled();
                int seekPosition = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(seekPosition));
                return;
            }
            // Empty text becomes the no_track string. For example, new text "Song" while the
            // service is stopped and the title is not no_track becomes "" instead.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String trackText = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    trackText = "";
                }

                setTrackTitle(trackText);
                return;
            }
            // Only ERROR broadcasts with a message change the title; TRACK_CHANGED is ignored
            // here.
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks up to date.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute().
         */
        Radio73397 activity;

        /**
         * Runs on a background thread. It walks the playlist, corrects the cache records against
         * the files on disk and the service's playback state, and returns true if any record
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            // Nothing is checked unless a playlist exists and the cache service is bound.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The network state is read once per run, so a change made while the task
                // runs takes effect on the next run.
                boolean autoDownload = NetworkState.isMobileConnected();

                // With the service connected, playback states are also synced; without it, only
                // file availability is checked (the else branch).
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() stands for "nothing
                    // playing here", so no row matches as playing.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackLimit = activity.playlist.size();
                    // The loop ends early if the task is cancelled.
                    for (int trackIndex = 0; trackIndex < trackLimit && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null) continue;

                        String filePath = audioItem.uri;
                        // Marks the row the service is playing, compared with isSameAs().
                        boolean isPlaying = audioItem.isSameAs(currentItem);

                        // Only tracks the cache service already tracks have records to correct.
                        if (activity.audioCacheService.isTracked(filePath)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                            // A record marked cached loses that mark when its file no longer
                            // exists.
                            if (cacheItem.available) {
                                if (!activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(filePath, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes cached only if the file exists.
                                // Otherwise the record drops back to NONE. Either way
                                // the record changed.
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(filePath, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // if auto-download is enabled, download any queued item.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // QUEUED items are downloaded only while
                                // NetworkState.isMobileConnected() is true, and only if
                                // downloadable and not live.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentList || !isPlaying)) {
                                // A record left as PLAYING or STREAMING for a row that is not
                                // playing is set to STOPPED.
                                activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The playing row's record gets the service's actual state.
                        if (isCurrentList && isPlaying) {
                            CacheItem.CacheState newState;
                            // STREAMING or PLAYING depends on whether the service is streaming.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                // Neither playing nor paused: the record is left as is and the row
                                // is not marked dirty.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(filePath, newState);
                            dirty = true;
                        }
                    }
                }
                else {
                    // Same availability checks as above, without any playback state handling.
                    int trackLimit = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackLimit && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null) continue;

                        String filePath = audioItem.uri;
                        if (activity.audioCacheService.isTracked(filePath)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                            // A cached record whose file still exists is skipped unchanged.
                            if (cacheItem.available) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAvailable(filePath, false);
                            }
                            else {
                                // Records that are neither cached nor DOWNLOADED are skipped
                                // unchanged.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(filePath, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                            }
                            // Any path that reaches here changed a record.
                            dirty = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask returns Object, and onPostExecute() casts it back.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() { }

        /**
         * Runs on the main thread and redraws the rows only if records changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The recycler view is checked, since the activity's views may be gone by now.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
