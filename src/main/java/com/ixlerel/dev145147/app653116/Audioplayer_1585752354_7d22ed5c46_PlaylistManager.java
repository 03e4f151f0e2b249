/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences. This lets the static getStatus, isLoading, isExpanding
 * and isBusy helpers answer from any ContextWrapper without a service instance. A successful load
 * or expand stores its result in the static currentPlaylist. Expand and save then read that
 * playlist, so they need a prior load, expand or setCurrentPlaylist call. Cancel requests skip the
 * queue: onStartCommand flags the running loader or builder on the main thread, and onHandleIntent
 * checks those flags after the work returns.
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

public class Audioplayer_1585752354_7d22ed5c46_PlaylistManager extends IntentService {

    /**
     * Each ACTION_ and BCAST_ string below begins with this prefix, which getActionPrefix returns
     * to other classes.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the last status under the STATUS key, so the
     * value persists across service instances.
     */
    private static final String PREF_NAME = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.action.EXPAND";

    private static final String BCAST_ERROR = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.broadcast.ERROR";
    private static final String BCAST_PLAYLIST_LOADED = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_SAVED = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev145147.app653116.Audioplayer_1585752354_7d22ed5c46.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the four string arrays that ACTION_EXPAND passes together to
     * PlaylistBuilder.addTracks: media URLs, titles, descriptions and track types.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not an empty string; see the expand branch of onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The worker thread assigns these in onHandleIntent and the main thread reads them in
     * onStartCommand and onDestroy; volatile makes the latest assignment visible there. The loader
     * serves both reading and writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirror of the persisted status; broadcastError and the not-loaded broadcast send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; the load branch checks it after loadPlaylist
     * returns, and the expand branch checks it before building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service and by other classes through
     * getCurrentPlaylist and setCurrentPlaylist, and it outlives the service while the process
     * lives.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1585752354_7d22ed5c46_PlaylistManager() {
        super("Audioplayer_1585752354_7d22ed5c46_PlaylistManager");
    }

    /**
     * Builds a LOAD request for filename with a max age of 0, which turns off the staleness check
     * in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585752354_7d22ed5c46_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so callers see the last status any
     * instance wrote. Returns UNKNOWN when nothing is stored; valueOf throws if the stored string
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs  = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a prior load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it; success ends in SAVED plus a
     * SAVED broadcast. A null playlist, a null or empty name, or an IOException all fall through
     * to ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a CANCEL handled in onStartCommand can also mark this
            // save as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first and then the preference, so the broadcast after each call reports
     * the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before any
     * broadcast that follows.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so a single receiver can tell load, expand and save errors
     * and cancellations apart; the file name and id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as busy in isBusy, so an expand returns true from
     * both.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during SAVING or EXPANDING only; a plain LOADING is not reported as busy.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the first onHandleIntent runs; every broadcast in this class goes through
        // it and stays inside the app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the current job
        // at once instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // tells a running load or save to stop
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING, so teardown
        // leaves a write alone. A builder in either state is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // After LOADING, loadPlaylist may set FRESH, STALE, NOT_FOUND or ERROR_LOADING, and a
            // cancel that was seen turns the status into CANCELLED_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // The cancel check runs before the null check, so a cancelled load reports
                // CANCELLED_LOADING through BCAST_ERROR rather than a NOT_LOADED broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Covers a stale file, a missing file, a read error, or a loader that reported
                // failure. EXTRA_STATUS tells which, except that a reported failure leaves the
                // status at LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BCAST_PLAYLIST_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist. The broadcast itself carries only
                    // the file name and id.
                    currentPlaylist = playlist;
                    doneIntent.putExtra(EXTRA_FILENAME, fileName);
                    doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(doneIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds currentPlaylist with the same id, name, source, shuffle and repeat
                // modes and class name, adding tracks read from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist curPlaylist = currentPlaylist;
                if (curPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = curPlaylist.id;

                // A missing extra yields 0, which getStringArray cannot resolve, so all four ids
                // are required.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null FILENAME passes the empty-string test, so with the flag set, savePlaylist
                // is reached and ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Catches only a cancel that arrived before this point; later ones are seen
                // through builder.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    return;
                } else if (curPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        builder = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.name);
                        if (builder != null) {
                            final String[] mediaUrls = res.getStringArray(filesResId);
                            final String[] mediaTitles = res.getStringArray(titlesResId);
                            final String[] mediaDescriptions = res.getStringArray(descriptionsResId);
                            final String[] mediaTrackTypes = res.getStringArray(trackTypesResId);
                            builder.source = curPlaylist.source;
                            builder.shuffleMode = curPlaylist.shuffleMode;
                            builder.repeatMode = curPlaylist.repeatMode;
                            builder.className = curPlaylist.className;

                            playlist = builder.addTracks(mediaUrls, mediaTitles, mediaDescriptions, mediaTrackTypes)
                                    .build();
                        }
                    }
                }
                // Checked before the null test, so a cancel during building reports
                // CANCELLED_EXPANDING instead of ERROR_EXPANDING.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before it replaces
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                    // Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlist, fileName);
                } else {
                    // Reached when getResources returned null, so no builder was made, or when
                    // build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static currentPlaylist; when none is set, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file to get its timestamp and calls read only if the age check passes, so a stale
     * file is never read. now is taken before open, so time spent opening does not count toward
     * the age. A cancelled or failed open returns null with the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            long now = System.currentTimeMillis();
            loader.open(this, fileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long fileAge = now - loader.timestamp;
                // Example: with the one-day max of 86400000 and a timestamp 90000000 ms before
                // now, the age exceeds the max and the file is STALE. A negative age, meaning a
                // creation time in the future, is also treated as stale.
                if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is notified here, before onHandleIntent checks for
                // cancellation.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file becomes NOT_FOUND without a stack trace; this catch must stay before
            // IOException, its superclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
}
