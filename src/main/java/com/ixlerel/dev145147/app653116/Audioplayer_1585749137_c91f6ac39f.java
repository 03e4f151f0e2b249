/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar, and drives playback
 * through a bound AudioService that gets this activity's playlist before playback starts. The
 * playlist is built at once from resource arrays, or, when it is expandable, it is loaded,
 * expanded and saved by a separate playlist manager service. That manager returns the list through
 * a static slot and local broadcasts. Receivers registered in onStart and removed in onStop copy
 * the service's state, position and now-playing text into the seek bar, time labels and play/pause
 * buttons, but only while the service holds this activity's playlist. A context menu offers track
 * info, sharing, cache downloads, and setting a track as a ringtone, notification or alarm sound
 * after a settings and storage permission chain. Shuffle and repeat modes are kept in shared
 * preferences and applied to both the local and the service's playlist.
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

import java.io.File;
import java.io.IOException;

public class Audioplayer_1585749137_c91f6ac39f extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioItemMenuListener {
    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Audio service connection
    private AudioService audioService;
    /**
     * Runs once the AudioService bind completes. It stores the service, redraws the control bar,
     * restarts the blink for a paused track, and then reconciles the two playlists. A non-empty
     * service list that isSamePlaylist with ours replaces ours, so the screen shows the service's
     * current index and state. An empty or missing service list is replaced by ours. A different
     * non-empty service list is left alone. A pending auto-play starts only after this hand-over.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference; if get() yields null, audioService stays null and every later step
            // here checks for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Draws the bar from the service state at connect time, before any playlist hand-over
            // below, comparing the service's list with the activity's current one.
            refreshPlaybackUi();

            // Blink the time while the service is paused
            if (audioService != null && isCurrentTrackPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinkHandler != null) {
                blinkHandler.start();
            }

            // If the service already has a playlist loaded we adopt the playlist
            // from the service.
            if (playlist != null && audioService != null) {
                Playlist copyPlaylist = audioService.getPlaylist();
                // A null or zero-length service list counts as no list, so the else branch hands
                // ours over instead of adopting.
                if (copyPlaylist != null && copyPlaylist.size() != 0) {
                    // Switch the current playlist if they match
                    if (playlist.isSamePlaylist(copyPlaylist)) {
                        playlist = copyPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object so its rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(copyPlaylist);
                        }
                    }
                } else {
                    // Tell the service about the playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Check if we are supposed to start playback of a track.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update repeat and shuffle because we now have an audio service
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared here; audioService is set to null in onDestroy, and
            // onStop releases the binding.
            serviceBound = false;
        }
    };
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack rebinds when
     * it is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Audio cache service connection
    private AudioCacheService audioCacheService;
    /**
     * Fills audioCacheService. The cache sync task and the cache menu actions call that service
     * directly when it is set, and otherwise send intents to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // Set the current cache file
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge and delete any cache merge files
            audioCacheService.mergeAndDeleteFile("Audioplayer_1585749137_c91f6ac39f_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheApi pendingCacheLoad;

    // Cache sync task
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1585749137_c91f6ac39f activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changes = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read caching preferences
                boolean saveCopyOfMp3s = CacheSettings.isCacheEnabled();
                boolean automaticallyQueueNewMp3s = CacheSettings.isAutoQueueEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, current is AudioItem.empty(); the
                    // isCurrentPlaylist guards below also keep every item of ours from being
                    // treated as the current song in that case.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String address = item.uri;
                        boolean isCurrentSong = item.isSameItem(current);

                        // Items with no cache record skip these checks but can still receive a
                        // play state in the current-song step further down.
                        if (activity.audioCacheService.hasItem(address)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(address);
                            // A complete record stays complete only while caching is enabled and
                            // its file still exists. A DOWNLOADED record that is not yet complete
                            // is promoted to complete when the file is there, and reset to NONE
                            // otherwise. Example: turning caching off after a download makes that
                            // item incomplete on the next sync.
                            if (cacheItem.complete) {
                                // Mark as not complete if the cached file is gone
                                if (!(saveCopyOfMp3s && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemComplete(address, false);
                                    changes = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (saveCopyOfMp3s && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemComplete(address, true);
                                } else {
                                    activity.audioCacheService.setItemState(address,
                                            CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }
                            // Queued items are downloaded only when auto-queue is on, and never
                            // for local items or live streams. An item still marked PLAYING or
                            // STREAMING that is not the current song of the service's playlist is
                            // set to STOPPED. A started download is not counted as a change.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (automaticallyQueueNewMp3s && cacheState == CacheItem.CacheState.QUEUED) {
                                // Download queued items that are not live streams
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentSong)) {
                                // No longer playing this item
                                activity.audioCacheService.setItemState(address,
                                        CacheItem.CacheState.STOPPED);
                                changes = true;
                            }
                        }

                        // Update the state of the current song
                        if (isCurrentPlaylist && isCurrentSong) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemState(
                                        address,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(address,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changes = true;
                        }
                    }
                }
                // No audio service
                else {
                    int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            if (activity.audioCacheService.hasItem(address)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(address);
                                // Without a service no play state is touched and only the
                                // completion rules are applied. Records that need no change are
                                // skipped by continue, so they do not set changes.
                                if (cacheItem.complete) {
                                    if (saveCopyOfMp3s && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(address, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveCopyOfMp3s && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(address, true);
                                    } else {
                                        activity.audioCacheService.setItemState(address,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Returned boxed as a Boolean for onPostExecute; false when there is no playlist or no
            // cache service.
            return changes;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The cast depends on doInBackground returning a Boolean. The whole adapter is
            // redrawn, not single rows, because any number of records may have changed. A
            // cancelled task skips the redraw.
            Boolean changes = (Boolean)o;

            // Only refresh the adapter if there were changes made to the lists
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Cancelled and cleared in onStop so a sync cannot outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Toolbar colors
    private int toolbarColor;
    /**
     * Tint for play, pause, skip, the text labels and an indicator whose mode is on. It starts at
     * this fixed value and is replaced by applyThemeColors in onCreate and again when the toolbar
     * colors arrive.
     */
    private int activeTint = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from activeTint by dimming when a toolbar theme exists.
     */
    private int inactiveTint = 0xdfffffff;

