/*
 * Loads an audio cache map for a named file on the IntentService worker thread and reports the
 * result through local broadcasts. Each load request builds an AudioCacheMap and registers it with
 * AudioCacheService on success. It broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, copying
 * the request's extras into the reply. A CANCEL action is handled on arrival in onStartCommand,
 * ahead of queued work, by tripping the current request's signal; onDestroy does the same. The
 * signal field is volatile because the worker thread writes it and the main thread reads it.
 */
package com.ixlerel.dev145147.app653116;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading content in the background thread.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set in onCreate; every reply goes through it, so only receivers registered with
     * LocalBroadcastManager in this process see the results.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile Cancelable cancelSignal;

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
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has done its work in onStartCommand; it is no load request.
        if ("com.ixlerel.dev145147.app653116.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
        // A missing or empty file name gets an ERROR reply carrying the request's extras, and no
        // load is attempted.
        if (fileName == null || fileName.length() <= 0) {
            Intent verifyErrorIntent = new Intent();
            verifyErrorIntent.setAction("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.ERROR");
            verifyErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent == null || intent.getExtras() == null)
                broadcastManager.sendBroadcast(verifyErrorIntent);
            else {
                verifyErrorIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(verifyErrorIntent);
            }
            return;
        }

        // A new signal is created per request, and both onDestroy and the CANCEL action cancel
        // whichever one is current; this request keeps its own after onDestroy clears the field.
        final Cancelable signal = new CancelSignal();
        cancelSignal = signal;

        try {
            // A fresh map per request, sized by the default cache size; it is registered only
            // after load returns uncancelled, so a cancelled or failed load is not registered
            // here.
            AudioCacheMap instance = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            instance.load(this, fileName, signal);

            // Cancellation is detected by checking the signal after load returns rather than
            // through an exception.
            if (signal.isCancelled()) {
                Intent cancelledIntent = new Intent();
                cancelledIntent.setAction("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.CANCELLED");
                cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    cancelledIntent.putExtras(intent.getExtras());
                // Unlike the other replies, CANCELLED also sets the file name extra explicitly.
                cancelledIntent.putExtra("com.ixlerel.dev145147.app653116.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(cancelledIntent);
                return;
            }

            AudioCacheService.registerCacheMap(fileName, instance);

            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                loadedIntent.putExtras(intent.getExtras());
            broadcastManager.sendBroadcast(loadedIntent);
        } catch (FileNotFoundException e) {
            Intent notFoundIntent = new Intent();
            notFoundIntent.setAction("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent == null)
                broadcastManager.sendBroadcast(notFoundIntent);
            else {
                notFoundIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(notFoundIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();

            Intent errorIntent = new Intent();
            errorIntent.setAction("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent == null)
                broadcastManager.sendBroadcast(errorIntent);
            else {
                errorIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(errorIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev145147.app653116.AudioCacheLoader.action.CANCEL")) {
                    // Only the request currently running holds this signal; requests still queued
                    // behind it are not affected by it.
                    if (cancelSignal != null) {
                        cancelSignal.cancel();
                    }

                    // The intent is still handed to super below, so it reaches onHandleIntent,
                    // which skips CANCEL actions.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
