/*
 * Handles each request on the IntentService worker thread, one intent at a time. onHandleIntent
 * reads the item, the asset folder and the ringtone type from extras, then calls addToMediaStore.
 * It applies the returned URI with RingtoneManager only when that URI is non-null. If no exception
 * other than IOException escapes, a single broadcast ends the request: RINGTONE_SET after the URI
 * is set, otherwise ERROR.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound, as the screens'
 * startSetRingtoneService asks: adds the track (an asset, relative to AUDIO_FOLDER, or a remote
 * file) to MediaStore.Audio in the shared Ringtones, Notifications or Alarms folder, copies it
 * there and sets it with RingtoneManager. Reports RINGTONE_SET or ERROR through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action shares this prefix, so senders and receivers must use
     * the same full strings.
     */
    private static final String PREFIX = "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type defaults to TYPE_RINGTONE, which also selects the Ringtones
        // folder.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR, so a null URI and a caught IOException both leave the ERROR
        // action in place.
        String action = BROADCAST_ERROR;
        try {
            Uri uri = addToMediaStore(audioItem, folder, ringtoneType);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter matches only if
        // it lists that category too.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Adds the track to MediaStore.Audio in the shared Ringtones, Notifications or Alarms folder
     * and copies its bytes there. Returns the new entry's content URI, or null when MediaStore
     * refused it.
     */
    private Uri addToMediaStore(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
        String directory;
        // TYPE_NOTIFICATION and TYPE_ALARM pick their own folders. Every other value,
        // TYPE_RINGTONE included, picks Ringtones.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        InputStream in;
        if (audioItem.isAsset()) {
            String path = audioItem.uri;
            // A null or empty folder leaves the item's uri as the asset path. Otherwise folder
            // "tones" and uri "a.mp3" give "tones/a.mp3".
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        } else {
            in = new URL(audioItem.uri).openStream();
        }
        // The finally block closes the input stream whether or not the insert or the copy fails.
        try {
            String fileName = Uri.parse(audioItem.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            // The MIME type comes from the file name's extension: "a.mp3" gives "mp3" and then
            // "audio/mpeg". An unknown extension yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Each of the three flags is true only for its own type, and IS_MUSIC is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // If the insert returns null, the copy is skipped and null is returned, which the
            // caller reports as ERROR.
            if (uri != null) {
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The copy runs in chunks of up to 8192 bytes until read returns -1. A
                    // 20000-byte source could be written as 8192, 8192 and 3616 bytes.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output stream is closed in finally even when a read or write throws.
                    out.close();
                }
            }
            return uri;
        } finally {
            in.close();
        }
    }
}
