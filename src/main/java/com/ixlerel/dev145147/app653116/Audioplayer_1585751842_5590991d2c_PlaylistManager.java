/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static helpers can read the state from any Context. The
 * playlist in use lives in a static field. A successful load or expansion replaces it just before
 * its broadcast is sent, and an expansion or save reads it. Cancellation arrives on the main
 * thread through onStartCommand. It sets volatile flags and cancels the loader and builder, which
 * the worker thread checks after its long steps.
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

public class Audioplayer_1585751842_5590991d2c_PlaylistManager extends IntentService
{	
	/**
	 * onHandleIntent handles these actions. CANCEL_ACTION is also caught in onStartCommand, so it
	 * takes effect while an earlier intent is still being handled.
	 */
	public static final String LOAD_ACTION = "com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.action.CANCEL";
	
	/**
	 * The broadcast carries STATUS, which holds the status name at send time, and adds FILENAME or
	 * PLAYLIST_ID when the caller knows them.
	 */
	public static final String ERROR_BROADCAST	=	"com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.broadcast.ERROR";

	public static final String PLAYLIST_LOADED_BROADCAST	=	"com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLIST_SAVED_BROADCAST = "com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Parameters
	
	public static final String FILENAME					=	"com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME";
	/**
	 * A long extra for loads. A value of 0 or less turns off the age check in loadPlaylist. When
	 * the extra is absent, DEFAULT_MAX_AGE_MILLISECS applies.
	 */
	public static final String MAX_AGE_MILLISECS		=	"com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * These are resource ids of string arrays used by EXPAND_ACTION. An id that is not supplied is
	 * read as 0.
	 */
	public static final String FILES_RES_ID				=	"com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID			=	"com.ixlerel.dev145147.app653116.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID		=	"com.ixlerel.dev145147.app653116.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID		=	"com.ixlerel.dev145147.app653116.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This boolean is treated as false when FILENAME is the empty string.
	 */
	public static final String SAVE_AFTER_EXPANDING		=	"com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Returned parameters
	public static final String PLAYLIST_ID				=	"com.ixlerel.dev145147.app653116.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS					=	"com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS";
	
	/**
	 * This SharedPreferences file keeps the last status under KEY_STATUS, so static callers can
	 * read it without a service instance.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager";
	
	public static String getActionPrefix() {
		return "com.ixlerel.dev145147.app653116.Audioplayer_1585751842_5590991d2c.PlaylistManager.";
	}

	private static final String KEY_STATUS = "STATUS";
	static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * onStartCommand writes this on the main thread and onHandleIntent reads it on the worker
	 * thread. Being volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;
	/**
	 * This holds the in-memory copy of the persisted status. The broadcast STATUS extras and
	 * onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A load and a save each replace this, so a cancel reaches whichever loader was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1585751842_5590991d2c_PlaylistManager() {
		super("Audioplayer_1585751842_5590991d2c_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the read playlist, or null when the file is stale, missing or unreadable, or when
	 * the loader was cancelled or failed. A cancelled or failed loader leaves the status at
	 * LOADING. Example: with expiration 86400000 and a timestamp 90000000 ms old, age is greater
	 * than expiration, so the status becomes STALE and null is returned. A timestamp in the future
	 * gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long expirationInMillisec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A playlist is built only when the loader is neither cancelled nor failed after
				// load.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (expirationInMillisec > 0 && (age < 0 || age > expirationInMillisec)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the load here, before onHandleIntent checks
					// whether a cancel arrived.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
	 * with an error broadcast. After a successful write the method returns early, so the error
	 * path only runs when a write fails.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the writer in loader lets onStartCommand cancel it. onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();		
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * STATUS comes from the field, so each caller sets the status before calling this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * Returns UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				storedStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return storedStatus;
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * it. A receiver that calls getStoredStatus therefore sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so they work while
	 * the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A maximum age of 0 disables the staleness check, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1585751842_5590991d2c_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is cancelled only when the status is not SAVING. The expander is cancelled
	 * whenever it is running or pending.
	 */
	@Override
	public void onDestroy() {
		// Terminate any running operations
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued. A cancel sets the flags and calls
	 * stopSelf, and the intent still goes to super, which queues it for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * The worker thread handles the queued intents one at a time, in the order they arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				Playlist loadedPlaylist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
 				if (filename != null && !"".equals(filename)) {
 					loadedPlaylist = loadPlaylist(filename, maxAge);
 					// Broadcasts a result only if no cancel arrived, the loader is not cancelled
 					// and no expansion was cancelled. Otherwise it reports CANCELLED_LOADING.
 					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
 						if (loadedPlaylist != null) {
 							sendLoadedBroadcast(filename, loadedPlaylist);
 						} else {
 							// A null playlist with no cancel means the file was stale, missing or
 							// unreadable, or the loader failed. The STATUS extra tells which.
 							sendNotLoadedBroadcast(filename);
 						}
 					} else {
 						setStatus(PlaylistStatus.CANCELLED_LOADING);
 						sendErrorBroadcast(filename, null);
 						return;
 					}
 				} else {
 					// This path is taken for a null or empty filename.
 					setStatus(PlaylistStatus.ERROR_LOADING);
 					sendErrorBroadcast(filename, null);
 				}
			} else if (EXPAND_ACTION.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy of the static field means a replacement made during the
				// expansion does not affect this run.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
                    String currentPlaylistId = playlist.id;
					int filesId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// An empty FILENAME forces save to false. A FILENAME that is absent, and so
					// null, leaves the decision to the SAVE_AFTER_EXPANDING extra.
					boolean save = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					// Check if cancelled before doing extra work
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes id and name. Source, shuffle and repeat modes and
							// class name are copied from the current playlist.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.className = playlist.className;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build is caught here, and the
					// built playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears about the expansion before the broadcast, and
						// sendExpandedBroadcast then makes the result the current playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Notify UI of completion
						if (expandedPlaylist != null) {
							sendExpandedBroadcast(expandedPlaylist);
						}
						if (save) {
							// With save set, the status goes from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING, and a separate saved broadcast follows the
							// expanded one.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// Nothing to do because this is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The playlist becomes current before the broadcast, so a receiver that calls
	 * getCurrentPlaylist gets the new one.
	 */
	private void sendLoadedBroadcast(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT); 
			setCurrentPlaylist(playlist);
			intent.putExtra(FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra(STATUS, status.name());
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
}
