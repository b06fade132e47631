/*
 * Shows one station's playlist with play, pause and stop controls, and drives a separately bound
 * AudioService by sending it action intents through startService. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved through Radio73411_PlaylistManager,
 * whose results arrive later as local broadcasts handled by PlaylistManagerReceiver. Service
 * events such as state, position, now-playing text and errors arrive through AudioServiceReceiver,
 * which updates the title, time text, seek bar, play/pause buttons and the pause blink. Row
 * context menus dispatch on the group id to sound setting (behind WRITE_SETTINGS and storage
 * permission steps), sharing, a track info dialog and cache actions. onStart binds the service and
 * registers the receivers, onStop undoes both, and onServiceConnected aligns the activity's
 * playlist with the service's and runs any requested auto-play.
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
 * The activity is the click listener for the control buttons and also the item-click and
 * context-menu listener of the PlaylistAdapter, because refreshPlaylistAdapter passes this for all
 * three roles. Its fields mix views found lazily by id with copies of playback state that the
 * service and the playlist manager report back.
 */
public class Radio73411 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set to the default station in onCreate when still -1; only the fallback share text, built
     * from StationNames.getName, reads it.
     */
    int stationId = -1;

    // Requesting permission to WRITE_SETTINGS
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers a sound request while a permission dialog or
     * the system settings screen is open: the code is 1 for ringtone, 2 for notification and 3 for
     * alarm, and the index is the playlist row. Both return to -1 on each way out, whether
     * granted, refused, cancelled or done.
     */
    private int pendingTrackIndex = -1;

    private int toolbarColor;
    /**
     * The alpha byte 0xdf is 223, and 223 / 255 is about 0.875. applyToolbarColor replaces this
     * value with the toolbar theme's text color or with a color it is given.
     */
    private int textColor = 0xdfffffff; // 87% opacity (primary text opacity)
    /**
     * Field initializers run in order, so this starts as the same 0xdfffffff; applyToolbarColor
     * recomputes it from the toolbar theme.
     */
    private int accentColor = textColor;

    /**
     * A single static checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Assigned only in playerConnection.onServiceConnected and cleared only in onDestroy, so
     * between onStop and the next bind it still holds the last service object. Most methods check
     * it for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives, while serviceBindRequested turns true
     * as soon as bindService is called; onStart checks both so a second bind is not issued while
     * the first is pending, and onStop clears both after unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Refreshed from PodcastPreferences in every onStart; the service fields and intent extras set
     * in this class use the value 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner then, and the value survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist is
     * expandable, that is, rebuilt through the playlist manager.
     */
    private boolean needRefreshAction;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Holds the refresh item only while needRefreshAction keeps it in the menu, otherwise null, so
     * the spinner methods can test it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist shown in the list. It is replaced by the manager's playlist when one is loaded
     * or expanded, and by the service's own object when onServiceConnected finds both are the same
     * playlist, so both then share one current index.
     */
    private Playlist playlist;

    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager, from
     * onStart to onStop, which is what lets onStart and onStop use the null test as the
     * registration flag.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Set by cacheConnection; when audioCacheService is null the context menu starts
     * AudioCacheService with explicit intents instead of calling it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;

    private CacheLoader cacheLoader;

    /**
     * When true the first track plays once both playlist and service are ready;
     * refreshPlaylistAdapter and onServiceConnected clear it after use, and onCreate sets it
     * false.
     */
    private boolean autoPlayOnStart;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * These three stay false unless set elsewhere; each one gates both adding its context menu
     * entry and acting on it in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * One Toast is kept and reused by showToast, so a new shuffle or repeat message replaces the
     * one on screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * The last text given to setTrackTitle, recorded even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;

    /**
     * The inflated body of dialog 2; the fields below are the values onPrepareDialog copies into
     * it, kept in fields so they outlive a rotation through the saved state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Non-null while a track info lookup is pending: set before showDialog(3), cleared when the
     * lookup ends or is cancelled, and saved as a parcelable so a recreated activity reopens the
     * lookup.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the live stream whose status lookup last failed; isNewHtml compares against it so
     * a failing stream is not queried again. It is written by the lookup callback and is declared
     * volatile.
     */
    volatile String lastBadHtml;

    /**
     * Looked up lazily by id; onStop nulls trackTitleView and seekBar so the next use searches
     * again, and a null trackTitleView also makes updatePlaybackUi set the title afresh.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // blink current time when paused
    private boolean titleBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posted Runnables run there; lookup
     * callbacks use it to remove the progress dialog and to show the result.
     */
    private final Handler mainHandler = new Handler();

    // Keeping track of rotation
    private int displayRotation = -1;

    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, or -1 for none;
     * onServiceConnected or refreshPlaylistAdapter plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // -------------------------------------------
    // Create the text to be used in the audio chooser popup window
    // and the Share menu item.
    //
    private String formatListeningText(AudioItem item) {
        // Builds the text piece by piece. With a title, any present artist, album and year are
        // joined by ", " inside parentheses; for example title "Song", artist "A", no album, year
        // "1999" gives "Song (A, 1999)". A shareable item then gets " " and its uri appended.
        // Without a title only the uri is used. A null item, or no title and no uri, leaves the
        // result empty, and callers then fall back to the station name.
        String s = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String title = item.title;
                // Parentheses appear only when at least one of the three fields is non-empty, and
                // commas appear only between fields that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";

                } else {
                    s = title;
                }
                // The uri is added only for items that report a shareable url; the space is
                // skipped when nothing came before it.
                if (item.hasShareableUrl()) {
                    if (s.length() > 0 ) {
                        s += " ";
                    }
                    s += item.uri;
                }

            } else {
                // With no title the uri alone is used, and it is not wrapped in parentheses.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string unless s is empty.
        if (s.length() > 0) {
            s = getString(R.string.listening_to, s);
        }
        return s;
    }

    /**
     * A row tap makes that row current and asks the service to play it through playTrackAt. A
     * negative index returns early. The analytics helpers are called but their return values are
     * dropped.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return; // This should never happen
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id is the action (6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share) and the item id is the row index, and
     * onContextItemSelected decodes both. Nothing is added for an invalid index, track info only
     * for a non-null item, and the ringtone entry only when isGsmPhone is also true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // track_info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isGsmPhone()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio73411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the request code requestWriteSettings passes when it opens the system
     * write-settings screen. On return, if writing is now allowed and both pending values are set,
     * the request continues into requestSetAsSound, which handles the storage permission step; if
     * writing is still not allowed, the pending values are cleared. The super call runs for every
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from request to WRITE_SETTINGS
            if (canWriteSettings()) {
                // Check for legal values of pendingRequestCode and pendingTrackIndex
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. A null view is ignored.
     * The play, pause and stop branches do nothing until the service is connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands the shown playlist to the service and asks it to play the playlist's
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    startService(msgIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves the track itself. Otherwise
                // only the local current index moves and the list is redrawn; nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode that
                // getPlaylistMode returns.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist
                // or a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Runs the action picked from a row's context menu, with the group id choosing the action and
     * the item id giving the row. Handled groups return true, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        // The item id is the track index and the group id is the action, as set in
        // onCreateItemContextMenu. An id of -1 is not a track.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Groups 1, 2 and 3 follow the same path. If writing system settings is allowed,
                // requestSetAsSound goes on to the storage permission; if not, an explanation
                // dialog comes first. The group number is passed on as the request code, and
                // onRequestPermissionsResult maps it back to the sound type.
                if (ringtoneAllowed) {
                    // Set as ringtone
                    if (canWriteSettings()) {
                        requestSetAsSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    // Set as notification sound
                    if (canWriteSettings()) {
                        requestSetAsSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    // Set as alarm sound
                    if (canWriteSettings()) {
                        requestSetAsSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            case 4: {
                // The shared text comes from formatListeningText; when that is empty, for example
                // for an item with no title and no uri, it falls back to the listening_to text
                // with the station name.
                if (shareAllowed) {
                    // Share
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String shareText;

                            shareText = formatListeningText(shareItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // Only records the item and shows the progress dialog; onPrepareDialog(3) starts
                // the actual lookup for pendingTrackInfoItem.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingTrackInfoItem = item2;
                        showDialog(3); // GETTING_TRACK_INFO
                    }
                }
                break;
            }
            case 11: {
                // Download then play. The PLAY intent for this row is wrapped in a PendingIntent
                // that the cache service fires after the download, along with a second
                // PendingIntent that reloads the playlist file. Live streams and items that are
                // not downloadable are skipped.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since the
                        // system returns an existing PendingIntent when the request code and
                        // intent match, which would drop the new extras.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = item2.title;
                        Intent msgIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", position);
                        msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", pl.id);
                        }
                        msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio73411_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", title);
                        }
                        Intent startLoadingIntent = Radio73411_PlaylistManager.buildLoadIntent(this, "Radio73411_playlist.json");
                        msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), startLoadingIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, msgIntent, 0);
                        if (pendingIntent != null) {
                            // Calls the cache service directly when it is bound; otherwise the
                            // DOWNLOAD intent carries the uri, the autoplay flag and the
                            // PendingIntent to start it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true, pendingIntent);
                            } else {
                                // Start Cache service
                                Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download only. It has the same live-stream and downloadable checks as group 11,
                // but sets AUTOPLAY to false and attaches no PendingIntent.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        } else {
                            // Start Cache service
                            Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            case 16: {
                // Pauses only when the service holds this same playlist and this row is its
                // current index; for any other row the choice is ignored.
                boolean sameTrack = false;
                if ((audioService != null) && (playlist != null)) {
                    Playlist pl = audioService.getPlaylist();
                    if (playlist.isSameAs(pl)) {
                        sameTrack = playlist.isCurrentIndex(position);
                    }
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;
            }
            case 17: {
                // Same test as the pause group, but sends the stop action.
                boolean sameTrack = false;
                if ((audioService != null) && (playlist != null)) {
                    Playlist pl = audioService.getPlaylist();
                    if (playlist.isSameAs(pl)) {
                        sameTrack = playlist.isCurrentIndex(position);
                    }
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;
            }
            case 18: {
                // Resets the stored progress of the row to 0. If the row is the one the service is
                // playing, playback is stopped first. The list is redrawn only when a progress
                // value was actually written.
                boolean markProgress = false;
                if ((audioService != null) && (playlist != null)) {
                    Playlist pl = audioService.getPlaylist();
                    if (playlist.isSameAs(pl) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        markProgress = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        markProgress = true;
                    }
                    if (markProgress) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file for the row, through the bound cache service or through
                // a DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            // Start Cache service to delete file
                            Intent cacheIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Select this track to play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters here: the controls are inflated before the buttons are looked up, the list and
     * layout manager exist before any adapter is attached, and saved state is read before deciding
     * how the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio73411_activity_title);

        // Add buttons and metadata display
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // Replaces the ViewStub with the radio_controls layout. With an inflated id of View.NO_ID
        // the inflated root keeps its own id instead of taking the stub's.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Looked up after the inflation so that the ids from radio_controls can be found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in later methods, so the audio_main
        // layout must contain it.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Set up retained data from previous life of activity

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // Becomes true when a track info dialog or lookup was in progress before recreation. The
        // saved playlist is then loaded with a max age of 0 instead of one day (24 * 60 * 60 *
        // 1000 = 86,400,000 ms).
        boolean needTimelyPlaylist = false;
        if (savedInstanceState != null) {

            // The keys read here must match the ones written in onSaveInstanceState; on a fresh
            // start none of these run and the fields keep their defaults.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTimelyPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTimelyPlaylist = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check the intent for Auto Play Track
        Intent mainIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not play
        // the track again.
        if (mainIntent != null && savedInstanceState == null) {
            autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);
            mainIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = false;

        // initialize the playlist
        if (!Radio73411_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio73411_track_types, R.array.Radio73411_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !needTimelyPlaylist ? 24 * 60 * 60 * 1000 : 0);
            } else {

                // Create new playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio73411/radio_playlist_395821_432666_73411";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio73411_track_files,
                        R.array.Radio73411_track_titles,
                        R.array.Radio73411_track_descriptions,
                        R.array.Radio73411_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {

            // Nothing to do right now if loading
            // Either show animation refresh ring or re-enable save playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio73411_track_types, R.array.Radio73411_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio73411_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Insert ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme, before any
        // swatch color is known.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // audio info
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3: {
                // Progress bar
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the running task and forgets the item, and
                // removeDialog throws away the cached dialog. Without a task the cancel does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Clean up dialog
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Insert ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
            // Stores the list position before asking the manager to rebuild the playlist from
            // resources.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            }
            case R.id.share: {
                // Uses the service's now-playing text when the service has a track, unless it
                // equals the no_track text, and appends the current item's uri when it is
                // shareable. Without a service track it formats the playlist's current item, and
                // if the text is still empty it uses the station name.
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        text = formatListeningText(trackItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                done = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                done = true;
                break;
            }
        }

        if (!done) {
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

        // Save position in the list
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Does nothing unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) return;
                // Set up dialog
                TextView contentView = trackInfoView.findViewById(R.id.title_text);
                if (contentView != null) {
                    contentView.setText((trackTitle != null && trackTitle.length() >0)? trackTitle : getString(R.string.track_has_no_title));
                }
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                contentView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional field has a heading, a divider line and a text view; all three are
                // shown only when the field is non-empty, and hidden with GONE otherwise, so no
                // empty section remains.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentView = trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentView = trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null)
                        contentView.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null)
                        contentView.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contentView = trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackDescription);
                        contentView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // trackInfoScrollY is 0 for a new lookup and the saved value after a
                        // rotation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is remembered from the last time Track Info was shown
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null)
                        contentView.setVisibility(View.GONE);
                }
                break;
            }

            case 3: {

                // Get track info
                //
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // For live streams, a uri that did not fail last time is queried. On failure
                    // the uri goes into lastBadHtml and an empty status is shown; a stream that
                    // failed last time shows the empty status at once without a query.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void showTrackInfo(AudioItem item, StreamStatus trackInfo) {
                                    Radio73411.this.showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void trackInfoNotAvailable(AudioItem item) {
                                    lastBadHtml = item.uri;
                                    Radio73411.this.showTrackInfo(item, StreamStatus.empty());
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(item, callback);
                            trackInfoTask = task;
                            task.execute(item.uri);

                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }

                    } else {
                        pendingTrackInfoItem = item;
                        // For files, the callback drops the TrackInfo it receives and passes null,
                        // so the dialog shows only the item's title and description.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder; for example
                                // folder "music" and uri "a.mp3" open "music/a.mp3". An empty or
                                // missing folder leaves the uri as it is.
                                String baseUri = playlist != null ? playlist.folder : null;
                                if (baseUri != null && !"".equals(baseUri)) {
                                    uri = baseUri + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask task = new UrlMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item, for example after recreation with nothing pending, the
                    // progress dialog is removed again in the same posted way.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = pendingTrackIndex;
                    startSetAsSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = pendingTrackIndex;
                    startSetAsSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = pendingTrackIndex;
                    startSetAsSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio73411_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Sets retaining so that recreation through a configuration change can be told apart until
        // the next onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Keep track of scrolling
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind AudioService
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // setup broadcast Receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Uses the service reference already held, if any; onServiceConnected calls this again
        // once the binding is done.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio73411_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these views makes the next start look them up again, which also makes
        // updatePlaybackUi set the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The blink and the progress updates restart from onServiceConnected after the next bind.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int statusBar) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(statusBar);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the recycler, the ViewStub for the controls and the
        // contentAdLayout used in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Picks the text color: -1 means the toolbar theme's text color, and if no theme attribute is
     * found textColor stays as it was; any other value is used as given. The accent is derived
     * from the theme and the text color. Buttons are tinted with SRC_IN, so their shape keeps its
     * alpha but takes the color.
     */
    private void applyToolbarColor(int primaryDarkColor) {
        // Use color to colorize buttons/text of controls; -1 means take it from the toolbar theme
        if (primaryDarkColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryDarkColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = primaryDarkColor;
            }
        } else {
            textColor = primaryDarkColor;
        }
        accentColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, either a rationale
     * dialog comes before the system request or the request goes directly; in both cases the
     * request code is the sound code, and onRequestPermissionsResult continues from there. If it
     * is already granted, the sound service starts at once and the pending values are cleared.
     */
    private void requestSetAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio73411.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, and which tells them apart:
                                // only BUTTON_POSITIVE goes on to the system request, and anything
                                // else drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio73411.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                         },
                         new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 pendingRequestCode = -1;
                                 pendingTrackIndex = -1;
                             }
                         });
            } else {
                ActivityCompat.requestPermissions(Radio73411.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: // ringtone
                    startSetAsSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    startSetAsSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    startSetAsSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeInMillis) {
        // Asks the manager service to load the named playlist file, with maxAgeInMillis as the
        // MAX_AGE_MILLISECS extra; the answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.action.LOAD",
                null, this, Radio73411_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73411_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(intent);
    }

    /**
     * True while dialog 2 is meant to be shown. showTrackInfo sets it and the dialog's OK and
     * cancel clear it; it is saved with the instance state, and onPrepareDialog(2) returns early
     * while it is false.
     */
    boolean showingTrackInfo;

    /**
     * The lookup is over and its result no longer wanted here: forgets the task and its item, so
     * neither the progress dialog's cancel nor onSaveInstanceState sees a lookup in progress.
     */
    void unregisterTrackInfoReceiver() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Sets the track info dialog up for the track whose fields were just set: it opens at the top.
     */
    void setTrackMenu() {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the stream whose status page last failed, so its status is asked for again.
     */
    void clearLastStreamTitle() {
        lastBadHtml = null;
    }

    /**
     * May be called from a lookup callback. The lookup state is cleared right away; the rest is
     * posted to the main handler, where the progress dialog is removed, the fields are filled and
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackTitle;
                    String trackShoutcast = "";

                    // With a status, the title becomes the item title, two line separators and the
                    // song title when one is present. The status text is five lines: online or
                    // offline, current and unique listeners, peak listeners, max listeners and
                    // bitrate, with no separator after the last.
                    if ((info != null) && (info != StreamStatus.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Any non-zero online status is shown as online.
                        trackShoutcast = getString(info.online != 0x0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + eol;

                        trackShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + eol;

                        trackShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + eol;

                        trackShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + eol;

                        trackShoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    Radio73411.this.trackTitle = trackTitle;
                    Radio73411.this.trackShoutcast = trackShoutcast;
                    // Artist, album and year are cleared so values from an earlier track do not
                    // show; only the title, status text and the item's description remain.
                    Radio73411.this.trackArtist = "";
                    Radio73411.this.trackAlbum = "";
                    Radio73411.this.trackYear = "";
                    Radio73411.this.trackDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on the shown playlist and also on the service's playlist, which may be a
        // different one, then stores the mode name under PLAYLIST_MODE, which getPlaylistMode
        // reads first. commit writes synchronously before the toast.
        Playlist pl = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences appSettings = getAudioPreferences();
        if (appSettings != null) {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its own setter, the shown playlist gets it
        // directly, and the name is stored under REPEAT_MODE; a null or empty message shows no
        // toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences appSettings = getAudioPreferences();
        if (appSettings != null) {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same click listener handles OK and Cancel, so the listener must check which; dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void updatePlayPauseButtons(boolean running) {
        // Shows pause and hides play only when running is true and the service holds this
        // playlist; in every other case play is shown and pause hidden.
        boolean playing = running && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or for the uri that failed last; for example, after a failure on uri X,
     * isNewHtml(X) is false until clearLastStreamTitle or another failure changes lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Records the request and explains why the permission is needed. OK opens the system
     * write-settings screen for the package with request code 50, and onActivityResult continues
     * from there; Cancel or dismissing the dialog drops the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Display dialog explaining why app requires WRITE_SETTINGS permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Creates the toast once with empty text and then only swaps its text, so a quick second
     * message replaces the first; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // -----------------------------------------------------
    // Listen for connection/disconnection to AudioService
    //
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder is the service's ServiceBinder, and its reference may be empty, which is why
        // audioService is null-checked. After refreshing the controls, the blink resumes if this
        // playlist is paused in the service.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Because we have bound to an explicit service that is running
            // in our own process, we can cast its IBinder to a concrete
            // class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // If the service already holds a non-empty playlist that is the same as the shown one,
            // the activity adopts the service's object so both share the current index and state.
            // If the service holds nothing or an empty list, it receives the shown playlist. A
            // different playlist in the service is left alone.
            if (playlist != null && audioService != null) {

                // Check if service has active playlist
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track wins over autoPlayOnStart; both flags are consumed here so
                // refreshPlaylistAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // -----------------------------------------------------
    // Listen for connection/disconnection to AudioCacheService
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73411_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private void expandPlaylist() {
        // Gives the manager an empty playlist carrying the identity fields (name, id, AUTOMATIC
        // source, stored shuffle mode, repeat OFF), plus the resource array ids to fill it from.
        // It asks for the result to be saved to the playlist file, then starts the spinner;
        // PLAYLIST_EXPANDED or an expanding error stops it.
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio73411_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73411/radio_playlist_395821_432666_73411";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio73411_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio73411_track_files);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio73411_track_titles);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio73411_track_descriptions);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio73411_track_types);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73411_playlist.json");
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // ----------------------------------------------------
    // PlaylistAdapter
    //
    private void refreshPlaylistAdapter() {
        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            // create playlist view
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio73411));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row saved by savePlaybackState, with 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        // Auto-play happens only if the service is stopped, or paused on another playlist, so
        // returning to the activity does not restart a track already playing or paused here. The
        // flags are consumed either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist pl = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(pl);
                if (audioService.isStopped() || ((audioService.isPaused() && !samePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                Playlist pl = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(pl);
                if (audioService.isStopped() || ((audioService.isPaused() && !samePlaylist))) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One preference file holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
        // own getPreferences file used for the list position.
        return getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored name wins, and Enum.valueOf throws IllegalArgumentException for a name that
        // is not a ShuffleMode constant. Without a stored value, the shown playlist's mode is
        // used, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences appSettings = getAudioPreferences();
        String storedMode = (appSettings != null) ? appSettings.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        // Saves nothing before the layout manager exists. RecyclerView.NO_POSITION (-1), returned
        // when no row is fully visible, is saved as 0. The player state and current track are
        // written only when there is a playlist.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only, so it is true even when the service is paused or stopped on this
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // Hands a newly loaded playlist to the AudioService, keeping the track it is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // set current play index to the track the service is playing
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ----------------------------------------------------
    // Ringtone service
    //
    private boolean canWriteSettings() {
        // Before Android 6.0 (M) apps cannot be asked for this at run time, so true is returned;
        // from M on the system's current answer is used.
        boolean err = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            err = Settings.System.canWrite(this);
        }
        return err;
    }

    private void startSetAsSoundService(int targetTrackIndex, int ringtoneType) {
        // Checks run in order, each ending with a toast: external storage must be mounted, the
        // index must be valid, the item must not be a live stream, and a ringtone needs a phone
        // radio. Only then does SetRingtoneService receive the item, the playlist folder and the
        // RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // No external storage
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(targetTrackIndex)) {
                item = playlist.getItem(targetTrackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Cannot use stream as Ringtone
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!isGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent msgIntent = new Intent(this, SetRingtoneService.class);
                    msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                    msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(msgIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isGsmPhone() {
        // Any phone type other than PHONE_TYPE_NONE counts, and a missing TelephonyManager also
        // returns true.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getSoundTypeLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to their labels for toast text; any other value
        // throws IllegalArgumentException, and startSetAsSoundService passes only these three.
        String message = "";
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                message = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                message = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                message = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return message;
    }

    //-----------------------------------------------------
    // Play track
    //
    private void playTrackAt(int index) {
        // Sets the index on the playlist, but reads the item through the adapter, so a row the
        // adapter cannot return starts nothing. The play intent carries only TRACK_INDEX because
        // the service has just been given the playlist. trackTitleView is cleared so the title is
        // set again. If the service is not bound, the play intent is also used to bind; otherwise
        // the controls are refreshed at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Play AudioItem
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", index);
            startService(msgIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is set only when
        // trackTitleView is null, and the time shows the position or 0:00 for -1. While playing,
        // one progress tick is scheduled 1000 ms later, and any pending tick is removed first so
        // only one chain runs.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so it can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // Found once and kept until the activity ends; onStop uses it to remove the progress
        // callbacks.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // -------------------------------------------
    // Broadcast receiver for events from AudioService
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All events are ignored unless the service holds this playlist. The STATE extra must
            // name a PlaybackState constant, because valueOf throws otherwise. After any state
            // change the list is redrawn so rows can show the new state.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button at once, shows the new track text, stops
                    // the blink and resets seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped resets the seek bar and time, shows play and stops the blink. The
                    // title is cleared unless it is null or already the no_track text; for example
                    // "Song" becomes "" while "No track" stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {

                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to both the seek bar and the time text; without a seek bar
                // only the time text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track text. While the service is stopped any other
                // text is replaced by "", unless the current status is null or no_track, so a
                // stopped player does not bring back an old title.
                String title = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {

                    } else {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and statusText is updated with it.
                String error = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * On LOADED and EXPANDED, samePlaylist is computed before the shown playlist is replaced:
         * the service holds nothing or the old playlist. The new playlist keeps the old repeat
         * mode, takes the stored shuffle mode, and is handed to the service again when
         * samePlaylist is true.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio73411_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    syncServicePlaylist(pl);
                    // A loaded playlist keeps the current repeat mode and takes the stored
                    // shuffle mode, whatever it was saved with.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistAdapter();
                    // Saving right after loading makes the manager's current playlist this object
                    // and writes the file again with the modes just applied.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are refreshed and, if this playlist is paused in the service,
                    // the blink restarts.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to create playlist
                expandPlaylist();

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio73411_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    syncServicePlaylist(pl);
                    // This follows the loaded case without a save, since expandPlaylist already
                    // asked the manager to save after expanding; the spinner stops even when no
                    // playlist came back.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshPlaylistAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error changes the screen, by stopping the spinner; the STATUS
                // extra must name a PlaylistStatus constant, because valueOf throws otherwise.
                String statusString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    //------------------------------------------
    // Refresh button
    //
    private void startRefreshAnimation() {
        // Shows the spinner by expanding the refresh item's action view. Before the menu exists it
        // only records the request in startProgressWhenReady, and onCreateOptionsMenu starts it
        // later; once started, the flag is false.
        boolean deferredStart = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            deferredStart = true;
        }
        startProgressWhenReady = deferredStart;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if the refresh item exists and always clears the pending
        // start, so a later onCreateOptionsMenu does not start the spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the playlist to save is first set as the
        // manager's current playlist.
        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73411.PlaylistManager.action.SAVE",
                null, this, Radio73411_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME",
                "Radio73411_playlist.json");
        Radio73411_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        // Returns "radio_event"; callers in this class drop the result.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass over the host's playlist that makes the cache entries agree with the files
     * on disk and with the player. host must be set before execute, since doInBackground reads it
     * directly. The Boolean result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio73411 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if ((host.playlist != null) && (host.audioCacheService != null)) {
                // Queued downloads start only when NetworkState.isMobileConnected() is true.
                boolean downloadAllowed = NetworkState.isMobileConnected();

                // Find out what track is now playing
                if (host.audioService != null) {

                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and the per-item comparisons below are made against it.
                    boolean playingThisPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist? host.audioService.getCurrentItem() : AudioItem.empty();

                    int cnt = host.playlist.size();

                    for (int nextTrack = 0; !isCancelled() && nextTrack < cnt; ++nextTrack) {
                        AudioItem item = host.playlist.getItem(nextTrack);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        // Only entries the cache already tracks are checked. An available entry
                        // with no file name or a missing file becomes unavailable. A DOWNLOADED
                        // entry that is not available becomes available again when its file
                        // exists, and drops to NONE when it does not.
                        if (host.audioCacheService.isTracked(uri)) {
                            // Already in cache
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                            // See if item need to be invalidated in cache
                            if (cacheItem.available) {
                                // An available entry is marked unavailable when it has no file name,
                                // or when its file is gone.
                                if (host.audioCacheService == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    host.audioCacheService.setAvailable(uri, false);
                                    modified = true;
                                }
                            } else {
                                CacheItem.CacheState trackStatus = cacheItem.state;
                                if (trackStatus == CacheItem.CacheState.DOWNLOADED) {
                                    if (host.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        host.audioCacheService.setAvailable(uri, true);
                                    }
                                    modified = true;
                                }
                            }

                            // start download if in queue and allowed
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries start downloading when allowed, except live streams
                            // and items that are not downloadable. PLAYING or STREAMING entries
                            // become STOPPED unless they are the service's current track in this
                            // playlist.
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    host.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // Audio player is not playing it
                                if (!playingThisPlaylist || !currentTrack) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current track's entry is set from the service on every pass:
                        // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                        // player leaves it as it was.
                        if (playingThisPlaylist && currentTrack) {
                            // Make sure current track always shows its correct state
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else  {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (host.audioService.isPaused()) {
                                host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // host.audioService has not been created yet
                    // Just validate the entries
                    int cnt = host.playlist.size();
                    // Without a service only the file checks run. After an entry is marked
                    // unavailable, continue skips to the next item.
                    for (int nextTrack = 0; !isCancelled() && nextTrack < cnt; ++nextTrack) {
                        AudioItem item = host.playlist.getItem(nextTrack);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (host.audioCacheService.isTracked(uri)) {
                            // Already in cache
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                            // See if item need to be invalidated in cache
                            if (cacheItem.available) {
                                if (host.audioCacheService == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    host.audioCacheService.setAvailable(uri, false);
                                    modified = true;
                                    continue;
                                }
                            } else {
                                CacheItem.CacheState trackStatus = cacheItem.state;
                                if (trackStatus == CacheItem.CacheState.DOWNLOADED) {
                                    if (host.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        host.audioCacheService.setAvailable(uri, true);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled() && b &&
                    host.playlistView != null) {
                RecyclerView.Adapter adapter = host.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    // Blinks the current time while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the service position once and schedules itself again 1000 ms later only while the
     * service is playing, so the chain ends by itself on pause or stop. It posts on the seek bar
     * when there is one, and on the time view otherwise. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
