/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, keeping the list, the title, the time text and the play and pause buttons in step
 * with it. The playlist is either built at once from four string-array resources or loaded or
 * expanded by the Radio73406_PlaylistManager service. The manager hands the result back through a
 * static current playlist plus a local broadcast that PlaylistManagerReceiver turns into the
 * activity's playlist before passing it to the service. AudioServiceReceiver updates the UI from
 * the service's local broadcasts, but only while the service holds this activity's playlist. Row
 * context-menu actions go through write-settings and storage permission steps before
 * SetRingtoneService is started, and track details are looked up behind progress dialog 3 and
 * shown in dialog 2. onStart binds the service and registers the receivers; onStop unbinds,
 * unregisters and stops the timers, so these calls must stay paired.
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

/**
 * Activity for one station's playlist. It is the click listener for the play, pause and stop
 * buttons (and any prev, next, shuffle or repeat views wired to it), the row click listener, and
 * the builder of each row's context menu.
 */
public class Radio73406 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set to true when the framework asks for a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last swatch color from onToolbarSwatchReady; it also becomes the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * only when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice while a bind is still pending.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These three start false, so the ringtone, notification and alarm entries are never added to
     * the row menu and groups 1 to 3 in onContextItemSelected fall through to the final return
     * true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Controls the share entry of the row context menu; shareMenuEnabled controls the toolbar
     * share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility for the blinking time text; the blinker flips it on each tick.
     */
    private boolean blinkState = false;
    /**
     * Created along with the activity, so runnables posted to it run on the thread that owns the
     * activity's main looper; background lookups post their UI work here.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean playlistExpandable;
    /**
     * Set when the first track should start once the service and playlist are both ready; onCreate
     * clears it and refreshPlaylistView or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index to start, read from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It takes precedence over autoPlayPending wherever both are checked.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The refresh action item, kept only when needRefresh is true; null while the options menu is
     * not built yet.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Remembers that refresh progress was asked for before the menu existed, so
     * onCreateOptionsMenu can expand the refresh item later.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is set only for expandable playlists.
     */
    private boolean needRefresh;
    private View trackInfoView;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Station whose name is used in share text; -1 until onCreate asks StationNames for the
     * default.
     */
    int stationId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) held across permission dialogs and the
     * system settings screen; -1 means no action is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row that the pending action applies to; -1 means none. Both pending fields are
     * always cleared together.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Copy of the last text passed to setTrackTitle, kept even when the title view is missing so
     * it can be saved and restored.
     */
    private String statusText;


    /*
     * Logic for stream metadata
     */
    boolean showingTrackInfo;
    /**
     * Where the description scroll view was; saved in onSaveInstanceState and reapplied when
     * dialog 2 is filled.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2; onPrepareDialog hides each section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is in progress, and
     * onSaveInstanceState stores it so a recreated activity knows about it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream's URI by isNewHtml; an equal URI skips the network lookup.
     * Volatile so a value written on one thread is seen on another.
     */
    volatile String lastBadHtml;


    /**
     * Gets the key string for tracking activity.
     *
     * @return The key that will normally be used for tracking the activity.
     */
    private static String getEventKey() {
        // Gives "radio_event": "Radio" lowercased plus the suffix.
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Creates a description for the specified track.
     *
     * @param item
     *        the audio item to describe
     *
     * @return The description as a localized string.
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)", keeping only non-empty parts and adding the web
        // uri after a space. For example, title "Song", artist "Ann", year "1999" and no uri gives
        // "Song (Ann, 1999)". Without a title only the uri is used. The result is wrapped in
        // listening_to unless it is empty (also for a null item); callers then share the station.
        String result = "";
        // A null item leaves result empty, so the method returns "" instead of a listening_to
        // sentence.
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                String temp;
                result = title;
                // The parentheses appear only when at least one of album, artist or year is
                // present, and ", " goes only between parts that are present. For example title
                // "Song", album "Hits", year "2001" and no artist gives "Song (Hits, 2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            temp = ", ";
                            temp += artist;
                            result += temp;
                        }
                        if (haveYear) {
                            temp = ", ";
                            temp += year;
                            result += temp;
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) {
                            temp = ", ";
                            temp += year;
                            result += temp;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }
                // A shareable web URI is added after the title part too, so the text can hold both
                // the description and a link.
                if (item.hasShareableUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the URI alone is used, whether or not hasShareableUrl would
                // accept it.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Empty stays empty so callers can test length 0 and fall back to the station name.
        if (result.length() == 0) {
            return "";
        }
        result = getString(R.string.listening_to, result);
        return result;
    }


    /**
     * Stores the action first, because the dialog buttons, onActivityResult and
     * onRequestPermissionsResult read it from these fields rather than from parameters.
     */
    private void handleStorageAction(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Writing a sound file needs external storage write permission; without it the action
        // waits for the user's answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale only after an earlier refusal; a dialog explains the
            // request before the permission prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking again
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so the answer reaches
                                // onRequestPermissionsResult with the same 1, 2 or 3 that was
                                // chosen from the menu.
                                ActivityCompat.requestPermissions(
                                        Radio73406.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Cancel and any other button drop the waiting action, so a later
                            // grant does nothing.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside touch also drops the waiting action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult, which runs setAsSound with
                // pendingTrackIndex and then clears both fields.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the request code picks the RingtoneManager type directly,
            // and any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action is done here, so nothing is left waiting for a later callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is no older than the
     * given age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second makes the receiver expand the playlist from resources. onCreate passes 0 while track
     * info is pending, which forces a fresh expansion.
     */
    private void loadPlaylist(long maxLoadAgeMilliseconds) {
        Intent mgr = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.action.LOAD",
                null, this, Radio73406_PlaylistManager.class);
        mgr.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73406_playlist.json");
        mgr.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadAgeMilliseconds);
        startService(mgr);
    }


    /**
     * Called when a lookup finishes. The task and pending item are cleared at once on the calling
     * thread, and the UI work is posted to the handler so it runs on the activity's thread.
     */
    void showTrackDetails(final AudioItem item, final StreamStatus info) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so it is built again, with a fresh cancel
                    // listener, on the next lookup.
                    removeDialog(3);

                    String shoutcast = "";

                    // Without stream status only the item's title is shown and the status section
                    // stays empty and hidden.
                    if (info == null || info == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        // The song title goes below the item title after two line separators, e.g.
                        // "Station", two separators, then "Current Song"; an empty song title
                        // leaves the item title alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                (item.title + newLine + newLine + info.getSongTitle()) : item.title;
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // These are cleared so onPrepareDialog hides the artist, album and year rows
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the trackInfo fields into the
                    // dialog view.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: clears the task and the pending item, as showTrackDetails does, so the
     * finished request is neither saved in the instance state nor cancelled by the progress dialog.
     */
    void dismissTrackInfo() {
        currentTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the stored scroll so the next fill of dialog 2 starts at the top.
     */
    void createTrackInfoContentDetails() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog built for an earlier track, so the next showDialog(2) builds it from
     * the trackInfo fields as they are now.
     */
    void showLastTrackInfo() {
        removeDialog(2);
    }


    /**
     * Writes the mode into the activity's playlist, the service's playlist (possibly the same
     * object) and the PLAYLIST_MODE preference. getPlaylistMode reads the preference first, so the
     * stored value decides the mode for later playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String infoMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        final Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        // The options menu passes null, so only the shuffle indicator click shows a toast.
        if (infoMessage != null && infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }


    /**
     * The service is told through setRepeatMode, and the activity's playlist field is set too,
     * since the repeat indicator reads it to pick the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String infoMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE in the same preferences file as PLAYLIST_MODE.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (infoMessage != null && infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }


    /**
     * Detects if the specified HTML is new since the last known BAD HTML.
     *
     * @param html
     *        the HTML to evaluate
     *
     * @return true if the HTML is NEW, false if known to be bad or is NULL
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * False when the cache service is not connected or the name is null or empty; otherwise the
     * cache service maps the name to a path and the file system is checked.
     */
    private boolean fileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * The same click listener gets both OK and Cancel, so it must switch on the button constant;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service's playlist is this activity's;
        // otherwise play shows, even while another playlist is playing.
        final boolean show = isPlaying && isPlayingThisPlaylist();
        // Views are found on first use, since the controls come from a ViewStub and onStop drops
        // some cached views.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * One toast is reused, so a new message replaces the text of the shown one instead of queueing
     * another.
     */
    private Toast toast = null;


    private void showToast(final String info) {
        if (info != null && info.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }


    /**
     * Starting values; applyThemeColor replaces the normal color and derives the dark one from it.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarThemeColorDark = 0xdfffffff;


    /**
     * Same bookkeeping as handleStorageAction, but for the system write-settings permission, which
     * is granted on a settings screen rather than a runtime prompt.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for this package, identified by the intent
                        // data. onActivityResult receives request code 50 and, if writing is now
                        // allowed, continues with handleStorageAction.
                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.mivorio.dev432666.app395821.Salsa.radio"));
                        Radio73406.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }


    /**
     * Does nothing when the time view is absent from the layout.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    private void applyThemeColor(int newColor) {
        // -1 means "no color given": the toolbar theme's text color is used, and if the theme
        // attribute is missing the previous toolbarThemeColor is kept.
        if (newColor == -1) {
            // no color was given, so take it from the toolbar theme
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarThemeColor = newColor;
            }
        } else {
            toolbarThemeColor = newColor;
        }
        // The dark color starts equal to the normal one and becomes the theme's accent color when
        // a toolbar theme exists.
        toolbarThemeColorDark = toolbarThemeColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarThemeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    toolbarThemeColor);
        }

        // tint the buttons on the play controls
        final ImageView playControl = findViewById(R.id.play);
        if (playControl != null) {
            // SRC_IN keeps each icon's shape and paints it in the given color.
            playControl.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseControl = findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        // tint the status text
        final TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }
        final TextView statusView = findViewById(R.id.time_current);
        if (statusView != null) {
            statusView.setTextColor(toolbarThemeColor);
        }
        final ImageView stopControl = findViewById(R.id.stop);
        if (stopControl != null) {
            stopControl.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Checks run in order: mounted storage, a playlist, a valid row, not a live stream, then the
     * ringtone-only phone check; each failure shows its own toast. Only when all pass is
     * SetRingtoneService started with the item, folder and type, and it reports back through the
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio73406.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast
                                        .LENGTH_LONG).show();
                    } else if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio73406.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent srvc = new Intent(Radio73406.this, SetRingtoneService.class);
                        srvc.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM",
                                item);
                        srvc.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        srvc.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(srvc);
                    }
                } else {
                    Toast.makeText(Radio73406.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio73406.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio73406.this, getString(R.string
                            .unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Connection for the playback service; it also decides which playlist object the activity and
     * the service share.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; a null result leaves the activity
            // without a service and the later steps are skipped.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshNowPlayingUi();
            // Reconnecting while this playlist is paused restarts the blinking time text.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist aspl = audioService.getPlaylist();
                // A service with no playlist or an empty one takes the activity's playlist, so
                // play and next work at once.
                if (aspl == null || aspl.size() == 0) {
                    // the service doesn't have a valid playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already plays the same list, the activity takes the service's
                    // object so both update one current index, and the adapter is pointed at it.
                    if (playlist.isSameAs(aspl)) {
                        playlist = aspl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aspl);
                        }
                    }
                }
                // A specific track from the launch intent wins over the plain autoplay flag; both
                // are cleared after use so a reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // Selects the shared cache file, then merges this activity's cache file into it.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73406_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the loader along with the connection.
            cacheLoader = null;
        }
    };


    // toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick hides or shows the time text, so while paused it blinks at the
            // BlinkTimer's rate.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });


    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position and reschedules itself every 1000 ms while the service reports
            // playing. It posts on the seek bar when there is one, else on the time view; onStop
            // removes the callbacks from both.
            if (audioService != null) {
                if (progressBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position, shown as "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * The activity's playlist index is set first so the list highlights the new row even when no
     * service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter supplies the item; without an item or a service nothing is started.
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist again, so playing from this screen always switches it
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio73406.this, audioService.getClass());
            // The row index travels in TRACK_INDEX so the service starts the chosen track.
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshNowPlayingUi look it up and set the
            // title again, since it only sets the title when the view is not cached.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the same intent; onServiceConnected then refreshes the UI.
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshNowPlayingUi();
            }
        }
    }


    private void setTrackTitle(String title) {
        // statusText is set before the view lookup so it is saved even when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
     * Starts a fresh expansion of the playlist from resources. The empty playlist is published
     * through the manager's static current playlist before the service starts, and the four array
     * resource ids tell it what to build. The result comes back as PLAYLIST_EXPANDED, or as ERROR
     * with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent mgr = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio73406_PlaylistManager.class);

        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio73406/radio_playlist_395821_432666_73406";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from getPlaylistMode, so the stored preference carries over; repeat always
        // starts OFF here.
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id, the same as for the playlist built in onCreate.
        pe.id = getClass().getName();

        Radio73406_PlaylistManager.setCurrentPlaylist(pe.build());
        mgr.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio73406_track_files);
        mgr.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio73406_track_titles);
        mgr.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio73406_track_descriptions);
        mgr.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio73406_track_types);

        mgr.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73406_playlist.json");
        // Asks the service to write the expanded list to the same JSON file that loadPlaylist
        // reads.
        mgr.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(mgr);
        // Shows refresh progress now, or once the menu is built.
        updateRefreshItem();
    }


    /**
     * Returns early before onCreate has set up the list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap the playlist so the
            // adapter keeps its state.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73406));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row stored by savePlaybackState in the activity's own preferences; 0 when
        // nothing is stored.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist; if
            // it is playing, or paused on this list, the request is dropped. For example with
            // autoPlayTrack 2 and the service paused on this playlist nothing is played and
            // autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                final boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !sameService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !sameService) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay the method returns here, skipping the reset below.
                return;
            }
            autoPlayPending = false;
        }
    }


    private SharedPreferences getPrefs() {
        // Preferences shared under one file name, holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The stored preference wins; then the activity's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }


    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible, e.g. when one row is
            // taller than the list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current track are stored only when a playlist
                        // exists; the list position is always stored.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same list as the activity's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 there is no runtime check, so writing settings is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    private boolean isNotGsmPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or the phone type is anything other than
        // PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the refresh progress; without a menu item the
            // request is remembered for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }


    /**
     * Collapses the progress view and clears the remembered request so a later menu build does not
     * show it again.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    private void refreshNowPlayingUi() {
        // Nothing is shown unless the service is playing or holding this playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                // The title is set only when no title view is cached, so a later title from a
                // broadcast is not overwritten.
                setTrackTitle(audioService.getNowPlayingText());
            }
            final int position = audioService.getPosition();
            // -1 means no position and shows "0:00".
            setCurrentTimeText((position == -1) ? "0:00" : TimeFormatter.format(position));
            if (audioService.isPlaying() && currentTimeView != null) {
                // Each call leaves a single progressUpdater tick 1000 ms out. The runnable keeps
                // rescheduling itself only while the service reports it is playing.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        // Runs whether or not there is a track, so the buttons always follow the service state.
        updatePlayPauseButtons(audioService.isPlaying());
    }


    /**
     * Publishes the playlist through the manager's static field, then asks the service to write it
     * to the JSON file; the PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylistFile() {
        final Intent saver = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.action.SAVE",
                null, Radio73406.this, Radio73406_PlaylistManager.class);
        saver.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73406_playlist.json");
        Radio73406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saver);
    }


    /**
     * Hands the given playlist to the audio service, keeping the service's current track.
     */
    private void syncWithServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The playlist class is initialized before matches and isSameAs are used.
                Playlist.ensureInitialized();
                // If the service's list already matches the activity's, its index is left as is;
                // otherwise the new list must be the same list as the service's, or the method
                // returns without handing it over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is used when its item is the one playing; otherwise the
                    // playing item is found in the new list by item, then by URI. For example if
                    // the service is on row 4 but the new list has that item at row 2, index 2 is
                    // set.
                    int activityIndex = servicePlaylist.getCurrentIndex();
                    if (activityIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(activityIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            activityIndex = newList.indexOf(item);
                            if (activityIndex == -1) {
                                activityIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            activityIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's index unchanged.
                    if (newList.isValidIndex(activityIndex)) {
                        newList.setCurrentIndex(activityIndex);
                    }
                }
                // The new list takes the service's player state so the list shows the right
                // playing or paused row.
                newList.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the service always ends up with
            // the new list here.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }


    /**
     * Handles click events on a track in the list.
     *
     * @param position
     *        The zero-based position of the track in the list.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row being removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string from resources.
        return getString(R.string.Radio73406_activity_title);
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
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses for the system settings screen. The action
        // continues only if writing is now allowed and both pending values are set; it may then
        // ask for storage permission next.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleStorageAction(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // permission denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // super is called for every code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {
        // Each view id starts its own action; views without a known id are ignored.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts its current row, or row 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio73406.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                            (playlist == null) ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio73406.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio73406.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves the track; otherwise only the local
                // cursor moves and the list is redrawn so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Radio73406.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio73406.this, R.string.error_no_playlist, Toast
                            .LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            Radio73406.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio73406.this, R.string.error_no_playlist, Toast
                            .LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, not from the
                // playlist field.
                final Playlist.ShuffleMode newMode =
                        (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                Playlist.ShuffleMode.SHUFFLE :
                                Playlist.ShuffleMode.SEQUENTIAL;
                final int textId = (newMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on;
                setShuffleMode(newMode, getString(textId));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example
                // ALL_TRACKS becomes OFF with the repeat_is_off toast; any other value returns
                // with no change.
                Playlist.RepeatMode newMode = (playlist != null) ? playlist.repeatMode :
                        Playlist.RepeatMode.OFF;
                int infoId = R.string.repeat_is_off;
                switch (newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        infoId = R.string.repeating_current_song;
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        infoId = R.string.repeat_is_off;
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        infoId = R.string.repeating_all_songs;
                        break;
                    default:
                        return;
                }
                setRepeatMode(newMode, getString(infoId));
            }
        }
    }


    /**
     * The item id is the row position and the group id picks the action. Groups 1 to 4 and 6 match
     * onCreateItemContextMenu. A recognised group always returns true, even when its feature is
     * off or nothing was done. Unknown groups and position -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        // Share builds plain text from describeTrack, or names the station when
                        // the track gives no text.
                        Intent share = null;
                        if (playlist != null) {
                            final AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = describeTrack(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Radio73406.this,
                                        R.string.error_could_not_get_selected_item, Toast
                                                .LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(Radio73406.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;

                // Shows the progress dialog; onPrepareDialog starts the lookup for
                // pendingTrackItem.
                case 6: // track info for the selected track
                    if (playlist != null) {
                        final AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            // This result is discarded; the live-stream choice is made again in
                            // onPrepareDialog.
                            infoItem.type.isLiveStream();
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the track and lets the cache service start playback when done. The
                // play request is wrapped in a PendingIntent carrying the row, player type,
                // playlist id, manager prefix, title and a second PendingIntent that reloads the
                // playlist file.
                case 11: // download the selected track and play it when done
                    if (playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // two downloads do not share one PendingIntent.
                            final int newRequestId = IdGenerator.next();
                            final Playlist oldList = playlist;
                            final String title = downloadItem.title;
                            Intent startPlayIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                    null, Radio73406.this, AudioService.class);
                            startPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                                    position);
                            startPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE",
                                    3);
                            if (oldList != null) {
                                startPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID",
                                        oldList.id);
                            }
                            startPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio73406_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE",
                                        title);
                            }
                            Intent loader = Radio73406_PlaylistManager.createLoadIntent(Radio73406.this,
                                    "Radio73406_playlist.json");
                            startPlayIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio73406.this, IdGenerator.next(), loader, 0));

                            PendingIntent pending = PendingIntent.getService(Radio73406.this,
                                    newRequestId, startPlayIntent, 0);
                            if (pending != null) {
                                // With the cache service connected it is called directly;
                                // otherwise the same request goes to it as a DOWNLOAD intent with
                                // the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(downloadItem.uri, false, true, pending);
                                } else {
                                    final Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                            downloadItem.uri);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT",
                                            pending);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(Radio73406.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Even a failed PendingIntent counts as handled, after an error toast.
                            return true;
                        }
                    }
                    break;

                case 12: // download the selected track
                    if (playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && !downloadItem.type.isLiveStream()) {
                            // Plain download without autoplay, by direct call or by intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri);
                                return true;
                            }
                            final Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                    downloadItem.uri);
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 13: // cancel the download of the selected track
                    // Cancelling needs a connected cache service; without one the case falls
                    // through.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                            return true;
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // play the selected track
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: // pause current track
                    // Pause and stop act only on the row that is current in the service's copy of
                    // this playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Radio73406.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 17: // stop current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio73406.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case 18: // restart current track
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;
                        // For the current row, playback stops and the stored progress goes back to
                        // 0; for another row only the stored progress is reset, which needs the
                        // cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            // The list is redrawn so the row shows the reset progress.
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached file by direct call or by a DELETE intent to the cache
                // service.
                case 19: // delete the cached copy of the selected track
                    if (playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(downloadItem.uri);
                                return true;
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI",
                                        downloadItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first so the base class sets up the window before views are looked up.
        super.onCreate(savedInstanceState);

        // connect to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73406_activity_title);
        // Inflates the radio controls into the music_controls stub; with NO_ID the inflated layout
        // keeps its own root id.
        final ViewStub moreStub = findViewById(R.id.music_controls);
        if (moreStub != null) {
            moreStub.setLayoutResource(R.layout.radio_controls);
            moreStub.setInflatedId(View.NO_ID);
            if (moreStub.inflate() == null) {
                moreStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not set yet and wired to this activity's onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio73406.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio73406.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio73406.this);
        }
        // The layout must contain the recycler view; it is used without a null check here and in
        // later methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // restore major state
        boolean startTask = false;
        // Restores the track info dialog contents, the pending lookup, the title text and the
        // refresh flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            startTask = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // if the activity was called from a notification, see what track was clicked
        final Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so a recreated activity does not replay
        // autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file in the
        // background; otherwise the list is built at once from the four arrays and shown.
        if (!Radio73406_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable
                    (this, R.array.Radio73406_track_types, R.array
                    .Radio73406_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // reuse a cached copy up to a day old unless track info is pending
                final long maxAge = ((showingTrackInfo || startTask) ? 0L : 86400000L);
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio73406/radio_playlist_395821_432666_73406";
                final Playlist.PlaylistExpander pe = builder
                        .addTracks(this, R.array.Radio73406_track_files, R.array
                                        .Radio73406_track_titles, R
                                        .array.Radio73406_track_descriptions,
                                R.array.Radio73406_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // The manager is busy with this playlist, so only a fresh start recomputes the
                // flags, and refresh progress is shown while it expands.
                needRefresh = playlistExpandable = Playlist.isExpandable
                        (this, R.array.Radio73406_track_types, R.array
                        .Radio73406_track_files);
            }
            if (Radio73406_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads a content ad into the layout's ad container.
        AdManager.loadContentAd(this, adLayout);

        // detect display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // initialize the toolbar color
        applyThemeColor(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs: 2 is the track info dialog, 3 is the progress dialog shown during a
        // lookup.
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag so it is not shown again
                                // after recreation.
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
            case 3:
                // shown while retrieving metadata
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running lookup and removes the dialog so a new one
                        // is built next time; with no task the cancel does nothing more.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is always shown in the toolbar with its icon; otherwise it is removed.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // ensure the share action is removed
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible, and progress asked for earlier
        // is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            // ensure the refresh function is removed
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container after the delay.
        final LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }


    @Override
    protected void onDestroy() {
        // stop capturing track information
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            // The go-to-current-track item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio73406.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio73406.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String mimeText = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // then adds the playing item's shareable URI. Without a track it describes the
                // playlist's current row, and an empty text falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    // what's playing right now?
                    String temp = audioService.getNowPlayingText();
                    if (temp != null && temp.length() > 0 &&
                            !temp.equals(getString(R.string.no_track))) {
                        mimeText = getString(R.string.listening_to, temp);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (mimeText.length() > 0) {
                            mimeText += " ";
                        }
                        mimeText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    mimeText = describeTrack(playlist.getCurrentItem());
                }
                if (mimeText.length() == 0) {
                    mimeText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, mimeText);
                startActivity(share);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        // Handled items return true; others return what super returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and track so refreshPlaylistView can scroll back later.
        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; a missing title shows track_has_no_title.
        if (id == 2) {
            // fill in track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    final String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                    tv.setText(title);
                }

                String temp;
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                temp = trackInfoArtist;
                // Each section shows its heading, divider line and text only when its string is
                // non-empty, and hides all three otherwise; the album, year, status and
                // description sections below follow the same rule.
                if (temp != null && temp.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(temp);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                temp = trackInfoAlbum;
                if (temp != null && temp.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(temp);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                temp = trackInfoYear;
                if (temp != null && temp.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(temp);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                temp = trackInfoShoutcast;
                if (temp != null && temp.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(temp);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                temp = trackInfoDescription;
                if (temp != null && temp.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(temp);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once could be limited by the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // get the track info
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried over the network unless the URI equals lastBadHtml, in
                // which case details show at once with empty status.
                if (item.type.isLiveStream()) {
                    // skip URLs already known to return bad HTML
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        final Radio73406MetadataListener
                                callback = new Radio73406MetadataListener(Radio73406.this,
                                item);
                        final MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackDetails(item, StreamStatus.empty());
                    }
                } else {
                    // get metadata from item file
                    pendingTrackItem = item;
                    final Radio73406TrackInfoCallback
                            trackInfoCallback = new Radio73406TrackInfoCallback
                            (Radio73406.this, item);
                    // Asset tracks are read through an AssetFileDescriptor; other tracks through a
                    // URL task.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        currentTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is put before the file name, e.g. folder "music"
                            // and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio73406EmptyTrackInfoRunnable
                                        (Radio73406.this, item));
                            }
                        }
                    } else {
                        final UrlMetadataTask task = new UrlMetadataTask(trackInfoCallback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item an error runnable is posted.
                if (handler != null) {
                    handler.post(new Radio73406TrackInfoErrorRunnable(Radio73406.this));
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from handleStorageAction; only the first result is checked because one
        // permission was asked for.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, granted or not, so no action lingers.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an expanded but unsaved list is expanded again,
        // a saved one is loaded if no older than a day, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Radio73406_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save major state
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // get the playback preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the music service if it exists
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START",
                    null, Radio73406.this, AudioService.class);
            // The bind intent carries player type 3, the value this class uses in every play
            // request.
            bindIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has cleared it, so a start never
        // registers twice. They are local broadcasts, so only this process's senders reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is connected and holds this playlist.
        refreshNowPlayingUi();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist on leaving, unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Radio73406_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a completed or pending connection. Both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering matches the registration in onStart; clearing each field lets onStart
        // register again.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops progress ticks on both views the updater may have posted on.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }
        // Stops blinking and leaves the time visible, so a stop while hidden does not keep it
        // invisible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        progressBar = null;
        stopRefreshing();
    }


    @Override
    protected void onToolbarSwatchReady(int color, int darkenedColor) {
        // -1 means no swatch color; the controls' background changes only for a real color.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The darkened color tints the controls; -1 here takes the color from the toolbar theme
        // instead.
        applyThemeColor(darkenedColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. The row index becomes each entry's item id and the group id
        // names the action, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isNotGsmPhone to be true.
            if (ringtoneEnabled && isNotGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose fields are read; it is used without a null check, so it must be set
         * before execute.
         */
        Radio73406 radio;


        @Override
        protected void onCancelled() {

        }


        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = radio.playlist;
            boolean invalidate = false;
            // Nothing is done without a playlist and a connected cache service; the result is then
            // false.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Queued items start downloading only on Wi-Fi.
                final boolean downloadAllowed = NetworkState.isWifiConnected();
                if (radio.audioService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as current.
                    final boolean inSync = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    final AudioItem currentItem = inSync ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = radio.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isTracked(fileName)) {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileName);
                                // An entry marked available loses that mark when its local file
                                // is gone.
                                if (cacheItem.available) {
                                    if (!radio.fileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setAvailable(fileName, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.fileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setAvailable(fileName, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fileName, CacheItem
                                                .CacheState.NONE);
                                    }
                                    invalidate = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!inSync || !isCurrent)) {
                                    radio.audioCacheService
                                            .setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    invalidate = true;
                                }
                            }
                            // The current row takes the live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (inSync && isCurrent) {
                                // this is the current item
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService
                                                .setStatus(fileName, CacheItem.CacheState
                                                        .STREAMING);
                                    } else {
                                        radio.audioCacheService
                                                .setStatus(fileName, CacheItem.CacheState
                                                        .PLAYING);
                                    }
                                    invalidate = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService
                                            .setStatus(fileName, CacheItem.CacheState
                                                    .PAUSED);
                                    invalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the available and downloaded checks run;
                    // play states are left alone.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            if (radio.audioCacheService.isTracked(fileName)) {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.available) {
                                    if (radio.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setAvailable(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.fileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setAvailable(fileName, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fileName, CacheItem
                                                .CacheState.NONE);
                                    }
                                }
                                invalidate = true;
                            }
                        }
                    }
                }
            }

            // True means some cache state changed and the list needs redrawing.
            return new Boolean(invalidate);
        }


        @Override
        protected void onPostExecute(Object result) {
            final Boolean invalidate = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && invalidate && radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Turns the playlist manager's broadcasts into a new activity playlist, a fresh expansion or
     * the end of refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: the service takes the new list only if
                // it had none or held the old one.
                boolean startNow = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode comes from the old playlist and shuffle from getPlaylistMode, both
                // read before the swap.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio73406_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Called while the playlist field still holds the old list, since
                    // syncWithServicePlaylist compares the service's list with it.
                    syncWithServicePlaylist(pl);
                    // grab the playlist that was loaded
                    playlist = pl;
                    // A loaded playlist keeps the current repeat mode and takes the shuffle mode
                    // from getPlaylistMode, whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();
                    // The loaded list, with its carried-over modes, is written back to the file.
                    savePlaylistFile();
                    if (startNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlayingUi();
                    // A paused service on this list makes the time text blink, as after
                    // connecting.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // the cached copy could not be used
                expandPlaylist();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as for a loaded list, but without saving, since the expand request
                // already asked the manager to save.
                boolean startNow = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio73406_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    syncWithServicePlaylist(pl);
                    // grab the playlist that was expanded
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();
                    if (startNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress ends even when no playlist was published.
                stopRefreshing();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73406.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // something went wrong
                final String temp = intent.getStringExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING changes the UI.
                    final PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    /**
     * Updates the title, time, buttons, blinking and list from the playback service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen never shows another
            // list's state.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                // handle state change
                final String temp = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra; a missing or unknown name makes it throw.
                switch (AudioService.PlaybackState.valueOf(temp)) {
                    // Preparing shows the now-playing title and the pause button at once, stops
                    // blinking and resets the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the title and time and restarts the progress ticks
                        // through refreshNowPlayingUi.
                        refreshNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // handle position change
                if (progressBar != null) {
                    // The seek position is used for both the bar and the time text; it defaults to
                    // 0.
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // handle now playing text change
                String temp = intent.getStringExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. New text while stopped clears the
                // title instead when it shows something other than that placeholder.
                if (temp == null || temp.length() == 0) {
                    temp = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService
                                    .PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        temp = "";
                    }
                }
                setTrackTitle(temp);
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // error message
                final String temp = intent.getStringExtra(
                        "com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                // An error message replaces the title.
                if (temp != null) {
                    setTrackTitle(temp);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
}
