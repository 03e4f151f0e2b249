/*
 * Shows a playlist of audio tracks and drives a separately running playback service, which it
 * binds in onStart and unbinds in onStop, sending it play, pause, stop, next and previous requests
 * as intents. The playlist is built in memory from resource arrays, or for expandable playlists it
 * is loaded or expanded by a playlist manager service that answers with local broadcasts. Three
 * broadcast receivers, registered in onStart and removed in onStop, keep the controls, seek bar,
 * title and list in step with the service and the manager. Shuffle and repeat choices are stored
 * in shared preferences and read back before the playlist's or the service's own values. Context
 * menu actions set ringtones, notification and alarm sounds through a write-settings then storage
 * permission chain, share tracks, show a track info dialog filled by background metadata tasks,
 * and control cached downloads.
 */
package com.ixlerel.dev145147.app653116;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev145147.app653116.AudioService.PlaybackState;
import com.ixlerel.dev145147.app653116.Playlist.RepeatMode;
import com.ixlerel.dev145147.app653116.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, row-click and row-menu callbacks, so the control buttons and the list
 * adapter all route back into this activity's methods.
 */
public class Audioplayer_1585756627_56399364e2 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.AudioItemClickListener,
        PlaylistAdapter.AudioItemMenuListener {

    /**
     * Ids for the legacy showDialog, removeDialog and onCreateDialog mechanism; onCreateDialog and
     * onPrepareDialog both switch on these two values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand or
     * load from a saved file. It is kept in instance state, and onRestart and onStop only talk to
     * the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh plays track 0 if the service is idle;
     * both places reset it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a non-configuration instance is retained for recreation, and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu, and with it
     * refreshMenuItem, existed. onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; it is saved in instance state
     * so it survives recreation.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;

    private static boolean firstRun = true;
    /**
     * Static, so a single checker instance is shared by every instance of this activity; only
     * isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private Playlist playlist;
    private AudioCacheApi cacheTask;
    /**
     * Background reconciliation of cache records; onStop cancels it so it does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Instance handed over by the binder in onServiceConnected. It stays null until the connection
     * arrives and is cleared in onDestroy, so nearly every control path checks it first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text written to the title view. It goes into instance state, and several paths compare
     * it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex, carries the context menu group (1 ringtone, 2 notification,
     * 3 alarm) and the track position across the permission dialogs and the system settings
     * screen; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start as a translucent white and are replaced by applyColors once the theme or
     * toolbar swatch is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBindPending becomes true as
     * soon as bindService is called. onStart checks both to avoid binding twice, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. Metadata callbacks
     * use it to touch dialogs from whatever thread delivered them.
     */
    private final Handler handler = new Handler();
    int defaultColor = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, either on service connection or in refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Track Info Dialog
    private View trackInfoView;
    /**
     * These track info fields hold the dialog's content outside the dialog, so onSaveInstanceState
     * can store them and onPrepareDialog can refill the view after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when the info dialog is shown until OK or cancel. onCreate uses it to pick a max
     * age of 0 when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched. It is parcelled into instance state so the progress
     * dialog can start a fresh fetch after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Volatile because it is read in isNewHtml while metadata callbacks may run on another thread.
     * A live stream uri equal to this value skips the network metadata fetch.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    private int lastRotation = -1;

    /**
     * Reconciles the cache record of every playlist item with the files on disk and, when the
     * service is connected, with the current playback state. doInBackground reads everything
     * through the activity field, which must be assigned before execute. It returns whether any
     * record changed, so the list redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audioplayer_1585756627_56399364e2 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Both settings are read once per run, so every item is judged against the same
                // values even if they change mid-loop.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoQueueEnabled();
                // This branch also stamps the playback state onto the service's current item. The
                // else branch only checks files.
                if (activity.audioService != null) {
                    // When the service holds a different playlist, isCurrentPlaylist is false,
                    // which also keeps every current-item branch below from firing.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel(true) from onStop ends
                    // the loop between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.complete) {
                                    // A complete entry stays complete only while caching is on and
                                    // its file still exists. Otherwise it is marked incomplete.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemComplete(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are started only when auto-queue is on, and only
                                // for remote, non-live items. PLAYING or STREAMING records that
                                // the service is not actually on are set back to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while it plays,
                            // or PAUSED when paused. A stopped service leaves the record as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // Without a service only file consistency is checked. A complete
                                // record whose file is still usable, or an incomplete record that
                                // is not DOWNLOADED, is skipped by continue before changed is set.
                                if (cacheItem.complete) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached after any of the three corrections above: complete
                                // cleared, complete set, or state reset to NONE.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread and redraws the list only for a run that was not cancelled
            // and reported a change.
            if (!isCancelled()) {
                if (result && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the two result actions that the ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev145147.app653116.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers to the load, expand and save requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the same one as this activity. In that case the service is
                // given the loaded playlist and restarts from position 0.
                boolean fireNewIntent = audioService != null
                        ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
                        : false;
                // The modes are read before the swap and copied onto the loaded playlist, so the
                // stored file cannot override the user's current shuffle and repeat choice.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audioplayer_1585756627_56399364e2_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Synced before refreshList so the current index already points at the
                    // service's track when the adapter draws the rows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded playlist, with the copied modes, back through the
                    // manager.
                    savePlaylist();
                    if (fireNewIntent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist makes the current time blink, as the
                    // Paused broadcast does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // stopped in every case.
                boolean fireNewIntent = audioService != null
                        ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
                        : false;
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audioplayer_1585756627_56399364e2_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (fireNewIntent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws for any other
                // text. Only ERROR_EXPANDING needs handling here, to stop the refresh spinner.
                String statusStr = intent.getStringExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls. Every broadcast is dropped unless the
     * service holds this activity's playlist, so a second player screen does not show another
     * playlist's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev145147.app653116.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateStr = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, because
                // valueOf throws on null or unknown text.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Paused hides the pause button and starts the time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and resets the seek bar and
                    // time to zero before the new track's duration is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // seekBar is looked up again because onStop sets it to null. The title is
                    // cleared unless it already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateSeekBar sets the max from the duration and schedules the one-second
                    // progress updates.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show which track is playing or
                // paused.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev145147.app653116.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Only applied while the seek bar is cached, that is between updateSeekBar and
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev145147.app653116.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev145147.app653116.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked when the
                // service is stopped and the title is showing something other than no-track, so
                // stale text is not shown again.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev145147.app653116.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.ixlerel.dev145147.app653116.broadcast.ERROR".equals(intentAction)) {
                String errorText = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // Service error messages replace the track title; a missing message leaves the
                    // title unchanged.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585756627_56399364e2_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the shared static checker with the "material" key to decide whether the parent screen
     * can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class calls this after its delayed ad setup; the content ad is then loaded into
     * this layout's ad container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * A primaryColor of -1 means no swatch arrived, so the controls keep their background.
     * applyColors still runs, and a textColor of -1 makes it fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

        }

        applyColors(textColor);
    }

    /**
     * Builds the controls and list, restores saved state, then either asks the playlist manager
     * for the playlist or builds it from resources. It finishes by setting the volume stream,
     * loading the ad, reading the rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // update title -------------------------------------------------
        setToolbarTitle(R.string.Audioplayer_1585756627_56399364e2_activity_title);


        // The stub is swapped for the music_controls layout. NO_ID lets the inflated root keep
        // whatever id its own layout gives it; if inflation returns null, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code calls playlistView methods without null
        // checks.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks "not yet resolved". The value is later passed to AppInfo.getAppName for the
        // fallback share text.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        // True when the dialog was showing or a metadata fetch was in progress at save time. It
        // stops a reload from replacing the playlist under the info dialog.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" key as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored text goes straight back into the title view, so the title does not
                // flash the default before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, including recreation from saved state, so the launch request
            // is replayed once the service connects or the list refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // A load or expansion already running in the manager will broadcast its result, so no
        // second request is sent.
        if (!Audioplayer_1585756627_56399364e2_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1585756627_56399364e2_track_types,
                    R.array.Audioplayer_1585756627_56399364e2_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist file is accepted if it is at most one day old. While track
                // info is showing or being fetched, a max age of 0 is sent instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                        ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays. The name and className identify the playlist for isSamePlaylist checks
                // against the service's playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1585756627_56399364e2/playlist_9";
                builder = builder.fromResources(
                        this,
                        R.array.Audioplayer_1585756627_56399364e2_track_files,
                        R.array.Audioplayer_1585756627_56399364e2_track_titles,
                        R.array.Audioplayer_1585756627_56399364e2_track_descriptions,
                        R.array.Audioplayer_1585756627_56399364e2_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Only a fresh start needs to compute these flags here; after recreation they came
            // from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audioplayer_1585756627_56399364e2_track_types,
                        R.array.Audioplayer_1585756627_56399364e2_track_files);
            }
            // While the manager is still expanding, the refresh spinner is shown. If the menu does
            // not exist yet, the start is deferred through startProgressWhenReady.
            if (Audioplayer_1585756627_56399364e2_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Determine initial screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to resolve the foreground color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * RecyclerView item click listener.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row whose adapter position is no longer known, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves the track itself. Otherwise only the
            // local selection moves and the list redraws, and nothing plays.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
            // new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one chain: write settings access first, then
            // storage permission, then setRingtone. The group number travels through both steps as
            // the request code.
            case 1: { // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: { // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: { // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            // Shares the selected row's text as plain text. When that text is empty, a
            // listening_to line with the app name from AppInfo is used.
            case 4: { // Share
                if (shareEnabled) {
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            shareText = getNowPlayingText(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // metadata task.
            case 6: { // Track Info
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        pendingTrackItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Queues a download that starts playback when it finishes. The play intent names the
            // track, the playlist id and the manager prefix, plus a PendingIntent to reload the
            // saved playlist first.
            case 11: { // Download for Background Play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Distinct request codes from RequestCodes.next keep the play and load
                        // PendingIntents apart, since equal intents with equal codes would resolve
                        // to one PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.ixlerel.dev145147.app653116.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1585756627_56399364e2_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlerel.dev145147.app653116.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1585756627_56399364e2_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1585756627_56399364e2_playlist.json");
                        intent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the request goes straight to it;
                            // otherwise the service is started with the DOWNLOAD action and the
                            // same uri, autoplay flag and PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        track.uri, false, true, pendingIntent);
                            } else {
                                Intent startCacheServiceIntent = new Intent(
                                        "com.ixlerel.dev145147.app653116.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                startCacheServiceIntent.putExtra(
                                        "com.ixlerel.dev145147.app653116.extra.FROM_URI",
                                        track.uri);
                                startCacheServiceIntent.putExtra(
                                        "com.ixlerel.dev145147.app653116.extra.AUTOPLAY", true);
                                startCacheServiceIntent.putExtra(
                                        "com.ixlerel.dev145147.app653116.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startCacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without autoplay, again refused for local files and live streams.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    track.uri);
                        } else {
                            Intent startCacheServiceIntent = new Intent(
                                    "com.ixlerel.dev145147.app653116.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            startCacheServiceIntent.putExtra(
                                    "com.ixlerel.dev145147.app653116.extra.FROM_URI",
                                    track.uri);
                            startCacheServiceIntent.putExtra(
                                    "com.ixlerel.dev145147.app653116.extra.AUTOPLAY", false);
                            startService(startCacheServiceIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both groups simply play the chosen row, as a row tap does.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop (groups 16 and 17) reach the service only if it holds this
                // playlist and the position is its current track. Otherwise they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // For the service's current track on this playlist, playback is rewound to 0 and
            // autoplay turned off. The cached size of the row's uri is reset to 0 when the cache
            // service is bound, and the list redraws whenever something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean fireNewIntent = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        fireNewIntent = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        fireNewIntent = true;
                    }
                    if (fireNewIntent) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file of the row directly through the bound cache service, or by
            // starting it with the DELETE action.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(track.uri);
                        } else {
                            Intent startCacheServiceIntent = new Intent(
                                    "com.ixlerel.dev145147.app653116.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            startCacheServiceIntent.putExtra(
                                    "com.ixlerel.dev145147.app653116.extra.FROM_URI",
                                    track.uri);
                            startService(startCacheServiceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to read the playlist file, accepting it only when no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1585756627_56399364e2_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585756627_56399364e2_playlist.json");
        playlistIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Metadata callbacks may run off the main thread, so the task fields are cleared at once and
     * all dialog work is posted to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audioplayer_1585756627_56399364e2.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String sep = System.getProperty("line.separator");
                    StringBuilder buf = null;
                    // Reference comparison with StreamMetadata.empty() marks the no-metadata case,
                    // in which only the item title is shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // A stream song title is appended after a blank line; for example a
                        // station "Radio" playing "Song" gives "Radio", two line separators, then
                        // "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        buf = new StringBuilder();
                        // A nonzero status reads as online. The listener counts and bitrate
                        // follow, one per line, formatted through the string resources.
                        buf.append(getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        buf.append(sep);
                        buf.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        buf.append(sep);
                        buf.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        buf.append(sep);
                        buf.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        buf.append(sep);
                        buf.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = buf != null ? buf.toString() : "";
                    // Artist, album and year are emptied so the dialog hides those sections, and
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audioplayer_1585756627_56399364e2.this.showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are stored whenever the activity leaves the
        // foreground, so refreshList can restore them later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is only written when a fetch is in progress; onCreate treats its
        // presence as a pending track info request.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so recreation can reopen the info
        // at the same place.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on the share item is always shown in the action bar; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh action is wanted, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Stores the scroll position, then rebuilds the playlist from resources through the
            // manager.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();

                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // These two cases do not set handled, so after changing the mode the item also goes to
            // the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, adding the track uri when the item allows
            // it. Without a prepared service, it uses the playlist's current item, and it falls
            // back to a listening_to line with the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemId;
        // Checks the submenu entry matching the current shuffle mode, then the one matching the
        // repeat mode; the variable is reused for the repeat item.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                menuItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Any mode not listed maps to the off entry through the shared default label.
                switch (repeatMode) {
                    case OFF:
                    default: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A ProgressBar set as the action view turns the refresh item into a spinner. Without the item
     * yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes an empty playlist with this screen's name, modes and class as the manager's
     * current one, then asks the manager to expand the resource arrays into it and save the
     * result. PLAYLIST_EXPANDED or ERROR stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1585756627_56399364e2_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1585756627_56399364e2/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audioplayer_1585756627_56399364e2_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585756627_56399364e2_track_files);
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585756627_56399364e2_track_titles);
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585756627_56399364e2_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585756627_56399364e2_track_types);
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585756627_56399364e2_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View viewInput = factory.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = viewInput;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info).setView(viewInput)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // After recreation the dialog may be prepared while showingTrackInfo is false; its
                // content is then left alone.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream info and description each have a heading, a divider
                // line and a text view that are shown or hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                title = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoArtist);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                title = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoAlbum);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                title = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoYear);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                title = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoShoutcast);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                title = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoDescription);
                        title.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog is laid out; before
                            // layout there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless their uri equals lastBadHtml. In
                    // that case the info dialog opens straight away with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            // A null result only closes the progress dialog; a non-null one opens
                            // the info dialog through showTrackInfoDialog.
                            MetadataListener listener = new MetadataListener() {
                                @Override
                                public void metadataLoaded(final StreamMetadata metadata) {
                                    if (metadata != null) {
                                        showTrackInfoDialog(item, metadata);
                                    } else {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Audioplayer_1585756627_56399364e2.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        showTrackInfoDialog(item, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void metadataLoaded(final StreamMetadata metadata) {
                            if (metadata != null) {
                                showTrackInfoDialog(item, metadata);
                            } else {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audioplayer_1585756627_56399364e2.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder; for example folder
                    // "music" and uri "a.mp3" give "music/a.mp3". An empty or missing folder uses
                    // the uri alone.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // After recreation an expandable playlist may still be loading.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audioplayer_1585756627_56399364e2.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything neither a live stream nor an asset is treated as a file or remote
                    // uri and read by the file metadata task.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(item.uri);
                    return;
                }
                // Without a pending item, for example after it was cleared, the progress dialog
                // just closes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audioplayer_1585756627_56399364e2.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's status is read on return: an expanded playlist is
        // expanded again, and a saved one is reloaded if at most a day old.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audioplayer_1585756627_56399364e2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setTrackTitle(String title) {
        // Keeping statusText in step with the view means the saved title matches what is on
        // screen.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button only appears when the service holds this playlist, so another
        // playlist's playback shows play here.
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares playlist identity only, so it is also true while the service is paused or stopped
     * on this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String getNowPlayingText(AudioItem track) {
        // Builds "title (album, artist, year)" from whichever parts are present; for example title
        // "Song", album "LP" and year "1999" give "Song (LP, 1999)". The uri is appended when the
        // item allows sharing it, an untitled item uses its uri alone, and the result is wrapped
        // in the listening_to format.
        String itemName = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemName = title + " (";
                    if (hasAlbum) {
                        itemName += album;
                        if (hasArtist) {
                            itemName += ", " + artist;
                        }
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemName += artist;
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    } else if (hasYear) {
                        itemName += year;
                    }
                    itemName += ")";
                } else {
                    itemName = title;
                }
                if (track.shouldShareUri()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    itemName = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    private void playTrack(final int position) {
        // The selection moves even when no service is connected yet, so the row is highlighted at
        // once.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        // Playback needs both an adapter item at the position and a connected service; otherwise
        // only the selection changed.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar replace the title with the new
            // track's text.
            trackTitleView = null;

            // If the connection is not up, binding again lets onServiceConnected finish the setup;
            // otherwise the seek bar refreshes at once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean isNewHtml(String html) {
        // Null is never new; any other value is new unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private void startBlink() {
        // Stops the blink timer and leaves the current time visible; it does nothing until both
        // the timer and the time view exist.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick taps replace the message instead of queuing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, the playlist, the icon and the preferences; commit writes
        // synchronously so getRepeatMode reads the new value at once.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        Playlist currentPlaylist = null;
        // The activity's playlist is reshuffled every time shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately unless isSameAs reports it matches
                // the activity's playlist, which was just shuffled above.
                boolean needsShuffle = playlist != null ? !currentPlaylist.isSameAs(playlist) : true;
                if (needsShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        // Mode 0 is private, so only this activity reads these values back.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }

    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // With nothing saved, the list scrolls to the first row.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

    }


    private boolean hasTelephony() {
        // A device without a telephony manager counts as having telephony; only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so it is always
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * position is the list position and ringtoneType a RingtoneManager type. External storage must be
     * mounted, and live streams are refused. TYPE_RINGTONE also needs telephony, while
     * notification and alarm sounds do not.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only a phone
                    // ringtone is refused there, with a message.
                    boolean hasTelephony = hasTelephony();
                    if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The ringtone service receives the item, the playlist folder and the
                        // RingtoneManager type, and reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev145147.app653116.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.ixlerel.dev145147.app653116.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used by setRingtone have names; any other value
        // throws IllegalArgumentException.
        int resId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return getString(resId);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindPending) {
                serviceBindPending = true;

                final Intent startIntent = new Intent("com.ixlerel.dev145147.app653116.audio.action.START", null,
                        this,
                        AudioService.class);
                startIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver field doubles as a registered flag: non-null means registered, and onStop
        // sets it back to null after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev145147.app653116.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev145147.app653116.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev145147.app653116.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev145147.app653116.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev145147.app653116.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev145147.app653116.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1585756627_56399364e2_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only once bound or binding avoids unbindService throwing for a connection that
        // was never registered.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time blinks again once the service is connected on the next start.
        startBlink();

        trackTitleView = null;
        // The seek bar reference is dropped, so progressRunnable and the POSITION_CHANGED
        // broadcast stop updating it until updateSeekBar looks it up again.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and the service reference dropped before the base class
        // finishes destruction, so late callbacks find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private SharedPreferences getAppPrefs() {
        // A fixed name, so every screen using this name shares the stored repeat and shuffle
        // modes.
        return getSharedPreferences("com.ixlerel.dev145147.app653116.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // The stored value comes first. Because the loader defaults to OFF, the playlist and
        // service fallbacks are only reached when no preferences object is returned.
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        // With nothing stored, OFF is returned. A stored string that is not a RepeatMode name
        // makes valueOf throw.
        RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name())) : null;
        return repeatMode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        // With nothing stored, SEQUENTIAL is returned; any other stored string must name a
        // ShuffleMode.
        ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name())) : null;
        return shuffleMode;
    }

    private void applyColors(int accentColor) {
        // -1 means no color was given, so the foreground color of the toolbar theme is used. If
        // the theme attribute cannot be resolved, activeColor keeps its previous value.
        if (accentColor == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, res);
                accentColor = ThemeUtils.getForegroundColor(themedContext);
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        // The inactive color starts equal to the active one and is replaced by a dimmed version
        // when the toolbar theme resolves.
        inactiveColor = activeColor;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, res);
            inactiveColor = ThemeUtils.getDimmedColor(themedContext, activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle and repeat start dimmed; updateShuffleIcon and updateRepeatIcon recolor them
            // once the modes are known.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Each tick toggles the current time between visible and invisible. It is started for paused
     * playback and stopped through startBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService; take the instance held by the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A track from the launching intent wins over pendingAutoPlay, and both are
                // cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1585756627_56399364e2_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the flag and the cache task after the connection is lost.
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // Shuffle on keeps the current icon and turns it to the active color; off resets the
            // icon and dims it.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // ONE_TRACK switches to the repeat-one icon. Both ONE_TRACK and ALL_TRACKS end up in
            // the active color, and OFF is dimmed.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar and time once and posts itself again after 1000 ms while the
            // service is still playing, so updates stop when playback pauses or stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only when the service holds this playlist; any other case
            // goes to the reset branch below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced when no view is cached, no text is set, or it still
                    // shows no-track. playTrack clears the cached view to force this.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist;
                        // progress set by code is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter
                                        .format(progress));
                            }
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekListener);
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // disable seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Resets everything to the no-track state and redraws the list so no row shows as
                // playing.
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshList() {
        // May be called before onCreate has found the recycler, for example from an early
        // broadcast; it then does nothing.
        if (playlistView == null) {
            return;
        }

        // The adapter is created once, and later calls only give it the new playlist, so the
        // RecyclerView keeps its adapter.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1585756627_56399364e2);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Each refresh scrolls back to the position stored by saveListPosition.
        restoreListPosition();

        if (playlist != null) {
            // Autoplay is only tried with a connected service; otherwise the pending values wait
            // for onServiceConnected.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isStopped = audioService.isStopped();
                    boolean isPaused = audioService.isPaused();
                    // && binds tighter than ||, so this reads isStopped || (isPaused &&
                    // !isCurrentPlaylist). Auto-play is skipped while the service sits paused on
                    // this same playlist.
                    if (isStopped || isPaused && !isCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!pendingAutoPlay) {
                    // With no autoplay request there is nothing more to do.
                    return;
                } else {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isStopped = audioService.isStopped();
                    boolean isPaused = audioService.isPaused();
                    if (isStopped || isPaused && !isCurrentPlaylist) {
                        playTrack(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the current track position when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service. When the service had a playlist, the current index is
        // mapped across and the playback state copied; in every other case the new playlist simply
        // replaces the service's.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // Compares against the playlist field, which the receivers set to newPlaylist
                // before calling. A different playlist identity in the service returns without any
                // handover.
                if (!oldPlaylist.isSameAs(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the item is searched in the new playlist, first as an item
                    // and then by uri. For example, a service on uri "b" that the new list has at
                    // index 3 gives a current index of 3.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Needs a bound cache service and a non-empty path, which the service maps to a full file
     * location before the existence check.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void savePlaylist() {
        // The manager reads the static current playlist, so it is set before the SAVE request is
        // sent.
        Audioplayer_1585756627_56399364e2_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent("com.ixlerel.dev145147.app653116.Audioplayer_1585756627_56399364e2.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1585756627_56399364e2_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585756627_56399364e2_playlist.json");
        startService(intent);
    }

    /**
     * The first argument is the group number (1 ringtone, 2 notification, 3 alarm), which is
     * reused as the permission request code. The second is the track position, kept in
     * pendingTrackIndex until the result arrives.
     */
    private void applyWithStoragePermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        // Already granted: the action runs at once and the pending values are cleared. Not
        // granted: a rationale dialog is shown first when the system asks for one, and otherwise
        // the request is sent directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audioplayer_1585756627_56399364e2.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audioplayer_1585756627_56399364e2.this.permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining the rationale clears the pending action, so a
                                        // later result cannot apply it.
                                        Audioplayer_1585756627_56399364e2.this.permissionRequestCode = -1;
                                        Audioplayer_1585756627_56399364e2.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1585756627_56399364e2.this.permissionRequestCode = -1;
                                Audioplayer_1585756627_56399364e2.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // The stored group number picks the RingtoneManager type: 1 ringtone, 2 notification,
            // 3 alarm.
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. Its result
     * returns with request code 50 to onActivityResult, which continues with the storage step.
     */
    private void requestWriteSettings(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package part must match the application id, or the settings
                                // screen shows the wrong app.
                                intent.setData(Uri.parse("package:com.ixlerel.dev145147.app653116"));
                                Audioplayer_1585756627_56399364e2.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audioplayer_1585756627_56399364e2.this.permissionRequestCode = -1;
                                Audioplayer_1585756627_56399364e2.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1585756627_56399364e2.this.permissionRequestCode = -1;
                        Audioplayer_1585756627_56399364e2.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClick, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the group numbers used as request codes; a grant runs setRingtone for
        // the stored track.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettings. With the grant in place and an action still
        // pending, the chain continues with the storage permission; otherwise the pending action
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that recreation is for a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
