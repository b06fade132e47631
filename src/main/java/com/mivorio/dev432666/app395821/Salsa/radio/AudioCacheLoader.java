/*
 * Runs cache map loads one at a time on the IntentService worker thread, while cancel requests
 * arrive on the main thread. The task field links the two: onHandleIntent publishes a CancelFlag
 * before loading and clears it afterwards, and onStartCommand or onDestroy cancel whatever flag is
 * published at that moment.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one audio cache map file per request on the worker thread, registers the loaded map with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's extras. CANCEL is handled in onStartCommand, so it reaches a running
 * load.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because it is written on the worker thread and read on the main thread.
     */
    private volatile CancelHandle task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        CancelHandle running = task;
        if (running != null)
            running.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked before super queues the intent, because queued intents run only after the
        // current load finishes, too late to stop it.
        if (intent != null && "com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            CancelHandle running = task;
            if (running != null)
                running.cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Load requests carry no action, so a queued CANCEL intent ends here without doing
        // anything.
        if (intent == null || intent.getAction() != null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");
        String replyAction;
        if (filename == null || filename.length() == 0) {
            replyAction = "com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.ERROR";
        } else {
            AudioCacheMap cacheMap = new AudioCacheMap();
            CancelHandle flag = new CancelFlag();
            // Published before load starts, so a cancel arriving during the load sets this flag
            // and load stops reading entries.
            task = flag;
            try {
                cacheMap.load(this, filename, flag);
                // A cancelled load may hold only some entries, so it is not registered.
                if (flag.isCancelled()) {
                    replyAction = "com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, cacheMap);
                    replyAction = "com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                replyAction = "com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                replyAction = "com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheLoader.broadcast.ERROR";
            }
            task = null;
        }
        Intent reply = new Intent(replyAction);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which file the reply is about.
        reply.putExtras(intent);
        broadcastManager.sendBroadcast(reply);
    }
}
