/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll it through the
 * static isSaving, isExpanding and isLoading checks. A successful load or expand stores its result
 * in the static currentPlaylist, which expand and save then read, so a load has to finish before
 * those two can succeed. Results reach listeners as local broadcasts carrying the filename,
 * playlist id or status name.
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

public class Audioplayer_1585756223_5d06a350af_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; updateStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader from the latest loadPlaylist or savePlaylist call; onDestroy and a cancel
	 * intent mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches of
	 * onHandleIntent check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_LOAD = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRS_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.broadcast.ERROR";
	private static final String PREFIX = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlerel.dev145147.app653116.Audioplayer_1585756223_5d06a350af.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	public static String getPrefix() { return PREFIX; }

	public Audioplayer_1585756223_5d06a350af_PlaylistManager() { super("Audioplayer_1585756223_5d06a350af_PlaylistManager"); }

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored text always comes from name()
	 * in persistStatus, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts here because an expansion can end in a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too, so either check reports an expansion in progress.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is left alone so the write in progress is not marked cancelled; the
	 * builder is cancelled in every case.
	 */
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(store != null && (store.isPending() || store.isRunning())) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Load flow: LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
	 * this branch maps the result to a broadcast.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default max age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Blocks on the worker thread until the file has been opened and, if fresh, read.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel marker wins, even when a playlist was read, and the result becomes
				// CANCELLED_LOADING.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The broadcast carries the status loadPlaylist left, e.g. STALE for an old file,
				// or still LOADING when the loader failed without throwing.
				if(playlist == null) {
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoaded);
				}
				else {
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success, so a failed load keeps the
						// previous playlist.
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loaded);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if(oldPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;
				// A missing extra comes in as 0 and is passed on unchecked to getStringArray in
				// expandPlaylist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				if(!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				// Checked before the build, so a cancel that arrived first skips the resource
				// reads entirely.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else {
					newPlaylist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, oldPlaylist);
				}
				// A builder cancelled during the build takes priority over a non-null result.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				else if(newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if(newPlaylist != null) {
						Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(expanded);
					}
					// savePlaylist then overwrites EXPANDED with SAVING and then SAVED or
					// ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every status change goes through here, so the field and the preference stay in step.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, status);
	}

	/**
	 * commit writes synchronously, so another component calling readStatus afterwards sees the new
	 * value; its boolean result is ignored.
	 */
	private void persistStatus(String pref, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * builder while an earlier intent is still being handled; the cancel intent is still queued by
	 * super and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Example with the default one-day limit of 86,400,000 ms: a file stamped two days earlier has
	 * age 172,800,000, which fails the check and gives STALE with a null result; a timestamp in
	 * the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(store != null) try {
			long start = System.currentTimeMillis();
			store.open(this, filename);
			if(!store.isCancelled() && !store.hasFailed()) {
				long age = start - store.timestamp;
				// check if not too old; a max age of 0 or less disables the check
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = store.read(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before the LOADED broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					updateStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch(FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Replaces store with a loader wrapping the playlist; onDestroy will not cancel it while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		if(store == null) return;
		boolean saved = false;
		// The saved flag turns any IOException from write into ERROR_SAVING plus an error
		// broadcast.
		try {
			store.write(this, filename);
			saved = true;
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		if (!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The new list keeps the old id, name, source, shuffle and repeat modes and class
	 * name. Returns null when no Resources are available, which the caller reports as
	 * ERROR_EXPANDING.
	 */
	private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Playlist oldList) {
		Playlist newList = null;
		Resources res = getResources();
		if(res != null) {
			expander = new Playlist.PlaylistBuilder(oldList.id, oldList.name);
			if(expander == null) return null;
			// The four arrays go to addTracks as they are; their lengths are not compared here.
			String[] trackFiles = res.getStringArray(filesResId);
			String[] trackTitles = res.getStringArray(titlesResId);
			String[] trackDescriptions = res.getStringArray(descriptionsResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);
			expander.source = oldList.source;
			expander.shuffleMode = oldList.shuffleMode;
			expander.repeatMode = oldList.repeatMode;
			expander.className = oldList.className;
			newList = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
		}
		return newList;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Receivers tell the failure apart by the status name; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Builds an explicit LOAD intent aimed at this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585756223_5d06a350af_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

}
