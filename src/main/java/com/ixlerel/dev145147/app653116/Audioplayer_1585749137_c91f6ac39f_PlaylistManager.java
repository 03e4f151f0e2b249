/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast and by a status kept in shared preferences.
 * onHandleIntent picks the work from the action string: LOAD reads a file through loadPlaylist
 * with an age check, EXPAND builds a new playlist from currentPlaylist plus tracks from
 * string-array resources and may then save it, and SAVE writes currentPlaylist. Every step goes
 * through setStatus, which updates the volatile field and commits the name to preferences, so the
 * static getStatus and is* helpers can read it from any component. The static currentPlaylist
 * carries state between requests: a successful LOAD or EXPAND replaces it, so EXPAND and SAVE need
 * an earlier load or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the
 * calling thread, where it flags the service and marks the loader and expander.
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

public class Audioplayer_1585749137_c91f6ac39f_PlaylistManager extends IntentService {

    /**
     * The preferences file holds only the status key, written by setStatus and read by the static
     * status helpers.
     */
    private static final String PLAYLIST_PREFERENCE_FILENAME = "com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF = "STATUS";
    /**
     * An action is this prefix followed by an unprefixed name, for example the prefix plus
     * "action.LOAD", and onHandleIntent compares against the same concatenation; extras use the
     * separate, shorter PM_EXTRA_PREFIX, so receivers must build extra keys from that one.
     */
    static final String PM_ACTION_PREFIX = "com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.";
    private static final String PM_ACTION_UNPREFIXED_CANCEL = "action.CANCEL";
    private static final String PM_ACTION_UNPREFIXED_EXPAND = "action.EXPAND";
    private static final String PM_ACTION_UNPREFIXED_LOAD = "action.LOAD";
    private static final String PM_ACTION_UNPREFIXED_SAVE = "action.SAVE";
    private static final String PM_BC_ACTION_PREFIX = "com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.";
    private static final String PM_BC_UNPREFIXED_ACTION_ERROR = "broadcast.ERROR";
    private static final String PM_BC_UNPREFIXED_ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String PM_BC_UNPREFIXED_ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String PM_BC_UNPREFIXED_ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PM_BC_UNPREFIXED_ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String PM_EXTRA_PREFIX = "com.ixlerel.dev145147.app653116.PlaylistManager.";
    private static final String PM_EXTRA_UNPREFIXED_DESCRIPTIONS_RES_ID = "extra.DESCRIPTIONS_RES_ID";
    private static final String PM_EXTRA_UNPREFIXED_FILENAME = "extra.FILENAME";
    private static final String PM_EXTRA_UNPREFIXED_FILES_RES_ID = "extra.FILES_RES_ID";
    private static final String PM_EXTRA_UNPREFIXED_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
    private static final String PM_EXTRA_UNPREFIXED_PLAYLIST_ID = "extra.PLAYLIST_ID";
    private static final String PM_EXTRA_UNPREFIXED_SAVE_AFTER_EXPANDING = "extra.SAVE_AFTER_EXPANDING";
    private static final String PM_EXTRA_UNPREFIXED_STATUS = "extra.STATUS";
    private static final String PM_EXTRA_UNPREFIXED_TITLES_RES_ID = "extra.TITLES_RES_ID";
    private static final String PM_EXTRA_UNPREFIXED_TRACK_TYPES_RES_ID = "extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives a single service instance within the process; EXPAND and SAVE read
     * it, while LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread while onHandleIntent may be running on the worker,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus value so broadcasts can include its name without reading
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are held in fields so that onStartCommand and onDestroy, on the main
     * thread, can cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored name goes through
     * valueOf, which throws if the name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_PREFERENCE_FILENAME, 0);
        if (sharedPreferences == null || (!sharedPreferences.contains(PLAYLIST_STATUS_PREF))) {
            status = defaultStatus;
        } else {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS_PREF, defaultStatus.name()));
        }
        return status;
    }

    /**
     * Explicit intent for this service; a max age of 0 makes the load ignore the playlist's age,
     * overriding the one-day default that onHandleIntent uses when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PM_ACTION_PREFIX + PM_ACTION_UNPREFIXED_LOAD,
                null, context, Audioplayer_1585749137_c91f6ac39f_PlaylistManager.class);
        intent.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_FILENAME, filename);
        intent.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Loads the playlist stored in the given file, unless it is older than maxAgeMillisecs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before opening so a CANCEL arriving during open or read can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.open(this, filename);
                // If open was cancelled or failed, the status stays LOADING and null is returned;
                // onHandleIntent then checks the cancel flags.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: with maxAgeMillisecs at one day (86,400,000) and a timestamp two
                    // days before start, the age is 172,800,000, so the status becomes STALE and
                    // null is returned; a negative age, meaning the timestamp lies after start, is
                    // also stale, and maxAgeMillisecs <= 0 skips the check.
                    long playlistAge = (start - loader.timestamp);
                    if (maxAgeMillisecs > 0 && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return PM_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1585749137_c91f6ac39f_PlaylistManager() {
        super("Audioplayer_1585749137_c91f6ac39f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the writer, so it is left alone; otherwise a pending or
        // running loader or expander is cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param filename If empty/null, an error is broadcast instead of saving.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (nothing loaded yet) or a null or empty name ends here with
        // ERROR_SAVING; the error broadcast carries the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field with a writer also means onDestroy, seeing status SAVING,
        // won't cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PM_BC_ACTION_PREFIX + PM_BC_UNPREFIXED_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((PM_ACTION_PREFIX + PM_ACTION_UNPREFIXED_LOAD).equals(action)) {
            Playlist playlist;
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_FILENAME);
            // Age of playlist data is limited by maxAgeMillisecs. Use a value <= 0 to
            // load the Playlist regardless of its age.
            final long maxAgeMillisecs = intent.getLongExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING through the error broadcast even if a playlist came back; an
                // expander cancelled earlier in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PM_BC_ACTION_PREFIX + PM_BC_UNPREFIXED_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_STATUS, status.name());
                    broadcast.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // Send down the loaded playlist
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PM_BC_ACTION_PREFIX + PM_BC_UNPREFIXED_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_FILENAME, filename);
                        broadcast.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
        } else if ((PM_ACTION_PREFIX + PM_ACTION_UNPREFIXED_EXPAND).equals(action)) {
            // Expand the current playlist with the tracks defined in the given string array resources.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded = null;
            // Taken as a local snapshot so a concurrent setCurrentPlaylist can't change the source
            // during expansion.
            final Playlist source = currentPlaylist;
            if (source != null) {
                final String sourceId = source.id;
                // A missing resource extra falls back to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_TRACK_TYPES_RES_ID, 0);
                final String saveAs = intent.getStringExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_FILENAME);
                // Saving needs the flag set and a name that is not the empty string; a null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before the tracks are added so a CANCEL can reach
                        // it while it builds.
                        expander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descrResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The builder receives only id and name, so these fields are
                            // copied from the source to keep them across expansion.
                            expander.source = source.source;
                            expander.shuffleMode = source.shuffleMode;
                            expander.repeatMode = source.repeatMode;
                            expander.className = source.className;
                            expanded = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // As with loading, cancellation takes precedence over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and the EXPANDED
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PM_BC_ACTION_PREFIX + PM_BC_UNPREFIXED_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first,
                    // then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, saveAs);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else {
                // With no current playlist there is no id to report, so the error broadcast
                // carries only the status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((PM_ACTION_PREFIX + PM_ACTION_UNPREFIXED_SAVE).equals(action)) {
            // savePlaylist sets SAVING again on success, or ERROR_SAVING if there is no current
            // playlist or no name.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_FILENAME));
        } else if ((PM_ACTION_PREFIX + PM_ACTION_UNPREFIXED_CANCEL).equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Playlist status is kept in settings storage, so it will be the same for all components of this
     * application which access the same settings storage.
     */
    private void setStatus(PlaylistStatus value) {
        // The field is set before persisting, so a broadcast sent right after reads the same value
        // that preferences hold.
        status = value;
        saveStatusPref(PLAYLIST_STATUS_PREF, value);
    }

    private void saveStatusPref(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_PREFERENCE_FILENAME, 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so getStatus in another
                // component sees the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PM_BC_ACTION_PREFIX + PM_BC_UNPREFIXED_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PM_EXTRA_PREFIX + PM_EXTRA_UNPREFIXED_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PM_ACTION_PREFIX + PM_ACTION_UNPREFIXED_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation of any loader or expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both helpers read the persisted status, so they reflect the service's state from any
     * component sharing the same preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
