/*
 * Exercises AudioCacheService end to end against an HttpServer on a free local port that serves
 * one fast track and one slow track. The service is either started by intents, which
 * runStartedServices delivers, or created and bound directly through its ServiceBinder. A
 * LocalBroadcastManager receiver collects every cache broadcast into broadcasts. Tests then poll
 * with await, which idles the main looper and delivers pending starts until the wanted broadcast
 * appears. tearDown destroys each kept controller, stops the server and registers null for
 * audio_cache.dat, so no map carries over between tests.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The audio cache jobs, started by the intents and bound calls the screens make, against a plain
 * HTTP server on 127.0.0.1. The started services are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, broadcast name and extra key used here is this prefix followed by a suffix.
     */
    private static final String P = "com.mivorio.dev432666.app395821.Salsa.radio.";
    /**
     * Its 20000 zero bytes matter only for the byte-for-byte comparison with the saved file and
     * for the slow endpoint's size.
     */
    private static final byte[] TRACK = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Keyed by service class name, so repeated starts reach one instance. bind() stores its
     * controller under the same key, so later started intents reuse the bound service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Started intents with no component, such as the autoplay PLAY intent; there is no service to
     * run them here, so they are only recorded.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port; base reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the slow handler's sleeps from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        // Declares 2,000,000 bytes (100 × 20000) and sends them in 100 chunks 100 ms apart, about
        // ten seconds in all. This leaves time to cancel while the download runs. The catch
        // absorbs the write failure when the client disconnects.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 100 * TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(TRACK);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception clientGone) {
                // the download was cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Registers all seven cache broadcast actions that the tests await.
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> c : running.values())
            c.destroy();
        server.stop(0);
        // Static registration outlives the service, so it is reset here as well as destroyed.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloadIntentSavesTheTrackWithItsNotification() throws Exception {
        String uri = base + "/track.mp3";
        startService(downloadIntent(uri));
        // The started instance is the one runStartedServices created and kept in running.
        AudioCacheService cache = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
        // Starting a download puts the service in the foreground under
        // audio_download_notification, titled with status_downloading.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        Notification n = shadowOf(cache).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_downloading), n.extras.getString(Notification.EXTRA_TITLE));
        Intent done = await("DOWNLOADED", null);

        // TO_PATH in the DOWNLOADED broadcast must equal what getFilePath reports for the same
        // URI.
        String path = done.getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, cache.getFilePath(uri));
        assertTrue(cache.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Asked again for the cached track, it downloads nothing and takes its notification down.
        startService(downloadIntent(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadThenPlaySendsTheAutoplayIntentOnceTheFileIsThere() throws Exception {
        String uri = base + "/track.mp3";
        Intent play = new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName());
        // The wrapped PLAY intent names a package but no component. When the cache fires it after
        // the download, it therefore lands in otherStarts.
        Intent intent = downloadIntent(uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        startService(intent);
        Intent done = await("DOWNLOADED", null);

        // Exactly one such start means the autoplay intent was sent once.
        assertEquals(1, otherStarts.size());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(new File(done.getStringExtra(P + "extra.TO_PATH")).exists());
    }

    @Test
    public void cancelDownloadStopsARunningDownloadAndLeavesNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        AudioCacheService cache = bind();
        // The bound service accepts the download and reports true.
        assertTrue(cache.download(uri));
        // Waiting for DOWNLOADING makes the cancel hit a transfer that is already under way.
        await("DOWNLOADING", null);
        // The path is read before cancelling, so the checks below can look for leftovers at it.
        String path = cache.getFilePath(uri);
        cache.cancelDownload(uri);
        // Matches only a STATUS_CHANGE whose STATUS extra is CANCELLED.
        await("STATUS_CHANGE", "CANCELLED");

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part companion may remain.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesADownloadedTrack() throws Exception {
        String uri = base + "/track.mp3";
        startService(downloadIntent(uri));
        String path = await("DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH");
        // The DELETE intent reaches the same running instance that did the download.
        startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        Intent deleted = await("DELETED", null);

        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        AudioCacheService cache = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cacheListIsSavedAndLoadedAgainWhenTheServiceRestarts() throws Exception {
        String uri = base + "/track.mp3";
        AudioCacheService cache = bind();
        // The list file is chosen before downloading, so the finished entry is saved to
        // audio_cache.dat, as the SAVED broadcast below confirms.
        cache.selectFile("audio_cache.dat");
        cache.mergeAndDelete("Radio73391_cache.dat");
        cache.download(uri);
        await("DOWNLOADED", null);
        await("SAVED", null);
        String path = cache.getFilePath(uri);

        // a new process: the service and its registered maps are gone
        running.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Cleared so that await("LOADED") can match only what the new service sends.
        broadcasts.clear();
        AudioCacheService restarted = bind();
        restarted.selectFile("audio_cache.dat");
        // The restarted service has loaded the list from disk, which the checks below rely on.
        await("LOADED", null);

        assertTrue(restarted.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(uri).state);
        assertEquals(path, restarted.getFilePath(uri));
        assertTrue(new File(path).exists());
    }

    @Test
    public void failedDownloadIsReportedAsAnError() throws Exception {
        // With the server stopped, the connection to the already-built URL fails.
        server.stop(0);
        String uri = base + "/track.mp3";
        startService(downloadIntent(uri));
        Intent error = await("ERROR", null);

        assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        AudioCacheService cache = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        // A failed download leaves no file at its path.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** The DOWNLOAD intent as the screens build it when the cache service is not bound. */
    private Intent downloadIntent(String uri) {
        // An explicit component intent, so runStartedServices routes it to AudioCacheService.
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", false);
    }

    /** Binds the cache service as the screens' cacheServiceConnection does. */
    private AudioCacheService bind() {
        // Built and created but never given a start command. Its binder's serviceReference yields
        // the live instance the screens would use.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), c);
        ServiceBinder<?> binder = (ServiceBinder<?>) c.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    private void startService(Intent intent) {
        app.startService(intent);
        runStartedServices();
    }

    /** Delivers each started intent to its service, created once and kept, as the system does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Robolectric records startService calls instead of running them. This drains that queue,
        // so services started from within a service are delivered too.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                otherStarts.add(intent);
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = running.get(name);
            try {
                if (c == null) {
                    // The first start builds the service with its intent and calls create. Later
                    // starts of the same class reuse the kept controller.
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, c);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Every delivery uses flags 0 and startId 1.
            c.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the main looper and the started services until the cache service broadcasts. */
    private Intent await(String action, String status) throws InterruptedException {
        // Polls up to 1000 rounds, 10 ms apart (about ten seconds plus work). Each round idles the
        // main looper so posted results and broadcasts go out, then delivers any starts they made.
        // The whole list is searched, so a matching broadcast sent earlier in the same test also
        // satisfies it. A null status matches any STATUS extra.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            for (Intent b : broadcasts) {
                if (b.getAction().equals(P + "AudioCache.broadcast." + action)
                        && (status == null || status.equals(b.getStringExtra(P + "extra.STATUS"))))
                    return b;
            }
            Thread.sleep(10);
        }
        fail("no " + action + " broadcast");
        return null;
    }
}
