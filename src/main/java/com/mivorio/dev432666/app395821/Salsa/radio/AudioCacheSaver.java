/*
 * Saves an audio cache map to a file in the background and reports the result as a local broadcast
 * (CANCELLED, SAVED or ERROR) that carries the request's extras. onStartCommand runs on the main
 * thread. On Android O and later it raises a low-importance foreground notification and counts
 * queued requests in pending. onHandleIntent runs each queued request on the IntentService worker
 * thread and drops the notification once pending falls to zero. A CANCEL action trips the current
 * task's cancel handle and stops the service, and that cancel intent is never queued.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

  /**
   * AudioCacheUpdater uses the same notification id and channel id, so both services post under
   * one channel.
   */
  private static int notificationId = R.id.audio_cache_save_notification;
  private static String channelId = "audio_cache";

  private boolean foreground;
  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because the worker thread assigns it while onStartCommand reads and cancels it on the
   * main thread.
   */
  private volatile CancelHandle task;

  /**
   * Counts requests started but not yet finished by onHandleIntent; it is read and written only
   * under synchronized(this), together with foreground.
   */
  private int pending;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Create a notification channel, if we are on Android O
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // NotificationChannel exists only from Android O, and the foreground notification built in
    // onStartCommand is posted to this channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
              new NotificationChannel(
                      channelId,
                      getString(R.string.audio_manager_notification_channel),
                      NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      manager.createNotificationChannel(channel);
    }

  }

  @Override
  public void onDestroy() {
    // Trips the handle of a save still running, so the worker reports CANCELLED when the save
    // returns.
    if( task != null )
    {
      task.cancel();
      task = null;
    }
    if( foreground ) {
      stopForeground(true);
      foreground = false;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    String filePath = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.FILENAME");

    // A null result, or a null or empty path, leads to the ERROR broadcast in the else branch.
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filePath);

    if( cacheMap != null && filePath != null && filePath.length() > 0 ) {
      // A fresh flag per request, so a cancel aimed at an earlier request does not cancel this
      // one.
      task = new CancelFlag();

      // Save the file
      try {
        Intent reply;
        cacheMap.save(this, filePath, task);
        // The save returns normally even when cancelled, so only the flag separates CANCELLED from
        // SAVED.
        if (task.isCancelled()) {
          // Cancel
          reply = new Intent();
          reply.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.CANCELLED");
          reply.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null)
            reply.putExtras(intent.getExtras());
          broadcastManager.sendBroadcast(reply);
        } else {
          reply = new Intent();
          reply.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.SAVED");
          reply.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null)
            reply.putExtras(intent.getExtras());
          broadcastManager.sendBroadcast(reply);
        }
      } catch (IOException error) {
        error.printStackTrace();
        Intent reply = new Intent();
        reply.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if( intent != null )
          reply.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(reply);
      }
    } else {
      Intent reply = new Intent();
      reply.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.broadcast.ERROR");
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      // Extras are copied only when the intent has them.
      if( intent != null && intent.getExtras() != null )
        reply.putExtras(intent.getExtras());
      broadcastManager.sendBroadcast(reply);
    }
    // Leave the foreground after the last queued request; the next start command raises it again.
    synchronized (this) {
      // The && short-circuits, so pending is decremented only while foreground is set. Below
      // Android O foreground is never set, so this step does nothing. For example, two starts make
      // pending 2; the first finished request leaves 1 and the notification stays; the second
      // reaches 0 and stopForeground(true) removes it.
      if( foreground && --pending == 0 ) {
        stopForeground(true);
        foreground = false;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if( intent != null ) {
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
        android.app.Notification notify =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
        synchronized (this) {
          // Incremented under the same lock as the decrement in onHandleIntent, because the two
          // run on different threads.
          pending++;
          foreground = true;
          startForeground(notificationId, notify);
        }
      }

      // Check for special actions
      String action = intent.getAction();
      if( action != null ) {
        // Returns without calling super, so the cancel intent is not queued for onHandleIntent;
        // stopSelf then leads to onDestroy, which cancels the task again if it is still set.
        if (action.equals("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheSaver.action.CANCEL")) {
          if (task != null) {
            task.cancel();
          }
          stopForeground(true);
          foreground = false;
          stopSelf();
          return START_NOT_STICKY;
        }
      }
    }
    // Every other intent goes to IntentService, which queues it for onHandleIntent on the worker
    // thread.
    return super.onStartCommand(intent, flags, startId);
  }

}
