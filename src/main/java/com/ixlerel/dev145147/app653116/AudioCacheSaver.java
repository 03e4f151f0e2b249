/*
 * Saves a registered audio cache map to its file on the service's worker thread, as a foreground
 * service from Android O on, and reports the result by local broadcast. onStartCommand runs on the
 * main thread, so a CANCEL intent cancels the running save at once instead of waiting in the
 * queue; that intent later reaches onHandleIntent, which ignores it. saveTask is what the two
 * threads share.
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

import java.io.IOException;

/**
 * IntentService that saves the AudioCacheMap registered under the FILENAME of its intent to that
 * file, and reports the outcome as a local SAVED, CANCELLED or ERROR broadcast carrying the name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String CHANNEL_ID = "audio_cache";
    private static final String ACTION_CANCEL = "com.ixlerel.dev145147.app653116.AudioCacheSaver.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev145147.app653116.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker sets it and the main thread reads it to cancel; null while no
     * save runs.
     */
    private volatile Cancelable saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel has to exist before startForeground posts to it in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) {
            // A save still running when the service is destroyed is cancelled.
            saveTask.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    /** Started with startForegroundService, so it shows its notification at once; CANCEL stops the save. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Called for every start, CANCEL included, with the same id, so the one
                // notification is replaced rather than added.
                startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build());
            }
            if (ACTION_CANCEL.equals(intent.getAction()) && saveTask != null) {
                saveTask.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR stays when no map is registered under the name or the save throws.
        String result = "ERROR";
        if (map != null) {
            final Cancelable task = new CancelSignal();
            saveTask = task;
            try {
                map.save(this, fileName, task);
                // CANCELLED whenever the flag is set by the time save returns, even if the cancel
                // came after the file was written.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveTask = null;
        }
        // The result word ends the action, so a receiver registers for each outcome by its own
        // action.
        final Intent broadcast = new Intent("com.ixlerel.dev145147.app653116.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
}
