/*
 * Runs a screen that shows an audio playlist in a RecyclerView and controls playback through a
 * separate AudioService. User actions reach the service in two ways: as intents sent with
 * startService, or as direct calls on a reference taken from the bound connection. The service
 * reports back through local broadcasts, which AudioServiceReceiver turns into seek bar, time
 * label, title and play/pause button updates. An expandable playlist is loaded or expanded
 * asynchronously by the playlist manager service, and PlaylistManagerReceiver swaps the result in
 * and hands it to the audio service; otherwise the playlist is built from resource arrays in
 * onCreate. The binding and all receivers are set up in onStart and released in onStop, so service
 * updates reach the screen only while it is started.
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

/**
 * Serves as the click listener for the control bar and as the adapter's row-click and context-menu
 * callback, so one instance handles every user entry point into playback.
 */
public class Audioplayer_1585752153_6814a73e16 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioItemMenuListener {

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog; ID_DIALOG_ABOUT
     * is the finished track info dialog.
     */
    private static final int ID_DIALOG_ABOUT = 2;
    /**
     * Showing this id is what starts a metadata fetch: onPrepareDialog launches a task for
     * trackInfoItem, and showTrackInfo later removes this dialog and shows ID_DIALOG_ABOUT
     * instead.
     */
    private static final int ID_DIALOG_WAITING_TRACK_INFO = 3;
    private static boolean flag = true;
    /**
     * Shared by all instances and queried by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, including the no_track placeholder and error messages;
     * several branches compare it with no_track to decide whether a real title is showing, and it
     * is saved across recreation.
     */
    private String statusText;
    /**
     * Direct reference to the playback service taken from the binder; null before
     * onServiceConnected and after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection reports a connection; download and delete actions fall back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Running metadata task for the info dialog; cancelled in onDestroy and when the waiting
     * dialog is cancelled, and set to null by showTrackInfo once a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Track whose info is being fetched; a non-null value at save time makes onCreate treat the
     * restart as an info request still in flight.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll offset of the info dialog's content, captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Compared against a live stream URI by isNewBadHtml: when equal, the stream metadata fetch is
     * skipped and empty metadata is shown. Declared volatile so a read on any thread sees the
     * latest write.
     */
    volatile String lastBadHtml;
    /**
     * Playlist shown in the list; replaced as a whole when the playlist manager broadcasts a
     * loaded or expanded playlist, and null while an expandable playlist is still loading, so most
     * methods check it.
     */
    private Playlist playlist;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set when bindService has been called for audioConnection; together with serviceBound it
     * stops onStart from binding twice and makes onStop unbind even if the connection has not
     * reported yet.
     */
    private boolean bindRequested;
    /**
     * True from onServiceConnected until disconnection or onStop; playTrack binds again when it is
     * false.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheRequest;
    /**
     * Refresh menu item, or null when the menu is not built yet or the playlist is not expandable;
     * startRefreshProgress defers the spinner through startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh started before the menu existed; onCreateOptionsMenu shows the spinner
     * and clears it. Saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track resource arrays describe a playlist that must be expanded by the playlist
     * manager; decides whether onStop saves and onRestart re-syncs.
     */
    private boolean playlistExpandable;
    /**
     * Feature switches for the per-track context menu entries and the matching actions in
     * onContextItemSelected; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action, separate from the per-track share entry above.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Background cache reconciliation task; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills the dialog only
     * when set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Texts shown in the info dialog, filled by showTrackInfo and saved in onSaveInstanceState so
     * the dialog can be rebuilt after recreation; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One toast reused by showToast so that a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Phase of the blinking time label; flipped on every BlinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from metadata callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Toolbar color applied to the control bar background by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for active controls; inactiveTintColor is its dimmed counterpart for shuffle and repeat
     * when off. applyColorTheme replaces both.
     */
    private int tintColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, to start once both playlist and
     * service are ready; -1 means none, and it is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once playlist and service are both available; consumed by
     * onServiceConnected or setupAdapter.
     */
    private boolean pendingAutoPlay;

    /**
     * String resource id of the app name used in share text when no track text is available; -1
     * until onCreate resolves it.
     */
    int shareAppId = -1;

