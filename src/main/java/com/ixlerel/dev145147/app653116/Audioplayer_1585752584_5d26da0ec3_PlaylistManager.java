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

/**
 * IntentService that runs LOAD, SAVE and EXPAND requests one at a time on a worker thread and
 * reports results as local broadcasts. Each status change is also written to SharedPreferences, so
 * the static isXxx queries work even when the service is not running.
 */
public class Audioplayer_1585752584_5d26da0ec3_PlaylistManager extends IntentService {

    /**
     * These are not compile-time constants because they call getActionPrefix(), so the declaration
     * order below matters: BROADCAST_PREFIX must be initialised before the broadcast names that
     * use it.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev145147.app653116.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * One day. It applies only when a LOAD intent carries no max-age extra; createLoadIntent
     * always passes 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * The same private preferences file is read by readStatus and written by storeStatus.
     */
    private static final String PREF_FILENAME = "com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared with every caller in the process and outlives any single service
     * instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand (main thread) cancels these while onHandleIntent (worker
     * thread) is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    public Audioplayer_1585752584_5d26da0ec3_PlaylistManager() {
        super("Audioplayer_1585752584_5d26da0ec3_PlaylistManager");
    }

    /**
     * Creates the intent to load a Playlist from file with specified filename.
     * <p />
     * The Playlist will be loaded irrespective of its age.
     *
     * @param context the Context
     * @param filename the filename
     * @return the intent to load specified file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585752584_5d26da0ec3_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the Playlist from specified file, within specified maximum age.
     * <p />
     * The loaded file will be considered "stale" (and will not be loaded) if its age is either in the future or exceeds {@code maxAgeMillisecs} before the current time.
     * <p />
     * No broadcast occurs on completion of this method, whether successful or not - it is expected that the caller will be in a position to do so.
     *
     * @param filename the filename
     * @param maxAgeMillisecs the maximum permissible age of the file, in milliseconds. If non-positive, the loaded file is deemed to be "fresh".
     * @return the loaded Playlist; or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the load duration does not add to the
                // file's age.
                final long currentTimeMillisecs = System.currentTimeMillis();
                // Load the file...
                playlistLoader.open(this, filename);
                // Ignore Playlist if loading was cancelled or failed...
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: now = 1000 and timestamp = 400 give an age of 600. With a max
                    // age of 500 the file is stale; with 0 or less the check is skipped. A
                    // timestamp in the future gives a negative age, which also counts as stale.
                    final long fileAge = currentTimeMillisecs - playlistLoader.timestamp;
                    // Ignore Playlist if it is stale...
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        // A stale file yields null; the caller then broadcasts NOT_LOADED with
                        // this status.
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Otherwise build the Playlist...
                        loadedPlaylist = playlistLoader.read(this);
                        // FRESH is stored before the AudioService is told, so status readers never
                        // see an older value after the callback.
                        updateStatus(PlaylistStatus.FRESH);

                        // Inform the AudioService...
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // On cancel, or on failure without an exception, none of these branches runs and
                // the status keeps the caller's LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the stored status.
     *
     * @param contextWrapper the ContextWrapper (e.g., an Activity)
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        // Stored names must match a PlaylistStatus constant: valueOf throws
        // IllegalArgumentException for a name that is not an enum constant.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the common prefix for all actions and broadcast actions.
     *
     * @return the common prefix for all actions and broadcast actions
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.";
    }

    /**
     * Sets the Playlist currently occupying RAM.
     *
     * @param playlist the Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the Playlist to the specified file.
     *
     * @param playlist the Playlist to save
     * @param filename the destination filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is reported as ERROR_SAVING. The error broadcast then has no
        // filename extra if filename was null.
        if (playlist == null || filename == null || "".equals(filename)) {
            // The status must be set before broadcastError, because the broadcast copies the
            // current status field.
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // Save current Playlist...
                    playlistLoader.write(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the status and stores it.
     *
     * @param newStatus the new status
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The field feeds the broadcasts in this instance. The stored copy feeds readStatus for
        // other components.
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }

    /**
     * Broadcasts (using local broadcasts) that the specified Playlist file has been saved.
     *
     * @param filename the saved Playlist filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the specified status as a preference.
     *
     * @param prefName the preference name
     * @param value the value to save
     */
    private void storeStatus(String prefName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts (using local broadcasts) that an error occurred.
     *
     * @param filename the filename
     * @param playlistId the Playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments are left out, so receivers should test for the extra rather than expect
        // null.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the Playlist that is currently in memory - whether expanded or not.
     *
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether or not this service is in the process of expanding the master playlist.
     *
     * @param contextWrapper Context wrapper from a broadcast receiver or activity
     * @return whether or not this service is in the process of expanding the master playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reflects the last persisted status, not whether the service is alive.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not this service is in the process of loading or expanding the master playlist.
     *
     * @param contextWrapper a Context wrapper from a broadcast receiver or activity
     * @return whether or not this service is in the process of loading or expanding the master playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not this service is in the process of saving or expanding the master playlist.
     *
     * @param contextWrapper the ContextWrapper from a broadcast receiver or activity
     * @return whether or not this service is in the process of saving or expanding the master playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here: every broadcast path uses it, and onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit. An explicit 0 or less disables the age
                // check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Try to load the Playlist.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: even a playlist that loaded is discarded.
                    // A cancelled expander left from an earlier EXPAND in this instance also
                    // counts.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever is current when the request is handled; a null playlist becomes
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Snapshot, so a setCurrentPlaylist call during expansion does not change the
                // master being expanded.
                final Playlist masterPlaylist = currentPlaylist;

                if (masterPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;

                    final String masterId = masterPlaylist.id;

                    // A missing extra gives 0, which is never a valid resource id, and
                    // getStringArray then throws Resources.NotFoundException. Callers must supply
                    // all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename suppresses the save. A null filename with the flag
                    // set still reaches savePlaylist, which rejects it as ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                        return;
                    } else if (masterPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(masterPlaylist.id, masterPlaylist.name);

                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the master's id, name and these
                                // settings; only the tracks come from the resource
                                // arrays.
                                playlistExpander.source = masterPlaylist.source;
                                playlistExpander.shuffleMode = masterPlaylist.shuffleMode;
                                playlistExpander.repeatMode = masterPlaylist.repeatMode;
                                playlistExpander.className = masterPlaylist.className;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This catches a cancel sent through onStartCommand while addTracks or build
                    // was running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Inform the AudioService...
                        AudioService.onPlaylistExpanded(playlist);

                        // Make the new Playlist current...
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested...
                        if (saveAfterExpansion) {
                            // This moves the status on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, masterId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so a request that checks it after this point is treated
                // as cancelled even if no loader or expander exists yet.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including CANCEL, is passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
