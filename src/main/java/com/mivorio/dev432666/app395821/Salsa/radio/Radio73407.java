/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with an AudioCacheService for downloads. onCreate either builds the playlist from resource
 * arrays or asks Radio73407_PlaylistManager to load or expand it; that service's broadcasts then
 * swap in the new playlist and pass it to the audio service. onStart binds the audio service and
 * registers three local receivers, and onStop undoes both and writes the playlist file. When the
 * service connects, the callback adopts the service's playlist if it matches and plays any pending
 * auto-play track. Context-menu actions show track info (managed dialogs 2 and 3), set a track as
 * a phone sound after permission steps, share it, and manage cached downloads.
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

/**
 * Receives row clicks and context-menu creation from PlaylistAdapter; refreshPlaylistView passes
 * this activity for the adapter's context and both listener arguments.
 */
public class Radio73407 extends MivorioActivity implements View.OnClickListener, //
        PlaylistAdapter.ItemClickListener, //
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent with this activity as context.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", reapplied in onCreate, and
     * compared with R.string.no_track by the audio receiver before the title is blanked.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection. When audioCacheService is null, the download and
     * delete menu actions start AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog scrolls back to it after layout; a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows, one section each. They are filled by
     * fillTrackInfo or by the tag callback in onPrepareDialog, and they outlive recreation through
     * the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. Non-null means a lookup is in progress: it is
     * saved as "GettingTrackInfo", and when restored it makes onCreate treat the track info as
     * showing.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose metadata could not be fetched. isNewBad7Html compares
     * against it so that URI skips a second network request. Declared volatile, so a write is
     * visible to other threads without locking.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded through Radio73407_PlaylistManager. It switches
     * on the load in onCreate, the reload in onRestart and the file save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are present. The
     * service callback and refreshPlaylistView check it and clear it after use.
     */
    private boolean autoPlayPending;
    private boolean rotatingOrRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spin once the item is found, and the flag is kept in the
     * saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is restored from the bundle after recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be showing. The dialog's OK button and cancel clear it, and
     * onCreate uses the restored value to choose the load's maximum age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station chosen yet; onCreate fills it from StationNames. The station name
     * becomes the share text when no track text can be built.
     */
    int stationId = -1;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the track index kept across
     * permission dialogs and results. Each outcome, granted, denied or cancelled, puts both back
     * to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated mode toggles replace the text instead of
     * queueing toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and colour of the title and time text.
     * applyToolbarTheme overwrites the initial value from the theme or the toolbar swatch.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    /**
     * serviceBound is set when the audio service connects. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries appear and whether their handlers act.
     * Ringtone also needs telephony (hasTelephony); share starts enabled and the other three start
     * disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the pause blink; each progressTimer tick shows the time view when it is true and
     * hides it when false, then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * A Handler created with no arguments uses the looper of the constructing thread, here the
     * activity's main thread. Task callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, or -1. The service callback or
     * refreshPlaylistView plays it once both the playlist and the service exist, then sets it back
     * to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // audioService can still be null here if serviceReference.get() returns null; every use below
            // checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBound is set before updateProgressDisplay and playTrack run, so a playTrack
            // from this callback goes straight to updateProgressDisplay instead of binding again.
            serviceBound = true;
            updateProgressDisplay();
            // A service already paused on this playlist resumes the time blink that onStop
            // stopped.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // If the service holds a non-empty list equal to this one, the service's instance is
            // adopted so both share one current index and state. If the service holds no list or
            // an empty one, this list is handed over. A different non-empty list is left alone,
            // and isPlaylistActive then stays false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific auto-play track takes precedence over autoPlayPending. Both flags are
                // cleared here, and the return skips the second check.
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
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Unlike the audio connection, the cast result is used without a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The service is pointed at audio_cache.dat before mergeAndDelete is given this
            // activity's own Radio73407_cache.dat, and these calls run in that order on each
            // connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio73407_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag and cacheLoader are reset; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            // cacheLoader is dropped along with the cache service connection.
            cacheLoader = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // With no time view the phase does not flip, so the blink resumes from the same phase
            // once the view is found.
            if (Radio73407.this.timeCurrentView != null) {
                if (Radio73407.this.titleBlinkOn) {
                    Radio73407.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio73407.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio73407.this.titleBlinkOn = !Radio73407.this.titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once per second. It reposts itself only while the
     * service reports playing, so a pause or stop ends the loop after one more update. It posts on
     * the seek bar when one exists and on the time view otherwise, and onStop removes it from
     * both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio73407.this.audioService != null) {
                if (Radio73407.this.seekBar != null) {
                    int position = Radio73407.this.audioService.getPosition();
                    // -1 means the service has no position: the bar still receives -1 and the text
                    // reads "0:00". Any other value goes through TimeFormatter.format.
                    if (position != -1) {
                        Radio73407.this.seekBar.setProgress(position);
                        Radio73407.this.setTimeCurrentText(formatTime(position));
                    } else {
                        Radio73407.this.seekBar.setProgress(position);
                        Radio73407.this.setTimeCurrentText("0:00");
                    }

                    if (Radio73407.this.audioService.isPlaying()) {
                        Radio73407.this.seekBar.postDelayed(Radio73407.this.progressRunnable, 1000L);
                    }
                    return;
                }

                int position = Radio73407.this.audioService.getPosition();
                if (position != -1) {
                    Radio73407.this.setTimeCurrentText(formatTime(position));
                } else {
                    Radio73407.this.setTimeCurrentText("0:00");
                }

                if (Radio73407.this.audioService.isPlaying()) {
                    Radio73407.this.timeCurrentView.postDelayed(Radio73407.this.progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The dialog's scroll offset is read only while dialog 2 is showing. Otherwise no
        // "TrackInfoScrollY" key is written, and onCreate restores 0 through its default.
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    private static String getEventName() {
        // Always yields "radio_event": "Radio" lowercased plus "_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, appends the URI for streams
     * and remote files and wraps the whole in R.string.listening_to. With title "Song", no album,
     * artist "Band" and year "1999" the inner text is "Song (Band, 1999)"; for a stream or a
     * remote file, a space and the URI follow.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    shareText = title + " (";
                    if (hasAlbum) {
                        shareText = shareText + album;
                        if (hasArtist) {
                            shareText = shareText + ", " + artist;
                        }

                        if (hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText = shareText + artist;
                        if (hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else if (hasYear) {
                        shareText = shareText + year;
                    }

                    shareText = shareText + ")";
                } else {
                    shareText = title;
                }

                if (item.hasShareableUrl()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + item.uri;
                }
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // An empty result is returned as "" instead of being wrapped, so callers can detect it and
        // fall back to the station name.
        if (shareText.length() == 0) {
            return "";
        }

        return this.getString(R.string.listening_to, new Object[]{shareText});
    }

    /**
     * Request numbers 1, 2 and 3 map to sound types 1, 2 and 4 (ringtone, notification, alarm in
     * getRingtoneTypeName). The pending fields are stored first so the rationale dialog and
     * onRequestPermissionsResult know the track. With storage permission already granted the sound
     * is set at once; otherwise the request code equals requestNumber, which matches the cases in
     * onRequestPermissionsResult.
     */
    private void setAsSoundWithPermission(int requestNumber, int trackIndex) {
        this.pendingPermissionRequest = requestNumber;
        this.pendingPermissionItem = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. showConfirmDialog gives the
                            // negative button this same listener, so Cancel reaches the default
                            // branch and clears the pending request.
                            case -1:
                                // The request code is read from the field, which still holds
                                // requestNumber unless another request has replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Radio73407.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio73407.this.pendingPermissionRequest);
                                break;
                            default:
                                Radio73407.this.pendingPermissionRequest = -1;
                                Radio73407.this.pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio73407.this.pendingPermissionRequest = -1;
                        Radio73407.this.pendingPermissionItem = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestNumber);
            return;
        }

        switch (requestNumber) {
            case 1:
                this.setAsSound(trackIndex, 1);
                break;
            case 2:
                this.setAsSound(trackIndex, 2);
                break;
            case 3:
                this.setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem share;
        if (this.shareVisible) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so startRefreshSpin can expand its action view later. A
        // spin asked for before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpin();
            }
        } else {
            // Cleared together with removing the item, so startRefreshSpin and stopRefreshSpin do
            // nothing for a menu without refresh.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is stored before expanding, so refreshPlaylistView can scroll
                // back to it once the expanded playlist arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist, handled stays false and the item falls through to
                // super.onOptionsItemSelected.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                // Share text comes from the service's track title, unless it is the no_track
                // placeholder, plus the stream's or remote file's URI. Failing that it comes from
                // the playlist's current item, and last from the station name for
                // stationId.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                break;
            // The shuffle cases change the mode but leave handled false, so the return value comes
            // from super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The stop action goes to the service class by startService; a null service means
                // the menu does nothing apart from returning true.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Explains why the app needs to write system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult picks up the return. Cancel (-2,
     * BUTTON_NEGATIVE), any other button and a dismissed dialog all clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestNumber, int trackIndex) {
        this.pendingPermissionRequest = requestNumber;
        this.pendingPermissionItem = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio73407.this.pendingPermissionRequest = -1;
                        Radio73407.this.pendingPermissionItem = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev432666.app395821.Salsa.radio"));
                        Radio73407.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio73407.this.pendingPermissionRequest = -1;
                        Radio73407.this.pendingPermissionItem = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio73407.this.pendingPermissionRequest = -1;
                Radio73407.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * On return from the write-settings screen (code 50) the permission is checked again. If
     * granted and a request is pending, the storage-permission step runs next; otherwise the
     * pending request is dropped. Other request codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
                    this.setAsSoundWithPermission(this.pendingPermissionRequest, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this
        // returns true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device
        // without a voice radio, disables the ringtone entry and the ringtone action.
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio73407_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID: the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not yet cached, and each gets this activity as click
        // listener; missing buttons are skipped.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in playTrack, so the audio_main
        // layout must contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only an unset station (-1) is replaced by the default station.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }

        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running at save time counts as showing track info, which makes the
            // load below pass a maximum age of 0 instead of a day.
            if (this.pendingItem != null) {
                restoredShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view at once, before the service
            // reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read only on a fresh start. After recreation autoPlayTrack stays -1, so a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, an expandable list is requested through loadPlaylist and a
        // fixed list is built here. When the manager is still loading, its coming broadcast
        // delivers the playlist; a fresh start only recomputes the flags, and a running expansion
        // gets its spinner back.
        if (!Radio73407_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73407_track_types, R.array.Radio73407_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 milliseconds is 24 hours. When track info is showing or being restored,
                // 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built from the four resource arrays and shown at once;
                // no manager broadcast is involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio73407/radio_playlist_395821_432666_73407";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio73407_track_files, R.array.Radio73407_track_titles, R.array.Radio73407_track_descriptions, R.array.Radio73407_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, as in expandPlaylist, so playlists built by either
                // route carry the same id.
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73407_track_types, R.array.Radio73407_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio73407_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the rotation is read once here.
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colour from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    private void applyToolbarTheme(int color) {
        // -1 means "read from the theme". Because -1 is also opaque white as an ARGB int, white
        // cannot be passed as an explicit colour. If the theme attribute is missing, themeColor
        // keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        this.themeColorAlt = this.themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }

        // SRC_IN replaces each icon's colour with themeColor and keeps the icon's alpha shape.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        TextView tv = null;
        ImageView iv = this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, mode);
        }

        iv = this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, mode);
        }

        tv = this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        tv = this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        iv = this.findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, mode);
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
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio73407_activity_title);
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

    private void loadPlaylist(long maxAge) {
        // The manager is asked to load Radio73407_playlist.json, with maxAge under the
        // MAX_AGE_MILLISECS extra. It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // PlaylistManagerReceiver turns the second into expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.action.LOAD", null, this, Radio73407_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73407_playlist.json");
        loadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * A template playlist, built without tracks but with name, source, modes and id, goes to the
     * manager through its static setCurrentPlaylist. The intent then carries the four resource
     * array ids for the manager to fill it and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio73407_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio73407/radio_playlist_395821_432666_73407";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio73407_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73407_track_files);
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73407_track_titles);
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73407_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73407_track_types);
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73407_playlist.json");
        expandIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshSpin();
    }

    /**
     * Sources in order: the activity's playlist, the service, the "PLAYLIST_MODE" preference
     * written by setShuffleMode, then SEQUENTIAL. A stored name that is no longer a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            String savedMode = this.getPlayerPreferences().getString("PLAYLIST_MODE", null);
            shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The adapter is created once; later calls swap its playlist so scroll state and
                // listeners stay attached.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio73407));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is private to this activity class; listIndex here is the value
            // savePlaylistState wrote from onPause or before a refresh.
            SharedPreferences playerPrefs = this.getPreferences(Context.MODE_PRIVATE);
            int listIndex;
            if (playerPrefs != null) {
                listIndex = playerPrefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same auto-play handling as the service callback, with one more rule: the track
            // starts only if the service is stopped, or paused on a different playlist. Example:
            // autoPlayTrack 3 with the service paused on another list plays track 3; paused on
            // this list, nothing starts. autoPlayTrack is cleared either way.
            if (this.playlist != null && this.audioService != null) {
                boolean autoPlay = false;
                boolean samePlaylist;
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // This reads as isStopped() || (isPaused() && !samePlaylist). A paused
                    // service on this same playlist is not restarted.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    autoPlay = true;
                } else if (this.autoPlayPending) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }

                    autoPlay = true;
                }

                if (autoPlay) {
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The manager takes the playlist through its static slot, so setCurrentPlaylist must come
     * before the SAVE intent. The reply is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.action.SAVE", null, this, Radio73407_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.FILENAME", "Radio73407_playlist.json");
        Radio73407_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Shuffle and repeat modes go to this shared file. List position and playback state go to
     * getPreferences(Context.MODE_PRIVATE), which is private to this activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.mivorio.dev432666.app395821.Salsa.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible, for example an empty list, and is stored as
            // 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences playerPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (playerPrefs != null) {
                SharedPreferences.Editor editor = playerPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // playerState and currentTrack are stored only when a playlist exists. commit
                    // writes synchronously, so the values are on disk before the activity goes on
                    // pausing.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        // Managed dialogs: 2 shows the track info and 3 is the progress dialog during a lookup.
        // trackInfoView is inflated when dialog 2 is created and reused by onPrepareDialog and
        // onSaveInstanceState until removeDialog(2).
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio73407.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio73407.this.showingTrackInfo = false;
                    }
                });
                dlg = builder.create();
                break;
            case 3:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(this.getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task and forgets the
                        // item, so a later save does not restore a lookup in progress. The dialog
                        // is removed rather than kept, so the next showDialog(3) builds it fresh.
                        if (Radio73407.this.currentTask != null) {
                            Radio73407.this.currentTask.cancel(true);
                            Radio73407.this.currentTask = null;
                            Radio73407.this.pendingItem = null;
                            Radio73407.this.removeDialog(3);
                        }

                    }
                });
                dlg = pdlg;
                break;
            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections has a heading, a divider and a text; all three are shown
            // when the field has text and hidden (GONE) when it is null or empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // before layout the ScrollView has no content height to scroll into. It is
                        // restored only when a description is present.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio73407.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // Showing dialog 3 starts the lookup for pendingItem, and the path depends on the
            // item. Live streams ask StreamMetadataTask for station metadata. Assets and other
            // items have their tags read by AssetInfoTask or UrlMetadataTask. Each path ends by
            // removing dialog 3 and showing dialog 2.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live items get stream metadata unless their URI equals lastBadHtml. Such a URI
                // goes straight to the dialog with StreamStatus.empty().
                if (item.type.isLiveStream()) {
                    if (this.isNewBad7Html(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Callback metadataListener = new TrackInfoTask.Callback() {
                            @Override
                            public void showTrackInfo(AudioItem audioItem, StreamStatus metadata) {
                                Radio73407.this.showTrackInfo(item, metadata);
                            }

                            // A failure records this URI in lastBadHtml, so the next info request
                            // for the same stream skips the network and shows only the item title.
                            @Override
                            public void trackInfoNotAvailable(AudioItem audioItem) {
                                Radio73407.this.lastBadHtml = item.uri;
                                Radio73407.this.showTrackInfo(item, StreamStatus.empty());
                            }
                        };
                        // The task is kept in currentTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        StreamMetadataTask metadataTask = new StreamMetadataTask(item, metadataListener);
                        this.currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamStatus.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        Radio73407.this.currentTask = null;
                        Radio73407.this.pendingItem = null;
                        Radio73407.this.removeDialog(3);
                        // A null or empty tag title falls back to the playlist title, and unreadable
                        // tags (null) leave album, artist and year empty. shoutcast is cleared so
                        // that row is hidden, and dialog 3 is removed before dialog 2 is shown.
                        Radio73407.this.trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                        Radio73407.this.trackInfoAlbum = tags != null ? tags.album : "";
                        Radio73407.this.trackInfoArtist = tags != null ? tags.artist : "";
                        Radio73407.this.trackInfoYear = tags != null ? tags.year : "";
                        Radio73407.this.trackInfoShoutcast = "";
                        Radio73407.this.trackInfoDescription = item.description;
                        Radio73407.this.trackInfoScrollY = 0;
                        Radio73407.this.showingTrackInfo = true;
                        Radio73407.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder, when set and non-empty, prefixes the asset path:
                        // folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                        // folder uses the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio73407.this.removeDialog(3);
                                    Radio73407.this.fillTrackInfo(item, null);
                                    Radio73407.this.trackInfoScrollY = 0;
                                    Radio73407.this.showingTrackInfo = true;
                                    Radio73407.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item reads its tags from the URI through UrlMetadataTask.
                UrlMetadataTask remoteTask = new UrlMetadataTask(tagListener);
                this.currentTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for example after a cancel, dialog 3 is removed on the next
            // loop turn instead of staying up empty.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio73407.this.removeDialog(3);
                    }
                });
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        // Task state is cleared at once; the dialog changes are posted to the handler, which runs
        // them on the main thread.
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio73407.this.removeDialog(3);
                    Radio73407.this.fillTrackInfo(item, metadata);
                    Radio73407.this.trackInfoScrollY = 0;
                    Radio73407.this.showingTrackInfo = true;
                    Radio73407.this.showDialog(2);
                    Radio73407.this.isNewBad7Html(item.uri);
                }
            });
        }

    }

    /**
     * Hides the progress dialog that stands while track info is fetched.
     */
    void hideProgress() {
        this.removeDialog(3);
    }

    /**
     * The lookup is over: forgets the task and its item, so neither the progress dialog's cancel
     * nor onSaveInstanceState sees a lookup in progress.
     */
    void prepareDialogState() {
        this.currentTask = null;
        this.pendingItem = null;
    }

    /**
     * New track info shows from the top of the dialog; onPrepareDialog puts the fields into the
     * views when dialog 2 is shown.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    private void fillTrackInfo(AudioItem item, StreamStatus metadata) {
        String status;
        // Metadata that is == StreamStatus.empty() is handled like null, leaving only the item title.
        if (metadata != null && metadata != StreamStatus.empty()) {
            String sep = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line: item "Station" with song
            // "Tune" gives "Station", an empty line, then "Tune".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + sep + sep + metadata.getSongTitle() : item.title;
            status = this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + sep
                    + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)})
                    + sep
                    + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)})
                    + sep
                    + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)})
                    + sep
                    + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            status = "";
        }

        this.trackInfoShoutcast = status;
        // Stream items have no artist, album or year, so these are emptied and their sections hide
        // in onPrepareDialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or touching outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id picks the action and its item id carries the track index;
        // onContextItemSelected reads both back. Invalid indexes get no menu entries.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item, because the
                // lookup needs one.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 marks entries that do not belong to a track and are
        // left to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Setting a sound runs in stages: write-settings permission
            // (requestWriteSettingsPermission, then onActivityResult with code 50), storage
            // permission (setAsSoundWithPermission, then onRequestPermissionsResult), then
            // setAsSound.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(1, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(2, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(3, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = this.buildShareText(audioItem);
                            // An empty share text falls back to the station name, as the toolbar
                            // share does.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                            }

                            Intent sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                            this.startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog(3) matters: onPrepareDialog reads
                        // pendingItem to start the lookup.
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    // Groups 11 and 12 act only on downloadable items that are not live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; the
                        // platform treats intents differing only in extras as the same
                        // PendingIntent, so a shared code would let a later download overwrite an
                        // earlier one.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String audioTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio73407_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TITLE", audioTitle);
                        }

                        // A second PendingIntent, which reloads the playlist file through the
                        // manager, travels inside the play intent so playback can rebuild the list
                        // later.
                        Intent loadIntent = Radio73407_PlaylistManager.createLoadIntent(this, "Radio73407_playlist.json");
                        intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestId, intent, 0);
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the download is started directly with
                        // autoplay; otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                        // PendingIntent is sent to AudioCacheService.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, pi);
                        } else {
                            Intent batchDownloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            batchDownloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                            batchDownloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", true);
                            batchDownloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY_INTENT", pi);
                            this.startService(batchDownloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }

                        // Group 12 downloads without autoplay; the intent path mirrors group 11
                        // with AUTOPLAY false.
                        Intent batchDownloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        batchDownloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                        batchDownloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUTOPLAY", false);
                        this.startService(batchDownloadIntent);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(trackIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 18:
                // Resets the stored play position of the track to 0. If the row is the service's
                // current track on this list, playback is stopped first. The list is redrawn when
                // something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting uses the bound cache service when present and otherwise sends a
                        // DELETE intent with the item's URI.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent batchDownloadIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        batchDownloadIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI", audioItem.uri);
                        this.startService(batchDownloadIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED; without writable external storage nothing is
        // started and the toast names the sound type.
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams cannot be set as a sound. A ringtone (type 1) also needs a
                    // phone radio, while notification and alarm sounds do not.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasTelephony() && soundType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // SetRingtoneService gets the item, the playlist folder to find its file
                        // and the type; its result comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    private String getRingtoneTypeName(int soundType) {
        int typeLabelResId = 0;
        // Accepts only the types 1, 2 and 4 that setAsSound receives; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case 1:
                typeLabelResId = R.string.ringtone;
                break;
            case 2:
                typeLabelResId = R.string.notification_sound;
                break;
            case 4:
                typeLabelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(typeLabelResId);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even if the view is missing, so it can still be saved and
        // reapplied. The view is looked up lazily; playTrack and onStop null the cached view, and
        // updateProgressDisplay sets the title only while that cache is null.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * The time view is found lazily and kept; progressRunnable, the receivers and resetSeekBar all
     * write through here.
     */
    private void setTimeCurrentText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The mode goes to the activity's list and to the service's list, which may be the same
        // object, and is stored as "PLAYLIST_MODE" for getPlaylistShuffleMode when neither list
        // exists.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused Toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }

        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is told through setRepeatMode rather than a field, and the mode is stored as
        // "REPEAT_MODE" in the shared player preferences.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The current index is set first, so the service receives a list that already points
            // at the chosen track.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        // The row's item comes from the adapter: with no adapter, or no item at that position,
        // nothing is sent to the service.
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next updateProgressDisplay fetch the new
            // track's now-playing text.
            this.trackTitleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind, and the
            // connection callback runs updateProgressDisplay once it arrives.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.updateProgressDisplay();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void updatePlayPauseButtons(boolean isPlayingOrPaused) {
        // Pause shows only while the service is playing this activity's playlist; in every other
        // case the play button shows. Exactly one of the two is visible when both views exist.
        boolean isPlaying = isPlayingOrPaused && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFilePresent(String filePath) {
        // False without the cache service or with an empty name; otherwise the service maps the
        // stored name to a path, and the file must exist there.
        return this.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Gives a newly loaded playlist the service's current track and state before handing it to the
     * service. When the service's list is this activity's list, only the state is copied. When the
     * service plays some other list equal to the new one, the current index is found again, first
     * by item, then by URI: a track at index 4 before and at index 6 after gives index 6. Any
     * other list makes the method return without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = this.audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            index = newPlaylist.indexOf(serviceCurrentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void stopTimeBlink() {
        // With no time view the timer keeps running; otherwise it stops and the time is left
        // visible, not hidden mid-blink.
        if (this.progressTimer != null && this.timeCurrentView != null) {
            this.progressTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.progressTimer != null) {
            this.progressTimer.start();
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            // The seek bar is found again here after onStop dropped it.
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeCurrentText("0:00");
    }

    /**
     * Brings the cache records for each playlist item into line with the files on disk and the
     * service's playback state, in the background. owner must be set before execute, because
     * doInBackground reads its fields. onPostExecute redraws the list when any record changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio73407 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean modified = false;
            if (currentPlaylist != null && this.owner.audioCacheService != null) {
                // Items in the QUEUED state start downloading only when
                // NetworkState.isMobileConnected returns true.
                boolean queueAllowed = NetworkState.isMobileConnected();
                if (this.owner.audioService != null) {
                    boolean sameAs = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // sameAs is false, so the current-track branch below is skipped for every
                    // item.
                    AudioItem currentItem = sameAs ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = this.owner.playlist.size();
                    modified = false;
                    for (int i = 0; i < cnt && !this.isCancelled(); i++) {
                        AudioItem nextItem = this.owner.playlist.getItem(i);
                        if (nextItem != null) {
                            String itemUri = nextItem.uri;
                            boolean isCurrent = nextItem.isSameAs(currentItem);
                            if (this.owner.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.available) {
                                    // An available record stays available only while its file
                                    // still exists. Otherwise it is marked
                                    // unavailable.
                                    if (!this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setAvailable(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setAvailable(itemUri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(nextItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    this.owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves the record as
                            // it is, and continue also skips modified.
                            if (sameAs && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file availability is checked; playback marks
                    // stay as they are.
                    int cnt = this.owner.playlist.size();
                    modified = false;
                    for (int i = 0; i < cnt && !this.isCancelled(); i++) {
                        AudioItem nextItem = this.owner.playlist.getItem(i);
                        if (nextItem != null) {
                            String itemUri = nextItem.uri;
                            if (this.owner.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.available) {
                                    if (this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setAvailable(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setAvailable(itemUri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled task, for example one cancelled in onStop, and a run without changes
            // leave the list untouched.
            if (!this.isCancelled() && modified.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled so its callbacks do not show dialogs on a destroyed
        // activity; the service reference is dropped as well.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, player state and current track are written while pausing, so
        // refreshPlaylistView can scroll back after recreation.
        this.savePlaylistState();
        this.rotatingOrRetained = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setAsSoundWithPermission and map to sound types 1, 2 and 4. A
        // denial or an empty result, when the request was interrupted, sets nothing. The pending
        // request is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload, chosen by the manager's stored status: EXPANDED expands
        // again, SAVED loads the file with a one-day maximum age, and any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio73407_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.rotatingOrRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if needed. The START
        // action and player type travel with the bind intent.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts from this
        // process arrive. The null checks keep each one registered once per start and stop cycle.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }

        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }

        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }

        }

        // If the service is still connected from before, the display refreshes now; otherwise the
        // connection callback does it.
        this.updateProgressDisplay();
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist replaces the shown one, a
     * missing file leads to an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepServicePlaylist = false;
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service keeps following this screen's list only if
                // it has no list or plays the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    keepServicePlaylist = true;
                }

                // A loaded playlist keeps the repeat mode of the list shown until now. Its
                // shuffle mode is taken from getPlaylistShuffleMode.
                Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio73407_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    syncServicePlaylist(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    refreshPlaylistView();
                    // A loaded list is written back to the file; an expanded one is not, since
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylistFile();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressDisplay();
                    // A paused service on the new list restarts the time blink, as in the service
                    // connection callback.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            // No usable file was found, so the list is expanded from the resource arrays, which
            // ends in PLAYLIST_EXPANDED.
            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    keepServicePlaylist = true;
                }

                Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio73407_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    syncServicePlaylist(newPlaylist);
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    refreshPlaylistView();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpin();
                return;
            }

            // Only ERROR broadcasts reach the status check. A missing status extra does nothing,
            // ERROR_EXPANDING stops the spinner and other statuses return; an unknown status name
            // makes valueOf throw IllegalArgumentException.
            if (!"com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev432666.app395821.Salsa.radio.Radio73407.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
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

    private boolean isNewBad7Html(String uri) {
        // True for any non-null URI other than the last failed one. A null URI gives false, so a
        // live item without a URI goes straight to empty status. Example: with lastBadHtml "u1",
        // "u2" gives true and "u1" gives false.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist file is written only for expandable lists and only when the manager is not
        // already saving.
        if (this.playlistExpandable && !Radio73407_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding covers a bind still in progress too (serviceBinding), so a connection
        // requested in onStart is not left open.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Removing the tick from both views stops a loop posted on either one.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        // The pause blink is started again when the service reconnects in onStart.
        this.stopTimeBlink();
        // The cached views are dropped; setTrackTitle and resetSeekBar look them up again, and the
        // null title view makes updateProgressDisplay reload the now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 leaves the controls bar colour unchanged. The foreground is passed on, where -1 again
        // means the theme's colour.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startRefreshSpin() {
        // With the menu item present, its action view expands now. Otherwise the request is
        // remembered in startProgressWhenReady for onCreateOptionsMenu, and the flag is also saved
        // with the instance state.
        boolean needDelay = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            needDelay = false;
        }

        this.startProgressWhenReady = needDelay;
    }

    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from starting the spin again.
        this.startProgressWhenReady = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from a service playing some other list, or arriving with no service or
            // playlist, are ignored.
            if (!isPlaylistActive()) {
                return;
            }

            int value;
            if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.STATE");
                intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrentText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateProgressDisplay restarts the once-per-second tick for the playing
                        // track.
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows show each track's playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when missing, which shows the start of
                    // the track.
                    value = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setTimeCurrentText(formatTime(value));
                } else {
                    value = intent.getIntExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(formatTime(value));
                }
            } else {
                String titleString;
                if ("com.mivorio.dev432666.app395821.Salsa.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    titleString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows no_track. While the service is stopped, new text
                    // blanks the title instead, unless the title already reads no_track.
                    if (titleString != null && titleString.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleString = "";
                        }
                    } else {
                        titleString = getString(R.string.no_track);
                    }

                    setTrackTitle(titleString);
                } else if (!"com.mivorio.dev432666.app395821.Salsa.radio.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev432666.app395821.Salsa.radio.broadcast.ERROR".equals(action)) {
                    titleString = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE");
                    if (titleString != null) {
                        setTrackTitle(titleString);
                    }
                }
            }

        }
    }

    private void updateProgressDisplay() {
        // Nothing changes unless the service plays this activity's list. Without a track the time
        // reads "0:00"; otherwise the title, time and buttons follow the service.
        if (this.audioService != null) {
            if (this.isPlaylistActive()) {
                if (!this.audioService.hasTrack()) {
                    this.setTimeCurrentText("0:00");
                } else {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        this.setTimeCurrentText("0:00");
                    }

                    if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                        // Any pending tick is removed before one is posted, so repeated calls keep
                        // a single one-second loop instead of stacking them.
                        this.timeCurrentView.removeCallbacks(this.progressRunnable);
                        this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                    }
                }

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private boolean isPlaylistActive() {
        // Null-checked gate shared by the receivers, button updates and display refresh: true only
        // when both exist and hold the same playlist.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over this list and starts at its current index, or 0 without a
                    // playlist. Unlike playTrack, it neither binds the service nor turns auto play
                    // off.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step. A null playlist or mode counts as OFF.
                Playlist.RepeatMode nextMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (nextMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }

    }

}