    // UI
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The last text put in the title row. It is compared with the no_track string to tell an idle
     * display apart from stream or error text, and it is saved across recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    // App title resource id
    int appNameRes = -1;

    // Track info dialog
    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2). They live in fields and are saved in
     * onSaveInstanceState, so the dialog can be filled again after recreation. trackInfoScrollY is
     * the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched behind the progress dialog (id 3). Non-null means a
     * fetch is in flight. After recreation, onCreate uses that to treat the saved playlist as
     * expired.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task; it is cancelled by the progress dialog's cancel and by onDestroy,
     * and cleared by showTrackInfo.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's uri before fetching; an equal value skips the fetch. volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog should be shown. The OK button and cancel reset it, and it
     * is saved so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;

    // Refresh action
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh entry in the options menu and is set only for expandable
     * playlists; refreshInProgress records a refresh spinner asked for before the menu item
     * existed.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgress;

    // Handler to run timers
    private final Handler handler = new Handler();

    // Handler to blink the time row
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the current time label between visible and invisible, so the time blinks
     * while a track is paused. stopBlinking halts it and leaves the label visible. Ticks do
     * nothing until currentTimeView has been found.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Runnable to update play progress
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time label. It posts itself again one
        // second later only while the service reports playing, so the loop ends on its own after a
        // pause or stop. A position of -1 shows 0:00.
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Context menu groups
    private static final int ITEM_RINGTONE = 1;
    /**
     * Group ids of context menu entries. onContextItemSelected switches on the group id and reads
     * the track index from the item id.
     */
    private static final int ITEM_NOTIFICATION = 2;
    private static final int ITEM_ALARM = 3;
    private static final int ITEM_SHARE = 4;
    private static final int ITEM_TRACK_INFO = 6;
    private static final int ITEM_CACHE_DOWNLOAD = 11;
    private static final int ITEM_CACHE_LATER = 12;
    private static final int ITEM_CACHE_CANCEL = 13;
    private static final int ITEM_CACHE_CLEAR = 19;

    // Enabled context menu and action items
    private boolean ringtoneMenuEnabled = true;
    /**
     * Switches for the context menu entries and the toolbar share action. Each menu entry is
     * checked when the menu is built, and again when it is chosen.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private static boolean enabled = true;
    /**
     * One instance shared by all activities of this class; isParentReachable passes it this
     * activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Shared preferences keys
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Preference keys read and written through getAudioPreferences; the stored values are enum
     * names, and PLAYLIST_MODE holds the shuffle mode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Parameters for setting ringtones
    private static final String AUDIO_ITEM = "com.ixlerel.dev145147.app653116" + ".SetRingtoneService.AUDIO_ITEM";
    /**
     * Extra keys for the SetRingtoneService intent built in startSetRingtone: the AudioItem, the
     * playlist folder and the RingtoneManager type.
     */
    private static final String AUDIO_FOLDER = "com.ixlerel.dev145147.app653116" + ".SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.ixlerel.dev145147.app653116" + ".SetRingtoneService.RINGTONE_TYPE";
    /**
     * 1, 2 and 3 select ringtone, notification and alarm sound, and -1 means no request is
     * pending. Every end of the permission flow resets this and pendingTrackIndex to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    // The audio tracks to play
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. It decides
     * whether the list is loaded from file, saved on stop and refreshed on restart.
     */
    private boolean playlistExpandable;

    // Track to start playback of automatically
    private int pendingAutoPlayTrack = -1;
    /**
     * Asks for track 0 to play once both the list and the service are ready. onCreate sets it
     * false, and it is cleared wherever it is acted on.
     */
    private boolean autoPlayPending;

    // Set while the activity is retained for a configuration change
    private boolean retainingConfig;

    // Display rotation at creation
    private int displayRotation = -1;

    // Current player type
    private PlayerType playerType = PlayerType.STREAM;

    // Result receiver
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Handles AudioService broadcasts from the local broadcast manager. Every event is dropped
     * unless the service holds this activity's playlist, so another player's events never change
     * this screen. STATE_CHANGED drives the buttons, blinking and seek bar and redraws the list.
     * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the title row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events are only of interest when our playlist is the one playing.
            if (!isCurrentTrackPlaying()) {
                return;
            }

            if ("com.ixlerel.dev145147.app653116.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException when it names no PlaybackState, so the sender must use
                // one of the enum names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Our current track is new, set it
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // Remove the progress
                        if (seekBar == null) {
                            // onStop sets seekBar to null, so it is looked up again before the
                            // progress is cleared.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Remove the status text if it's other than No Track because this may
                        // be a stream which provides track info.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // refreshPlaybackUi re-reads duration, position and title, and restarts
                        // the one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // The list is redrawn after every state change so its rows can show the current
                // track's new state. recyclerView is set in onCreate, before onStart registers
                // this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.ixlerel.dev145147.app653116.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ixlerel.dev145147.app653116.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }

            else if ("com.ixlerel.dev145147.app653116.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.NOW_PLAYING_TEXT");

                // If we are not now playing, set the empty track
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // When stopped after a stream, don't display any informational text.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }

            else if ("com.ixlerel.dev145147.app653116.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }

            else if ("com.ixlerel.dev145147.app653116.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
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

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED take the list from the
     * manager's static slot, reapply the resolved shuffle and repeat modes, match it to the
     * service and redraw. NOT_LOADED falls back to an expansion. EXPANDED and an ERROR_EXPANDING
     * error stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes. It is true when a service is bound
                // and either holds no playlist or holds one that isSamePlaylist with the old list.
                // Example: a service playing another activity's list gives false, so that list is
                // not replaced.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        (audioService.getPlaylist() != null &&
                                audioService.getPlaylist().isSamePlaylist(playlist))));

                // Both modes are resolved before the field is replaced, because resolve* can fall
                // back to the playlist's own fields.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist copyPlaylist = Audioplayer_1585749137_c91f6ac39f_PlaylistManager.getCurrentPlaylist();

                if (copyPlaylist != null) {
                    playlist = copyPlaylist;

                    // Update repeat and shuffle settings from the activity.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist field already holds copyPlaylist here, so adoptPlaylist checks
                    // the service's list against the new object.
                    adoptPlaylist(playlist);

                    refreshPlaylistList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // Save the playlist back to the file
                    savePlaylist();

                    // Set the new playlist in the service
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Redraws the bar for the new list and restarts the paused blink, the same
                    // steps onServiceConnected takes.
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isCurrentTrackPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinkHandler != null) {
                        blinkHandler.start();
                    }
                }

            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt by expansion; this also
                // starts the refresh spinner.
                requestPlaylistExpand();

            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        (audioService.getPlaylist() != null &&
                                audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist copyPlaylist = Audioplayer_1585749137_c91f6ac39f_PlaylistManager.getCurrentPlaylist();

                if (copyPlaylist != null) {
                    playlist = copyPlaylist;

                    // Update repeat and shuffle settings from the activity.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike LOADED, this branch neither saves nor redraws the control bar;
                    // requestPlaylistExpand already asks the manager to save after expanding.
                    adoptPlaylist(playlist);

                    refreshPlaylistList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // Set the new playlist in the service if we are playing
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager returned no list, so an expansion result always ends
                // the spinner.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Gives the content view to AndromoActivity.
     */
    @Override
    protected void setContentView() {
        // The layout holds the recycler, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // Set the current playlist track title text
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so later no_track checks and the
        // saved state follow the last text requested.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Set the current track time text
    private void setCurrentTimeText(String time) {
        // Looked up on first use and cached; if the layout has no such view, the call does
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Set the total track time text
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // True if the service is playing our playlist
    private boolean isCurrentTrackPlaying() {
        // True whenever the service holds a playlist that isSamePlaylist with this one, whatever
        // its playback state, so paused and stopped count too. Receivers and buttons use it to
        // decide whether service events and commands concern this screen.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Localized name of a ringtone type
    private String describeRingtoneType(int type) {
        // Maps a RingtoneManager type to its label for toast messages. Any other type throws
        // IllegalArgumentException, so callers pass only the three types used in startSetRingtone.
        String title = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return title;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when the caller says playing
        // and the service holds this playlist. Example: playing=true for another activity's list
        // still shows play.
        boolean showPause = playing && isCurrentTrackPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the control bar from the service. If the service holds this playlist, the seek bar
     * is enabled, its max set to the duration, the title and times filled, the progress loop
     * restarted while playing, and the seek listener installed. Otherwise the bar goes back to an
     * idle no_track state and the list is redrawn. The seek bar is looked up every time because
     * onStop drops the cached one.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isCurrentTrackPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is used only when nothing meaningful is shown yet, so stream
                // or error text set by broadcasts is not overwritten.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                String time;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 instead of the formatted sentinel.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Installed again on each refresh. Only user drags seek, and only while the service
            // still holds this playlist at that moment; the time label follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentTrackPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Idle state: the seek bar is disabled and cleared, play is shown, both times read 0:00,
        // the title shows no_track and blinking stops.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; each control is matched by its view id.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the current playlist to the service and asks it to play the playlist's
            // current index, or index 0 when there is no playlist. With no bound service the tap
            // does nothing.
            if (audioService != null) {
                // Tell the service about the playlist
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist. Otherwise they
            // move the local cursor and redraw the list without starting playback. With no
            // playlist at all they show an error toast.
            if (isCurrentTrackPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentTrackPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each change is confirmed in a toast.
            Playlist.ShuffleMode currentMode = resolveShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = resolveRepeatMode();
            switch (currentMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585749137_c91f6ac39f_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, list and ad, restores saved dialog and refresh state, then picks the
        // playlist source. An expandable list is loaded by the playlist manager, and a fixed one
        // is built from the resource arrays at once. If the manager is already loading or
        // expanding, the list arrives later by broadcast. Service binding and receivers start in
        // onStart, so playback state appears only from then on.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585749137_c91f6ac39f_activity_title);

        final ViewStub infoContainer = (ViewStub)findViewById(R.id.music_controls);
        if (infoContainer != null) {
            infoContainer.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id set in its own layout, and
            // onToolbarSwatchReady later finds the bar by that id.
            infoContainer.setInflatedId(View.NO_ID);

            View inflatedView = infoContainer.inflate();

            if (inflatedView == null) {
                infoContainer.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons need only a click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set the recycler view in the user interface
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without null checks from here on, so the layout must contain the
        // recycler id.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            // Resolved once and used for the app-name fallback in share texts.
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // Restore the saved state
        boolean queryIfExpanding = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata fetch that was in flight when the state was saved makes the saved
            // playlist count as expired below.
            queryIfExpanding = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent for a track to play automatically
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A requested index is kept until both the playlist
            // and the service exist, and is then played by refreshPlaylistList or
            // onServiceConnected.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is still busy with an earlier request, no new request is sent, and this
        // instance waits for the manager's broadcast.
        if (!Audioplayer_1585749137_c91f6ac39f_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1585749137_c91f6ac39f_track_types,
                    R.array.Audioplayer_1585749137_c91f6ac39f_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; expire immediately if track info is being shown
                long freshness = showingTrackInfo || queryIfExpanding ?
                        0L :
                        DateUtils.DAY_IN_MILLIS;
                // freshness is the maximum age of the saved playlist file in milliseconds: one
                // day, the same limit onRestart uses. It is 0 while track info is shown or being
                // fetched, so the saved file counts as expired.
                startPlaylistLoad(freshness);

            } else {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name joins the activity name and a fixed list name, the same name
                // requestPlaylistExpand gives its builder.
                builder.name = "Audioplayer_1585749137_c91f6ac39f" + "/" + "playlist_1";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audioplayer_1585749137_c91f6ac39f_track_files,
                        R.array.Audioplayer_1585749137_c91f6ac39f_track_titles,
                        R.array.Audioplayer_1585749137_c91f6ac39f_track_descriptions,
                        R.array.Audioplayer_1585749137_c91f6ac39f_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.className = getClass().getName();
                // The list is complete here, so it is shown at once; the service receives it when
                // it connects.
                playlist = resourceBuilder.build();

                refreshPlaylistList();
            }
        }
        else {
            // After recreation, playlistExpandable and needRefreshAction come from the saved
            // state, so they are computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1585749137_c91f6ac39f_track_types,
                        R.array.Audioplayer_1585749137_c91f6ac39f_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the service is expanding the list, start an animation
            if (Audioplayer_1585749137_c91f6ac39f_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertising banner
        LinearLayout adHoldingLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adHoldingLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Binds the playlist to the list: the adapter is created once, and afterwards only its
     * playlist is swapped. It then restores the scroll position and starts a pending auto-play if
     * a service is bound. Auto-play starts only when the service is stopped, or paused on another
     * playlist, so a track that is playing is never cut off. The request is cleared either way.
     * Example: AutoPlayTrack 3 while the service plays any list leaves it playing and drops the
     * request.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        // Set the adapter if we need one
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1585749137_c91f6ac39f));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scrolled to position
        restoreListPosition();

        // Start a pending auto-play track
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSamePlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlayList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            }
            // Check if we should auto-play at position 0
            else if (autoPlayPending) {
                boolean isSamePlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlayList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background color from the swatch; the bar keeps its color and only the tints
        // are updated.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout audioControls =(LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    // Tint the controls; -1 uses the toolbar theme's color
    private void applyThemeColors(int fgColor) {
        // For -1 the foreground color of the toolbar theme is used. If the theme attribute
        // resolves to 0, activeTint keeps its previous value. inactiveTint starts equal to
        // activeTint and is dimmed only when a toolbar theme exists.
        if (fgColor == -1) {
            int currentToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (currentToolbarTheme != 0) {
                activeTint = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, currentToolbarTheme));
            }
        } else {
            activeTint = fgColor;
        }

        inactiveTint = activeTint;
        int currentToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentToolbarTheme != 0) {
            inactiveTint = ThemeUtils.getDimmedColor(
                    ThemeUtils.createThemedContext(this, currentToolbarTheme),
                    activeTint);
        }

        // Set the controls
        ImageView control = (ImageView)findViewById(R.id.play);
        // Play, pause, prev, next and the three text labels use activeTint. Shuffle and repeat get
        // inactiveTint here, and the update*Indicator methods recolor them when a mode is on.
        if (control != null) {
            control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Text color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        control = (ImageView)findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * First step of the sound-setting chain when system settings are not writable. It stores the
     * request and the track, then asks the user. OK opens the system write-settings screen with
     * request code 50, and onActivityResult handles the return. Cancel, back or any other button
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user allow modifying system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // specifically.
                                intent.setData(Uri.parse("package:com.ixlerel.dev145147.app653116"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // The chain goes on only if the setting is now actually granted and a request is still
            // pending; otherwise it is dropped. The result code is ignored because
            // canWriteSettings is checked directly.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the chain. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog when
     * the system asks for one, or else requests the permission directly; either way the answer
     * reaches onRequestPermissionsResult under the same code. With the permission already granted,
     * it sets the sound at once and clears the pending request.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Check for the storage permission - needed to write files
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Show a rationale if the user denied the request earlier
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored permissionRequestCode is used as the request
                                        // code, so onRequestPermissionsResult can map it back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1585749137_c91f6ac39f.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {

            // Storage permission has already been granted. Start setting the ringtone.
            switch (requestCode) {
                // The permission is already granted. Codes 1, 2 and 3 set the ringtone,
                // notification sound and alarm sound, and the track index is passed on.
                case 1: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks SetRingtoneService to set the track at the index as the given sound type
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order, and each failure shows a toast and returns: no mounted external
        // storage, no playlist, an invalid index or null item, a live stream, or a ringtone
        // request on a device without telephony. Notification and alarm sounds are allowed without
        // telephony.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist folder and the type; SetRingtoneReceiver is
        // registered for its result and error actions.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(AUDIO_ITEM, item);
        intent.putExtra(AUDIO_FOLDER, playlist.folder);
        intent.putExtra(RINGTONE_TYPE, ringtoneType);
        startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first result goes on, using the pendingTrackIndex stored when the request
        // began; a denial or an empty result does nothing. The pending request is cleared for
        // every code, including those passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // An invalid index builds no menu. A null item at a valid index gets a generic header and
        // no track-info entry. The ringtone entry also needs telephony, so it is left out on
        // devices that cannot make calls.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(ITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index and goes to the base class.
        if (itemId != -1) {
            // The group id identifies the action
            switch (item.getGroupId()) {
                case ITEM_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Only the progress dialog is shown here; onPrepareDialog for id 3
                            // then starts the metadata fetch for gettingTrackInfoItem.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case ITEM_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // With settings already writable the chain skips to the storage check;
                        // otherwise it starts with the write-settings prompt.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }

                case ITEM_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }

                case ITEM_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }

                case ITEM_SHARE: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // describeItem supplies the share text; the app-name fallback is
                                // used only if that text is empty.
                                String track = describeItem(audioItem);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, track);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case ITEM_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Download, then play. The PLAY intent for AudioService carries the
                            // track index, playlist id, the manager's action prefix, the title,
                            // and a PendingIntent that loads the saved playlist file. It is
                            // wrapped in its own PendingIntent and handed to the cache service.
                            // Each PendingIntent gets a fresh RequestCodes.next() code, because
                            // the system treats PendingIntents that differ only in extras as the
                            // same one.
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist localPlaylistCopy = playlist;
                            String trackTitle = audioItem.title;

                            // Plays the track once the download has finished
                            Intent playIntent = new Intent(
                                    "com.ixlerel.dev145147.app653116.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                            if (localPlaylistCopy != null) {
                                playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_ID",
                                        localPlaylistCopy.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1585749137_c91f6ac39f_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TITLE", trackTitle);
                            }

                            // Loads the playlist before playback
                            Intent serviceIntent = Audioplayer_1585749137_c91f6ac39f_PlaylistManager.createLoadIntent(
                                    this, "Audioplayer_1585749137_c91f6ac39f_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, autoPlayRequestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service gets the request directly. Otherwise the
                                // same request is sent as a DOWNLOAD intent, with the uri, the
                                // autoplay flag and the PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.ixlerel.dev145147.app653116.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case ITEM_CACHE_LATER: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Queues a plain download with autoplay off, directly or by intent,
                            // only for remote items that are not live streams.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ixlerel.dev145147.app653116.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                case ITEM_CACHE_CANCEL: {
                    // Cancelling needs the bound cache service; without one this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Play the track
                case 14:
                case 15: {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause the current track
                case 16: {
                    // Pause and stop act only when the chosen row is the current index of this
                    // playlist in the service, so a menu on any other row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Stop the current track
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Rewind the track and reset its cached size
                case 18: {
                    // Rewinds when the row is the current track of this playlist in the service.
                    // With a bound cache service it also sets the item's cached size to 0,
                    // whichever row it is. The list is redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case ITEM_CACHE_CLEAR: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ixlerel.dev145147.app653116.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard inside it skipped the action.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh entry stays only for expandable playlists. A refresh started before the menu
        // existed, flagged by refreshInProgress, shows its spinner now that refreshMenuItem is
        // known.
        MenuInflater extMenuInflater = getMenuInflater();
        extMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(extMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adHoldingLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adHoldingLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels the metadata fetch and drops the service reference; the binding itself was
        // already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Return true if the item was handled here, otherwise return the result from the base class.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so refreshPlaylistList can return to it when
                // the expanded list arrives.
                saveListPosition();
                requestPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                itemSelected = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;
            }

            case R.id.share: {
                // The text comes from a prepared service: listening_to with the now-playing title,
                // unless that title is empty or no_track, then a space and the item's uri when
                // shouldShareUri allows. Without a prepared service, the playlist's current item
                // is described instead. An empty result falls back to the app name. Example: title
                // Song and a shareable uri u give the listening_to text for Song, a space, then u.
                String track = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = describeItem(playlist.getCurrentItem());
                }

                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(sendIntent);
                itemSelected = true;
                break;
            }

            // The shuffle entries leave itemSelected false, so after the mode change the item is
            // also passed to the base class.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemSelected = true;
                break;
            }

            default:
                break;
        }

        if (!itemSelected) {
            return super.onOptionsItemSelected(item);
        }

        return itemSelected;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        // Id 2 is the track info dialog; it is inflated here and filled in onPrepareDialog. Id 3
        // is an indeterminate progress dialog shown while metadata loads. Cancelling it while a
        // task runs cancels the task and removes the dialog, so it is created afresh next time.
        switch (id) {
            case 2: { // track info
                LayoutInflater i = LayoutInflater.from(this);
                trackInfoView = i.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: { // metadata progress
                ProgressDialog p = new ProgressDialog(this);
                d = p;
                p.setMessage(
                        getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                d = super.onCreateDialog(id);
                break;
            }
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        // For id 2 this runs each time the dialog is shown, and only when showingTrackInfo is set
        // and the view exists. The title falls back to track_has_no_title. Artist, album, year,
        // shoutcast and description each show their heading, line and text only when non-empty,
        // and hide all three otherwise.
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2: {
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv;
                View heading;
                View line;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // description text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Starts the metadata fetch for gettingTrackInfoItem each time the progress dialog
                // is shown. With no item, the removal is posted, so it happens after this prepare
                // call returns.
                final AudioItem item = gettingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not fetched again; the dialog
                    // shows the item's own title and description with empty metadata.
                    if (!isDifferentFromLastBad(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        gettingTrackInfoItem = item;
                        StreamMetadataTask task =
                                new StreamMetadataTask(new MetadataListener() {
                                    @Override
                                    public void metadataLoaded(StreamMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }

                } else {
                    gettingTrackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void metadataLoaded(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Check for a local file
                    if (!item.isAsset()) {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);

                    } else {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // After recreation an expandable playlist may still be loading.
                            String assetPath = playlist != null ? playlist.folder : null;
                            // Example: folder music and uri a.mp3 open music/a.mp3; a null or
                            // empty folder opens the uri as given.
                            if (assetPath != null && !"".equals(assetPath)) {
                                fileName = assetPath + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Completion callback for every metadata task. It clears the in-flight fields, then, on the
     * handler's thread, removes the progress dialog, builds the dialog text and shows dialog 2.
     * Artist, album and year are always blanked here, so only the title, shoutcast and description
     * sections can appear.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                String shoutcastText;

                // No metadata gives just the item title and an empty shoutcast section. With
                // metadata, a non-empty song title is added after a blank line, and five status
                // lines follow. Example: item Radio and song Tune give Radio, an empty line, then
                // Tune.
                if (metadata == null || metadata == StreamMetadata.empty()) {
                    trackInfoTitle = item.title;
                    shoutcastText = "";

                } else {
                    String newLine = System.getProperty("line.separator");

                    trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                            item.title + newLine + newLine + metadata.getSongTitle() :
                            item.title;
                    // A status of 0 reads as offline and any other value as online.
                    shoutcastText = getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                }

                trackInfoShoutcast = shoutcastText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The description comes from the item, so it shows even when no metadata was
                // loaded; the scroll offset resets to the top for each new item.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isDifferentFromLastBad(item.uri);
            }
        });
    }

    // Returns true if the html is not null and differs from the last bad HTML
    boolean isDifferentFromLastBad(String html) {
        // Returns false for null, so a null uri is never fetched and gets empty metadata instead.
        return html != null && !html.equals(lastBadHtml);
    }

    // True if the cached file with the given name exists
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service turns the name into a path, and that file's existence is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Aligns a newly loaded playlist with the one playing in the service and hands it over
    private void adoptPlaylist(Playlist copyPlaylist) {
        if (audioService == null || copyPlaylist == null) {
            return;
        }
        Playlist serializedList = audioService.getPlaylist();
        // With no service playlist the new list is handed over as it is. If the service holds
        // exactly this list, nothing is matched again. If it holds a different playlist, the
        // method returns and the service keeps its own.
        if (serializedList != null) {
            Playlist.checkState();
            if (!serializedList.isSameAs(playlist)) {
                if (!serializedList.isSamePlaylist(copyPlaylist)) {
                    return;
                }
                // Find the playing track in the new playlist
                int index = serializedList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(
                        serializedList.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem serializedItem = audioService.getCurrentItem();
                    if (serializedItem != null) {
                        index = copyPlaylist.indexOf(serializedItem);
                        // If that didn't work, try again with the location
                        if (index == -1) {
                            index = copyPlaylist.indexOf(serializedItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index that is still -1 or out of range leaves the new list's current index
                // unchanged.
                if (copyPlaylist.isValidIndex(index)) {
                    copyPlaylist.setCurrentIndex(index);
                }
            }

            // Take over the current player state
            copyPlaylist.playerState = audioService.getState();
        }
        // Reached whenever the service had no list or the lists matched, so the service continues
        // from the new list object.
        audioService.setPlaylist(copyPlaylist);
        audioService.resumePosition = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate, including LastBad7Html.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Dialog info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is written only while the dialog is shown; otherwise the
                // key is omitted and onCreate restores 0.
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

        // Refresh action state
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored whenever the screen leaves the front, and
        // refreshPlaylistList restores it.
        saveListPosition();

        // Clear the retained settings flag
        retainingConfig = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the podcast preferences each time
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding prevents a second bind while one is in flight. It is cleared only in
            // onStop, which unbinds.
            serviceBinding = true;

            // With BIND_AUTO_CREATE the bind creates the service if needed; onServiceConnected
            // then syncs the UI and the playlist.
            Intent intent = new Intent("com.ixlerel.dev145147.app653116.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and sets the field back to null, so repeated start and stop pairs never register
            // twice.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev145147.app653116.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev145147.app653116.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev145147.app653116.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev145147.app653116.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev145147.app653116.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev145147.app653116.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the UI
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Order on stop: save the playlist, cancel the cache sync, unbind, unregister the
        // receivers, stop the blinking, then drop cached views.
        super.onStop();

        // Save the playlist to file if it's expandable and not being saved or expanded
        if (playlistExpandable && !Audioplayer_1585749137_c91f6ac39f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling stops the sync loop between items, and onCancelled runs instead of
            // onPostExecute, so no redraw follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in flight; clearing both flags lets the next
            // onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        stopBlinking();

        // Dropped so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained for a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other index is played, replacing whatever the service
        // was playing.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor first. Then, if the adapter has an item at the index and a service is
     * bound, it hands the playlist to the service and sends PLAY with the index. Without a service
     * only the cursor moves. If serviceBound is false while audioService is still set, the same
     * PLAY intent is used to bind again, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Tell the service about the playlist
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", index);

            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Try binding again if we aren't bound
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The SAVE request carries only the file name. The list reaches the manager through
     * setCurrentPlaylist, which therefore has to be called before the service is started.
     */
    private void savePlaylist() {
        // Request a save of the playlist
        Intent intent = new Intent(
                "com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1585749137_c91f6ac39f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585749137_c91f6ac39f_playlist.json");
        Audioplayer_1585749137_c91f6ac39f_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(intent);
    }

    /**
     * cacheDuration is sent as the saved file's maximum age in milliseconds. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long cacheDuration) {
        Intent intent = new Intent(
                "com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1585749137_c91f6ac39f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585749137_c91f6ac39f_playlist.json");
        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheDuration);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built with only name, source, modes and class name, along with
     * the resource array ids to expand it from. The manager is asked to save the result to the
     * playlist file and answers with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void requestPlaylistExpand() {
        // Expand the list using the playlist manager
        Intent intent = new Intent(
                "com.ixlerel.dev145147.app653116.Audioplayer_1585749137_c91f6ac39f.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audioplayer_1585749137_c91f6ac39f_PlaylistManager.class);

        // Store the playlist in static memory in the service
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1585749137_c91f6ac39f" + "/" + "playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.className = getClass().getName();
        Audioplayer_1585749137_c91f6ac39f_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585749137_c91f6ac39f_track_files);
        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585749137_c91f6ac39f_track_titles);
        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585749137_c91f6ac39f_track_descriptions);
        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585749137_c91f6ac39f_track_types);

        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585749137_c91f6ac39f_playlist.json");
        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or in onStop.
        startRefreshAnimation();
    }

    private void restoreListPosition() {
        // getPreferences(0) is this activity's private preference file; with no saved value the
        // list scrolls to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, returned when no row is fully visible, is stored as 0. When a playlist exists,
            // its player state name and current index are saved beside the position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this call
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Once the menu item is known, a ProgressBar replaces its icon and refreshInProgress is
     * cleared. Before the menu exists, the flag is set instead, so onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    private void stopBlinking() {
        // Acts only once currentTimeView is known, and then forces the label visible, since the
        // timer may have left it hidden.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Device is capable of making phone calls
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
        // reports none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Permission is granted on install below SDK 23
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlerel.dev145147.app653116.AudioActivity", 0);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    // Read the last saved setting
    private Playlist.RepeatMode readSavedRepeatMode() {
        // A missing value reads as OFF, and a stored string that is not a RepeatMode name makes
        // valueOf throw; null is returned only when no preferences object is available.
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
                null;
    }

    // Read the last saved setting
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // A missing value reads as SEQUENTIAL; the same valueOf and null rules as
        // readSavedRepeatMode apply.
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    // Get the shuffle mode from the most reliable source.
    private Playlist.ShuffleMode resolveShuffleMode() {
        // Sources in order: the saved preference, the local playlist, the service, then
        // SEQUENTIAL. The preference read already supplies a default, so the later sources apply
        // only when preferences are unavailable.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Get the repeat mode from the most reliable source.
    private Playlist.RepeatMode resolveRepeatMode() {
        // Same order as resolveShuffleMode, ending in OFF.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update local copy
        if (playlist != null) {
            // The local list is reshuffled every time shuffle is chosen. Choosing sequential only
            // changes the mode, and the list plays in its own order again.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        // The service's list gets the mode too. It is shuffled only for SHUFFLE, and only when
        // there is no local list or hasSameOrder reports a different order. A service list that
        // already matches the freshly shuffled local order is left as it is.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    (
                            playlist == null ||
                                    !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Store the last user selected value to shared preferences
        SharedPreferences prefs = getAudioPreferences();
        // The choice is stored so resolveShuffleMode returns it on later starts; commit writes
        // synchronously.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, the service is told through setRepeatMode rather than by editing its
        // list. The local playlist, the indicator and the stored preference are updated too.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Store the last user selected value to shared preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Update the shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle icon in inactiveTint. SHUFFLE keeps the current icon and
        // switches to activeTint. The default branch sets its own tint and returns early.
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            int color = inactiveTint;
            switch (mode) {
                case SEQUENTIAL: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    color = activeTint;
                    break;
                }

                default: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the resolved mode each time the menu opens; any
        // repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                int itemResId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int itemResId;
                switch (mode) {
                    case ONE_TRACK: {
                        itemResId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemResId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemResId = R.id.repeat_mode_off;
                    }
                }
                MenuItem item = submenu.findItem(itemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Update the repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in inactiveTint, ONE_TRACK shows the repeat-one icon in
        // activeTint, and ALL_TRACKS shows the plain icon and ends in activeTint.
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            int color = inactiveTint;
            switch (mode) {
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh an expandable playlist
        if (playlistExpandable) {
            AdHelper.onRestart();

            // An expanded list is expanded again on restart. A saved list is reloaded only when
            // its file is older than a day. Any other status leaves the
            // list as it is.
            PlaylistStatus status = Audioplayer_1585749137_c91f6ac39f_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            // Reload it from file if it is stale
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // Builds the "listening to" text for sharing an item
    private String describeItem(AudioItem audioItem) {
        // Builds title (album, artist, year) from only the non-empty parts, separated by commas,
        // then adds a space and the uri when shouldShareUri allows. A missing title falls back to
        // the uri. The result is always wrapped in listening_to. Example: title Song, no album,
        // artist B and year 2001 give Song (B, 2001).
        String title = "";
        if (audioItem != null) {
            String mainTitle = audioItem.title;
            if (mainTitle != null && mainTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    mainTitle += " (";
                    if (hasAlbum) {
                        mainTitle += album;
                        if (hasArtist) {
                            mainTitle += ", " + artist;
                        }
                        if (hasYear) {
                            mainTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        mainTitle += artist;
                        if (hasYear) {
                            mainTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        mainTitle += year;
                    }
                    mainTitle += ")";
                }

                if (audioItem.shouldShareUri()) {
                    if (mainTitle.length() > 0) {
                        mainTitle += " ";
                    }
                    mainTitle += audioItem.uri;
                }

                title = mainTitle;
            } else {
                // Use the address / location
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }
}
