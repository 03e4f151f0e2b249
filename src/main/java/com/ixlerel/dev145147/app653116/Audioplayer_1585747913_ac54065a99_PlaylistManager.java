/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one LOAD,
 * EXPAND or SAVE intent at a time. CANCEL is caught in onStartCommand on the main thread, which
 * sets flags that the worker checks between steps. Each step records its PlaylistStatus both in a
 * field and in SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can
 * query progress from any component. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. A LOAD must first fill the static loadedPlaylist before EXPAND or
 * SAVE has anything to work on.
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

public class Audioplayer_1585747913_ac54065a99_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names start with this prefix, which getActionPrefix exposes so
     * receivers can build matching filters.
     */
    private final static String ACTION_PREFIX = "com.ixlerel.dev145147.app653116.Audioplayer_1585747913_ac54065a99.PlaylistManager.";
    private final static String PREFS_NAME = "com.ixlerel.dev145147.app653116.Audioplayer_1585747913_ac54065a99.PlaylistManager";
    /**
     * Holds the enum name() of the current PlaylistStatus, written by saveStatus and parsed back
     * by readStatus.
     */
    private final static String KEY_STATUS = "STATUS";

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras use a shorter prefix than the actions.
    private final static String EXTRA_PREFIX = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private final static String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private final static String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    
    /**
     * Written on the worker thread and read in onDestroy and sendErrorBroadcast, so it is volatile
     * to keep both threads in step with the last setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by
     * the same service instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader currently working, so the main thread can cancel it in onStartCommand or
     * onDestroy while the worker is inside open, read or write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the loaded playlist outlives each short-lived service instance and can be read
     * through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1585747913_ac54065a99_PlaylistManager() {
        super("Audioplayer_1585747913_ac54065a99_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        // Targets this service class directly, so the intent reaches onHandleIntent without intent
        // resolution.
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1585747913_ac54065a99_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        
        // a max age of 0 disables the staleness check
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        
        return i;
    }

    static void setLoadedPlaylist(Playlist playlist ) {
        loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; any stored value came from name(), so
     * valueOf gets back the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand can end with a save on the
     * same worker thread.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, which is the only way a CANCEL
     * can reach work that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                Playlist.PlaylistLoader loader = this.loader;
                if (loader != null) {
                    // The loader is cancelled by setting its state, which loader.isCancelled()
                    // reads back later in onHandleIntent.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                Playlist.PlaylistBuilder expander = this.expander;
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still queued through super, so it also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true from
                // the first moment.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used only when the intent has no max-age extra.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A null or empty filename never creates a loader; the error broadcast then
                // carries ERROR_LOADING and no filename extra when the value is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Work counts as cancelled if any of three sources says so: the CANCEL flag,
                    // the loader's state, or an expander left over from an earlier EXPAND.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // The playlist is null on a stale, missing or unreadable file, and also
                        // when the loader failed or was cancelled without an exception, in which
                        // case the status sent is still LOADING. For example, a file older than
                        // the max age sends PLAYLIST_NOT_LOADED with status STALE.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four array ids must be supplied, because each is passed to
                    // getStringArray whether or not it was set; a missing one falls back to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off. A null filename still allows
                    // shouldSave, and savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    // Cancellation is checked before the expansion starts and again after it,
                    // through the expander's own state.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        expanded = expand(this, playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist before loadedPlaylist
                            // is replaced below.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers see the expanded version.
                                loadedPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // The save runs synchronously on the same worker thread, so the status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(expanded, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    // Expanding needs an earlier successful LOAD; without one, the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment; if it is null, or the
                // filename is null or empty, the result is ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Stores both the field and the preference; commit writes synchronously, so readStatus on
     * another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        } 
    }

    /**
     * Returns a playlist only when the file opened, was neither cancelled nor failed, and was
     * fresh; otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        // A new loader is made for each call and published in the field before open, so a CANCEL
        // arriving during open can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean isFresh = true;
                    long lastPlaylistModTime = loader.timestamp;
                    long age = now - lastPlaylistModTime;
                    // A max age of 0 or less skips the check. With the one-day default of
                    // 86,400,000 ms, a file stamped two days ago has age 172,800,000 and is STALE;
                    // a timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
                        isFresh = false;
                    }
                    if (isFresh) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the same id, name, source, modes and className. Its tracks come
     * only from the four parallel resource arrays, since the original playlist's tracks are not
     * passed to the builder. Returns null if the playlist or resources are null.
     */
    private Playlist expand(Context ctx, Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expanded = null;
        Resources res = ctx.getResources();
        if (playlist != null && res != null) {
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                
                expander.source = playlist.source;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.className = playlist.className;
                expanded = expander
                        .addTracks(files, titles, descriptions, trackTypes)
                        .build();
            }
        }
        return expanded;
    }

    /**
     * Only a write that finishes returns early with SAVED; bad input and IOException both fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while status is SAVING, onDestroy leaves this writer
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_STATUS reports the status set just before the call; the filename and id extras are
     * added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is not cancelled, so a save in progress can
        // finish. Any running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            Playlist.PlaylistLoader loader = this.loader;
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        Playlist.PlaylistBuilder expander = this.expander;
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }    
}
