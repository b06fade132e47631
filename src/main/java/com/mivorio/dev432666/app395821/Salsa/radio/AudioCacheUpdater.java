/*
 * Marks one entry of an audio cache map file as downloaded. It loads the map from the file, sets
 * the entry's stream path, availability and DOWNLOADED state, and saves the map back. The result
 * goes out as a local broadcast (SAVED, CANCELLED or ERROR) that carries the request's extras.
 * IntentService queues the requests and handles them one at a time on its worker thread.
 * onStartCommand, on the main thread, raises a foreground notification on Android O and later and
 * counts requests in pending. The task field holds the cancel handle of whichever load or save is
 * running, so a CANCEL start command can trip it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

  private static int notificationId = R.id.audio_cache_save_notification;
  private static String channelId = "audio_cache";

  private boolean foreground;
  private LocalBroadcastManager broadcastManager;

  /**
   * Holds the load handle during the load and the save handle during the save, so a cancel reaches
   * whichever step is running.
   */
  private volatile CancelHandle task;

  private int pending;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Create a notification channel, if we are on Android O
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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

    // Each path that has already sent its broadcast leaves with break handled, which skips the
    // final broadcastError and goes straight to the pending step.
    handled:
    if( intent != null ) {

      final String action = intent.getAction();

      // Comparing from the literal side means a null action simply fails to match.
      if( "com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
      {
        final String filePath = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.AUDIO_CACHE_FILENAME");

        // A missing or empty file path, key or stream path falls out of these nested checks to the
        // single broadcastError after them.
        if( filePath != null && filePath.length() > 0 ) {

          final String key = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.KEY");

          if( key != null && key.length() > 0) {
            final String streamFilePath = intent.getStringExtra("com.mivorio.dev432666.app395821.Salsa.radio.extra.PATH");

            if( streamFilePath != null && streamFilePath.length() > 0) {
              // Create the cache map, even if we don't have any previously cached items
              AudioCacheMap cacheMap = new AudioCacheMap();

              // Load the existing cache map
              CancelHandle loadTask = new CancelFlag();
              // Published before the load starts, so a cancel arriving during the load reaches
              // this handle.
              task = loadTask;
              try {
                cacheMap.load(this, filePath, loadTask);
                // A cancelled load returns normally; the flag check stops the update and save from
                // running on a partly loaded map.
                if( loadTask.isCancelled() ) {
                  // Loading was cancelled
                  broadcastCancelled(intent);
                  task = null;
                  break handled;
                }
                task = null;

              } catch (FileNotFoundException error) {
                // No cache file yet, continue with the empty map
              } catch (IOException error) {
                error.printStackTrace();
                broadcastError(intent);
                task = null;
                break handled;
              }

              // Update only the required key
              cacheMap.setFilePath(key, streamFilePath);
              cacheMap.setAvailable(key, true);
              cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

              if( filePath != null && filePath.length() > 0) {
                CancelHandle saveTask = new CancelFlag();
                task = saveTask;
                try {
                  cacheMap.save(this, filePath, saveTask);
                  // A cancelled save reports CANCELLED and skips both the SAVED and the ERROR
                  // broadcast.
                  if( saveTask.isCancelled() ) {
                    broadcastCancelled(intent);
                    break handled;
                  }
                  task = null;
                  // Notify that all has completed
                  Intent reply = new Intent();
                  reply.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.broadcast.SAVED");
                  reply.addCategory(Intent.CATEGORY_DEFAULT);
                  if( intent != null )
                    reply.putExtras(intent.getExtras());
                  broadcastManager.sendBroadcast(reply);
                  break handled;

                } catch (IOException error) {
                  // A save failure falls through to the ERROR broadcast below the nested checks.
                  error.printStackTrace();
                }
              }
            }
          }
        }

        // Reached only for missing extras or a failed save; a failed load sends its own ERROR and
        // breaks out first.
        broadcastError(intent);
      }
      else if( "com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }

    // Leave the foreground after the last queued request; the next start command raises it again.
    synchronized (this) {
      // Same rule as the saver: decrement only while foreground, and leave the foreground when the
      // count reaches zero.
      if( foreground && --pending == 0 ) {
        stopForeground(true);
        foreground = false;
      }
    }

  }

  /**
   * Copies the request's extras onto the reply so receivers can tell which request failed; extras
   * are copied only when present.
   */
  private void broadcastError(Intent intent) {
    Intent reply = new Intent();
    reply.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.broadcast.ERROR");
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    if( intent != null && intent.getExtras() != null )
      reply.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(reply);
  }

  /**
   * The reply carries the request's extras, which tell receivers which request was cancelled.
   */
  private void broadcastCancelled(Intent intent) {
    Intent reply = new Intent();
    reply.setAction("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.broadcast.CANCELLED");
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    if( intent != null )
      reply.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(reply);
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
          pending++;
          foreground = true;
          startForeground(notificationId, notify);
        }
      }

      // Check for special actions
      String action = intent.getAction();
      if( action != null ) {
        // Unlike the saver, this path still reaches super, so the CANCEL intent is queued and
        // later passes through onHandleIntent, where it does nothing but the pending step.
        if (action.equals("com.mivorio.dev432666.app395821.Salsa.radio.AudioCacheUpdater.action.CANCEL")) {
          if (task != null) {
            task.cancel();
          }
          stopForeground(true);
          foreground = false;
          stopSelf();
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