    /**
     * IDs for pending requests.
     */
    private int pendingRequestCode = -1;
    /**
     * Both pending values are reset to -1 once the request is served or declined, and -1 in either
     * means there is no request to resume.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toggles the visibility of the current time view to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkOn and then flips it, so the label alternates visible and
            // invisible; resetBlinking stops the timer and forces the label visible without
            // touching blinkOn.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True only when the cache service is connected, the path is non-empty and the file the
     * service maps that path to exists on disk; a null or empty path returns false before
     * getFilePath is called.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Repeat and shuffle choices live in this private preferences file, separate from the
     * activity's own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ixlerel.dev145147.app653116.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Order of precedence:
        // 1. Use saved playlist setting from shared preferences if saved.
        // 2. Use existing playlist setting if any.
        // 3. If it exists, use audio service state to get repeat mode.
        // 4. Use default mode (off).
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // getSavedRepeatMode returns OFF when nothing is stored, so these fallbacks run only when
        // no preferences object exists. Example: no REPEAT_MODE saved and a playlist set to
        // ALL_TRACKS still yields OFF.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of precedence:
        // 1. Use saved playlist setting from shared preferences if saved.
        // 2. Use existing playlist setting if any.
        // 3. If it exists, use audio service state to get shuffle mode.
        // 4. Use default mode (sequential).
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        // As with repeat, a missing PLAYLIST_MODE value already yields SEQUENTIAL, so the playlist
        // and service fallbacks apply only without a preferences object.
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

    /**
     * Returns null only when no preferences object is available; valueOf throws
     * IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String prefsName = prefs.getString("REPEAT_MODE", null);
            if (prefsName == null) {
                mode = Playlist.RepeatMode.OFF;
            } else {
                mode = Playlist.RepeatMode.valueOf(prefsName);
            }
        }
        return mode;
    }

    /**
     * Stored under the PLAYLIST_MODE key, which setShuffleMode writes; valueOf throws for a name
     * that matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String prefsName = prefs.getString("PLAYLIST_MODE", null);
            if (prefsName == null) {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            } else {
                mode = Playlist.ShuffleMode.valueOf(prefsName);
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the oldest age of
     * saved copy to accept; onCreate passes 0 to force a fresh load and DAY_IN_MILLIS to accept a
     * copy up to a day old. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxMillisecs) {
        Intent loadIntent = new Intent("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1585752153_6814a73e16_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME", "Audioplayer_1585752153_6814a73e16_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
        startService(loadIntent);
    }

    /**
     * Polls the service once a second while it plays, updating the seek bar and current time, then
     * reposts itself on the seek bar; it stops rescheduling as soon as isPlaying is false, and
     * updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar gets -1, which ProgressBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audioplayer_1585752153_6814a73e16.this.progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * True when the connected service plays the same logical playlist as this screen; UI updates
     * and the service broadcast receiver are gated on it so events for another screen's playlist
     * are ignored.
     */
    private boolean isServicePlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // audioService is checked for null again below because the reference taken here may be
            // empty.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first so seek bar, times and title reflect the service before
            // the playlists are reconciled.
            updateControls();

            // Resume blinking the time label if the service was left paused on this playlist.
            if (audioService != null && isServicePlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Synchronize UI with audio service playlist.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    // When the service plays the same playlist, the screen adopts the service's
                    // object so its current index and shuffle order match what is playing; when
                    // the service has no playlist or an empty one, the screen's playlist is handed
                    // over instead. A different non-empty service playlist is left alone.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Take over the service playlist.
                        playlist = audioServicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Audio service has no playlist yet.
                    // Transfer existing playlist to audio service.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // First check if a certain track should be auto-played.
                if (autoPlayTrack >= 0) {
                    // Auto-play runs here only if the playlist was ready before the connection
                    // came up; otherwise setupAdapter performs it when the playlist arrives.
                    // Clearing the flags keeps the two paths from playing twice.
                    Audioplayer_1585752153_6814a73e16.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    Audioplayer_1585752153_6814a73e16.this.playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed last because getShuffleMode and getRepeatMode can now fall
            // back to the connected service.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marking the connection lost makes the next playTrack bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared cache file, then has it merge this screen's
            // own cache file and delete it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audioplayer_1585752153_6814a73e16_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Any pending cache request is dropped along with the connection.
            cacheRequest = null;
        }
    };

