/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks the action. Load goes
 * through loadPlaylist, expand builds a new playlist from string-array resources, and save goes
 * through savePlaylist. The active playlist lives in the static currentPlaylist: a successful load
 * or expand replaces it, and expand and save read it, so they need a prior load or
 * setCurrentPlaylist. Every status change is committed to private SharedPreferences so that
 * readStatus and the is* checks work from any ContextWrapper. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, and the worker checks the resulting flags after loading or
 * building.
 */
package com.ixlerel.dev145147.app653116;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585756013_1bb4ff4883_PlaylistManager extends IntentService {

    /**
     * PACKAGE_NAME also forms the SharedPreferences file name used by readStatus and saveStatus,
     * so changing it makes previously stored status unreadable.
     */
    private static final String PACKAGE_NAME = "com.ixlerel.dev145147.app653116.Audioplayer_1585756013_1bb4ff4883";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    private static final String INTENT_ACTION_PREFIX = ACTION_PREFIX + "action.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";

    /**
     * Extra keys use their own literal prefix rather than ACTION_PREFIX, so senders must use these
     * constants instead of building keys from getActionPrefix().
     */
    public static final String EXTRA_PREFIX = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read only by ACTION_LOAD; when absent it defaults to one day, and 0 or a negative value
     * turns the age check off.
     */
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Resource IDs of the four string arrays that ACTION_EXPAND passes to getStringArray; each
     * defaults to 0 when the extra is absent.
     */
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static so the playlist outlives this instance, which IntentService destroys once its queue
     * is empty; a later expand or save, handled by a new instance, still finds it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by ACTION_CANCEL on the main thread; the worker reads it after a load finishes and
     * before an expand starts building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1585756013_1bb4ff4883_PlaylistManager() {
        super(Audioplayer_1585756013_1bb4ff4883_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns UNKNOWN when no "STATUS" key exists; otherwise the stored name goes through valueOf,
     * which throws IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * MAX_AGE_MILLISECS is set to 0 so the file loads whatever its age, unlike a load intent
     * without the extra, which gets the one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1585756013_1bb4ff4883_PlaylistManager.class
        );
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist is read and records why: STALE, NOT_FOUND or
     * ERROR_LOADING; FRESH is set only after a successful read. If the loader itself reports
     * cancelled or failed, no status is set here, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the file's age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMillis 86,400,000 (one day) and a timestamp 25 hours old give
                    // ageMillis 90,000,000, which is over the limit, so the result is STALE and
                    // the file is not read; a timestamp in the future gives a negative age and is
                    // also STALE.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (IOException e) {
                // A missing file is reported as NOT_FOUND with no stack trace; any other
                // IOException becomes ERROR_LOADING.
                PlaylistStatus status = PlaylistStatus.NOT_FOUND;
                if (e instanceof FileNotFoundException) {
                    status = PlaylistStatus.NOT_FOUND;
                }
                else {
                    e.printStackTrace();
                    status = PlaylistStatus.ERROR_LOADING;
                }
                setStatus(status);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A null playlist, a null or empty filename, and an IOException from write all reach
     * ERROR_SAVING and an ERROR broadcast; only a completed write gives SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing; onDestroy leaves it running while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so callers need only
     * a ContextWrapper, not a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field and the preference are kept in step; commit() writes synchronously, so the status
     * is on disk before the next step runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status name, so receivers can tell, for example,
     * CANCELLED_LOADING from ERROR_SAVING; filename and playlistId are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) intent.putExtra(FILENAME, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses broadcastManager, which is set here; the framework calls onCreate
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left alone so the write can finish; otherwise a pending or
        // running load is marked cancelled. A pending or running expander is cancelled in either
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is committed first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load sends ERROR
                // with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                else if (playlist == null) {
                    // The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (playlist == null) return;

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only by a successful load; on the error and
                // not-loaded paths it stays unchanged.
                currentPlaylist = playlist;
                broadcast.putExtra(FILENAME, filename);
                broadcast.putExtra(PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The source is read once, so a concurrent setCurrentPlaylist does not change
                // which playlist is expanded. With no prior load it is null and the result is
                // ERROR_EXPANDING.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                final String playlistId = sourcePlaylist.id;

                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);

                final String filename = intent.getStringExtra(FILENAME);
                // Auto-save needs SAVE_AFTER_EXPANDING true and a non-empty filename; a null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean autoSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the source's id and name, copies its source, shuffle
                        // mode, repeat mode and className, and then adds tracks from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {

                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.source = sourcePlaylist.source;
                            expander.shuffleMode = sourcePlaylist.shuffleMode;
                            expander.repeatMode = sourcePlaylist.repeatMode;
                            expander.className = sourcePlaylist.className;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand or onDestroy during build is caught here and
                // reported with the source playlist's id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
					// Called with the expanded playlist before currentPlaylist is switched to
					// it.
					AudioService.onPlaylistExpanded(newPlaylist);

                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);

                    // Saving runs in the same worker call, so PLAYLIST_EXPANDED always goes out
                    // before the PLAYLIST_SAVED or ERROR from the save.
                    if (autoSaveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
