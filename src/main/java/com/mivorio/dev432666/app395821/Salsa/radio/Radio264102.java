/*
 * Shows one built-in radio playlist, drives playback through a bound AudioService and keeps the
 * list in step with a playlist manager service. The playlist field is shared by the adapter, the
 * audio service, the cache check task and the receivers, and broadcasts from the manager replace
 * it. onStart binds the service and registers local receivers; onStop unbinds, unregisters and
 * saves, so broadcasts reach the screen only while it is started. Ringtone requests go from the
 * context menu through a settings check and a storage permission to SetRingtoneService. Track info
 * requests go through a progress dialog and a background task to the info dialog.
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
 * The activity is its own listener for the control buttons, for row taps and for row context
 * menus. So the adapter built in setupAdapter receives this same object for both listener roles.
 */
public class Radio264102 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioReceiver;
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds the ringtone type code (1 ringtone, 2 notification, 3 alarm) across the permission
     * dialogs and the settings screen. It pairs with pendingTrackIndex. Both are -1 when nothing
     * is pending, and every path that ends a request resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private CacheLoader cacheLoader;
    private Toast toast = null;
    /**
     * Flipped by the blink timer on each tick. When it is true, the next tick shows the time view.
     */
    private boolean blinkVisible = false;

    /**
     * Default tint for the control icons and texts as an ARGB value. applyTheme replaces it with
     * the toolbar theme's text color or with the swatch text color.
     */
    private int normalColor = 0xdfffffff;
    /**
     * The accent color that applyTheme derives from the toolbar theme, or normalColor when the
     * theme has none.
     */
    private int activeColor = normalColor;
    private int toolbarColor;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Uri of the last live stream whose info was shown without stream metadata. isNewHtml compares
     * against it, so the same stream is not fetched again. It is kept across recreation through
     * the instance state.
     */
    volatile String lastHtml;

    /**
     * When true, setupAdapter or onServiceConnected starts track 0 once the service is known;
     * onCreate clears it.
     */
    private boolean playPending;
    /**
     * Whether the track resources can be expanded by the playlist manager. When true, the playlist
     * comes from the manager's LOAD/EXPAND broadcasts instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    /**
     * serviceBound is set only by onServiceConnected. serviceBindRequested marks a bindService
     * call that may not have connected yet, so onStart does not bind twice and onStop still
     * unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBindRequested = false;

    private static boolean defaultFlag = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Selects the station name used when no share text can be built; onCreate fills it while it is
     * -1.
     */
    int stationId = -1;
    private PlayerType sourceMode = PlayerType.STREAM;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which choices
     * onContextItemSelected acts on. With the values set here, only track info and share appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * refreshItem is the toolbar refresh action, or null when the menu lacks it. refreshProgress
     * asks for the progress view once the menu exists. refreshNeeded keeps the refresh item in the
     * menu.
     */
    private MenuItem refreshItem;
    private boolean refreshProgress;
    private boolean refreshNeeded;

    private int rotation = -1;
    /**
     * Request code for the system write-settings screen. It differs from the permission request
     * codes 1 to 3 used for ringtone types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is consumed once by
     * setupAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily and may still be null. The flag flips after it is
            // applied, so starting from false the first tick hides the time and the next one shows
            // it.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text. A title "Song" with artist "A" and album "B" gives "Song (A, B)", and
     * with a public URL a space and the URL follow. With no title, only the URL is used, public or
     * not. A null item, or one with neither title nor URL, yields an empty string.
     */
    private String listeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistHasText = artist != null && artist.length() > 0;
                boolean albumHasText = album != null && album.length() > 0;
                boolean yearHasText = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year has text.
                // For example, title "Song" with album "B" and year "1999" but no artist gives
                // "Song (B, 1999)".
                if (artistHasText || albumHasText || yearHasText) {
                    String tempText = trackTitle + " (";
                    if (artistHasText) {
                        tempText = tempText + artist;
                        if (albumHasText) {
                            tempText = tempText + ", " + album;
                        }
                        if (yearHasText) {
                            tempText = tempText + ", " + year;
                        }
                    } else if (albumHasText) {
                        tempText = tempText + album;
                        if (yearHasText) {
                            tempText = tempText + ", " + year;
                        }
                    } else if (yearHasText) {
                        tempText = tempText + year;
                    }
                    tempText = tempText + ")";
                    trackTitle = tempText;
                }
                // Reached only with a non-empty title, so the URL always follows the title after a
                // space, as in "Song (A, B) http-url".
                if (item.hasShareableUrl()) {
                    String textPrefix = "";
                    if (trackTitle.length() > 0) {
                        textPrefix = trackTitle + " ";
                    }
                    trackTitle = textPrefix + item.uri;
                }
                text = trackTitle;

            } else {
                // Without a title the raw uri is used whether or not it is shareable. An empty or
                // null uri leaves the text empty.
                String textPrefix = "";
                if (item.uri != null && item.uri.length() > 0) {
                    textPrefix = item.uri;
                }
                text = textPrefix;
            }
        }
        // The listening_to wrapper is applied only to non-empty text. Callers can therefore test
        // for an empty result and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /*
     * Make sure we have WRITE_EXTERNAL_STORAGE permission, then set the ringtone.
     */
    private void requestRingtonePermission(int type, int position) {
        // Both values are stored before any dialog opens, because the dialog callbacks and
        // onRequestPermissionsResult read them later. The permission request code is the type
        // itself, so the result comes back as 1, 2 or 3.
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // user accepted
                                        ActivityCompat.requestPermissions(Radio264102.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // user rejected
                                    default:
                                        // The negative button falls through into default, so
                                        // rejecting and any other button both clear the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // user canceled dialog
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission was granted. Set the ringtone.
            switch (type) {
                // Maps the type code to a RingtoneManager type. Codes other than 1 to 3 set
                // nothing but still clear the pending state below.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The direct path finishes here, so the pending values are cleared just as on the
            // callback paths.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, which it tells apart by the which argument. Dismissing
     * with back or outside goes only to cancelListener, so every caller must reset its pending
     * state in both places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Ask the user to allow changing system settings. If the user refuses,
     * reset pendingRequestCode and pendingTrackIndex to -1.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user accepted
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the system screen at this app's own
                                // entry. The outcome is read in onActivityResult under
                                // REQUEST_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // user dismissed
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // user canceled dialog
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone type codes. The position to use is still held in
        // pendingTrackIndex.
        switch (requestCode) {
            // Each case sets the ringtone for pendingTrackIndex only when the first result is a
            // grant. An empty results array means the request was cancelled, and then nothing is
            // set.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending state is cleared after every request code, whether granted, denied or passed
        // to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent returnedIntent) {
        // resultCode is not used. Whether the user allowed writing settings is read again through
        // canWriteSettings.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Permission granted!
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Continues to the storage permission step with the stored type and
                        // position. That step may set the ringtone at once or ask for the
                        // permission next, and it needs both values to be set.
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Permission wasn't granted.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super sees every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age in
     * milliseconds. Replies arrive as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR in
     * PlaylistManagerReceiver. NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.action.LOAD",
                null, this, Radio264102_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio264102_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /*
     * Handle a messages from the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Swap in the loaded playlist and carry over the playback state
                // of the service's playlist.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                // The repeat mode of the old list carries over. The shuffle mode comes from
                // defaultPlaybackMode, which reads the saved preference first and the old list
                // second, because the field is not replaced yet.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = defaultPlaybackMode();
                // The manager hands over the result through a static accessor. A null result
                // leaves the screen unchanged.
                Playlist newPlaylist = Radio264102_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // The field still holds the list shown until now, so the match check inside
                    // syncWithServicePlaylist compares the service's list against that one. The
                    // current track and playback state are carried over from the service before
                    // the adapter is rebuilt.
                    syncWithServicePlaylist(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupAdapter();

                    // Re-save the playlist in case it was changed by setting the track
                    // and/or the playback state.
                    savePlaylist();

                    // playerType 3 is the player type this screen passes everywhere it talks to
                    // the service.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A list restored while the service is paused on it needs the blinking time
                    // again, because no STATE_CHANGED broadcast will arrive.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file was usable, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Swap in the expanded playlist with the current repeat and default shuffle modes.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = defaultPlaybackMode();
                Playlist newPlaylist = Radio264102_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    syncWithServicePlaylist(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setupAdapter();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress ends whether or not an expanded playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf rejects any other
                // text. Only ERROR_EXPANDING changes the UI, by ending the refresh progress.
                String playlistStatus = intent.getStringExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Hand the new playlist to the audio service, keeping the current track
     * and playback state of the service's playlist if it is the same playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With a bound service the new list is always handed to it. When the service already holds
        // a list that differs from the shown one, the handover happens only if that list is the
        // same as the new one. In that case the service's current track is found in the new list,
        // so playback position carries over. The service's player state is copied whenever the
        // service has a list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list matches the shown one, only the player state is copied
                // below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service is playing. For example, if index 4 now holds another item but the
                    // playing item's uri is at 2 in the new list, then 2 is used.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is looked up by item first and by uri second, so an item
                            // rebuilt with the same uri is still found. With nothing playing, -1
                            // is used.
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The pause button shows only while the service is playing this screen's list; in all other
     * cases the play button shows. The buttons are looked up lazily because the control stub is
     * inflated in onCreate.
     */
    private void updateControls(boolean state) {
        boolean isPlaying = state && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the screen is
     * started, and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the shown text. Null or empty text is
     * ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * A color of -1 means the text color is taken from the toolbar theme; if the theme attribute
     * is missing, the previous normalColor stays. The icons and texts are looked up directly each
     * time rather than cached. Only normalColor is applied here, while activeColor is stored for
     * the accent.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }
        activeColor = normalColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The accent comes from the themed context, and normalColor is the fallback when the
            // theme defines none.
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), normalColor);
        }
        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(normalColor);
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(normalColor);

        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Set the chosen song as a ringtone, using the SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Only works when external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // The checks run in this order: playlist present, valid index and non-null item, not a
            // live stream, and a phone for TYPE_RINGTONE. On a Wi-Fi-only device a notification
            // sound still passes, while a ringtone shows a toast.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type. It reports back through the broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's list. Another
            // list's state, position or title therefore never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name, since valueOf rejects anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting: its title is shown, the pause button is shown,
                    // blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the time blinks until a later state or onStop stops the timer.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        // The seek bar may not have been looked up yet, or it was cleared in
                        // onStop.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // If the title shows anything other than the no-track text when playback
                        // stops, it is cleared. For example, a stale track name or error message
                        // disappears, while "no track" stays.
                        boolean isError = statusText != null
                                && !statusText.equals(getString(R.string.no_track));
                        if (isError)
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play indicators follow the
                // service. recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the formatted position. Only the first also moves the seek
                // bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text. A real title is blanked when the
                // service has stopped and the status shows something else, which matches the
                // Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    boolean isError = audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track));
                    if (isError)
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                // The error message is shown in the title line and kept in statusText.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * Accepts cache service broadcasts and updates nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update.
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the shown text so it can be saved across recreation and used by the
        // Stopped checks in AudioServiceReceiver.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The playlist's current index moves even when the service is not available. The item is read
     * from the adapter, and playback starts only if both it and the service exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Autoplay is turned off before the explicit play action, which carries the chosen
            // index.
            audioService.setAutoPlay(false);
            // Start the audio service on the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi set the title again from the
            // service's now-playing text.
            trackTitleView = null;

            // If the service is not bound, for example after onServiceDisconnected, the same
            // intent is used to bind. onServiceConnected then refreshes the UI instead of this
            // call.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private static String analyticsEventName() {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its label. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Ask the playlist manager to expand the playlist in the background. The
     * result is posted back to the PlaylistManagerReceiver class.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264102_PlaylistManager.class);
        // An empty playlist shell with name, source, modes and id is handed to the manager before
        // the service starts. The service then fills it from the resource arrays whose ids travel
        // as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio264102/radio_playlist_395821_432666_264102";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = defaultPlaybackMode();
        // Repeat is off in the shell; the PLAYLIST_EXPANDED handler restores the previous list's
        // repeat mode afterwards.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264102_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264102_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264102_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264102_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264102_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio264102_playlist.json");
        // The manager is asked to save after expanding, which is the file a later LOAD reads.
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as context, click listener and menu
     * listener; later calls only swap the playlist in. It then restores the scroll position that
     * savePlaylistState stored under listIndex. With the service bound, it may start playback.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio264102);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // The auto-play requests wait while the service is unbound, and onServiceConnected handles
        // them instead.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistServiceSame = playlist.isSameAs(audioService.getPlaylist());

                    // The track from the intent plays if the service is stopped, or paused on a
                    // different list. If it is paused on this list, it stays paused. The request
                    // is used up either way.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlistServiceSame)) {
                        // Track was specified in the intent and either playback
                        // has not been started yet or it is paused. Start this track.
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (playPending) {
                    boolean playlistServiceSame = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlistServiceSame)) {
                        // Start the first track.
                        playTrack(0);
                    }
                }
                // Cleared whether or not a track was started, so a pending play never fires twice.
                playPending = false;
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. It is separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: the saved PLAYLIST_MODE name, then the shown list's mode, then the
     * service's mode, then SEQUENTIAL. A saved name must be a ShuffleMode constant.
     */
    private Playlist.ShuffleMode defaultPlaybackMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        Playlist currentPlaylist = playlist;
        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, as -1, it stores 0. It
     * also stores the playlist's player state name and current index. commit writes synchronously
     * before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service and a local list that isSameAs the service's list; a null
     * service list gives false here.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        Playlist currentPlaylist = playlist;
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(servicePlaylist);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                Playlist currentPlaylist = playlist;
                // An empty service gets this list with autoplay off. A service already holding the
                // same list makes this screen adopt the service's object, so the screen and the
                // service share one list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Same playlist as the one in the audio service,
                        // show the service's playlist in the list view.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The same auto-play rule as setupAdapter, but a pending play starts track 0
                // without checking the service state.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playPending = false;
                } else if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told which file to use before mergeAndDelete is called with
            // this screen's own cache file name.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio264102_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheLoader is cleared together with the binding.
            cacheLoader = null;
        }
    };

    private boolean canWriteSettings() {
        // Before API 23 apps could not be asked for this at run time, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE counts as no
        // phone.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // Expanding the action view shows the refresh progress.
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        // If refreshItem hasn't been created yet, this is called again
        // from onCreateOptionsMenu().
        refreshProgress = refreshItem == null;
    }

    private void hideRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshProgress = false;
    }

    /**
     * Works only while the service plays this list. A position of -1 shows as 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                // The title is set only when the view was cleared, as after playTrack or onStop. A
                // title set by a broadcast is therefore not overwritten.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTime(time);
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && timeCurrentView != null) {
                    // Removing the callback first keeps repeated calls from stacking several
                    // one-second tickers.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updateControls(isPlaying);
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE action starts, so the service finds
     * it. The reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.action.SAVE",
                null, this, Radio264102_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio264102_playlist.json");
        Radio264102_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264102_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps its own id from the layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Later code dereferences recyclerView without null checks, so the layout must provide it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId selects the station name used as the share text fallback.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // A saved pendingItem means a track info lookup was running. It also makes the saved-file
        // load accept no cache age below.
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoreTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status line is shown at once; AudioServiceReceiver later replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent is read only on first creation, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playPending = false;
        if (!Radio264102_PlaylistManager.isLoaded(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264102_track_types, R.array.Radio264102_track_files);
            if (playlistExpandable) {
                // Load the saved playlist in the background.
                refreshNeeded = true;
                // Accept a cached playlist unless the track info dialog is
                // showing or being prepared.
                boolean preferCachedPlaylist = !showingTrackInfo && !restoreTrackInfo;
                // The cached file may be up to 1000*60*60*24 = 86,400,000 ms old; 0 is passed
                // while the track info dialog is involved.
                loadPlaylist(preferCachedPlaylist ? 1000*60*60*24 : 0);   // 24 hours
            } else {
                // Build the playlist from the built-in track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio264102/radio_playlist_395821_432666_264102";
                expander = expander.addTracks(this,
                        R.array.Radio264102_track_files,
                        R.array.Radio264102_track_titles,
                        R.array.Radio264102_track_descriptions,
                        R.array.Radio264102_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = defaultPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On recreation these flags came from the bundle; on a fresh start they are computed
            // again.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264102_track_types, R.array.Radio264102_track_files);
            }

            if (Radio264102_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyTheme to use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        int color = -1;
        applyTheme(color);
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled and the service reference dropped, so no callback
        // reaches a destroyed activity through these fields.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate. The scroll offset is saved only while the
        // info dialog shows, and otherwise it restores as 0.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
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
     * The list position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. An EXPANDED status leads to expanding
        // again, SAVED to a load accepting a 24-hour-old file, and any other status to nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus savedStatus = Radio264102_PlaylistManager.getStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (savedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);    // 24 hours
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // sourceMode is read again from the podcast preferences on each start.
        sourceMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3 unless a bind is active or pending. onStop
        // clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and nulls the fields, so they are never registered twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio264102.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date with a service that may already be bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list not yet saved by the manager is saved on each stop.
        if (playlistExpandable && !Radio264102_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that has not connected, so the connection is not left over.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking and the one-second ticker stop, and the time is left visible.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Cleared so the next refreshPlaybackUi sets the title from the service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        // A swatch of -1 leaves the controls background as it is. The text color still goes to
        // applyTheme, where -1 means theme-derived.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        // The refresh item stays only when refreshNeeded. A progress request made before the menu
        // existed is carried out here through refreshProgress.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Handle share, refresh, playback mode and stop menu items. Pass the rest to
     * the super's handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String link = "";
                // With a track in the service, the text comes from the service's now-playing title
                // and current item, even if the service plays another list. For example, title "X"
                // and a shareable uri U give listening_to("X") followed by " U".
                if (audioService != null && audioService.hasTrack()) {
                    // Listening to {track-title} {url}
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        link = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        String spacePrefix = link.length() > 0 ? " " : "";
                        link = link + spacePrefix + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    link = listeningText(playlist.getCurrentItem());
                }
                // Fall back to the station name.
                if (link.length() == 0) {
                    link = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expandPlaylist rebuilds the list.
                savePlaylistState();
                expandPlaylist();
                String event = analyticsEventName();
                String name = getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The mode is set here and the item is still passed on to super, because handled
                // is false.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items are handled here only when a playlist exists; otherwise super
                // gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                break;
            default:
                handled = false;
                break;
        }
        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the service's position and reposts itself every 1000 ms while the service is playing;
     * pause or stop ends the chain. A position of -1 shows as 0:00. It posts on the seek bar when
     * one is known and on the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // We have a progress seekbar. Update it here.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressRunnable, 1 * 1000);
                } else {
                    // We don't have a seekbar. Just update the text time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        timeCurrentView.postDelayed(progressRunnable, 1 * 1000);
                }
            }
        }
    };

    /**
     * Created with the activity, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private CacheCheckTask cacheTask;

    /**
     * Ids for the managed dialogs opened with showDialog and dropped with removeDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_ID = 3;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. The context menu sets it before showDialog, and it is
     * saved across recreation while non-null. pendingTask is the lookup for it and is cancelled on
     * dialog cancel or onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Both closing paths clear showingTrackInfo, so a
                                        // recreated screen does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Fills the dialog from the trackInfo fields. The title falls back to
                // track_has_no_title. Each of the artist, album, year, shoutcast and description
                // sections shows its heading, divider and text only when its field is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView v = trackInfoView.findViewById(R.id.title_text);
                    if (v != null)
                        v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null)
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        if (trackInfoArtistLine != null)
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null)
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        if (trackInfoArtistLine != null)
                            trackInfoArtistLine.setVisibility(View.GONE);
                        if (trackInfoArtistText != null)
                            trackInfoArtistText.setVisibility(View.GONE);
                    }
                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null)
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        if (trackInfoAlbumLine != null)
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null)
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        if (trackInfoAlbumLine != null)
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        if (trackInfoAlbumText != null)
                            trackInfoAlbumText.setVisibility(View.GONE);
                    }
                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null)
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        if (trackInfoYearLine != null)
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null)
                            trackInfoYearHeading.setVisibility(View.GONE);
                        if (trackInfoYearLine != null)
                            trackInfoYearLine.setVisibility(View.GONE);
                        if (trackInfoYearText != null)
                            trackInfoYearText.setVisibility(View.GONE);
                    }
                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null)
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        if (trackInfoShoutcastLine != null)
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null)
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        if (trackInfoShoutcastLine != null)
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        if (trackInfoShoutcastText != null)
                            trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null)
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        if (trackInfoDescriptionLine != null)
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; otherwise the saved offset would be clamped to the old
                                // content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null)
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        if (trackInfoDescriptionLine != null)
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        if (trackInfoDescriptionText != null)
                            trackInfoDescriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_ID:
                // Chooses the lookup. A live stream with a new uri fetches stream metadata, while
                // the same live uri as last time shows at once without it. An asset reads its file
                // descriptor, and any other item fetches URL metadata. All callbacks show the
                // captured item, not the argument.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(item, new TrackInfoTask.Callback() {
                                @Override
                                public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                    Radio264102.this.showTrackInfo(item, info);
                                }

                                @Override
                                public void trackInfoNotAvailable(AudioItem audioItem) {
                                    Radio264102.this.showTrackInfo(item, StreamStatus.empty());
                                }
                            });
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Same stream as last time, show the track info without stream metadata.
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus info) {
                                Radio264102.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void trackInfoNotAvailable(AudioItem audioItem) {
                                Radio264102.this.showTrackInfo(item, StreamStatus.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(item, listener);
                            pendingTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A folder "tracks" and file "a.mp3" give "tracks/a.mp3"; a null
                                // or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(item, listener);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item, the progress dialog is removed in a posted step, after the
                    // current prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_ID);
                                showingTrackInfo = false;
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml. With lastHtml "u1", "u2" gives true
     * and "u1" gives false.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(lastHtml)) {
            return false;
        }
        return true;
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
        pendingTask = null;
        pendingItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // The request ends here, so the progress dialog's cancel no longer aborts anything. The UI
        // work is posted to the handler.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_ID);
                    // Metadata counts only for non-null info that is not the very object
                    // StreamStatus.empty() returns. The title then reads item title, two line
                    // separators, then the song title, and the shoutcast text lists status,
                    // listeners, peak, maximum and bitrate on separate lines.
                    if (info != null && info != StreamStatus.empty()) {
                        String lineDivider = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineDivider + lineDivider + info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + lineDivider + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + lineDivider + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineDivider + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineDivider + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // A live stream that gave no metadata is remembered, so the next request for
                    // the same uri skips the lookup in onPrepareDialog.
                    if ((info == null || info == StreamStatus.empty()) && item.type.isLiveStream() && isNewHtml(item.uri)) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets the mode on the shown list and on the service's list, then persists it as
     * PLAYLIST_MODE, which defaultPlaybackMode reads first. The toast shows only for non-empty
     * text.
     */
    private void setPlaybackMode(Playlist.ShuffleMode type, String text) {
        // Set the audio service, the playlist, and save the
        // setting in preferences.
        if (playlist != null) {
            playlist.shuffleMode = type;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = type;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Updates the service, the shown list and the REPEAT_MODE preference, then shows the optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode type, String text) {
        // Set the audio service, the playlist, and save the
        // setting in preferences.
        if (audioService != null)
            audioService.setRepeatMode(type);
        if (playlist != null)
            playlist.repeatMode = type;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Walks the playlist in the background and makes each tracked cache entry agree with the file
     * on disk and with the playing state. It returns whether any entry changed, and onPostExecute
     * then redraws the rows. isCancelled is checked before each track, so cancel in onStop stops
     * the walk between tracks.
     */
    final class CacheCheckTask extends AsyncTask {
        Radio264102 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changedOut = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiEnabled = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playlistMatched = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one, and no row is treated as current below.
                    AudioItem currentItem = playlistMatched ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    int i = 0;
                    while (i < numTracks && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(fromUri);
                                boolean itemExists = false;
                                // An available entry stays available only when
                                // its file exists. Otherwise it is marked
                                // unavailable.
                                if (cachedItem.available) {
                                    if (activity.audioCacheService != null
                                            && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cachedItem.fileName);
                                        File file = new File(fullPath);
                                        itemExists = file.exists();
                                    }
                                    if (!itemExists) {
                                        activity.audioCacheService.setAvailable(fromUri, false);
                                        changedOut = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.audioCacheService != null
                                            && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cachedItem.fileName);
                                        File file = new File(fullPath);
                                        itemExists = file.exists();
                                    }
                                    if (itemExists) {
                                        activity.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        // It should not have been "downloaded", clear it.
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changedOut = true;
                                }
                                CacheItem.CacheState cacheState = cachedItem.state;
                                // Queued entries start downloading only on Wi-Fi, and only for
                                // downloadable items that are not live streams.
                                if (wifiEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued tracks when on wifi.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Clear the playing and streaming states of tracks
                                    // that are not playing.
                                    if (!playlistMatched || !currentTrack) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changedOut = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (playlistMatched && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    // Playing or streaming.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedOut = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Paused.
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changedOut = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a service only the entries and files are reconciled; playing states
                    // are left as they are.
                    int numTracks = activity.playlist.size();
                    int i = 0;
                    while (i < numTracks && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(fromUri);
                                boolean itemExists = false;
                                if (cachedItem.available) {
                                    if (activity.audioCacheService != null
                                            && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cachedItem.fileName);
                                        File file = new File(fullPath);
                                        itemExists = file.exists();
                                    }
                                    if (!itemExists) {
                                        activity.audioCacheService.setAvailable(fromUri, false);
                                        changedOut = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.audioCacheService != null
                                            && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cachedItem.fileName);
                                        File file = new File(fullPath);
                                        itemExists = file.exists();
                                    }
                                    if (itemExists) {
                                        activity.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        // It should not have been "downloaded", clear it.
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changedOut = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changedOut);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or no change leaves the rows alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) return;

        playTrack(index);

        String event = analyticsEventName();
        String name = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id names the action and the item id carries the row index, which
        // onContextItemSelected reads back. Ringtone needs ringtoneAllowed and a phone;
        // notification, alarm and share each need their own flag.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The menu item id is the row index, and -1 goes straight to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first make sure writing settings is allowed, then ask for storage,
                // using the group number as the ringtone type code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // Listening to {track-title} ({artist}, {album}, {year})
                                String link = listeningText(selectedItem);
                                // Fall back to the station name.
                                if (link.length() == 0) {
                                    link = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Show information about the track.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The lookup itself starts in onPrepareDialog for the progress dialog.
                            pendingItem = selectedItem;
                            showDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                case 11: {
                    // Download the selected song and play it afterwards.
                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // two downloads do not share one intent. The play intent carries the
                            // row index, player type, playlist id, manager prefix, optional title
                            // and a nested intent that reloads the saved playlist.
                            int playRequestCode = IdGenerator.next();
                            // Pending intent that starts playback after the download.
                            String url = selectedItem.uri;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264102_PlaylistManager.getPrefix());
                            String nullOrBlank = null;
                            if (selectedItem.title != null && !selectedItem.title.isEmpty())
                                nullOrBlank = selectedItem.title;
                            if (nullOrBlank != null)
                                playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", nullOrBlank);

                            Intent loadIntent = Radio264102_PlaylistManager.createLoadIntent(this,
                                    "Radio264102_playlist.json");
                            playIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    playRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is started by intent with the autoplay intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                            url);
                                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String event = analyticsEventName();
                            String name = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    // Download the selected song in the background.
                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Same two routes as above, without autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                String url = selectedItem.uri;
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                        url);
                                downloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                case 13:
                    // Cancel pending download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String url = selectedItem.uri;
                            audioCacheService.cancelDownload(url);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15: {
                    // Go to this song and start playing it.
                    playTrack(index);
                    String event = analyticsEventName();
                    String name = getActivityTitleForAnalytics();
                    return true;
                }
                case 16:
                    // Pause the selected song.
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the service only when the row is the
                        // current track of the list the service plays.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop the selected song.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Set the selected song's progress to 0.
                    if (audioService != null && playlist != null) {
                        boolean allowed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The current track is stopped before its saved progress is set to 0.
                            // Other rows just have their progress reset, which needs the cache
                            // service.
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            allowed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            allowed = true;
                        }
                        if (allowed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                {
                    // Delete the local file.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Deletes through the bound cache service, or by a DELETE intent when
                            // it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                String url = selectedItem.uri;
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                        url);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the list's current index to the service, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String event = analyticsEventName();
                    String name = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the mode defaultPlaybackMode
                // reports.
                if (defaultPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (repeatMode) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the delayed content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