    /**
     * Builds the analytics event key, which evaluates to audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Turns local broadcasts from the audio service into UI changes; registered in onStart and
     * unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistActive()) {
                // Messages targeted at active player.
                return;
            }
            // valueOf throws for a null or unknown STATE extra, so a STATE_CHANGED broadcast must
            // carry a valid PlaybackState name.
            if ("com.ixlerel.dev145147.app653116.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        seekBar = seekBar == null ? (SeekBar) findViewById(R.id.seekbar) : seekBar;
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // Reset animation.
                        resetBlinking();
                        // Clear track title.
                        if (statusText != null) {
                            // The title is cleared unless it already shows the no_track
                            // placeholder, which stays visible after a stop.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing: {
                        // Need full update here to cover case when app is launched
                        // from notification while audio is already playing.
                        updateControls();
                        updatePlayPauseButtons(true);
                        // Reset animation.
                        resetBlinking();
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Don't reset animation, start blinking.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // A new track is loading: show its text, switch to the pause button, stop
                    // blinking and reset position and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev145147.app653116.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the same unit as getDuration, which set the seek bar
                    // maximum, so it can be applied directly.
                    int seekPos = intent.getIntExtra("com.ixlerel.dev145147.app653116.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.ixlerel.dev145147.app653116.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A non-empty text that arrives while the service is
                // stopped is blanked unless the screen already shows no_track; for example,
                // stopped with title "Song A" and text "Song A" leaves an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev145147.app653116.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev145147.app653116.broadcast.ERROR".equals(action)) {
                // An error replaces the title only when the broadcast carries a message.
                String error = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Starts the storage permission step for setting a sound: the request code and track are
     * stored, then either a rationale dialog is shown, the system is asked, or, if already
     * granted, setAsSound runs at once. A system request is answered in
     * onRequestPermissionsResult, which reads the pending track index stored here.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // Save the IDs to use them in the permission result callback.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Does the application have permission to write to the external storage?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why this permission is required.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                switch (i) {
                                    // Only the positive button asks the system; the negative
                                    // button clears the pending values so a later callback cannot
                                    // act on them.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code remains the same as before.
                                        ActivityCompat.requestPermissions(Audioplayer_1585752153_6814a73e16.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex=-1;
                            }
                        });
            } else {
                // Request permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Each storage request code selects one RingtoneManager type; any other code sets
                // nothing but still clears the pending values below.
                case REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M (API 23) changing system settings needs no runtime grant, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Used when the app may not change system settings: after an explanation, it opens the system
     * write-settings screen for this package. The result comes back to onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which continues with the storage step using the
     * pending values stored here.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Explain why this permission is required.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev145147.app653116"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex=-1;
                    }
                });
    }

    /**
     * Chooses an active tint and a dimmed inactive tint, then paints every control bar widget:
     * play, pause, previous, next and the text views take the active tint, while shuffle and
     * repeat start dimmed until their indicator methods recolor them. A color of 0xffffffff means
     * no custom color: the toolbar theme's foreground is used, and without a toolbar theme
     * tintColor keeps its previous value.
     */
    private void applyColorTheme(int color) {
        // If no custom theme color is set, derive the foreground color from the toolbar theme.
        if (color == 0xffffffff) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                tintColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            tintColor = color;
        }
        // Init inactive tint color from the toolbar theme if available.
        inactiveTintColor = tintColor;
        // The inactive tint stays equal to the active one when no toolbar theme resolves.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveTintColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarThemeId), tintColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * Called by the base activity with a toolbar color and a body text color; a color other than
     * 0xffffffff also paints the control bar background, and the body text color drives the tint
     * through applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != 0xffffffff) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(bodyTextColor);
    }

    /**
     * Routes every control bar tap. Play, pause and stop go to the service class as intents with
     * the service's own action strings; previous and next drive the service only when it plays
     * this playlist, and otherwise just move the screen playlist's current index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the shown playlist to the service first and starts at the playlist's
                // current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isServicePlaylistActive()) {
                // Playlist from audio service is active, control that.
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                // Control the current activity playlist if available.
                if (playlist != null) {
                    // Nothing starts playing on this branch; only the highlighted current row
                    // moves, and the adapter redraws to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isServicePlaylistActive()) {
                // Playlist from audio service is active, control that.
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                // Control the current activity playlist if available.
                if (playlist != null) {
                    // Manual advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the mode read comes from
            // preferences first, so the cycle continues from the last saved choice.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    // Now repeat current track.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Now repeat all tracks.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Now turn repeat off.
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen playlist and to the service's playlist, updates the button,
     * persists the choice under PLAYLIST_MODE and optionally shows a toast. Switching to SHUFFLE
     * reshuffles the screen playlist; the service playlist is reshuffled only when its order
     * differs from the screen playlist or there is no screen playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Also set current playlist shuffle state so that its UI treats it accordingly if not empty.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Also set shuffle state on potentially existing service playlist and re-generate its shuffle order if it's not
        // the same as current activity playlist.
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service itself rather than on its playlist, then on the
     * screen playlist, and persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint and SHUFFLE the current icon in the
     * active tint; any other value gets the sequential look and returns before the shared color
     * filter call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            final int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in the active tint and
     * ALL_TRACKS the repeat icon in the active tint; any other value gets the dimmed look and
     * returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            final int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                }
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Formats share text as the title followed by album, artist and year in parentheses, keeping
     * only non-empty parts separated by commas, then appends the URI when the item allows sharing
     * it; without a title the URI alone is used. Example: title "Song", empty album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". The result is then passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean useAlbum = (album != null) && (album.length() > 0);
            boolean useArtist = (artist != null) && (artist.length() > 0);
            boolean useYear = (year != null) && (year.length() > 0);
            if (useAlbum || useArtist || useYear) {
                text = text + " (";
                if (useAlbum) {
                    text += album;
                    if (useArtist) {
                        text += ", " + artist;
                        if (useYear) {
                            text += ", " + year;
                        }
                    } else if (useYear) {
                        text += ", " + year;
                    }
                } else if (useArtist) {
                    text += artist;
                    if (useYear) {
                        text += ", " + year;
                    }
                } else if (useYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.shouldShareUri()) {
                // A space separates the text from the URI only when text comes before it.
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns true for handled items so the base class is skipped. The shuffle items apply their
     * mode but leave processed false, and the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (itemId == R.id.refresh) {
            // Refresh stores the scroll position and re-expands the playlist from resources; the
            // list updates when PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (itemId == R.id.share) {
            // Share text comes from the service's current track when it is prepared, else from the
            // screen playlist's current item, else a generic line with the app name.
            String nowPlaying = "";
            if ((audioService != null) && audioService.isPrepared()) {
                // There's a current track available, fill out the Now Playing part of the text accordingly.
                String trackName = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a track name.
                if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackName);
                }
                // Append the track URI if it should be shared.
                AudioItem trackInfoItem = audioService.getCurrentItem();
                if ((trackInfoItem != null) && trackInfoItem.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += trackInfoItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Playlist is ready for playback at this point but never started.
                AudioItem trackInfoItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(trackInfoItem);
            }
            // If no Now Playing text present, use a custom message.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, shareAppId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            processed = true;
        }
        // Let base class try to process unhandled cases.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Publishes a playlist carrying only name, source, modes and owning class as the manager's
     * current playlist, then asks the manager to fill it from the four track resource arrays and
     * save it afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1585752153_6814a73e16_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name as the resource-built playlist in onCreate, so both paths describe one logical
        // playlist.
        builder.name = "Audioplayer_1585752153_6814a73e16/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audioplayer_1585752153_6814a73e16_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585752153_6814a73e16_track_files);
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585752153_6814a73e16_track_titles);
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585752153_6814a73e16_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585752153_6814a73e16_track_types);
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME", "Audioplayer_1585752153_6814a73e16_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu from xml.
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // Keep the refresh option only if available.
        if (needRefreshAction) {
            // A refresh started before the menu existed shows its spinner now that the item is
            // available.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The share action is kept only when enabled, and then always shown in the toolbar with
        // the share icon.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the current modes so
     * the menu follows changes made with the control bar buttons; any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare the shuffle mode menu.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Prepare the repeat mode menu.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        modeItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updatePlayPauseButtons(boolean changeButtons) {
        // The pause button replaces play only when asked for and the service plays this playlist;
        // otherwise play is shown and pause hidden.
        final boolean isPlaying = changeButtons && isServicePlaylistActive();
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
     * True for a non-null value that differs from lastBadHtml; a null URI counts as not new, which
     * makes onPrepareDialog show empty stream metadata without fetching.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Receives answers to the requestPermissions calls made in requestStoragePermissionAndSet; the
     * track comes from pendingTrackIndex because the callback carries only the request code.
     * Pending values are cleared afterwards for every code, including those passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: the grant is read again with canWriteSettings
        // rather than taken from resultCode, and a pending request then continues with the storage
        // step; without the grant the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Swaps the refresh item's view for an indeterminate spinner; before the menu exists it only
     * sets the flag that onCreateOptionsMenu consumes.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            // Start the progress once the refresh action is available.
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh item view and cancels any deferred spinner start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Context items carry the action as group id and the row position as item id, as added by
     * onCreateContextMenu; items in the Menu.NONE group or with item id -1 are passed to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        if (groupId == Menu.NONE) {
            return super.onContextItemSelected(item);
        }
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean processed = true;
        switch (groupId) {
            // Sound actions check write-settings first: with the grant they go straight to the
            // storage step, otherwise the settings screen flow runs and resumes in
            // onActivityResult.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE, position);
                    }
                }
                break;
            case MENU_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, position);
                    }
                }
            } break;
            case MENU_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND, position);
                    }
                }
            } break;
            case MENU_SHARE: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        // Sharing a row uses that row's item, not the one currently playing.
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            String nowPlaying = buildNowPlayingText(clickedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, shareAppId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            } break;
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    // Stores the item and shows the waiting dialog; onPrepareDialog for that
                    // dialog starts the metadata task.
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(ID_DIALOG_WAITING_TRACK_INFO);
                    }
                }
            } break;
            case MENU_DOWNLOAD_FILE: {
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(position);
                    // Only remote, non-live items are downloaded; without a cache service
                    // connection an intent starts the cache service with autoplay off.
                    if ((dlItem != null) && dlItem.isRemote() && !dlItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(dlItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev145147.app653116.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", dlItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            } break;
            case MENU_REMOVE_FROM_CACHE: {
                // Removal needs a connected cache service; there is no intent fallback on this
                // branch, unlike delete below.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null) {
                        cacheService.deleteCachedFile(cachedItem.uri);
                    }
                }
            } break;
            case MENU_DELETE_FILE: {
                if (playlist != null) {
                    AudioItem delItem = playlist.getItem(position);
                    if (delItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(delItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev145147.app653116.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", delItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            } break;
            case MENU_PLAY_FROM_START: {
                if ((playlist != null) && (audioService != null)) {
                    boolean updated = false;
                    // For the row that is the service's current track, playback seeks to 0 and the
                    // cached item size is zeroed; for any other row only the cached size is
                    // zeroed, and only when a cache service exists. The list redraws when either
                    // happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Rewind the active track.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            case MENU_PLAY:
            case MENU_PLAY_SELECTED: {
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
            } break;
            case MENU_DOWNLOAD_AND_PLAY_FILE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Builds a PendingIntent that plays this track in the audio service and gives
                    // it to the cache service to fire after the download finishes. The play intent
                    // carries track index, playlist id, manager prefix and title, plus a second
                    // PendingIntent that reloads the saved playlist file.
                    if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        PendingIntent intent = null;
                        // Each PendingIntent gets a new request code from RequestCodes.next(), so
                        // an earlier one with other extras is not matched and reused.
                        int playRequestCode = RequestCodes.next();
                        int playTrackIndex = position;
                        Playlist playlistToPlay = playlist;
                        String itemTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev145147.app653116.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", playTrackIndex);
                        playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            // The playlist id lets the service tell whether the reloaded playlist
                            // is the one this track belongs to.
                            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585752153_6814a73e16_PlaylistManager.getPackagePrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TITLE", itemTitle);
                        }
                        // The audio service reloads the playlist with this intent before playback starts.
                        Intent playlistLoadIntent = Audioplayer_1585752153_6814a73e16_PlaylistManager.createLoadIntent(this, "Audioplayer_1585752153_6814a73e16_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        intent = PendingIntent.getService(this, playRequestCode,
                                playIntent, 0);
                        if (intent != null) {
                            if (cacheService != null) {
                                cacheService.requestDownload(selectedItem.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev145147.app653116.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev145147.app653116.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Pause and stop act only when the long-pressed row is the current track of the
            // service's copy of this playlist.
            case MENU_PAUSE: {
                // Pause it if current playlist is playing.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            } break;
            case MENU_STOP: {
                // Stop it if current playlist is playing.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
            } break;
            default: {
                processed = false;
            }
        }
        return processed || super.onContextItemSelected(item);
    }

    /**
     * Cancels a running metadata task and drops the request and the service reference; the binding
     * itself was released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with the files on disk
     * and with what the audio service is playing. doInBackground returns true when any record
     * changed, and onPostExecute then redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Don't attempt to sync without a playlist or without a cache service.
            if ((playlist == null) || (cacheService == null)) {
                return false;
            }
            boolean result = false;
            // cacheCleared is true only when caching is enabled and the file exists, so with
            // caching disabled every complete or downloaded item is treated as missing.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueEnabled = CacheSettings.isAutoQueueEnabled();
            if (audioService != null) {
                boolean serviceHasTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                // With the service on another playlist, an empty item stands in so that no row
                // matches the current track.
                AudioItem trackInfoItem = serviceHasTracks ? audioService.getCurrentItem() : AudioItem.empty();
                int plistSize = playlist.size();
                for (int i = 0; (i < plistSize) && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        // Whether this item is the current track of the audio service.
                        boolean isStream = item.isSameItem(trackInfoItem);
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // If item is marked as downloaded, make sure the cached file still exists.
                            if (cacheItem.complete) {
                                boolean pathExists = cachedFileExists(cacheItem.filePath);
                                boolean cacheCleared = cacheEnabled && pathExists;
                                if (!cacheCleared) {
                                    cacheService.setItemComplete(uri, false);
                                    result = true;
                                }
                            } else {
                                // If state was previously downloaded, check if cached file still exists on the disk
                                // or not and set the cache state accordingly.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pathExists = cachedFileExists(cacheItem.filePath);
                                    boolean cacheCleared = cacheEnabled && pathExists;
                                    if (cacheCleared) {
                                        cacheService.setItemComplete(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-queue on, queued remote non-live items are sent for
                            // download again; a PLAYING or STREAMING mark on a row that is no
                            // longer the service's current track becomes STOPPED.
                            if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                // Re-queue item that needs download but exclude live streams.
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!serviceHasTracks || !isStream) {
                                    // Item is no longer the active track of the audio service, set it to stopped.
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // If current item is paused, streaming or playing, make sure that cache state is still in line.
                        if (serviceHasTracks && isStream) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service only the file checks run; playing states are left as
                // they are.
                int plistSize = playlist.size();
                for (int i = 0; (i < plistSize) && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                boolean pathExists = cachedFileExists(cacheItem.filePath);
                                boolean cacheCleared = cacheEnabled && pathExists;
                                if (!cacheCleared) {
                                    cacheService.setItemComplete(uri, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pathExists = cachedFileExists(cacheItem.filePath);
                                    boolean cacheCleared = cacheEnabled && pathExists;
                                    if (cacheCleared) {
                                        cacheService.setItemComplete(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object doUpdate) {
            // Don't attempt to notify changes when cancelled or no cache changes have been performed.
            if (isCancelled() || !(Boolean) doUpdate) {
                return;
            }
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored; any other row tap plays that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as group id and the row position as item id, which
        // onContextItemSelected decodes. Track info is offered only when the row has an item, and
        // the ringtone entry only on devices with telephony.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Hands the chosen item, the playlist folder and the sound type to SetRingtoneService after
     * several checks: external storage mounted, a valid item, not a live stream, and telephony
     * present when the type is ringtone. Each failed check shows a toast and returns; the service
     * reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        // External storage must be available.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        Intent intent;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev145147.app653116.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev145147.app653116.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track current in the screen playlist, takes the row's item from the adapter, then
     * gives the playlist to the service and sends a play intent for that index. Nothing is sent
     * when the adapter has no item at that position or the service is not connected. After a lost
     * connection it binds again with the same intent, otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Look up the track title view again on the next update.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this playlist and is
     * prepared, the seek bar range and position, both times and possibly the title come from it
     * and the one-second updater starts; when it plays another playlist or none, everything resets
     * to zero with the no_track title. The seek listener is installed again on each call.
     */
    private void updateControls() {
        // Lookup common controls from the GUI and setup what's needed accordingly.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Init progress.
                    seekBar.setMax(audioService.getDuration());
                    // If track title field is still undefined, get it from audio service for now.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    String text = "0:00";
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        text = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);
                    // Duration shares the position's unit, and -1 means unknown, which is shown as
                    // 0:00.
                    int totalSecs = audioService.getDuration();
                    text = "0:00";
                    if (totalSecs != -1) {
                        text = TimeFormatter.format(totalSecs);
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // No playback active, switch to zero progress.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service; progress set from broadcasts
                        // and the updater arrives with fromUser false.
                        if (!fromUser) {
                            // Change event came from last service broadcast action, ignore this.
                            return;
                        }
                        if (audioService != null) {
                            if (isServicePlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // isPlaying picks the button pair, and updatePlayPauseButtons also rechecks that
                // this playlist is active.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when no title view exists, so comparisons and saved state
        // still see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Order matters: the control bar stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before any adapter is set, and saved state is read
     * before choosing how to load the playlist. An expandable playlist is requested from the
     * manager and finished in PlaylistManagerReceiver; otherwise it is built from resource arrays
     * and the adapter set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585752153_6814a73e16_activity_title);

        // Init music controls stub.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of overwriting it.
            music_controls.setInflatedId(ViewStub.NO_ID);
            final View mControlsView = music_controls.inflate();
            if (mControlsView == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // Init GUI components.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip a full layout
        // pass on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isInfoDialog = false;

        if (shareAppId == -1) {
            shareAppId = AppInfo.getAppNameResId(this);
        }

        // Detect controlled configuration changes.
        if (savedInstanceState != null) {

            // Restores track info and refresh state; these keys must match those written in
            // onSaveInstanceState, and a restored trackInfoItem marks an info request that was in
            // flight.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isInfoDialog = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // An AutoPlayTrack extra selects a track to start once service and playlist are both
            // ready.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, and a running expansion shows the spinner.
        if (!Audioplayer_1585752153_6814a73e16_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585752153_6814a73e16_track_types,
                    R.array.Audioplayer_1585752153_6814a73e16_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Force a fresh load while track info is shown or requested, otherwise accept a playlist up to a day old.
                loadPlaylist(showingTrackInfo || isInfoDialog ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Set up playlist from resources directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1585752153_6814a73e16/playlist_4";
                builder = builder.fromResources(this, R.array.Audioplayer_1585752153_6814a73e16_track_files, R.array.Audioplayer_1585752153_6814a73e16_track_titles,
                        R.array.Audioplayer_1585752153_6814a73e16_track_descriptions, R.array.Audioplayer_1585752153_6814a73e16_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags were restored from saved
                // state above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585752153_6814a73e16_track_types,
                        R.array.Audioplayer_1585752153_6814a73e16_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean playlistManagerBusy = Audioplayer_1585752153_6814a73e16_PlaylistManager.isExpanding(this);
            if (playlistManagerBusy) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff selects the toolbar theme's foreground as the initial tint;
        // onToolbarSwatchReady may repaint later.
        applyColorTheme(0xffffffff);
    }

    /**
     * The playlist travels to the manager through its static current playlist rather than as an
     * extra, so it is set before the save intent is started; the manager writes it to the JSON
     * file named in the intent.
     */
    final void savePlaylist() {
        final Intent saveIntent = new Intent("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1585752153_6814a73e16_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME", "Audioplayer_1585752153_6814a73e16_playlist.json");
        Audioplayer_1585752153_6814a73e16_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void resetBlinking() {
        // Only acts when the time view has been looked up; it then stops the timer and leaves the
        // label visible.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the service onto a newly loaded playlist while keeping it on the track it plays. When
     * the service holds a playlist that is not the same as playlist (already the new one at both
     * call sites), it must be the same logical playlist or nothing changes, and the current index
     * is found again in the new list. The new playlist also takes over the service's player state.
     */
    private void replaceAudioPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the audio service is currently on within the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is kept only if the item there is the one
                    // actually playing; otherwise the playing item is searched in the new list by
                    // item and then by URI. Example: playing item at old index 3 and found at new
                    // index 1 gives a current index of 1.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, even when the
                // index was left alone.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Finishes asynchronous playlist work: a loaded or expanded playlist replaces the shown one,
     * keeps the remembered modes, is handed to the service when it was playing this playlist, and
     * refreshes adapter and indicators. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Detect whether or not audio service holds the playlist that we are about to replace by that loaded playlist.
                boolean plistPlayed = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                // Get current repeat and shuffle mode from player state or saved preferences, if possible.
                Playlist.RepeatMode rptMode = getRepeatMode();
                Playlist.ShuffleMode shfMode = getShuffleMode();
                // Create playlist from audio playlist manager.
                Playlist uiPlaylist = Audioplayer_1585752153_6814a73e16_PlaylistManager.getCurrentPlaylist();
                if (uiPlaylist != null) {
                    // Modes come from preferences first, so a saved choice overrides whatever the
                    // loaded file carried.
                    playlist = uiPlaylist;
                    // Transfer modes over to newly created playlist if available.
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shfMode;
                    // Transfer playlist played state over to new current playlist.
                    replaceAudioPlaylist(playlist);
                    // Set up adapter for that playlist now.
                    setupAdapter();

                    // Update shuffle and repeat indicator.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save loaded playlist.
                    savePlaylist();
                    // A service that played the old copy, or had none, now plays the loaded copy.
                    if (plistPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isServicePlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build it from resources instead; the result comes back
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Detect whether or not audio service holds the playlist that we are about to replace by that expanded playlist.
                boolean plistPlayed = audioService != null ? (audioService.getPlaylist() != null ? audioService
                        .getPlaylist().isSamePlaylist(playlist) : true) : false;
                // Get current repeat and shuffle mode from player state or saved preferences, if possible.
                Playlist.RepeatMode rptMode = getRepeatMode();
                Playlist.ShuffleMode shfMode = getShuffleMode();
                // Create playlist from audio playlist manager.
                Playlist uiPlaylist = Audioplayer_1585752153_6814a73e16_PlaylistManager.getCurrentPlaylist();
                if (uiPlaylist != null) {
                    playlist = uiPlaylist;
                    // Transfer modes over to newly created playlist if available.
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shfMode;
                    // Transfer playlist played state over to new current playlist.
                    replaceAudioPlaylist(playlist);
                    // Set up adapter for that playlist now.
                    setupAdapter();
                    // Update shuffle and repeat indicator.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (plistPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Just stop activity indicator.
                            stopRefreshProgress();
                        } break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The list position and current track are persisted on every pause, so restoreListPosition
        // can scroll back when the adapter is next set up.
        super.onPause();

        // Update saved list index.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Builds each managed dialog once per id; content is filled in onPrepareDialog every time it
     * is shown. removeDialog on the waiting dialog forces it to be rebuilt, so each showDialog
     * runs onPrepareDialog again and starts a new task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case ID_DIALOG_ABOUT: {
                // infoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's fields.
                infoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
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
                        })
                        .create();
            } break;
            case ID_DIALOG_WAITING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the wait cancels the fetch, but the dialog is removed
                        // only when a task was running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(ID_DIALOG_WAITING_TRACK_INFO);
                        }
                    }
                });
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_DIALOG_ABOUT: {
                if (showingTrackInfo && (infoView != null)) {
                    TextView headerText = (TextView)infoView
                            .findViewById(R.id.title_text);
                    if (headerText != null) {
                        // A missing title shows a placeholder string.
                        headerText.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }
                    View heading = infoView
                            .findViewById(R.id.artist_heading);
                    View headingLine = infoView
                            .findViewById(R.id.artist_line);
                    TextView infoText = (TextView)infoView
                            .findViewById(R.id.artist_text);
                    boolean available = (trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0);
                    if (available) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                    }
                    if (infoText != null) {
                        if (available) {
                            infoText.setText(trackInfoArtist);
                        }
                        infoText.setVisibility(available ? View.VISIBLE : View.GONE);
                    }
                    heading = infoView
                            .findViewById(R.id.album_heading);
                    headingLine = infoView
                            .findViewById(R.id.album_line);
                    infoText = (TextView)infoView
                            .findViewById(R.id.album_text);
                    available = (trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0);
                    if (available) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                    }
                    if (infoText != null) {
                        if (available) {
                            infoText.setText(trackInfoAlbum);
                        }
                        infoText.setVisibility(available ? View.VISIBLE : View.GONE);
                    }
                    heading = infoView
                            .findViewById(R.id.year_heading);
                    headingLine = infoView
                            .findViewById(R.id.year_line);
                    infoText = (TextView)infoView
                            .findViewById(R.id.year_text);
                    available = (trackInfoYear != null)
                            && (trackInfoYear.length() > 0);
                    if (available) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                    }
                    if (infoText != null) {
                        if (available) {
                            infoText.setText(trackInfoYear);
                        }
                        infoText.setVisibility(available ? View.VISIBLE : View.GONE);
                    }
                    heading = infoView
                            .findViewById(R.id.shoutcast_heading);
                    headingLine = infoView
                            .findViewById(R.id.shoutcast_line);
                    infoText = (TextView)infoView
                            .findViewById(R.id.shoutcast_text);
                    available = (trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0);
                    if (available) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                    }
                    if (infoText != null) {
                        if (available) {
                            infoText.setText(trackInfoShoutcast);
                        }
                        infoText.setVisibility(available ? View.VISIBLE : View.GONE);
                    }
                    heading = infoView
                            .findViewById(R.id.description_heading);
                    headingLine = infoView
                            .findViewById(R.id.description_line);
                    infoText = (TextView)infoView
                            .findViewById(R.id.description_text);
                    available = (trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0);
                    if (available) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                    }
                    if (infoText != null) {
                        if (available) {
                            infoText.setText(trackInfoDescription);
                        }
                        infoText.setVisibility(available ? View.VISIBLE : View.GONE);
                        // The scroll is posted so it runs after the dialog lays out the new text.
                        if (available) {
                            // Restore the previous scroll position of the description.
                            final ScrollView scrollView = (ScrollView)infoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            } break;
            case ID_DIALOG_WAITING_TRACK_INFO : {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI matches lastBadHtml, or a null URI, skips the fetch
                        // and shows empty metadata.
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfo(item, StreamMetadata.empty());
                        } else {
                            trackInfoItem = item;
                            MetadataListener l = new MetadataListener() {
                                @Override
                                public void metadataLoaded(final StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                // Dialog changes are posted to the UI thread handler before the
                                // info dialog is shown with empty metadata.
                                public void onError(final Exception e) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(ID_DIALOG_WAITING_TRACK_INFO);
                                                showTrackInfo(item, StreamMetadata.empty());
                                            }
                                        });
                                    }
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(l);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataListener l = new MetadataListener() {
                            @Override
                            public void metadataLoaded(final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            public void onError(final AudioItem lItem, final Exception e) {
                                // Request fields are cleared first so a cancel or a saved state
                                // does not see a finished request.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_DIALOG_WAITING_TRACK_INFO);
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(l);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                // After recreation an expandable playlist may still be loading.
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd works only for uncompressed assets; on IOException the
                                // info dialog is shown with empty metadata instead.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_DIALOG_WAITING_TRACK_INFO);
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(l);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // When no item is pending, the waiting dialog just removes itself.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_DIALOG_WAITING_TRACK_INFO);
                            }
                        });
                    }
                }
            } break;
            default: break;
        }
    }

    /**
     * Called from metadata callbacks; clears the request fields at once, then on the UI thread
     * removes the waiting dialog, fills the info texts and shows the info dialog. Live metadata
     * puts the song title under the item title and adds a status block; artist, album and year are
     * always blanked here.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Don't reuse task object as it is running in the dialog code.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss dialog.
                    removeDialog(ID_DIALOG_WAITING_TRACK_INFO);
                    String liveInfo = "";
                    // StreamMetadata.empty() is compared by identity, so only that exact object
                    // counts as no metadata.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        StringBuilder sb = new StringBuilder();
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator
                                + metadata.getSongTitle() : item.title;
                        // A status of 0 shows as offline and any other value as online.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        sb.append(status)
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate));
                        liveInfo = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = liveInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Start at the top of the new track info.
                    infoScrollY = 0;
                    // Activate new track info dialog.
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_ABOUT);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type for this screen; the title is the same string as the toolbar
        // title set in onCreate.
        return getString(R.string.Audioplayer_1585752153_6814a73e16_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names for the base activity, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Returning from the background re-syncs an expandable playlist with the manager's last
        // status: EXPANDED re-runs the expansion, SAVED reloads the file accepting a copy up to a
        // day old, other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audioplayer_1585752153_6814a73e16_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
        // returns false, which hides the ringtone entry and blocks setting a ringtone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Setting a sound is refused with a toast unless external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores what is needed to rebuild an open info dialog or a pending info request, plus
        // title and refresh flags. The scroll offset is read from the live view and written only
        // while the dialog shows; onCreate then defaults it to 0.
        super.onSaveInstanceState(outState);
        final AudioItem infoItem = trackInfoItem;
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        // Store last bad HTML page.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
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
    public void onStart() {
        // Binds to the audio service once, creating it if needed, and registers the three local
        // receivers, each guarded by its field so a repeated start does not register twice.
        // updateControls then runs with the service reference held at that moment, and
        // onServiceConnected refreshes again once binding completes.
        super.onStart();
        // Read out which player type to use.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent startIntent = new Intent("com.ixlerel.dev145147.app653116.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register and start audio broadcast receiver now.
        if (audioReceiver == null) {
            // Receives the service's state, position, now-playing text, track and error
            // broadcasts.
            final IntentFilter eventFilter = new IntentFilter(
                    "com.ixlerel.dev145147.app653116.broadcast.STATE_CHANGED");
            eventFilter.addAction("com.ixlerel.dev145147.app653116.broadcast.NOW_PLAYING_TEXT_CHANGED");
            eventFilter.addAction("com.ixlerel.dev145147.app653116.broadcast.POSITION_CHANGED");
            eventFilter.addAction("com.ixlerel.dev145147.app653116.broadcast.TRACK_CHANGED");
            eventFilter.addAction("com.ixlerel.dev145147.app653116.broadcast.ERROR");
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, eventFilter);
            }
        }
        // Register ringtone receiver.
        if (ringtoneReceiver == null) {
            final IntentFilter eventFilter = new IntentFilter("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_SET");
            eventFilter.addAction("com.ixlerel.dev145147.app653116.SetRingtoneService.ERROR");
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, eventFilter);
            }
        }
        // Receives load, not-loaded, save, expand and error broadcasts from the playlist manager.
        if (playlistReceiver == null) {
            final IntentFilter eventFilter = new IntentFilter(
                    "com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_LOADED");
            eventFilter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            eventFilter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_SAVED");
            eventFilter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            eventFilter.addAction("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.ERROR");
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, eventFilter);
            }
        }

        // Lookup common controls from the GUI and setup what's needed accordingly.
        updateControls();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = "com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_SET".equals(action);
            if (success) {
            } else if ("com.ixlerel.dev145147.app653116.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onStop() {
        // Reverses onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds, and unregisters the receivers, nulling each
        // so onStart creates them again. Cached views are cleared for a fresh lookup and the
        // spinner stops.
        super.onStop();

        // Save the playlist if it is expandable and not yet saved.
        if (playlistExpandable && !Audioplayer_1585752153_6814a73e16_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested also covers a bind whose connection has not reported yet, which still
        // needs unbindService.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The time blinks again once the service is connected on the next start.
        resetBlinking();

        trackTitleView = null;
        seekBar = null;

        // Make sure the refresh progress stops.
        stopRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Creates the adapter on first use and afterwards only gives it the new playlist, then
	 * restores the scroll position. With a connected service, a pending auto-play starts only when
	 * the service is stopped, or paused on another playlist, so a running playback is not
	 * interrupted; the request is consumed either way.
	 */
	private void setupAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1585752153_6814a73e16);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position.
        restoreListPosition();

        // Auto-play a requested track if the audio service is stopped, or paused on another playlist.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
	            boolean serviceOwnsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                // With nothing requested, return early and leave pendingAutoPlay as it is.
                return;
            } else {
		        boolean serviceOwnsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void restoreListPosition() {
        // Reads from this activity's own preferences, not the shared audio file; without a saved
        // index the list scrolls to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {

            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            // The playlist's player state and current index are saved alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * Request codes for the three sound types; they also serve as pendingRequestCode values, so
     * they must differ from -1 and from the write-settings code.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_RINGTONE = 1;

    private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;

    private static final int REQUEST_CODE_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;

    /**
     * Kept apart from the storage codes because onActivityResult checks only this value.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids naming the action, with the row position carried as item id. They
     * must stay distinct and nonzero, since group 0 is Menu.NONE and is passed to the base class.
     */
    private static final int MENU_RINGTONE = 1;

    private static final int MENU_NOTIFICATION = 2;

    private static final int MENU_ALARM = 3;

    private static final int MENU_SHARE = 4;

    private static final int MENU_TRACK_INFO = 6;

    private static final int MENU_DOWNLOAD_AND_PLAY_FILE = 11;

    private static final int MENU_DOWNLOAD_FILE = 12;

    private static final int MENU_REMOVE_FROM_CACHE = 13;

    private static final int MENU_PLAY = 14;

    private static final int MENU_PLAY_SELECTED = 15;

    private static final int MENU_PAUSE = 16;

    private static final int MENU_STOP = 17;

    private static final int MENU_PLAY_FROM_START = 18;

    private static final int MENU_DELETE_FILE = 19;

}
