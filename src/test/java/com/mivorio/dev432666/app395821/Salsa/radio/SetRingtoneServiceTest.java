/*
 * Runs SetRingtoneService on the intent a screen would build and checks its outcome through the
 * local broadcasts it sends. setUp registers a receiver that records the action of each result
 * broadcast in order. run then calls onHandleIntent directly on the test thread, so the work is
 * done before the assertions. A successful run ends with exactly one RINGTONE_SET and a default
 * ringtone in the MediaStore. A failed fetch ends with exactly one ERROR and no default for that
 * type.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService run with the intent that a screen's startSetRingtoneService builds.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's actions and extra keys; each one is the service's class name
     * plus a dot plus the key.
     */
    private static final String P = "com.mivorio.dev432666.app395821.Salsa.radio.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // The filter lists the default category, so the broadcasts it matches may carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, int ringtoneType) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", (String) null);
        intent.putExtra(P + "RINGTONE_TYPE", ringtoneType);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so results
        // stays empty until the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheRingtone() throws Exception {
        run(new AudioItem("Sample", "", "salsa_sample.mp3", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals("[" + P + "RINGTONE_SET]", results.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The MediaStore entry holds a copy of the asset.
        InputStream copy = app.getContentResolver().openInputStream(ringtone);
        InputStream asset = app.getAssets().open("salsa_sample.mp3");
        // Both streams report the whole length, so equal sizes show the MediaStore entry holds the
        // full asset and not part of it.
        assertEquals(asset.available(), copy.available());
        assertEquals(asset.available(), new File(path(ringtone)).length());
        assertTrue(path(ringtone).contains("/Ringtones/salsa_sample"));
    }

    private String path(Uri uri) {
        // Reads the DATA column, the file path behind the MediaStore row.
        Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    @Test
    public void aRemoteTrackThatCannotBeFetchedIsReportedAsAnError() throws Exception {
        int port;
        // Binds to any free port and closes the socket again, so the port is very likely closed
        // and the fetch is refused at once instead of waiting for a timeout.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        run(new AudioItem("Remote", "", "http://127.0.0.1:" + port + "/gone.mp3", AudioItem.TrackType.REMOTE),
                RingtoneManager.TYPE_ALARM);

        assertEquals("[" + P + "ERROR]", results.toString());
        // A failed run leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
