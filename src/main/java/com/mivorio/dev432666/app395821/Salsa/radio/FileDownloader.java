/*
 * Downloads run one at a time on the service's worker thread, but CANCEL is handled on the main
 * thread as soon as it arrives, so it can stop a download that is already running. The two threads
 * share the running flag, its URI and cancelTimes. A new request checks cancelTimes when it
 * starts, and the copy loop checks its flag between reads.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request over HTTP on the worker thread: FROM_URI is saved to TO_PATH
 * (through a ".part" file, renamed when complete). It broadcasts DOWNLOADING, PROGRESS (at most
 * twice a second), then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The
 * action CANCEL, handled in onStartCommand, stops the running download of its FROM_URI and any
 * queued one requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /** When each URI was last cancelled, by the cancel request's TIMESTAMP. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Flag and URI of the download now running. They are set at the start of onHandleIntent and
     * cleared in its finally block. They are volatile because onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile CancelHandle task;
    private volatile String taskUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The field is copied to a local first, so the worker clearing it between the check and
        // the call can't cause a NullPointerException.
        CancelHandle running = task;
        if (running != null)
            running.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel acts at once instead of waiting
        // behind the download it targets. The CANCEL intent is still queued afterwards, and
        // onHandleIntent ignores it.
        if (intent != null && "com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP, the cancel counts as made now, so every request for this
                // URI that is already queued gets dropped.
                cancelTimes.put(fromUri, intent.getLongExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TIMESTAMP", System.currentTimeMillis()));
                CancelHandle running = task;
                // Only a running download of the same URI is stopped; a download of another URI
                // keeps going.
                if (running != null && fromUri.equals(taskUri))
                    running.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only plain download requests, which carry no action, get past this check.
        if (intent == null || intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TO_PATH");
        CancelHandle flag = new CancelFlag();
        task = flag;
        taskUri = fromUri;
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        // A request stamped no later than the last cancel of its URI is dropped: with a cancel at
        // 2000, a request at 1500 gives CANCELLED and a request at 2500 downloads. A request
        // without a TIMESTAMP counts as 0, so any recorded cancel of its URI drops it.
        if (cancelTime != null && cancelTime >= intent.getLongExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TIMESTAMP", 0))
            flag.cancel();
        // Data is written to the part file, so an unfinished download never replaces the finished
        // file.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (flag.isCancelled()) {
                broadcast("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200, redirects included, ends in an ERROR broadcast through
            // the catch below.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String t : unacceptable) {
                    // Only the server's type is lowercased, so list entries match as given:
                    // "text/html" rejects "Text/HTML; charset=utf-8".
                    if (type.toLowerCase(Locale.US).startsWith(t))
                        throw new IOException("Unacceptable content type " + type);
                }
            }
            // This is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            broadcast("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.DOWNLOADING", intent);

            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel takes effect once the current
                // read returns, which can take up to the 30 s read timeout.
                while (!flag.isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // Because lastProgress starts at 0, the first chunk always reports. After
                    // that, chunks 300 ms and 650 ms after the first give one report, at 650 ms.
                    if (lastProgress == 0 || now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.TOTAL_BYTES", total);
                        broadcast(progress, intent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel seen after the last read leaves a partial file, which is deleted rather
            // than renamed.
            if (flag.isCancelled()) {
                part.delete();
                broadcast("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            File target = new File(toPath);
            // Any existing file at TO_PATH is removed first. If the rename still fails, the catch
            // reports ERROR and deletes the part file.
            target.delete();
            if (!part.renameTo(target))
                throw new IOException("Unable to write " + toPath);
            broadcast("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // This catches network, HTTP, content-type and file errors alike, including a null or
            // malformed FROM_URI.
            part.delete();
            Intent error = new Intent("com.mivorio.dev432666.app395821.Salsa.radio.FileDownloader.broadcast.ERROR");
            error.putExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.ERROR_MESSAGE", e.toString());
            broadcast(error, intent);
        } finally {
            if (connection != null)
                connection.disconnect();
            // These are cleared on every exit, so a later CANCEL for this URI only records its
            // time.
            task = null;
            taskUri = null;
        }
    }

    private void broadcast(String action, Intent request) {
        broadcast(new Intent(action), request);
    }

    /** Sends the reply with the request's extras added to its own. */
    private void broadcast(Intent reply, Intent request) {
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get FROM_URI, TO_PATH and the other request extras back, which tells them
        // which request a reply belongs to.
        reply.putExtras(request);
        broadcastManager.sendBroadcast(reply);
    }
}
