/*
 * Holds an in-memory audio cache map for the current cache file and hands the slow work to other
 * services: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. It then
 * reacts to the local broadcasts those services send back. Requests arrive either as
 * onStartCommand actions or as AudioCacheApi calls on a bound instance, and each one ends by
 * changing the shared `cache` map and sending LocalBroadcastManager broadcasts. A static registry
 * of maps keyed by file name lets the saver and loader reach the same AudioCacheMap object by
 * name. foregroundCount and pendingDownloads track downloads started here, and the end of the last
 * one saves pending changes and leaves the foreground. lastChangeTime and lastSavedTime decide
 * whether a save is needed, while savingFileName, loadingFileName and pendingFileName track one
 * save and one load at a time.
 */
package com.ixlerel.dev145147.app653116;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Given to every AudioCacheMap this service builds or adopts. It turns the map's delete
     * outcome into a DELETED broadcast, or into an ERROR broadcast whose message names the full
     * path that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String fullPath, boolean result) {
            if (result) {
                broadcastDeleted(key, fullPath);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * The field initializer runs before onCreate, so a map exists from construction on. onCreate
     * replaces it only when it is null or the shared EMPTY map, and it attaches the status
     * listener there.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Set from savingStartTime when a save reports SAVED, never from the time the broadcast
     * arrives.
     */
    private long lastSavedTime;
    /**
     * Wall-clock millis of the last item status change, load or merge, compared against
     * lastSavedTime by hasPendingChanges.
     */
    private long lastChangeTime;
    /**
     * Name of the save currently running, empty when none. Saver broadcasts for any other name are
     * ignored, and startSaving refuses to start a second save under this name.
     */
    private String savingFileName;
    /** When the running save started; a change after it is still pending when SAVED arrives. */
    private long savingStartTime;
    /**
     * Name of the load in flight, empty when none. loadFile won't start another load for the same
     * name while it is set.
     */
    private String loadingFileName;
    /**
     * Cache file that the in-memory `cache` belongs to. Each download is tagged with it, so
     * replies can be matched to this map or routed elsewhere.
     */
    private String currentFileName = "";
    /**
     * A load waiting for the running save. Each saver outcome (SAVED, CANCELLED or ERROR) starts
     * it and clears it.
     */
    private String pendingFileName = "";
    /**
     * Number of started downloads holding the foreground notification. Each end of such a download
     * lowers it, and reaching zero saves and removes the notification.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    /**
     * Built once on first use and reused, so progress updates rewrite the same notification
     * instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs of downloads started or reported as DOWNLOADING. It is reset to null when emptied, and
     * isPendingDownload treats null as holding no entries.
     */
    private Set<String> pendingDownloads;

    /**
     * Every call raises the count and reposts under the same notification id, so several downloads
     * share one foreground notification, and each must later be matched by one decrement.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity passed to every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Optional external listener, null until set. cacheStatusListener calls it after sending the
     * broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to the active map as its status listener. Each item state change is broadcast as
     * STATUS_CHANGE carrying the state's enum name and the key.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Stamping the change time here is what makes hasPendingChanges true after any item
            // state change, so a later saveIfChanged will write the map.
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev145147.app653116.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev145147.app653116.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Static, so it is shared by every instance of the service, and it outlives any one instance.
     * It is created lazily on first registration and stays null until then, which getCacheMap
     * treats as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty key is ignored. A null value removes the entry, so registerCacheMap(name,
     * null) unregisters that name.
     */
    public static void registerCacheMap(String key, AudioCacheMap value) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(key, value);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap result = null;

        if (key != null && key.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(key);
        }

        return result;
    }

    /**
     * Stores a "notfound_"+key flag in this service's private preferences, which
     * mergeAndDeleteFile checks to skip the file later. apply() writes asynchronously, and a null
     * or empty key writes nothing.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under fileName first so AudioCacheSaver can look it up by the name passed
     * in the intent, then starts the saver as a foreground service. A request for the name already
     * being saved is dropped, so repeated save requests during one save start it once. An empty
     * name or null map does nothing.
     */
    private void startSaving(String fileName, AudioCacheMap map)  {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFileName)) {
                final Intent intent = new Intent(this,
                        AudioCacheSaver.class);
                registerCacheMap(fileName, map);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.FILENAME", fileName);
                savingFileName = fileName;
                // This start time, not the time SAVED arrives, becomes lastSavedTime. Example: a
                // save started at 2000, a change at 2100 and SAVED at 2300 leave 2100 > 2000, so
                // the change still counts as pending.
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes fileName the current cache. With no map registered under it, a fresh empty map is
     * registered and a load is started, and the previous map's items are not carried over. With a
     * registered map, listeners are moved onto it, and when loadIfNotFound is true and it differs
     * from the active map, merge is called on it with the active map before it takes over.
     * Example: A holds items, B is registered, and loadIfNotFound=true, so B.merge(A) runs and B
     * becomes `cache`.
     */
    private void switchCacheFile(String fileName, boolean loadIfNotFound) {
        AudioCacheMap registeredCache = getCacheMap(fileName);

        if (registeredCache == null) {
            // no cache in memory yet: register an empty one and load it from file
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cache);
            // Registering before loading means that when LOADED arrives for this name, which is
            // current by then, the loader receiver's switchCacheFile call finds a registered map.
            loadFile(fileName);
        } else {
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = cacheStatusListener;
            if (loadIfNotFound && cache != null && registeredCache != cache) {
                registeredCache.merge(cache);
            }
            cache = registeredCache;
        }

        currentFileName = fileName;
    }

    /**
     * Saves only under the current name, and only when a change is newer than the start of the
     * last completed save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Sent when a download request is met by a file that already exists, with no download started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares wall-clock millis. Example: a change at 1000 and a save started at 1500 that reports
     * SAVED gives false; a further change at 1600 gives true.
     */
    private boolean hasPendingChanges() {
        // Equal timestamps count as saved. Example: a change and a save start both at 3000 give
        // false.
        return lastChangeTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel id matches the channel created in onCreate on Android O
            // and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name, even when that name differs from currentFileName.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * ArraySet keeps one entry per URI, so a second add for the same URI leaves the size
     * unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * An event concerns this service's map when its AUDIO_CACHE_FILENAME equals currentFileName or
     * the active map already holds the URI. DOWNLOADED, CANCELLED and ERROR for a URI counted in
     * the foreground each lower foregroundCount, and the last one saves and drops the
     * notification. PROGRESS only updates the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such events rely on the map already having the
            // URI.
            boolean isCurrentCache = cacheFileName != null
                    && cacheFileName.equals(currentFileName);

            if ("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrentCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH");

                    // Marks the item DOWNLOADING and records it as pending, which also covers
                    // downloads this instance did not start through requestDownload.
                    cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);

                    final Intent statusIntent = new Intent();
                    statusIntent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.DOWNLOADING");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
                    statusIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            }

            if ("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH");

                        // The item is flagged complete before its state becomes DOWNLOADED in the
                        // active map.
                        cache.setItemComplete(fromUri, true);
                        cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", false);
                        // When the downloader echoes the autoplay request, the PendingIntent it
                        // carried is sent. A cancelled PendingIntent is ignored, and the rest of
                        // the handling continues.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be read before the URI is removed from pendingDownloads below,
                        // because isPendingDownload would return false afterwards.
                        boolean countedInForeground = isCurrentCache || isPendingDownload(fromUri);

                        // An emptied set goes back to null, the form isPendingDownload already
                        // handles as empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads are running with foregroundCount 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays. The second lowers
                        // it to 0, so saveIfChanged runs and stopForeground(true) removes the
                        // notification. The clamp keeps an extra end event from pushing the count
                        // below zero.
                        if (countedInForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for any DOWNLOADED tagged with another cache file, even when the branch
                    // above also ran because the active map held the URI. The AudioCacheUpdater
                    // service is started with the original extras plus the file name, key and
                    // path, so it can mark the item downloaded in that file. Its reply comes back
                    // to AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        // set downloaded in non-current cache
                        String toPath = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH");

                        if (cacheFileName != null && cacheFileName.length() > 0
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            final Intent intentSave = new Intent(
                                    "com.ixlerel.dev145147.app653116.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copied first, so the three puts that follow override any
                                // same-named extras.
                                intentSave.putExtras(intent.getExtras());
                            }
                            intentSave.putExtra("com.ixlerel.dev145147.app653116.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            intentSave.putExtra("com.ixlerel.dev145147.app653116.extra.KEY", fromUri);
                            intentSave.putExtra("com.ixlerel.dev145147.app653116.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentSave);
                        }
                    }
                }
            } else if ("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrentCache || cache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev145147.app653116.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev145147.app653116.extra.TOTAL_BYTES", 0);
                    String fileName = null;
                    // The notification text is the last path segment after '/' or, when there is
                    // no '/', after '\'. Example: "/data/cache/a.mp3" gives "a.mp3". A path with
                    // neither separator is shown whole, and a missing path shows an empty text.
                    String path = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH");
                    if (path != null) {
                        fileName = path;
                        int index = fileName.lastIndexOf('/');
                        if (index < 0) index = fileName.lastIndexOf('\\');
                        if (index >= 0) fileName = fileName.substring(index + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName != null ? fileName : "")
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posted under the same id as the foreground notification, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cache.hasItem(fromUri))) {
                    // Same bookkeeping as DOWNLOADED: pending entry removed and count lowered.
                    // This service sends no broadcast of its own here, only the STATUS_CHANGE that
                    // may come through the status listener.
                    cache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean countedInForeground = isCurrentCache || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (countedInForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cache.hasItem(fromUri))) {
                    cache.setItemState(fromUri, CacheItem.CacheState.ERROR);

                    // With a message, an ERROR broadcast names the URI and carries the text.
                    // Without one, the generic broadcastError sends an empty FILE and no message.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.ERROR");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.ixlerel.dev145147.app653116.extra.ERROR_MESSAGE", errorMessage);
                        statusIntent.putExtra("com.ixlerel.dev145147.app653116.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(statusIntent);

                    } else {
                        broadcastError();
                    }

                    boolean countedInForeground = isCurrentCache || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (countedInForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stays null until onCreate, and the null check there keeps the receiver from being registered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Acts only on broadcasts naming savingFileName. Each of the three outcomes clears it and
     * starts a load waiting in pendingFileName, but only SAVED moves lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev145147.app653116.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSavedTime = savingStartTime;

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev145147.app653116.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared before loadFile so that a later save of the same name can start.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        // Cleared here even when loadFile skipped the name because it was already
                        // loading, since loadFile clears it only when it starts a load.
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev145147.app653116.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev145147.app653116.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load told apart by MERGE_AND_DELETE: a normal load of a cache file, and
     * a merge-and-delete load started by mergeAndDeleteFile for a file that is not current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev145147.app653116.extra.MERGE_AND_DELETE", false);
                    // The loaded map of the other file becomes active after merge is called on it
                    // with the current map. It is then re-registered under currentFileName, and
                    // that file is deleted in the background. The name is also marked not found
                    // and dropped from the registry so it won't be merged again.
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // merge and delete non-current cache
                        if (fileName != null && fileName.length() > 0
                                && !fileName.equals(currentFileName)) {
                            AudioCacheMap registeredCache = AudioCacheService.getCacheMap(fileName);
                            if (registeredCache != null) {
                                registeredCache.deleteListener = deleteListener;
                                registeredCache.statusListener = cacheStatusListener;
                                if (registeredCache != cache && cache != null) {
                                    registeredCache.merge(cache);
                                }
                                cache = registeredCache;
                                // Registering under the current name comes before the old name is
                                // removed below, so the merged map stays reachable from the
                                // registry throughout.
                                AudioCacheService.registerCacheMap(currentFileName, cache);

                                // delete non-current cache
                                File file = getFileStreamPath(fileName);
                                String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The outcome of this delete is not acted on, and the cache is
                                    // switched whatever it is.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {

                                        }
                                    });
                                    task.execute(fullPath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                deleted = true;
                            }
                        }

                        // Only after a merge: the change stamp makes the merged map count as
                        // unsaved, and LOADED is broadcast with the merged file's name.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFileName)) {
                        // Normal load of the current file. switchCacheFile picks up the registered
                        // map and, with loadIfNotFound true, calls merge on it with the active map
                        // when the two differ.
                        switchCacheFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev145147.app653116.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is marked so that mergeAndDeleteFile stops
                // requesting it. Otherwise it is reported as an error for the tracked load.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev145147.app653116.extra.MERGE_AND_DELETE", false);
                // An ERROR in merge mode is dropped without marking the name, so a later
                // mergeAndDeleteFile may request it again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService unless the same name is already loading,
     * and records the name in loadingFileName. The outcome returns through
     * AudioCacheLoaderReceiver, and an empty name does nothing.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                final Intent intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Replies to the SET_DOWNLOADED jobs sent for cache files that are not current. SAVED always
     * runs autoplay and broadcasts DOWNLOADED, but it lowers the foreground count only for a
     * pending key. CANCELLED and ERROR touch only pending keys and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev145147.app653116.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    boolean isPendingDownload = false;
                    // isPendingDownload is true only when pendingDownloads is non-null, so the
                    // remove below cannot meet a null set.
                    if (isPendingDownload(key)) {
                        isPendingDownload = true;
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (isPendingDownload) {
                        broadcastDownloaded(key, path);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev145147.app653116.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev145147.app653116.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Null until onCreate, and every broadcast helper and receiver registration goes through it.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, which clients use to call
        // the AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. This one is low importance, with no
        // lights, vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replacing the shared EMPTY map keeps the status listener below from being attached to
        // that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev145147.app653116.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev145147.app653116.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev145147.app653116.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Save tracking is reset when the receiver is registered, so no stale name can
                // match a saver reply.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev145147.app653116.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Load tracking is reset for the same reason, so loadFile is never blocked by a
                // name from before.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev145147.app653116.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev145147.app653116.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev145147.app653116.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no callback reaches `cache` after it is nulled
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFileName was cleared above, so startSaving is not blocked by a matching
        // name. It must come before `cache` is nulled, because startSaving takes the map as its
        // argument.
        saveIfChanged();

        // Detaches listeners from a map that may stay in the static registry, so it no longer
        // calls into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing, while the other actions map onto the AudioCacheApi
        // methods. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given,
        // and with both empty, startSaving and loadFile ignore the request.
        final String action = intent.getAction();

        if (action.equals("com.ixlerel.dev145147.app653116.AudioCache.action.START")) {
            // intentionally empty
        } else if (action.equals("com.ixlerel.dev145147.app653116.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev145147.app653116.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED true, lastChangeTime 500 and lastSavedTime 700 skip
            // the save. With the flag false, the save is always requested.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.ixlerel.dev145147.app653116.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.ixlerel.dev145147.app653116.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev145147.app653116.AudioCache.action.DOWNLOAD")) {
            boolean force = intent.getBooleanExtra("com.ixlerel.dev145147.app653116.extra.OVERWRITE", false);
            boolean playWhenReady = intent.getBooleanExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY_INTENT");
            requestDownload(intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI"),
                    force, playWhenReady, autoPlayIntent);
        } else if (action.equals("com.ixlerel.dev145147.app653116.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        // These delegating setters and getters do nothing, or return empty values, once `cache` is
        // null after onDestroy.
        if (cache != null) {
            cache.setItemState(key, state);
        }
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    @Override
    public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemSizeAndState(key, size, state);
        }
    }

    @Override
    public final void setItemComplete(String key, boolean isComplete) {
        if (cache != null) {
            cache.setItemComplete(key, isComplete);
        }
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final boolean requestDownload(String fromUri, boolean overwrite, boolean playWhenReady, PendingIntent autoplayIntent) {
        // Returns true when the URI is already pending, already cached with an existing file, or a
        // download was started. It returns false for a null or empty URI, no map, or when
        // CacheSettings reports the cache unavailable. A cached entry whose file is missing falls
        // through and is downloaded again.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getItemPath(fromUri);
                final File file = new File(path);
                if (file.exists()) {
                    // already in cache
                    cache.setItemState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            final boolean downloadEnabled = CacheSettings.isCacheAvailable();

            if (downloadEnabled) {
                // Shown only for a download that starts, so each raise of foregroundCount is
                // matched by the end of that download.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);

                // The item is QUEUED first. Then the directory is created if absent, and the path
                // from makeItemPath is stored in the map and read back for TO_PATH.
                cache.setItemState(fromUri, CacheItem.CacheState.QUEUED);

                // check cache path
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String toPath = cache.makeItemPath(fromUri);
                cache.setItemPath(fromUri, toPath);
                final Intent intent = new Intent(this,
                        FileDownloader.class);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH", cache.getItemPath(fromUri));
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", playWhenReady);
                // Tags the download with the cache it belongs to. If the current file changes
                // before it ends, the DOWNLOADED reply is routed to AudioCacheUpdater instead of
                // the active map.
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev145147.app653116.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, whereas broadcastErrorMessage carries both.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev145147.app653116.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev145147.app653116.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request to FileDownloader. When the
     * downloader then reports CANCELLED, FileDownloaderReceiver updates the state and foreground
     * count.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getItemState(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent(
                        "com.ixlerel.dev145147.app653116.FileDownloader.action.CANCEL", null,
                        AudioCacheService.this.getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean download(String fromUri) {
        // A plain request with no overwrite and no autoplay.
        return requestDownload(fromUri, false, false, null);
    }

    @Override
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(key);
        }
        return result;
    }

    @Override
    public final boolean isCached(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(key);
        }
        return result;
    }

    final boolean isPendingDownload(String key) {
        // False for a null set or a null key.
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    @Override
    public final String getFilePath(String key) {
        return cache != null ? cache.getItemPath(key) : "";
    }

    @Override
    public final String getItemName(String key) {
        return cache != null ? cache.getItemName(key) : "";
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        // Returns CacheItem.empty() rather than null when there is no map.
        return CacheItem.empty();
    }

    @Override
    public final boolean deleteCachedFile(String fromUri) {
        boolean result = false;

        final boolean downloadEnabled = CacheSettings.isCacheAvailable();

        if (cache != null && fromUri != null && fromUri.length() > 0
                && downloadEnabled && cache.isCached(fromUri)) {
            String toPath = cache.getItemPath(fromUri);

            if (toPath != null && toPath.length() > 0) {
                final File file = new File(toPath);

                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            // The callback uses whatever map `cache` refers to when the delete
                            // finishes.
                            if (result) {
                                cache.setItemComplete(fromUri, false);
                                cache.setItemState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    task.execute(toPath);
                } else {
                    cache.setItemComplete(fromUri, false);
                    cache.setItemState(fromUri, CacheItem.CacheState.READY);
                }
            }

            result = true;
        }

        return result;
    }

    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0
                && cache != null
                && fileName.equals(currentFileName)) {
            return;
        }

        if (fileName.length() > 0) {
            if (cache != null) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCacheMap(currentFileName, cache);
                    saveFile(currentFileName);
                } else {
                    // Example: currentFileName "" and setCurrentFile("a") merges into a's map. A
                    // later setCurrentFile("b") saves "a" and switches to b without merging.
                    switchCacheFile(fileName, true);
                    return;
                }
            }
            // Also reached when `cache` is null, in which case nothing is registered or saved
            // first.
            switchCacheFile(fileName, false);
        }
    }

    /**
     * Skips a name marked not found in preferences and the current file. Otherwise it starts
     * AudioCacheLoader with MERGE_AND_DELETE, and the LOADED handler then merges that file into
     * the active map and deletes it.
     */
    public final void mergeAndDeleteFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                final Intent intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
