/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each step
 * records a PlaylistStatus in a field and in private SharedPreferences. Because of that, the
 * static isExpanding, isLoadingOrExpanding and isSavingOrExpanding checks can read progress from
 * any context without touching the service. A successful load or expand stores its result in the
 * static currentPlaylist, which a later expand builds from and a save writes out. Cancel requests
 * are caught in onStartCommand on the main thread, which sets volatile flags and cancels the
 * active loader or builder while the worker may still be busy.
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

public class Audioplayer_1585756627_56399364e2_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives each service instance and is shared by every request and by other
   * classes through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy read and change these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  /**
   * A CANCEL request sets this and nothing clears it, so it stays true for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1585756627_56399364e2_PlaylistManager() {

    super("Audioplayer_1585756627_56399364e2_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
   * If the extra is absent, onHandleIntent uses one day instead.
   */
  static Intent createLoadIntent(Context context, String filename) {

    Intent intent = new Intent(Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix()
        .concat("action.LOAD"), null,
                               context, Audioplayer_1585756627_56399364e2_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null and leaves the caller's status unchanged when the loader is cancelled or reports
   * failure after open. Returns null with STALE, NOT_FOUND or ERROR_LOADING in the other failure
   * cases.
   */
  private Playlist loadPlaylist(String filename, long cacheLifetimeInMilliseconds) {

    Playlist result = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // The time is taken before opening, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        playlistFile.open(this, filename);
        if (!playlistFile.isCancelled()) {
          if (!playlistFile.hasFailed()) {
            // A negative age means the file's timestamp lies in the future, which also counts as
            // stale. Example: a lifetime of 86,400,000 ms and a file 172,800,000 ms old give STALE
            // and no read.
            long playlistAge = now - playlistFile.timestamp;
            if (cacheLifetimeInMilliseconds > 0) {
              if ((playlistAge < 0)
                  || playlistAge > cacheLifetimeInMilliseconds) {
                setStatus(PlaylistStatus.STALE);
                return result;
              }
            }
            result = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException fex) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return result;
      } catch (IOException ioex) {
        ioex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return result;
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. The stored text must be a PlaylistStatus
   * constant name, as persistStatus writes it, because valueOf throws on any other string.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        "com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(
            sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getActionPrefix() {

    return "com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {

    currentPlaylist = playlist;
  }

  /**
   * A null or empty filename, or a write that throws IOException, ends in ERROR_SAVING and an
   * error broadcast. Success gives SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if ((playlist != null) && (filename != null)) {
      if (!"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
          return;
        }
        try {
          playlistFile.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (IOException ioex) {
          ioex.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes through here, so the field and the copy that readStatus reads stay
   * equal.
   */
  private void setStatus(PlaylistStatus value) {

    status = value;
    persistStatus("STATUS", value);
  }

  private void broadcastPlaylistSaved(String filename) {

    Intent intent = new Intent();
    intent.setAction(
        Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat("broadcast" +
                                                                                       ".PLAYLIST_SAVED"));
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void persistStatus(String key, PlaylistStatus value) {

    SharedPreferences sharedPreferences = getSharedPreferences(
        "com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so callers must set the failure status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent intent = new Intent();
    intent.setAction(
        Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat(
            "broadcast.ERROR"));
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra" +
                        ".STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra" +
                          ".FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra" +
                          ".PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {

    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {

    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A save in progress is left to finish. A pending or running load is marked cancelled, and a
   * pending or running expansion is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {

    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.isPending() || playlistFile.isRunning()) {
          playlistFile.state =
              Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, handling one intent at a time in the order they were started.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    String action, filename;
    if (intent != null) {
      action = intent.getAction();

      if (Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat(
          "action.LOAD").equals(action)) {
        // Set first so readStatus reports LOADING while the file is read. The outcome below
        // replaces it.
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra" +
                                             ".FILENAME");
        long cacheLifetime = intent.getLongExtra("com.ixlerel.dev145147.app653116" +
                                                     ".PlaylistManager.extra" +
                                                     ".MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, cacheLifetime);
        // Checked after loading because onStartCommand may cancel while loadPlaylist runs. A
        // cancel wins over any result.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
        // or still LOADING if the loader was cancelled or failed without throwing.
        if (playlist == null) {
          intent = new Intent();
          intent.setAction(Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat("broadcast" +
                                                                                                          ".PLAYLIST_NOT_LOADED"));
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS",
                          status.name());
          intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra" +
                              ".FILENAME",
                          filename);
          broadcastManager.sendBroadcast(intent);
          return;
        }
        if (playlist != null) {
          intent = new Intent();
          intent.setAction(Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat("broadcast" +
                                                                                                          ".PLAYLIST_LOADED"));
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME",
                          filename);
          intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra" +
                              ".PLAYLIST_ID",
                          playlist.id);
          broadcastManager.sendBroadcast(intent);
        }
      } else if (Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat(
          "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // A local copy keeps the whole expansion working on one playlist even if the static field
        // changes meanwhile.
        Playlist refPlaylist = currentPlaylist;
        if (refPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = refPlaylist.id;
        // Each id names a string array resource. The four arrays give addTracks its files, titles,
        // descriptions and track types.
        int filesResId = intent.getIntExtra("com.ixlerel.dev145147.app653116.PlaylistManager" +
                                                ".extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.ixlerel.dev145147.app653116.PlaylistManager" +
                                                 ".extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.ixlerel.dev145147.app653116" +
                                                       ".PlaylistManager.extra" +
                                                       ".DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.ixlerel.dev145147.app653116" +
                                                     ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                 0);
        filename = intent.getStringExtra("com.ixlerel.dev145147.app653116.PlaylistManager" +
                                             ".extra.FILENAME");
        // Saving needs both a non-empty filename and the flag. A null filename passes the empty
        // check, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename) && (intent.getBooleanExtra(
            "com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false)));
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, refPlaylist.id);
          return;
        } else if (refPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            // The builder keeps the reference playlist's id and name and copies its source,
            // shuffle and repeat modes and class name, so only the tracks differ.
            expander =
                new Playlist.PlaylistBuilder(
                    refPlaylist.id, refPlaylist.name);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.source = refPlaylist.source;
              expander.shuffleMode = refPlaylist.shuffleMode;
              expander.repeatMode = refPlaylist.repeatMode;
              expander.className = refPlaylist.className;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after build because a cancel from the main thread can arrive while tracks are
        // being added.
        if (expander != null) {
          if (expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Called before currentPlaylist is replaced below, and with the expanded playlist.
          AudioService.onPlaylistExpanded(playlist);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          intent = new Intent();
          intent.setAction(
              Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat(
                  "broadcast.PLAYLIST_EXPANDED"));
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra" +
                              ".PLAYLIST_ID",
                          playlist.id);
          broadcastManager.sendBroadcast(intent);
        }
        // Runs after the EXPANDED broadcast and the currentPlaylist update, so listeners learn of
        // the expansion before the save result.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else if (Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat(
          "action.SAVE").equals(action)) {
        // savePlaylist sets SAVING again for a valid filename, or replaces it with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(
            "com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME"));
      } else if (Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat(
          "action.CANCEL").equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while
   * onHandleIntent is still busy. The CANCEL intent still goes to super and later reaches
   * onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      String action = intent.getAction();
      if (Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix().concat(
          "action.CANCEL").equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state =
              Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels any loader or builder still pending or
        // running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
