/*
 * Marks one audio cache entry as downloaded and saves the cache file, working on the IntentService
 * worker thread one intent at a time. A SET_DOWNLOADED intent needs filename, key and path extras.
 * The cache map is loaded from that file, the entry gets its path, complete flag and DOWNLOADED
 * state, and the map is saved back. Each outcome goes out as a local SAVED, CANCELLED or ERROR
 * broadcast that carries the request's extras. onStartCommand runs on the main thread before each
 * intent is queued: on API 26 and newer it moves the service to the foreground, and a CANCEL
 * action cancels the running signal and stops the service.
 */
package com.ixlerel.dev145147.app653116;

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

    /**
     * The same id names the channel created in onCreate and the notification built in
     * onStartCommand, so the two must match.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it around each load and save, while onStartCommand
     * and onDestroy read and cancel it on the main thread.
     */
    private volatile Cancelable currentTask;
    /**
     * Set only just before startForeground, and reset wherever stopForeground is called, so
     * stopForeground runs only after the service was put in the foreground.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts are delivered only to receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the signal lets a load or save that is still running stop early, so it does
        // not finish after the service is gone.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    /**
     * Any failed check, load error or failed save ends in an ERROR broadcast. A cancelled load or
     * save ends in CANCELLED, and a completed save ends in SAVED.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // leaving this block still clears the foreground state below
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            // Only SET_DOWNLOADED does any work; any other action just reaches the foreground
            // cleanup.
            if (ACTION_UPDATER_SET_DOWNLOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // All three extras must be present and non-empty, and the first one missing is
                // enough to send ERROR and stop.
                if (filename == null || filename.length() <= 0) {
                    this.broadcastError(intent);
                    break handling;
                }

                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    this.broadcastError(intent);
                    break handling;
                }

                final String path = intent.getStringExtra(EXTRA_PATH);
                if (path == null || path.length() <= 0) {
                    this.broadcastError(intent);
                    break handling;
                }

                final AudioCacheMap audioCacheMap = new AudioCacheMap();

                //
                // load the existing cache map
                //
                // The worker keeps its own reference, since onDestroy clears the field.
                final Cancelable loadTask = new CancelSignal();
                currentTask = loadTask;
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // or the code will not compile.
                try {
                    audioCacheMap.load(this, filename, loadTask);
                    // A load cancelled through CANCEL is reported and stops here, before any
                    // change is made or saved.
                    if (loadTask.isCancelled()) {
                        broadcastCancelled(intent);
                        currentTask = null;
                        break handling;
                    }
                    currentTask = null;
                } catch (FileNotFoundException e) {
                    // no cache file yet; continue with an empty map
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    currentTask = null;
                    break handling;
                }

                //
                // record the downloaded file's path
                //
                audioCacheMap.setItemPath(key, path);

                //
                // update the cache state
                //
                audioCacheMap.setItemComplete(key, true);
                audioCacheMap.setItemState(key, CacheItem.CacheState.DOWNLOADED);

                //
                // write out the cache map
                //
                if (filename != null && filename.length() > 0) {
                    final Cancelable saveTask = new CancelSignal();
                    currentTask = saveTask;
                    try {
                        audioCacheMap.save(this, filename, saveTask);
                        // A save cancelled through CANCEL reports CANCELLED instead of SAVED.
                        if (saveTask.isCancelled()) {
                            broadcastCancelled(intent);
                            break handling;
                        }
                        currentTask = null;
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            // The extras are copied so receivers can tell which file and key the
                            // result is for.
                            broadcast.putExtras(intent.getExtras());
                        }
                        this.broadcastManager.sendBroadcast(broadcast);
                        break handling;
                    } catch (IOException e) {
                        // A save that throws falls through to the ERROR broadcast below.
                        e.printStackTrace();
                    }
                }

                broadcastError(intent);
            } else if (ACTION_UPDATER_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Runs after every intent, whatever the outcome, so the notification is removed once the
        // work finishes.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every start, CANCEL included, shows the saving notification on API 26 and newer; a
            // CANCEL then drops it at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification saveNotification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                // remember that the service runs in the foreground so it can be stopped later
                foreground = true;
                startForeground(NOTIFICATION_ID, saveNotification);
            }
            final String action = intent.getAction();
            // CANCEL has to be handled here on the main thread. The worker handles only one intent
            // at a time, so it would see CANCEL only after the running save had finished.
            if (action != null && action.equals(AudioCacheUpdater.ACTION_UPDATER_CANCEL)) {
                if (currentTask != null) {
                    currentTask.cancel();
                }
                // CANCEL drops the foreground state and stops the service. onDestroy then cancels
                // the task again and clears the field; the worker keeps its own reference.
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, which also receives CANCEL but does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // updater constants
    private static final String ACTION_UPDATER_SET_DOWNLOADED = "com.ixlerel.dev145147.app653116.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_UPDATER_CANCEL = "com.ixlerel.dev145147.app653116.AudioCacheUpdater.action.CANCEL";

    /**
     * Read in onHandleIntent, where each of the three is required.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev145147.app653116.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixlerel.dev145147.app653116.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev145147.app653116.extra.PATH";

    // updater broadcast constants
    private static final String BROADCAST_SAVED = "com.ixlerel.dev145147.app653116.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.ixlerel.dev145147.app653116.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev145147.app653116.AudioCacheUpdater.broadcast.ERROR";

    // ****************************************
    // broadcast that a cancellation was processed
    // ****************************************

    private void broadcastCancelled(Intent intent) {
        // Sent when a load or save finishes with its signal cancelled.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    // ****************************************
    // broadcast that an error has occured
    // ****************************************

    private void broadcastError(Intent intent) {
        // Sent for a missing extra, for a load failure other than a missing file, and for a failed
        // save.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

}
