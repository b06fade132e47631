/*
 * Finds every station's manager by listing the source folder for files ending in
 * _PlaylistManager.java and loads each as a class in this package. It runs the same round on each
 * one, joining all its broadcasts and return values into one string for a single comparison. Each
 * round registers a receiver for that station's broadcast prefix and finds the static setter,
 * getter and status methods by signature through reflection. It then sends LOAD, SAVE, EXPAND and
 * CANCEL intents through send, which runs the service on this thread and idles the main looper.
 * The receiver is unregistered at the end of each round, so the next station's broadcasts are
 * recorded alone.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Every station's playlist manager, each written apart, taken through the same round by the
 * intents the screens build: a missing file is NOT_FOUND, a saved list loads fresh and the same,
 * and goes stale past the max age; saving or expanding without a list is an error, and a cancel
 * before an expand is reported once. Each manager keeps its list and status under names of its
 * own, found here by their types.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String EXTRA = "com.mivorio.dev432666.app395821.Salsa.radio.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();

    @Test
    public void everyManagerLoadsSavesAndReportsErrorsAlike() throws Exception {
        // A relative path resolves against the working directory, so the test finds the sources
        // only when run from the module's root.
        String[] files = new File("src/main/java/com/mivorio/dev432666/app395821/Salsa/radio").list();
        int managers = 0;
        for (String file : files) {
            if (file.endsWith("_PlaylistManager.java")) {
                // Strips .java, so Radio73391_PlaylistManager.java gives the class name
                // Radio73391_PlaylistManager.
                String name = file.substring(0, file.length() - ".java".length());
                Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + name);
                // The class name is the assertion message, so a failure names the manager that
                // differs; the station passed to round is the text before the first underscore,
                // Radio73391 here.
                assertEquals(name, "[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_SAVED, SAVED, PLAYLIST_LOADED, FRESH, true, "
                        + "PLAYLIST_NOT_LOADED:STALE, ERROR:ERROR_SAVING, ERROR:ERROR_EXPANDING, "
                        + "ERROR:CANCELLED_EXPANDING]",
                        round(manager, name.substring(0, name.indexOf('_'))));
                managers++;
            }
        }
        // A fixed count, so adding or removing a manager file means changing this number.
        assertEquals(49, managers);
    }

    private String round(Class<?> manager, String station) throws Exception {
        // Each manager's actions and broadcasts carry its station's name, unlike the shared EXTRA
        // keys.
        final String prefix = "com.mivorio.dev432666.app395821.Salsa.radio." + station + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts with a STATUS extra are recorded as name:status, e.g.
                // PLAYLIST_NOT_LOADED:NOT_FOUND; the others as the bare name.
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring((prefix + "broadcast.").length())
                        + (status != null ? ":" + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Method setPlaylist = null;
        Method getPlaylist = null;
        Method status = null;
        // Methods are told apart by static modifier and signature alone, since their names differ
        // from manager to manager.
        for (Method method : manager.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            // Made accessible before the checks so that private static members can be invoked
            // later.
            method.setAccessible(true);
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            } else if (parameters.length == 1 && parameters[0] == Playlist.class) {
                setPlaylist = method;
            } else if (parameters.length == 0 && method.getReturnType() == Playlist.class) {
                getPlaylist = method;
            } else if (parameters.length == 1 && parameters[0] == ContextWrapper.class
                    && method.getReturnType() == PlaylistStatus.class) {
                status = method;
            }
        }
        String filename = station + "_playlist.json";
        // The list's id is the station name; it holds one stream and one asset track with empty
        // descriptions.
        Playlist saved = new Playlist.PlaylistExpander(station, "name")
                .addTracks(new String[]{"http://127.0.0.1:8765/stream", "salsa_sample.mp3"},
                        new String[]{"Live", "Sample"}, new String[]{"", ""}, new String[]{"stream", "asset"})
                .build();
        List<Object> result = new ArrayList<Object>();
        // Nothing has been saved yet, so LOAD reports NOT_FOUND.
        result.add(send(manager, load(prefix, manager, filename, 86400000L)));
        setPlaylist.invoke(null, saved);
        result.add(send(manager, save(prefix, manager, filename)));
        result.add(status.invoke(null, context));
        // The (Object) cast passes one null argument; a bare null would be taken as a null varargs
        // array, and invoke would get no arguments.
        setPlaylist.invoke(null, (Object) null);
        // With one day of max age, the file just saved loads FRESH, and its list must match the
        // one saved.
        result.add(send(manager, load(prefix, manager, filename, 86400000L)));
        result.add(status.invoke(null, context));
        result.add(saved.matches(getPlaylist.invoke(null)));
        // Waiting 15 ms makes the file older than the 5 ms max age of the next load, which must
        // then report STALE.
        Thread.sleep(15);
        result.add(send(manager, load(prefix, manager, filename, 5L)));
        setPlaylist.invoke(null, (Object) null);
        // With no list in memory, SAVE reports ERROR_SAVING, and the EXPAND below reports
        // ERROR_EXPANDING.
        result.add(send(manager, save(prefix, manager, filename)));
        Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager);
        expand.putExtra(EXTRA + "FILENAME", filename);
        result.add(send(manager, expand));
        // A cancel that reaches the service before its queued expand is reported once.
        setPlaylist.invoke(null, saved);
        // The list is restored first, so only the CANCEL, handed to onStartCommand before the
        // expand is handled, can stop the expand.
        result.add(send(manager, expand, new Intent(prefix + "action.CANCEL", null, context, manager)));
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return result.toString();
    }

    private Intent load(String prefix, Class<?> manager, String filename, long maxAgeMillis) {
        Intent intent = new Intent(prefix + "action.LOAD", null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private Intent save(String prefix, Class<?> manager, String filename) {
        Intent intent = new Intent(prefix + "action.SAVE", null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Runs the intent on the manager, after the start commands of the earlier intents given, and
     * gives the broadcasts it sent.
     */
    @SuppressWarnings("unchecked")
    private String send(Class<?> manager, Intent intent, Intent... started) {
        // Only this intent's broadcasts are kept.
        broadcasts.clear();
        IntentServiceController<? extends IntentService> service =
                Robolectric.buildIntentService((Class<? extends IntentService>) manager, intent).create();
        for (Intent command : started) {
            // Start commands reach the service after create and before handleIntent, so they are
            // seen before the queued work runs.
            service.get().onStartCommand(command, 0, 1);
        }
        service.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // A single broadcast comes back bare and any other count as a list, e.g. [] for none, so
        // each bare entry in the expected string also proves exactly one broadcast.
        return broadcasts.size() == 1 ? broadcasts.get(0) : broadcasts.toString();
    }
}
