/*
 * Drives a screen that lists one audio playlist and controls its playback through a bound
 * AudioService, with AudioCacheService handling downloads and cached copies. The list is either
 * built at once from track resource arrays or, when those need expanding, requested from
 * Radio73410_PlaylistManager, whose load, expand and error broadcasts reach
 * PlaylistManagerReceiver and swap in the new list. The service reports state, position,
 * now-playing text and errors through local broadcasts to AudioServiceReceiver, which updates the
 * title, time, seek bar and play or pause buttons, but only while isPlayingPlaylist shows the
 * service holds this screen's list. onStart binds the service and registers the receivers and
 * onStop releases both, so those updates arrive only between the two calls. Context menu actions
 * cover playback, downloads, sharing, a track info lookup run through two managed dialogs, and
 * setting a track as a ringtone after a write-settings step and then a storage permission step.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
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

public class Radio73410 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the two managed dialogs. showDialog creates each one once through onCreateDialog and
     * runs onPrepareDialog on every show, while removeDialog discards it so the next show builds
     * it again. DIALOG_PROGRESS is removed after each lookup, so its onPrepareDialog, which starts
     * the lookup, runs afresh for the next request.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * One checker is shared by every instance of this activity through the static field;
     * isParentReachable asks it with this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 marks "not chosen"; onCreate replaces it with StationNames' default id, and both share
     * paths use it to name a station when no track text can be built.
     */
    int stationId = -1; // derived in onCreate if not set

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept, so onPrepareDialog can fill its
     * text views and onSaveInstanceState can read the scroll view's offset while the dialog is
     * showing.
     */
    @Nullable private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view; onSaveInstanceState reads it from the
     * view, onCreate restores it, and onPrepareDialog applies it in a posted runnable once the
     * description is in place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are copied straight into the info dialog: an empty or null value hides
     * that section with its heading and divider, except the title, which falls back to
     * track_has_no_title. All six travel through the saved instance state.
     */
    @Nullable String trackInfoTitle;
    @Nullable String trackInfoAlbum;
    @Nullable String trackInfoArtist;
    @Nullable String trackInfoYear;
    @Nullable String trackInfoShoutcast;
    @Nullable String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. onSaveInstanceState
     * stores it as "GettingTrackInfo", and onCreate turns its presence into gettingTrackInfo,
     * which forces a zero maximum age on the playlist load.
     */
    @Nullable AudioItem trackInfoItem;
    /**
     * The running lookup, set when onPrepareDialog starts one; cancelling the progress dialog or
     * destroying the activity cancels it, and each callback outcome clears it.
     */
    @Nullable TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup reported no info. isNewBadHtml compares
     * against it, so a repeated request for that uri skips the network task and shows an empty
     * status at once. Kept in the saved instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by Radio73410_PlaylistManager; the list then
     * arrives through load or expand broadcasts, onStop may save it, and onRestart may reload or
     * re-expand it. Saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the service and the playlist exist starts playback:
     * onServiceConnected plays track 0, refreshList applies its own service-state test, and both
     * then clear it.
     */
    private boolean needsPlaylistLoad;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate and dereferenced without null checks by playTrack, the receivers and
     * onClick, so those paths rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item while it is in the options menu; null means the menu is not built yet
     * or the item was removed, and progress requests are then remembered in progressPending
     * instead.
     */
    @Nullable private MenuItem refreshMenuItem;
    /**
     * Progress on the refresh item that could not be shown because the menu item was missing;
     * onCreateOptionsMenu applies it and hideRefreshProgress clears it. Saved in instance state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it. Set
     * for expandable playlists in onCreate and saved in instance state.
     */
    private boolean refreshPending;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel; onPrepareDialog fills
     * the dialog only while it is set, and onCreate uses it to request an already-expired playlist
     * load.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows; null until onCreate builds it or a playlist manager broadcast
     * delivers one, and replaced by the service's own instance when onServiceConnected finds they
     * are the same list.
     */
    @Nullable
    private Playlist playlist;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop, so the null checks there keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheConnection: cacheBound follows the connection state, and a disconnect also
     * clears cacheHandle.
     */
    @Nullable private CacheLoader cacheHandle;
    private boolean cacheBound;

    /**
     * Background cache check; onStop cancels it and drops the reference so a stopped screen does
     * not act on its result.
     */
    @Nullable private CacheSyncTask cacheRefreshTask;

    /**
     * Control views are looked up lazily and cached; a null field means "look it up again". onStop
     * clears titleView and seekBar, and playTrack clears titleView, so the next update finds them
     * anew.
     */
    @Nullable private SeekBar seekBar;
    @Nullable private TextView timeView;
    @Nullable private TextView titleView;
    @Nullable private ImageButton playButton;
    @Nullable private ImageButton pauseButton;
    @Nullable private ImageButton stopButton;

    /**
     * Service instances taken from their binders in the connection callbacks; uses check them for
     * null, and onDestroy clears audioService.
     */
    @Nullable private AudioService audioService;
    @Nullable private AudioCacheService cacheService;

    /**
     * A ringtone request waiting on a permission dialog or the write-settings screen: the request
     * code (1 ringtone, 2 notification, 3 alarm) and the track index. -1 in both means none
     * pending; a grant, a refusal and a cancel all reset them.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, so each showToast call changes the text of
     * that same toast and shows it.
     */
    @Nullable private Toast toast = null;

    /**
     * These starting values are replaced by applyThemeColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch's text color.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context menu entries and their handlers; ringtone,
     * notification and alarm start false, sharing starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility the blink tick applies next; each tick flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread, where the dialog calls in showTrackInfo and the lookup callbacks do their
     * work.
     */
    final private Handler handler = new Handler();
    private int toolbarColor; // music controls background
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. onServiceConnected or refreshList consumes it once both the service and the
     * playlist exist.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTitleText, kept even when the title view is missing; saved in instance
     * state and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Bind callbacks for AudioService. On connect the service is recorded and the controls
     * refreshed, then the playlists are reconciled: an empty service list receives this screen's
     * list, a matching one replaces this screen's list, and a different non-empty one is left
     * playing untouched.
     */
    final private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            // Bound to AudioService; get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBound is set before updateUi, though updateUi itself only checks audioService
            // and the playlist match.
            serviceBound = true;
            updateUi();
            // A paused track on this list resumes blinking its elapsed time right away, since a
            // Paused broadcast may have been sent while no receiver was registered.
            if(audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if(state == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Example: the service holds an empty playlist, so this list is installed with player
            // type 3 and auto-play off; if the service already holds this same list, its instance
            // is adopted instead.
            if(playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSameAs(aPlaylist)) {
                    playlist = aPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(aPlaylist);
                    }
                }

                // autoPlayTrack takes precedence over needsPlaylistLoad, and each path clears what
                // it consumed before returning. Example: autoPlayTrack 3 with needsPlaylistLoad
                // true plays track 3 only and clears both.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistLoad = false;
                    return;
                } else if(needsPlaylistLoad) {
                    playTrack(0);
                    needsPlaylistLoad = false;
                    return;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService. On connect the service is taken from the binder and
     * cacheBound is set; "audio_cache.dat" is selected first and "Radio73410_cache.dat" is then
     * passed to mergeAndDelete, in that order.
     */
    @Nullable private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio73410_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each tick of the blink timer. The Paused broadcast, the connection callback and
        // the playlist-loaded handler start the timer; Playing, Stopped, Preparing and onStop stop
        // it and set the time view visible so it is not left hidden mid-blink.
        @Override public void run() {
            if(timeView != null) {
                // Example: titleBlinkOn false hides the time and flips to true, the next tick
                // shows it and flips back, so ticks alternate hidden and shown.
                if (titleBlinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Builds "listening to" text. Example: title "Song", album "A", artist "B", no genre gives
     * "Song (A, B)". When showsUrl is true, " " plus the uri is appended. An empty title falls
     * back to the uri alone; a null item, or one without title and uri, gives "".
     */
    @NonNull
    private String formatTrackText(@Nullable AudioItem item) {
        String trackText = "";
        if(item != null) {
            String slug = item.title;
            if(slug != null && slug.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third part in the parentheses is item.year, held in a local named genre.
                String genre = item.year;
                boolean haveAlbum  = (album  != null && album.length()  > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveGenre  = (genre  != null && genre.length()  > 0);
                // Parentheses appear only when at least one of the three parts is non-empty.
                // Example: title "Song" with only a year "1999" gives "Song (1999)"; with none of
                // them it stays "Song".
                if(haveAlbum || haveArtist || haveGenre) {
                    String fragment = slug + " (";
                    if(haveAlbum) {
                        fragment += album;
                        if(haveArtist) {
                            fragment += ", " + artist;
                        }
                        if(haveGenre) {
                            fragment += ", " + genre;
                        }
                    } else if(haveArtist) {
                        fragment += artist;
                        if(haveGenre) {
                            fragment += ", " + genre;
                        }
                    } else if(haveGenre) fragment += genre;
                    fragment += ")";
                    slug = fragment;
                }

                // A shareable url goes after the parenthesised text and inside the listening_to
                // wrapper, giving for example "Song (A, B)", a space, then the uri.
                if(item.hasShareableUrl()) {
                    if(slug.length() > 0) {
                        slug += " ";
                    }
                    slug += item.uri;
                }

                trackText = slug;
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        // An empty result skips the listening_to wrapper, so callers can test for length 0 and
        // substitute the default station text.
        if(trackText.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Lowercases the literal "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The request code and index are stored first, because when the permission is not yet held the
     * ringtone is set later, in onRequestPermissionsResult, from pendingTrackIndex. With storage
     * access already granted, the ringtone is set at once and the pending state cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The positive button requests the permission with the stored
                                // code, whose result returns to onRequestPermissionsResult; any
                                // other button drops the pending request.
                                switch(i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio73410.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // sets nothing but still clears the pending state.
            switch(requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks Radio73410_PlaylistManager to load "Radio73410_playlist.json" with the given maximum
     * age; onCreate passes one day or 0 and onRestart one day. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED answer and expands the resources on PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.action.LOAD",
                null, this, Radio73410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73410_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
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
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: clears the task and item so the finished request is neither saved in
     * the instance state nor cancelled by the progress dialog.
     */
    void updateTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the lookup callbacks, with real info on success or StreamStatus.empty() when a
     * stream had none. The task and item are cleared at once so instance state no longer records a
     * pending lookup; the dialog swap is posted to the handler and runs after the caller returns.
     */
    void showTrackInfo(@NonNull final AudioItem item, @Nullable final StreamStatus info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Stream statistics are shown only for real data. The empty marker is compared
                    // by reference, so any other StreamStatus instance goes down this branch.
                    if(info != null && info != StreamStatus.empty()) {
                        // Example: item title "Jazz" and song title "Tune" give "Jazz", a blank
                        // line, then "Tune"; an empty song title leaves just the item title.
                        String newline = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five text rows built from string resources: online or offline status
                        // (any non-zero online value reads as online), current and unique
                        // listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on both branches, so those sections stay
                    // hidden; only title, statistics and the item's description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // leaves the view untouched while it is false.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to this screen's list, to the service's list when there is one (the same
     * object once the lists were unified on connect), and to "PLAYLIST_MODE" in getPrefs, which
     * currentShuffleMode reads first. commit writes synchronously.
     */
    private void setShuffleMode(@NonNull Playlist.ShuffleMode mode, @Nullable String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the shuffle indicator passes a message.
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter while this screen's list is updated directly;
     * the enum name is stored as "REPEAT_MODE". A null or empty toastText shows nothing.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, @Nullable String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; the cancel listener covers a dismissal without any button, such as the
     * back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   @Nullable DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows pause while this screen's list is playing and play otherwise. Example: active true
     * while the service plays another list gives playing false, so play is shown.
     */
    private void updatePlayButtons(boolean active) {
        boolean playing = active && isPlayingPlaylist();
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from the last failed one; with lastBadHtml null every
     * non-null uri counts as new, and a null uri is never new.
     */
    private boolean isNewBadHtml(@Nullable String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. That screen is started with request code 50, and onActivityResult continues
     * with the storage permission when write access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @TargetApi(23)
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                            case Dialog.BUTTON_POSITIVE:
                                // Reached only on API 23 and later, since canWriteSettings returns
                                // true below that and this dialog is then never requested.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * A null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if(toastText != null && toastText.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * A backColor of -1 leaves the music controls' background as it is; the text color is passed
     * on, where -1 means "read it from the toolbar theme".
     */
    @Override
    @TargetApi(21)
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        if(backColor != -1) {
            toolbarColor = backColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if(controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    /**
     * Computes themeColor, derives accentColor from the toolbar theme with themeColor as fallback,
     * then tints the play, pause and stop icons and colors the title and time text. With textColor
     * -1 and no toolbar_theme attribute, themeColor keeps its previous value.
     */
    private void applyThemeColor(int textColor) {
        if(textColor == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(Radio73410.this, R.attr.toolbar_theme);
            if(toolbarThemeRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio73410.this, toolbarThemeRes));
            }
        } else {
            themeColor = textColor;
        }
        accentColor = themeColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarThemeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
        }

        // Apply the color to the music controls
        ImageView play = findViewById(R.id.play);
        if(play != null) play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if(pause != null) pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView title = findViewById(R.id.track_title);
        if(title != null) title.setTextColor(themeColor);
        TextView time = findViewById(R.id.time_current);
        if(time != null) time.setTextColor(themeColor);
        ImageView stop = findViewById(R.id.stop);
        if(stop != null) stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    @TargetApi(23)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            // Check if the user granted WRITE_SETTINGS
            if(!canWriteSettings()) {
                // The user refused to grant WRITE_SETTINGS, reset the pending request
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            } else if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
                requestStoragePermission(permissionRequestCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item at trackIndex, not a
     * live stream, and for the ringtone type a device with telephony. Each failure shows a long
     * toast; success hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist thePlaylist = playlist;
            if(thePlaylist != null) {
                AudioItem item = thePlaylist.isValidIndex(trackIndex) ? thePlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(Radio73410.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Example: a wifi-only tablet (phone type none) can set a TYPE_ALARM sound
                        // but gets unable_to_set_ringtone_on_wifi for TYPE_RINGTONE.
                        if(hasCellularSupport() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio73410.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                                    thePlaylist.folder);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else { // can't set ringtones on wifi-only devices
                            Toast.makeText(Radio73410.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio73410.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio73410.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio73410.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText) {
        if(timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if(timeView != null) timeView.setText(timeText);
    }

    // Connects to audio service if not connected
    private void playTrack(int index) {
        // The index is set on the playlist first, even when no service is bound. Playback starts
        // only with a service and an adapter item: the list is installed in the service and a play
        // intent carries the index. Clearing titleView makes updateUi, which sets the title only
        // while titleView is null, show the new now-playing text.
        Playlist thePlaylist = playlist;
        if(thePlaylist != null) {
            thePlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(thePlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null; // force refresh
            // The same play intent is used for the bind; serviceBinding marks the connection as in
            // progress until onServiceConnected arrives.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so onSaveInstanceState still has
     * the text.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null) titleView.setText(titleText);
    }

    /**
     * Every caller passes one of the three RingtoneManager types handled here; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The group id selects the action and the item id is the track index, as
     * onCreateItemContextMenu adds entries with menu.add(group, index, ...). Items with id -1 or
     * an unknown group go to the superclass; every handled group returns true even when its action
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if(which != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // The item is saved in trackInfoItem and DIALOG_PROGRESS is shown; that dialog's
                // onPrepareDialog starts the lookup for the item. Nothing is shown when the index
                // has no item.
                case 6: { // track info
                    Playlist thePlaylist = playlist;
                    if(thePlaylist != null) {
                        AudioItem trackItem = thePlaylist.getItem(which);
                        if(trackItem != null) {
                            // we save a reference to this item in trackInfoItem
                            // so onPrepareDialog can handle configuration changes
                            if(trackItem.type.isLiveStream()) {
                                trackInfoItem = trackItem;
                            } else {
                                trackInfoItem = trackItem;
                            }
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                }
                break;

                // Each sound type needs two grants in order: first write settings, through the
                // system screen that returns to onActivityResult, then storage. When write access
                // is already held the flow starts at the storage step.
                case 1: // ringtone
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(1, which);
                        } else {
                            requestWriteSettingsPermission(1, which);
                        }
                        break;
                    }
                    break;

                case 2: // notification sound
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(2, which);
                        } else {
                            requestWriteSettingsPermission(2, which);
                        }
                        break;
                    }
                    break;

                case 3: // alarm sound
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(3, which);
                        } else {
                            requestWriteSettingsPermission(3, which);
                        }
                        break;
                    }
                    break;

                // Shares the formatted text of the chosen track, or the default station's name
                // when that text is empty; a missing playlist or item is reported by toast and no
                // share starts.
                case 4: // share
                    if(shareAllowed) {
                        if(playlist != null) {
                            AudioItem trackItem = playlist.getItem(which);
                            if(trackItem != null) {
                                String trackText = formatTrackText(trackItem);
                                if(trackText.length() == 0) {
                                    // no station has been selected, so share the default station
                                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                        break;
                    }
                    break;

                // Builds a PLAY intent for AudioService with the track index, player type 3,
                // playlist id, manager prefix, title and a reload PendingIntent, then hands its
                // PendingIntent to the cache service to fire after the download. IdGenerator
                // supplies distinct request codes so each PendingIntent stays separate instead of
                // matching an earlier one and keeping its extras.
                case 11: { // download and play
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(which);
                        if(trackItem != null) {
                            if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist aPlaylist = playlist;
                                String title = trackItem.title;
                                Intent playIntent =
                                        new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                                null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", which);
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                                if(aPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
                                            aPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio73410_PlaylistManager.getActionPrefix());
                                if (title != null && ! title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                                }
                                Intent reloadIntent = Radio73410_PlaylistManager.createLoadIntent(this, "Radio73410_playlist.json");
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                                // PendingIntent to AudioCacheService.
                                if (pendingIntent != null) {
                                    if(cacheService != null) {
                                        cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", trackItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;

                // Same download path without playback: AUTOPLAY is false and no PendingIntent is
                // attached.
                case 12: { // download now
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(which);
                        if(trackItem != null) {
                            if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.download(trackItem.uri);
                                    break;
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", trackItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; there is no intent path for it.
                case 13: { // cache cancel transfer
                    if(playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(which);
                        if(track != null) {
                            cacheService.cancelDownload(track.uri);
                            break;
                        }
                    }
                }
                break;

                // Groups 15 and 14 both play the chosen track.
                case 15: { // play
                    playTrack(which);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 14: { // play
                    playTrack(which);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pauses only when the service's list is this list and the chosen row is its
                // current track. Example: a menu on row 2 while row 5 plays does nothing.
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        Playlist aPlaylist = audioService.getPlaylist();
                        boolean same = playlist.isSameAs(aPlaylist) && playlist.isCurrentIndex(which);
                        if(same) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // Same guard as pause; a stop request for any other row does nothing.
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        Playlist aPlaylist = audioService.getPlaylist();
                        boolean same = playlist.isSameAs(aPlaylist) && playlist.isCurrentIndex(which);
                        if(same) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // For the track playing from this list, playback stops and, with a bound cache
                // service, the saved progress is reset to 0; for any other row the progress is
                // reset only through the bound cache service. Either change redraws all rows.
                case 18: { // clear position
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        Playlist thePlaylist = playlist;
                        Playlist thePlayingPlaylist = audioService.getPlaylist();
                        if (thePlaylist.isSameAs(thePlayingPlaylist) && thePlaylist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(thePlaylist.getUri(which), 0);
                            }
                            modified = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(thePlaylist.getUri(which), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached file directly through the bound cache service, or sends a
                // DELETE intent to AudioCacheService when it is not bound.
                case 19: { // clear Cache -- deletes file for this track that's in the Cache
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(which);
                        if(trackItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                                break;
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", trackItem.uri);
                                startService(serviceIntent);
                                break;
                            }
                        }

                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds a trackless playlist (name, automatic source, current shuffle mode, repeat off, class
     * name as id) and passes it through setLoadedPlaylist before starting the EXPAND service with
     * the four track resource arrays. The refresh item shows progress until
     * PlaylistManagerReceiver handles PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio73410_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.name = "Radio73410/radio_playlist_395821_432666_73410";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = currentShuffleMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.id = getClass().getName();
        Playlist pl = exp.build();
        Radio73410_PlaylistManager.setLoadedPlaylist(pl);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio73410_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio73410_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio73410_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio73410_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73410_playlist.json");
        // SAVE_AFTER_EXPANDING is true, and the PLAYLIST_EXPANDED handler makes no save of its
        // own.
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Installs the playlist in the adapter, creating the adapter the first time, scrolls to the
     * row saved by saveListIndex, then applies any pending auto-play. The pending flags are
     * consumed only when the playlist and the service both exist; otherwise they wait for
     * onServiceConnected.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio73410));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences returns a file private to this activity class, separate from the
            // shared file from getPrefs; "listIndex" defaults to row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            Playlist thePlaylist = playlist;
            if (thePlaylist != null && audioService != null) {
                // Example: autoPlayTrack 4 and a service with no track plays row 4; a service
                // paused on this same list stays paused. autoPlayTrack is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean isSame = thePlaylist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||. Auto-play therefore starts when the service has no
                    // track, or when it is paused on some other playlist. A service paused on
                    // this same list is left paused.
                    if (! audioService.hasTrack() || audioService.isPaused() && ! isSame) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (needsPlaylistLoad) {
                    boolean isSame = thePlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.hasTrack() || audioService.isPaused() && ! isSame) {
                        playTrack(0);
                    }
                }
                needsPlaylistLoad = false;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the audio service; all are ignored unless this screen's
     * list is the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(! isPlayingPlaylist()) {
                // It's not our playlist that's playing, so ignore this
                return;
            }

            if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState, so
                // each STATE_CHANGED broadcast must carry a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch(state) {
                    case Playing:
                        updateUi();
                        updatePlayButtons(true);
                        if(blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stop resets the seek bar and time, shows play, and clears the title unless
                    // it already shows no_track.
                    case Stopped:
                        if(seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if(blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets progress to zero.
                    case Preparing:
                        if(audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if(blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkTimer != null) blinkTimer.start();
                        break;
                }

                // Every state change redraws all rows so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when missing, moves the seek bar when there is one and
                // updates the time text in both cases.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text while the service is stopped becomes
                // "" unless the title already shows no_track; example: title "Song", service
                // stopped, new text "Song 2" gives an empty title.
                String text = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null) {
                    if(audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // An error with a message replaces the title text; without a message the title is
                // left as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Handles the playlist manager's broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isSame is computed before the playlist field is replaced, and is true when the
            // service has no list or holds the old one. Repeat mode comes from the old list,
            // shuffle from currentShuffleMode. configureAudioServicePlaylist runs before the swap
            // because it compares the service's list with the old field.
            if("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Radio73410_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    configureAudioServicePlaylist(loaded);
                    // The loaded playlist keeps the current repeat mode and takes the current
                    // shuffle mode, whatever was saved with it.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded list is written back through savePlaylist after its modes were
                    // changed.
                    refreshList();
                    savePlaylist();
                    // A service that held the old list, or none, gets the new instance here, after
                    // the field already points at it.
                    if(isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateUi();
                    // A paused track on the new list restarts the blinking time.
                    if(audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED without savePlaylist; the refresh progress is
                // hidden even when no playlist was delivered.
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Radio73410_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    configureAudioServicePlaylist(loaded);
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshList();
                    if(isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus, since valueOf throws otherwise.
                // Only ERROR_EXPANDING hides the refresh progress; save and load errors change
                // nothing here.
                String code = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if(code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass reconciling cache records with the files on disk and with the service's
     * playback. The activity field must be set before execute, since doInBackground reads
     * everything through it. Each loop checks isCancelled per track, so onStop's cancel ends the
     * pass early, and onPostExecute skips the redraw after a cancel.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio73410 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean modified;
            if(activity.playlist != null && activity.cacheService != null) {
                // Queued entries are handed to download only while NetworkState reports a mobile
                // connection.
                boolean isMetered = NetworkState.isMobileConnected();

                if(activity.audioService != null) {
                    boolean sameList  = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, each row is compared against
                    // AudioItem.empty() instead, so no row counts as the current one.
                    AudioItem playing = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    modified = false;
                    for (int index = 0; index < count && ! isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean isSameItem = item.isSameAs(playing);

                            if (activity.cacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.available) {
                                    // A cached file counts as available only with a
                                    // non-empty file name, and with the file present on disk.
                                    // Losing any of these marks the entry unavailable.
                                    boolean cached = activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        activity.cacheService.setAvailable(trackUrl, false);
                                        modified = true;
                                    }
                                } else {
                                    // An entry marked unavailable but DOWNLOADED is checked
                                    // against disk: a present file makes it available, a missing
                                    // one resets it to NONE; both count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cached) {
                                            activity.cacheService.setAvailable(trackUrl, true);
                                        } else {
                                            activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                // An entry still PLAYING or STREAMING for a row that is not the
                                // service's current item is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isMetered && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isSameItem) {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in other states its status is left alone.
                            if (sameList && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }

                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    modified = false;
                    for(int index = 0; index < count && ! isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            String trackUrl = item.uri;
                            if(activity.cacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                                if(cacheItem.available) {
                                    boolean cached = activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (! cached) {
                                        activity.cacheService.setAvailable(trackUrl, false);
                                        modified = true;
                                    }
                                } else {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cached) {
                                            activity.cacheService.setAvailable(trackUrl, true);
                                        } else {
                                            activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if(activity.playlist != null) {
                    AudioCacheService theCacheService = activity.cacheService;
                }
                modified = false;
            }
            return new Boolean(modified);
        }

        @Override protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws every row only when the pass changed something and was
         * not cancelled.
         */
        @Override protected final void onPostExecute(Object modifiedObj) {
            if(! isCancelled()) {
                boolean modified = (Boolean)modifiedObj;
                if(modified) {
                    if(activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sets up views and the list, restores state, reads launch extras, then chooses how the
     * playlist arrives. The controls stub is inflated before the play, pause and stop buttons are
     * looked up so views from radio_controls can be found. The audio service is bound in onStart,
     * not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73410_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // setInflatedId(-1) leaves the inflated root with the id from its own layout instead
            // of assigning a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        if(stopButton == null) stopButton = findViewById(R.id.stop);
        if(stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A stationId already set is kept; only the -1 default is replaced.
        if(stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the info dialog texts, lookup state, title text and refresh flags; the key
        // names must match those written in onSaveInstanceState.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay auto-play.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Three ways the list arrives: the manager is already loading or expanding, so its
        // broadcast will deliver it; the resources are expandable, so a load is requested; or the
        // tracks are built here directly from the four resource arrays and shown at once.
        needsPlaylistLoad = false;
        // While loading or expanding, the playlist receiver sets up the list
        if(! Radio73410_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio73410_track_types, R.array.Radio73410_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; it expires after a day, or at once while track info is shown
                refreshPending = true;
                // 86400000 ms is 24 × 60 × 60 × 1000; a restored pending lookup, gettingTrackInfo,
                // also forces 0.
                long maxAgeMillis =
                        (! showingTrackInfo && ! gettingTrackInfo) ?
                                86400000L :
                                0L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.name = "Radio73410/radio_playlist_395821_432666_73410";
                exp = exp.addTracks(this, R.array.Radio73410_track_files,
                        R.array.Radio73410_track_titles,
                        R.array.Radio73410_track_descriptions,
                        R.array.Radio73410_track_types);
                exp.source = Playlist.PlaylistSource.AUTOMATIC;
                exp.shuffleMode = currentShuffleMode();
                exp.repeatMode = Playlist.RepeatMode.OFF;
                exp.id = getClass().getName();
                playlist = exp.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after a restore the saved one
            // stays. An expansion in progress shows the refresh progress.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio73410_track_types,
                        R.array.Radio73410_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio73410_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // Gives the controls the toolbar theme's text color before any swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio73410_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The playlist is passed through setLoadedPlaylist; the SAVE intent itself carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.action.SAVE",
                null, this, Radio73410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73410_playlist.json");
        Radio73410_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Keeps the service's playlist and current position in step with a newly loaded playlist
    private void configureAudioServicePlaylist(Playlist newPlaylist) {
        // With no list in the service, the new one is installed directly. If the service's list
        // fails matches against the old field and isSameAs against the new list, the method
        // returns without installing anything.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.ensureInitialized();
                // ensureInitialized runs before matches is called. If the playing list still matches this
                // activity's playlist object, no index search is needed; only the player state is
                // copied.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if its item is still the service's
                    // current item; otherwise that item is searched in the new list by equality,
                    // then by uri. Example: index 4 no longer holds the current item X and X sits
                    // at 6 in the new list, so 6 is set; a miss gives -1, which is not applied.
                    int index = playingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whether or not an index
                // search was needed.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Handled items return true; shuffle items, and repeat items without a playlist, fall through
     * to the superclass, which decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.share:
            {
                // Share text prefers the service's now-playing text wrapped in listening_to, with
                // a shareable uri appended outside the wrapper; without a service track it formats
                // the playlist's current item; otherwise the default station name. Example:
                // now-playing "Song" with a shareable uri gives the listening_to text for "Song",
                // a space, and the uri.
                String trackText = "";
                if(audioService != null && audioService.hasTrack()) {
                    String slug = audioService.getNowPlayingText();
                    if(slug != null && slug.length() > 0 &&
                            ! slug.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, slug);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += item2.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = formatTrackText(playlist.getCurrentItem());
                }
                if(trackText.length() == 0) {
                    // no station has been selected, so share the default station
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This item shows the no_current_track toast every time it is chosen.
            case R.id.goto_current_track:
            {
                handled = true;
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // The scroll position is saved before the rebuild so refreshList can return to it.
            case R.id.refresh:
            {
                saveListIndex();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            default:
                handled = false;
                break;
        }
        if(! handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

	/**
	 * Saves the scroll row, player state and current track so refreshList can restore the row
	 * later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Updates the seek bar and time from the service, then reposts itself 1000 ms later while the
     * service is playing, so the chain ends once playback stops. A position of -1 shows "0:00". It
     * posts on whichever of the seek bar or time view exists, so onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The first fully visible row is stored; -1, reported when no row is fully visible, becomes 0.
     * With a playlist the player state name and current index are written in the same commit.
     */
    private void saveListIndex() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the player type, binds the audio service with a START intent carrying player type 3
     * unless a bind is connected or pending, registers the three local receivers once each, then
     * refreshes the controls. onStop undoes the bind and the registrations.
     */
    @Override
	protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

		if(! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73410.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateUi();
    }

    /**
     * Acts only when this screen's list is the service's. The title is set only while titleView
     * has not been looked up or was cleared by onStop or playTrack. removeCallbacks before
     * postDelayed keeps a single pending progress tick, so repeated calls do not start parallel
     * update chains.
     */
    private void updateUi() {
        if( audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }


                int position = audioService.getPosition();
                String text = "0:00";
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                setTimeText(text);
                if(audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

	/**
	 * Saves an expandable list when the manager reports it cannot load, cancels the cache task,
	 * unbinds the audio service, unregisters the receivers, stops progress and blink updates with
	 * the time left visible, and drops the cached title and seek bar views so onStart's updateUi
	 * looks them up again.
	 */
	@Override
	protected void onStop() {
        super.onStop();

        if(playlistExpandable && ! Radio73410_PlaylistManager.canLoad(this)) {
            savePlaylist();
        }

        if(cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if(serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        if(seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if(blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        // force these refreshed when restarting
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
	}

    /**
     * The named shared file holds the shuffle and repeat modes; the list position uses
     * getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: the "PLAYLIST_MODE" preference, then this list's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    @NonNull
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when both exist and the service's list isSameAs this one; AudioServiceReceiver,
     * updateUi and updatePlayButtons are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 it returns true without asking, so the write-settings step is skipped there.
     */
    private boolean canWriteSettings() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Counts a device as cellular when no TelephonyManager is returned, or when its phone type is
     * anything but PHONE_TYPE_NONE.
     */
    private boolean hasCellularSupport() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress; without a menu item the request
     * waits in progressPending for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh item's action view if present and clears any waiting progress request.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Inflates the menu, shows share as an action with its icon or removes it, and keeps the
     * refresh item only while refreshPending, applying any progress request made before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the info dialog around a freshly inflated trackInfoView, with OK and cancel both
     * clearing showingTrackInfo, and an indeterminate progress dialog whose cancel stops a running
     * lookup and removes the dialog so the next show prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                        ;
            case DIALOG_PROGRESS:
                ProgressDialog d = new ProgressDialog(Radio73410.this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return d;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the fields into the views, hiding
     * each empty section with its heading and divider. For the progress dialog it starts the
     * lookup for trackInfoItem: live streams with StreamMetadataTask, packaged assets with
     * AssetInfoTask, other items with UrlMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless showTrackInfo set the flag and the view has been
                // inflated.
                if(! showingTrackInfo || trackInfoView == null) break;

                View v;
                TextView textView;
                String text;

                textView = trackInfoView.findViewById(R.id.title_text);
        		if(textView != null) {
        			text = "";
            		if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
            		    text = trackInfoTitle;
            		} else {
            		    text = getString(R.string.track_has_no_title);
            		}
            		textView.setText(text);
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View w = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(w != null) w.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(v != null) v.setVisibility(View.GONE);
                    if(w != null) w.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                w = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(w != null) w.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(v != null) v.setVisibility(View.GONE);
                    if(w != null) w.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                w = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(w != null) w.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(v != null) v.setVisibility(View.GONE);
                    if(w != null) w.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                w = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(w != null) w.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(v != null) v.setVisibility(View.GONE);
                    if(w != null) w.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                w = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(v != null) v.setVisibility(View.VISIBLE);
                    if(w != null) w.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the scroll position of the description
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out, where an immediate scroll would use the old content
                            // height.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(v != null) v.setVisibility(View.GONE);
                    if(w != null) w.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case DIALOG_PROGRESS: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        // A stream whose uri last failed skips the network task and shows its
                        // title and description with an empty status.
                        if(isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                public void onCancelled() {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }

                                @Override
                                @UiThread
                                public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                    trackInfoTask = null;
                                    Radio73410.this.showTrackInfo(item, info);
                                }

                                @Override
                                @UiThread
                                public void trackInfoNotAvailable(AudioItem audioItem) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS);
                                                // Remembering the failed uri makes the next request
                                                // for that stream skip the lookup.
                                                lastBadHtml = item.uri;
                                                Radio73410.this.showTrackInfo(item, StreamStatus.empty());
                                            }
                                        });
                                    }
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(item, callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            public void onCancelled() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                final String title = item.title;
                                final String path = item.uri;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        // ...and report the error
                                        String message = getString(R.string.item_never_completed_error, title, path);
                                        Toast.makeText(Radio73410.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @UiThread
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus trackInfo) {
                                trackInfoTask = null;
                                Radio73410.this.showTrackInfo(item, trackInfo);
                            }

                            @Override
                            @UiThread
                            public void trackInfoNotAvailable(AudioItem audioItem) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // ...and report the error
                                            String message = getString(R.string.item_load_error, item.title, item.uri);
                                            Toast.makeText(Radio73410.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through a file descriptor; openFd throws IOException
                        // when the path is missing or the asset is stored compressed, which leads
                        // to the load error toast.
                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(item, callback);
                            trackInfoTask = assetTask;

                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "tracks" and uri "intro.mp3" open
                                // "tracks/intro.mp3"; a null or empty folder uses the uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor descriptor = null;
                                descriptor = getAssets().openFd(path);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // ...and report the error
                                            String message = getString(R.string.item_load_error, item.title, item.uri);
                                            Toast.makeText(Radio73410.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(item, callback);
                            trackInfoTask = urlTask;
                            String url = item.uri;
                            urlTask.execute(url);
                        }
                    }
                } else {
                    // no item to get info for
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                // ...and report the error
                                Toast.makeText(Radio73410.this, R.string.item_load_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if(position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        } else {
            return;
        }
    }

    /**
     * Entries use the track index as item id and one group per action; track info needs an item at
     * the index, and the ringtone entry also needs telephony. An invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        Playlist thePlaylist = playlist;
        if(thePlaylist != null && thePlaylist.isValidIndex(index)) {
            AudioItem item = thePlaylist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasCellularSupport()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Codes 1 to 3 set the matching sound type for pendingTrackIndex when the first result is a
     * grant; other codes go to the superclass. The pending state is cleared for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, a stored EXPANDED status rebuilds from the resources and a SAVED
     * status reloads with a one-day maximum age; other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio73410_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Marks that an instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is written only when non-null, so its absence on restore means no pending
     * lookup. The scroll offset is read from the live view only while the info dialog shows;
     * otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Play installs this list in the service and plays its current index, or 0 without a list.
     * Pause and stop go to the service. Previous and next go through the service while it plays
     * this list, otherwise they move this list's current index and redraw. Shuffle toggles and
     * repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {

                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Example: SEQUENTIAL becomes SHUFFLE with the audio_shuffle_is_on toast; any
                // other mode becomes SEQUENTIAL with audio_shuffle_is_off.
                if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if(playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // toast; a missing playlist or mode counts as OFF.
                switch(repeatMode) {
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
    }
}
