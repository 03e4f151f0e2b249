/*
 * Shows a playlist of audio tracks, drives a bound AudioService through intents and mirrors the
 * service's state in the play and pause buttons, the seek bar, the time labels and the track
 * title. onCreate either builds the playlist straight from resource arrays or, when the tracks
 * need expanding, asks the playlist manager service to load or expand it; the manager's broadcasts
 * then replace the playlist field and sync it into the audio service. onStart binds the player
 * service and registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * those two callbacks have to stay paired. Shuffle and repeat modes are stored in shared
 * preferences, and the stored value wins over the playlist's or the service's own. Context menu
 * items on a track open a track info dialog filled by background metadata tasks, share a text
 * label, or set the track as ringtone, notification or alarm sound after permission checks.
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
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators. It also receives the adapter's row clicks (onItemClick) and the per-row context menu
 * callback (onCreateContextMenu with an item index), which is how a playlist index reaches the
 * menu handlers.
 */
public class Audioplayer_1585752584_5d26da0ec3 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioItemMenuListener {

    /**
     * -1 until onCreate resolves it through AppInfo. It names the app in share text when no track
     * text is available.
     */
    int appId = -1;
    /**
     * Both are set in onCreate with no null check, so the layout must contain R.id.recycler;
     * layoutManager is also used to save and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated by onCreateDialog for the info dialog and kept so onPrepareDialog can fill its
     * sections and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * These menu switches are not reassigned anywhere in this class. The first decides whether the
     * share action is kept in the options menu; the others gate both the context menu entries and
     * the handlers for those entries.
     */
    private boolean shareMenuItemVisible = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Holds the uri of the last live stream whose metadata lookup returned null or the empty
     * metadata. A later info request for the same uri skips the lookup and shows the dialog with
     * empty stream info. It is written from the metadata callback, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog is
     * showing and is reapplied after the description section is laid out.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are saved and restored with the instance state so
     * the dialog can be rebuilt after recreation, and onPrepareDialog hides every section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and it is parcelled across recreation
     * so onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingTrack;
    /**
     * The metadata task that is running. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared once results arrive.
     */
    MetadataTask pendingTask;

    private Playlist playlist;
    /**
     * While a permission prompt is open, these hold the sound type (1 ringtone, 2 notification, 3
     * alarm) and the playlist index of the track; -1 in both means nothing is pending. Each exit
     * path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingSettingValue = -1;
    /**
     * The stored preference comes first. loadSavedShuffleMode falls back to SEQUENTIAL when
     * nothing is stored and returns null only when getPrefs gives null, so the chain below (this
     * playlist, then the service, then SEQUENTIAL) runs only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }
    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE, which defaults to OFF, then this
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both are replaced by applyThemeColors. The active color tints the transport controls and the
     * enabled mode indicators; the inactive color is a dimmed version of it whenever a toolbar
     * theme resolves.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
    private String statusText;
    /**
     * Cache service state. audioCacheService is set when cacheConnection connects and is checked
     * for null before every cache call, so the download and delete menu actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheApi cacheHandle;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;

    /**
     * bindRequested is set before bindService returns, so onStart does not bind a second time
     * while the connection is still pending. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false, bindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Local broadcast receivers. Each is created and registered in onStart only when null, and
     * unregistered and nulled in onStop, so each is registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Toggled by each blinkTask tick; it decides whether the next tick shows or hides the current
     * time label.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Whether the resource track list needs the playlist manager to expand it. It selects the load
     * path in onCreate, keeps the refresh menu item, and turns on saving in onStop and the status
     * handling in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 when absent.
     * Whichever of onServiceConnected or refreshPlaylistView finds a bound service first plays it
     * and resets it, so the request is used at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent activity can be reached, passing the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Audioplayer_1585752584_5d26da0ec3_activity_title);}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps here run in order: wire the controls, read any saved state, then build or request
        // the playlist. The playlist step needs the restored flags, because they pick the load age
        // and refresh behaviour.
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585752584_5d26da0ec3_activity_title);

        // Inflate the music controls into their view stub
        View stub = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With the inflated id set to
        // View.NO_ID, the inflated root keeps whatever id it has in its own layout.
        if (stub != null) {
            ((ViewStub)stub).setLayoutResource(R.layout.music_controls);
            ((ViewStub) stub).setInflatedId(View.NO_ID);
            View inflated = ((ViewStub) stub).inflate();
            if (inflated == null)
                ((ViewStub) stub).setVisibility(View.GONE);
        }

        // The buttons are looked up here and again in updatePlayButtons, and every use is
        // null-checked, so a layout without them still works.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        View prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        
        View next = findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        View btnShuffle = findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
            btnShuffle.setOnClickListener(this);

        View btnRepeat = findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
            btnRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already present is not looked up again. It
        // supplies the app name used in share text.
        if (appId == -1)
            appId = AppInfo.getAppNameResId(this);

        boolean infoInProgress = false;
        // infoInProgress ends up true when the info dialog was showing or a metadata fetch was
        // pending before recreation. That forces a zero max age below, so the playlist is reloaded
        // in full rather than taken from a recent saved file.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoInProgress = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                infoInProgress = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back into the view at once, so the last status is visible
            // before the service connects.
            if (statusText != null) {
                setTrackTitleText (statusText);
            }
            // These restore the refresh spinner request and whether the refresh item exists, so
            // onCreateOptionsMenu can rebuild the menu in the same state.
            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            // A track index the caller wants played; it is consumed once a bound service and a
            // playlist are both present.
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = receivedIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already busy, this decides between the two playlist paths. When
        // it is busy (for example after recreation during a load), the manager's broadcast
        // delivers the playlist instead and nothing is started here.
        if (!Audioplayer_1585752584_5d26da0ec3_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable (this, R.array.Audioplayer_1585752584_5d26da0ec3_track_types, R.array.Audioplayer_1585752584_5d26da0ec3_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A day; 0 is passed instead when the info dialog was involved before recreation.
                long maxAge = (!showingTrackInfo && !infoInProgress) ? DateUtils.DAY_IN_MILLIS : 0L;
                // The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
                // PlaylistManagerReceiver handles; onStart registers that receiver.
                startPlaylistLoad(maxAge);
            }
            else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, using the same name and class name the manager uses, and takes the
                // stored shuffle and repeat modes. The list can therefore be shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1585752584_5d26da0ec3/playlist_6";
                builder.fromResources(this, R.array.Audioplayer_1585752584_5d26da0ec3_track_files, R.array.Audioplayer_1585752584_5d26da0ec3_track_titles, R.array.Audioplayer_1585752584_5d26da0ec3_track_descriptions, R.array.Audioplayer_1585752584_5d26da0ec3_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start, expandability is computed here. After recreation, the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                // Showing the refresh icon depends on whether the playlist can be expanded
                playlistExpandable = Playlist.isExpandable (this, R.array.Audioplayer_1585752584_5d26da0ec3_track_types, R.array.Audioplayer_1585752584_5d26da0ec3_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The menu may not exist yet. startRefreshAnimation then only sets refreshActive, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audioplayer_1585752584_5d26da0ec3_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // The current rotation of the default display is stored in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * From API 23 (M) onward this asks Settings.System.canWrite. Earlier versions grant the
     * permission at install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private int displayRotation = -1;

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Counts as a phone when the telephony service is missing or reports any phone type other than
     * NONE. False hides the ringtone menu entry and refuses TYPE_RINGTONE in setRingtoneForTrack.
     */
    private boolean isCellularPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * With a title, the label is the title, then the non-empty artist, album and year in
     * parentheses, then the uri for remote tracks. Example: title "Song", artist "A", album empty,
     * year "1999", remote uri U gives "Song (A, 1999) U". Without a title, the uri is used alone;
     * a null track gives "". The result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem track) {
        String result = "";

        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                result = track.title;

                String desc1 = track.artist;
                String desc2 = track.album;
                String desc3 = track.year;
                boolean haveDesc1 = desc1 != null && desc1.length() > 0;
                boolean haveDesc2 = desc2 != null && desc2.length() > 0;
                boolean haveDesc3 = desc3 != null && desc3.length() > 0;

                // The parentheses are added only when at least one of the three parts is present,
                // and the parts are joined with ", " in artist, album, year order, so no leading
                // or trailing separator appears.
                if (haveDesc1 || haveDesc2 || haveDesc3) {
                    result += " (";
                    if (haveDesc1) {
                        result += desc1;
                        if (haveDesc2)
                            result += ", " + desc2;
                        if (haveDesc3)
                            result += ", " + desc3;

                    }
                    else if (haveDesc2) {
                        result += desc2;
                        if (haveDesc3)
                            result += ", " + desc3;
                    }
                    else if (haveDesc3)
                        result += desc3;

                    result += ")";
                }

                // The uri is appended only for remote tracks, since a local file or asset name is
                // not useful in shared text.
                if (track.isRemote()) {
                    if (result.length() > 0)
                        result += " ";

                    result += track.uri;
                }
            }
            else if (track.uri != null && track.uri.length() > 0) {
                result = track.uri;
            }
        }

        result = getString (R.string.listening_to, result);

        return result;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the request, then checks storage write permission. When the permission is missing,
     * either a rationale dialog asks first or the system prompt opens directly; both use the type
     * (1, 2 or 3) as the request code, so onRequestPermissionsResult can tell which sound to set.
     * When the permission is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void requestSetSound(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingSettingValue = itemIndex;
        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString (R.string.file_save_permission_request);

                // showConfirmDialog attaches this listener to both buttons, so which is what tells
                // OK from Cancel.
                showConfirmDialog (message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the type at this point, so the
                                // request code equals the type passed in.
                                ActivityCompat.requestPermissions (Audioplayer_1585752584_5d26da0ec3.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSettingValue = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingSettingValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSettingValue = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions (this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type codes match the context menu group ids: 1 ringtone, 2 notification, 3 alarm.
            // Any other value sets nothing.
            switch (type) {
                case 1:
                    setRingtoneForTrack (itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForTrack (itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForTrack (itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default: break;
            }

            pendingRequestCode = -1;
            pendingSettingValue = -1;
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and a ringtone is set only on a phone. Each failure shows a
     * toast. On success, SetRingtoneService receives the item, the playlist folder and the type.
     * An index of -1 fails isValidIndex and shows the could-not-get-item toast.
     */
    private void setRingtoneForTrack(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    selectedItem = playlist.getItem(itemIndex);

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeLabel (type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent (this, SetRingtoneService.class);
                        intent.putExtra ("com.ixlerel.dev145147.app653116.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra ("com.ixlerel.dev145147.app653116.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra ("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_TYPE", type);

                        startService (intent);
                    }
                }
                else
                    Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel (type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Registered in onStart for the two result actions SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_SET".equals (action)) {
            } else if ("com.ixlerel.dev145147.app653116.SetRingtoneService.ERROR".equals (action)) {
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise hands it the new playlist, then restores the
     * saved scroll row. When both the playlist and the service exist, any pending auto play is
     * resolved; without a bound service the request waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // Get current content, if it exists
        RecyclerView.Adapter currentContent = recyclerView.getAdapter();
        if (currentContent == null) {
            currentContent = new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585752584_5d26da0ec3);
            recyclerView.setAdapter (currentContent);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) currentContent;
            adapter.setPlaylist (playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Example: with autoPlayTrack 3, track 3 plays if the service is stopped, or is paused
            // on a different playlist. If it is playing anything, or paused on this playlist,
            // nothing starts. The request is dropped either way.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist (servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrackAt (autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending auto play request there is nothing more to do, and the flag is
                // left as it is.
                if (!autoPlayPending)
                    return;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist (servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrackAt (0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * True for a non-null uri that differs from the last uri whose stream metadata lookup failed.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals (lastBadHtml);
    }

    // Fixed switches evaluated at the places where the player state is refreshed
    private static boolean isMetadataSafetyUpdateEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Its false value is what onServiceConnected passes to audioService.setAutoPlay, so auto play
     * is switched off there.
     */
    private static boolean isCachingSupported() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFileReady(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service holds
     * a different playlist (not isSamePlaylist), it returns and leaves the service alone.
     * Otherwise it keeps the service's current index when that index still points at the item
     * being played, or else finds that item in newPlaylist by item and then by uri. It then copies
     * the playback state and installs newPlaylist with resumePosition reset. A service with no
     * playlist just receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When isSameAs holds, the index is not recomputed and only the player state is
                // copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one that newPlaylist does not have, leaves newPlaylist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the playlist manager's replies: a playlist loaded or expanded, a request to expand
     * because nothing was loaded, a save notice, and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous one. A service with no playlist also counts, so it is given
                // the new playlist.
                boolean currentlyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist (playlist));
                // The stored modes are read before the swap and applied to the new object, because
                // the manager's playlist may carry different ones.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist thisPlaylist = Audioplayer_1585752584_5d26da0ec3_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist (playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator (getShuffleMode());
                    updateRepeatIndicator (getRepeatMode());
                    // After a load, the playlist is also written back through the manager; the
                    // expand path skips this because startPlaylistExpand already asks for a save
                    // after expanding.
                    savePlaylist();
                    if (currentlyPlaying) {
                        audioService.setPlaylist (playlist);
                        audioService.resumePosition = 0;
                    }
                    isMetadataSafetyUpdateEnabled();
                    updatePlayerControls();
                    isDebugEnabled();
                    // A service paused on this playlist restarts the blinking of the current time
                    // label.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                    isCachingSupported();
                }
            }
            else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // Nothing usable was loaded, so the playlist is built again from the resource
                // arrays.
                startPlaylistExpand();
            }
            else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                boolean currentlyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist (playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist thisPlaylist = Audioplayer_1585752584_5d26da0ec3_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist (playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator (getShuffleMode());
                    updateRepeatIndicator (getRepeatMode());
                    if (currentlyPlaying) {
                        audioService.setPlaylist (playlist);
                        audioService.resumePosition = 0;
                    }
                    isCachingSupported();
                }
                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
            }
            else if ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.ERROR".equals (action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws
                // for any other string. Only ERROR_EXPANDING acts here, by stopping the spinner.
                String statusName = intent.getStringExtra ("com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf (statusName);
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
        public void onReceive (Context context, Intent intent) {
            isCachingSupported();
        }
    }

    /**
     * Reacts to player broadcasts, but every broadcast is ignored unless the service holds this
     * activity's playlist, so a player working on another playlist does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;
            else if ("com.ixlerel.dev145147.app653116.broadcast.STATE_CHANGED".equals (action)) {
                // The state extra must be present and be a PlaybackState name; valueOf throws for
                // null or an unknown name.
                String stateName = intent.getStringExtra ("com.ixlerel.dev145147.app653116.extra.STATE");
                int playerType = intent.getIntExtra ("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf (stateName)) {
                    case Preparing:
                        // Preparing: shows the service's now-playing text, shows the pause button,
                        // stops the blink and resets the position to zero.
                        if (audioService != null)
                            setTrackTitleText (audioService.getNowPlayingText());
                        updatePlayButtons (true);
                        resetTimeVisibility();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText ("0:00");
                        break;
                    case Stopped:
                        // Stopped: resets the position and shows play. The title is blanked unless
                        // it already reads no_track, so that message stays visible.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText ("0:00");
                        updatePlayButtons (false);
                        resetTimeVisibility();
                        if (statusText != null && !statusText.equals (getString (R.string.no_track)))
                            setTrackTitleText ("");
                        break;
                    // Playing: updatePlayerControls sets the seek bar range and starts the
                    // once-a-second progress updates.
                    case Playing:
                        isMetadataSafetyUpdateEnabled();
                        updatePlayerControls();
                        updatePlayButtons (true);
                        resetTimeVisibility();
                        break;
                    case Paused:
                        updatePlayButtons (false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the row icons follow the playback state.
                RecyclerView.Adapter currentContent = recyclerView.getAdapter();
                if (currentContent != null)
                    currentContent.notifyDataSetChanged();
            }
            else if ("com.ixlerel.dev145147.app653116.broadcast.POSITION_CHANGED".equals (action)) {
                // The position uses the same units as the seek bar's maximum, which
                // updatePlayerControls sets from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra ("com.ixlerel.dev145147.app653116.extra.SEEK_POSITION", 0);

                    seekBar.setProgress (position);

                    setCurrentTimeText (TimeFormatter.format (position));
                }
                else
                    isDebugEnabled();
            }
            else if ("com.ixlerel.dev145147.app653116.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra ("com.ixlerel.dev145147.app653116.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track. A non-empty text while the service is
                // stopped and the title shows something other than no_track blanks the title
                // instead, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString (R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals (getString (R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitleText (nowPlayingText);
            }
            else if ("com.ixlerel.dev145147.app653116.broadcast.TRACK_CHANGED".equals (action)) {
            }
            else if ("com.ixlerel.dev145147.app653116.broadcast.ERROR".equals (action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra ("com.ixlerel.dev145147.app653116.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitleText (errorMessage);
            }
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible. It is started when
     * playback pauses on this playlist and stopped by resetTimeVisibility.
     */
    private BlinkTimer blinkTask = new BlinkTimer (new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Stopping the timer alone could leave the label hidden in mid-blink, so the label is also
     * made visible again.
     */
    private void resetTimeVisibility() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped; it
     * does not by itself mean audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist (audioService.getPlaylist());
    }

    /**
     * Clears the pending state at once, then posts the dialog work to the main-thread handler,
     * since the metadata callback's thread is not fixed here. The progress dialog is removed
     * before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata info) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog (DIALOG_TRACK_INFO_PROGRESS);

                    setTrackInfo (track, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (DIALOG_TRACK_INFO);

                    isNewBadHtml (track.uri);
                }
            });
        }
    }

    /**
     * For live streams: with real metadata, the title gets the current song after a blank line,
     * and a listener and bitrate summary is built. With no metadata, only the track title is kept.
     * Artist, album and year are cleared so values left from an earlier file track do not show.
     */
    private void setTrackInfo(AudioItem track, StreamMetadata info) {
        String thisShoutcast;

        if (info != null && info != StreamMetadata.empty()) {
            final String endl = System.getProperty ("line.separator");

            // Example: track "Radio X" with song "Tune" gives "Radio X", an empty line, then
            // "Tune"; an empty song title leaves just "Radio X".
            trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + endl + endl + info.getSongTitle() : track.title;

            // A non-zero status counts as online. Each following line formats one listener count
            // or the bitrate into its own string resource.
            thisShoutcast = getString (info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    endl + getString (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    endl + getString (R.string.metadata_peak_listeners, info.peakListeners) +
                    endl + getString (R.string.metadata_max_listeners, info.maxListeners) +
                    endl + getString (R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = track.title;
            thisShoutcast = "";
        }

        trackInfoShoutcast = thisShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * The playlist is published to the manager's static slot before the SAVE intent starts,
     * because the intent carries only the file name, not the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1585752584_5d26da0ec3_PlaylistManager.class);

        intent.putExtra ("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME", "Audioplayer_1585752584_5d26da0ec3_playlist.json");

        Audioplayer_1585752584_5d26da0ec3_PlaylistManager.setCurrentPlaylist (playlist);

        startService(intent);
    }

    /**
     * The manager decides, using the max age, whether the saved JSON file is recent enough to use.
     * A zero age is passed after recreation with the info dialog involved.
     */
    private void startPlaylistLoad(long maxFileAgeMilliseconds) {
        Intent intent = new Intent ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1585752584_5d26da0ec3_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME", "Audioplayer_1585752584_5d26da0ec3_playlist.json");
        intent.putExtra("com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliseconds);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that has the right name, source, modes and class,
     * then passes the four resource array ids and asks for a save afterwards. The reply comes back
     * as PLAYLIST_EXPANDED or ERROR. The application context is used for the intent.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1585752584_5d26da0ec3_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1585752584_5d26da0ec3/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audioplayer_1585752584_5d26da0ec3_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra ("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585752584_5d26da0ec3_track_files);
        intent.putExtra ("com.ixlerel.dev145147.app653116.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585752584_5d26da0ec3_track_titles);
        intent.putExtra ("com.ixlerel.dev145147.app653116.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585752584_5d26da0ec3_track_descriptions);
        intent.putExtra ("com.ixlerel.dev145147.app653116.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585752584_5d26da0ec3_track_types);

        intent.putExtra ("com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME", "Audioplayer_1585752584_5d26da0ec3_playlist.json");

        intent.putExtra ("com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The first bind hands over the service instance through ServiceBinder.serviceReference. If the
     * service already holds a non-empty playlist that matches ours, the activity adopts the
     * service's object, so index and state are shared. An empty or missing service playlist is
     * replaced with ours.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes through a reference in the binder. Later calls check
            // audioService for null, and updatePlayerControls treats a null service as stopped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls before the playlist is adopted, so they reflect what the
            // service is already doing.
            updatePlayerControls();
            isDebugEnabled();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is missing or empty is replaced by ours; a matching one
                // is adopted, and the adapter is switched to that object too, so row highlighting
                // follows the service's index.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist (servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(isCachingSupported());
                        isCachingSupported();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist (servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist (playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(isCachingSupported());
                }
                isCachingSupported();

                // A specific track from the launching intent takes precedence over the generic
                // auto-play of the first track, and both flags are cleared so refreshPlaylistView
                // does not repeat the play.
                if (autoPlayTrack >= 0) {
                    playTrackAt (autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt (0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's values.
            updateShuffleIndicator (getShuffleMode());
            updateRepeatIndicator (getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; onStart binds again only when bindRequested is also clear.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            // On connect, "audio_cache.dat" becomes the current cache file and this player's own
            // cache file name is passed to mergeAndDeleteFile.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile ("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile ("Audioplayer_1585752584_5d26da0ec3_cache.dat");
            isCachingSupported();
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
            isCachingSupported();
        }
    };

    /**
     * Brings cache entries in line with the playlist and playback. Complete entries whose file is
     * missing, or with caching off, are marked incomplete; DOWNLOADED entries become complete or
     * NONE; queued remote non-live items are downloaded when auto-queue is on; stale PLAYING or
     * STREAMING entries become STOPPED; the current item gets its live state. It returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask <Object, Void, Object> {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Audioplayer_1585752584_5d26da0ec3 activity;

        @Override
        protected Object doInBackground (Object... params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueuingEnabled = CacheSettings.isAutoQueueEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used, and
                    // thisItem is only ever acted on together with playingThis.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on every item, so cancel(true) from onStop ends the loop early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem (i);

                        if (item == null)
                            continue;

                        String itemUri = item.uri;
                        boolean thisItem = item.isSameItem (currentItem);

                        if (activity.audioCacheService.hasItem (itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem (itemUri);
                            if (cacheItem.complete) {
                                boolean includeInPlaylist = cachingEnabled && activity.isCachedFileReady (cacheItem.fileName);

                                if (!includeInPlaylist) {
                                    activity.audioCacheService.setItemComplete (itemUri, false);

                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileCached = cachingEnabled && activity.isCachedFileReady (cacheItem.fileName);

                                if (fileCached)
                                    activity.audioCacheService.setItemComplete (itemUri, true);
                                else
                                    activity.audioCacheService.setItemState (itemUri, CacheItem.CacheState.NONE);

                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            if (autoQueuingEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    activity.audioCacheService.download (item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any item other than the one being
                                // played is stale and is reset to STOPPED.
                                if (!playingThis || !thisItem) {
                                    activity.audioCacheService.setItemState (itemUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current item's state follows the service: streaming while it plays
                        // from the network, playing while it plays a local copy, and paused.
                        if (playingThis && thisItem) {
                            if ((activity.audioService.isPlaying())) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState (itemUri, CacheItem.CacheState.STREAMING);
                                    result = true;
                                }
                                else {
                                    activity.audioCacheService.setItemState (itemUri, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                            }
                            else if ((activity.audioService.isPaused())) {
                                activity.audioCacheService.setItemState (itemUri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the completeness checks run; the playback
                    // states are left unchanged.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem (i);

                        if (item == null)
                            continue;

                        String itemUri = item.uri;

                        if (activity.audioCacheService.hasItem (itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem (itemUri);
                            if (cacheItem.complete) {
                                boolean includeInPlaylist = cachingEnabled && activity.isCachedFileReady (cacheItem.fileName);

                                if (!includeInPlaylist) {
                                    activity.audioCacheService.setItemComplete (itemUri, false);

                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileCached = cachingEnabled && activity.isCachedFileReady (cacheItem.fileName);

                                if (fileCached)
                                    activity.audioCacheService.setItemComplete (itemUri, true);
                                else
                                    activity.audioCacheService.setItemState (itemUri, CacheItem.CacheState.NONE);

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * result is a boolean autoboxed into a Boolean. The list is redrawn only when something
         * changed, the task was not cancelled and the list still exists.
         */
        @Override
        protected void onPostExecute (Object value) {
            Boolean changed = (Boolean) value;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter content = activity.recyclerView.getAdapter();
                if (content != null)
                    content.notifyDataSetChanged();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, because it is saved with the
     * instance state and compared with no_track elsewhere.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Views are found lazily; onStop clears the cached title view and seek bar so they are looked
     * up again.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Always looks up the seek bar again. When the service holds this playlist, the bar is
     * enabled, and once the player is prepared it gets the duration as its maximum plus the
     * current position. While playing, the progress updater is scheduled. Otherwise the controls
     * show the stopped state with the no_track title.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when no title view is cached
                    // yet, or the title is missing or reads no_track, so an error message set by a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals (getString (R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known; it is shown as 0:00 and
                    // progress 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText (TimeFormatter.format (position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText ("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText (TimeFormatter.format (duration));
                    else
                        setTotalTimeText ("0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed (progressUpdater, 1000);
                    }
                }
                else
                    seekBar.setProgress (0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist. The time label follows
                        // the thumb even when no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText (TimeFormatter.format (progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                updatePlayButtons (audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTimeText ("0:00");
                setTotalTimeText ("0:00");
                setTrackTitleText(getString (R.string.no_track));
                resetTimeVisibility();
                RecyclerView.Adapter content = recyclerView.getAdapter();
                if (content != null)
                    content.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is running and the
     * service holds this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPauseAndHidePlay = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseAndHidePlay) {
                playButton.setVisibility (View.GONE);
            }
            else {
                playButton.setVisibility (View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseAndHidePlay) {
                pauseButton.setVisibility (View.VISIBLE);
            }
            else {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }

    /**
     * Updates the bar and time label, then reposts itself one second later while the service is
     * playing, so the chain ends once playback pauses or stops. onStop nulls seekBar, which also
     * ends the chain at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText (TimeFormatter.format (currentPosition));
                    } else {
                        seekBar.setProgress (currentPosition);
                        setCurrentTimeText ("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed (progressUpdater, 1000);
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Stores the first fully visible row (0 when none is fully visible) in the activity's private
     * preferences, along with the playlist's player state and current index. commit writes
     * synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;

            SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt ("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString ("playerState", playlist.playerState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences; it holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences ("com.ixlerel.dev145147.app653116.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL draws the icon in the inactive color and SHUFFLE in the active color. Any other
     * mode gets the icon with the inactive color.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int thisColor = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable (getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
                    thisColor = inactiveColor;
                    break;

                case SHUFFLE:
                    thisColor = activeColor;
                    break;

                default:
                    button.setImageDrawable (getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(thisColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(thisColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist. The service playlist is shuffled only when its order differs from ours, so one
     * already in our order is not shuffled again. The mode is then stored and the optional toast
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder (playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator (mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString ("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast (toast);
    }

    /**
     * With no stored value, SEQUENTIAL is returned; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf (name);
        }

        return result;
    }

    /**
     * OFF draws the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            int thisColor = inactiveColor;
            switch (mode) {
                case OFF:
                    button.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
                    thisColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_one_black_24dp));
                    thisColor = activeColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary));
                    thisColor = activeColor;
                    break;

                default:
                    button.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter (thisColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter (thisColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the new mode first, then this playlist; the mode is then stored under
     * REPEAT_MODE so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode (mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator (mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString ("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast (toast);
    }

    /**
     * With no stored value, OFF is returned; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf (name);
        }

        return result;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition (firstPosition);
        }
    }

    /**
     * -1 means the active color is the toolbar theme's foreground color; any other value is used
     * as given. The inactive color is that color dimmed when a toolbar theme resolves, and
     * otherwise equals it. Transport controls and labels get the active color; the shuffle and
     * repeat indicators start in the inactive color until their update methods run.
     */
    private void applyThemeColors(int toolbarsColor) {
        if (toolbarsColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context ctx = ThemeUtils.createThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getForegroundColor(ctx);
            }
        }
        else {
            activeColor = toolbarsColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context ctx = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getDimmedColor(ctx, activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null)
            trackView.setTextColor(activeColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * A swatch color other than -1 is remembered and painted behind the music controls. The link
     * color, which may be -1, then picks the control colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarsColor, int linkColor) {
        if (toolbarsColor != -1) {
            toolbarColor = toolbarsColor;

            LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsLayout != null)
                playerControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(linkColor);
    }

    private int toolbarColor;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    private boolean retainingInstance;

    /**
     * Set while the framework retains state for a configuration change, and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match those read in onCreate. The info dialog's scroll position is stored only while
     * the dialog is showing, and onCreate reads 0 when it is absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable ("GettingTrackInfo", pendingTrack);
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", refreshActive);
        outState.putBoolean ("NeedRefreshAction", refreshNeeded);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels the running metadata fetch and drops the service reference before the activity is
     * torn down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel (true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, and unregisters every receiver registered by onStart. The cached title
     * view and seek bar are dropped so the next start finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1585752584_5d26da0ec3_PlaylistManager.isSavingOrExpanding (this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService (playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver (audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }

        // The time blinks again once the service is connected on the next start.
        resetTimeVisibility();

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The same listener serves OK and Cancel, and callers tell them apart with the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder (this)
                .setMessage (message)
                .setPositiveButton (android.R.string.ok, listener)
                .setNegativeButton (android.R.string.cancel, listener)
                .setOnCancelListener (cancelListener)
                .create().show();
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Binds the player service with BIND_AUTO_CREATE and registers the player, ringtone and
     * playlist receivers with the local broadcast manager. updatePlayerControls runs before the
     * connection arrives, so the stopped state shows until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType (this);

        if (!serviceBound) {
            if (!bindRequested) {
                // Bind the player service
                bindRequested = true;
                Intent playIntent = new Intent ("com.ixlerel.dev145147.app653116.audio.action.START",
                        null,
                        Audioplayer_1585752584_5d26da0ec3.this,
                        AudioService.class);
                playIntent.putExtra ("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                bindService (playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter activityFilter = new IntentFilter ("com.ixlerel.dev145147.app653116.broadcast.STATE_CHANGED");
            activityFilter.addAction ("com.ixlerel.dev145147.app653116.broadcast.NOW_PLAYING_TEXT_CHANGED");
            activityFilter.addAction ("com.ixlerel.dev145147.app653116.broadcast.POSITION_CHANGED");
            activityFilter.addAction ("com.ixlerel.dev145147.app653116.broadcast.TRACK_CHANGED");
            activityFilter.addAction ("com.ixlerel.dev145147.app653116.broadcast.ERROR");
            activityFilter.addCategory (Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver (audioReceiver, activityFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter activityFilter = new IntentFilter ("com.ixlerel.dev145147.app653116.SetRingtoneService.RINGTONE_SET");
            activityFilter.addAction ("com.ixlerel.dev145147.app653116.SetRingtoneService.ERROR");
            activityFilter.addCategory (Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver (ringtoneReceiver, activityFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter activityFilter = new IntentFilter ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            activityFilter.addAction ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            activityFilter.addAction ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            activityFilter.addAction ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            activityFilter.addAction ("com.ixlerel.dev145147.app653116.Audioplayer_1585752584_5d26da0ec3.PlaylistManager.broadcast.ERROR");
            activityFilter.addCategory (Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver (playlistReceiver, activityFilter);
        }

        updatePlayerControls();
    }

    /**
     * On return to an expandable playlist, the manager's stored status decides the next step:
     * EXPANDED starts a fresh expand and SAVED reloads the saved file if it is at most a day old.
     * Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audioplayer_1585752584_5d26da0ec3_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad (DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The info dialog's view is inflated once and kept in trackInfoView for onPrepareDialog.
     * Cancelling the progress dialog cancels the metadata task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from (this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder (this)
                        .setTitle (R.string.audio_context_menu_track_info)
                        .setView (trackInfoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener (new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog pdialog = new ProgressDialog (this);
                dialog = pdialog;
                pdialog.setMessage (getString (R.string.getting_track_info));
                pdialog.setIndeterminate (true);
                pdialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel (true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog (DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The info case fills the five sections from the trackInfo fields. The progress case is where
     * the metadata fetch actually starts, using pendingTrack set by the context menu handler.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider line and text are shown together when its string
                // is non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString (R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText (trackInfoArtist);
                            artistText.setVisibility (View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility (View.GONE);
                        if (line != null)
                            line.setVisibility (View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility (View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility (View.GONE);
                        if (line != null)
                            line.setVisibility (View.GONE);
                        if (albumText != null)
                            albumText.setVisibility (View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility (View.GONE);
                        if (line != null)
                            line.setVisibility (View.GONE);
                        if (yearText != null)
                            yearText.setVisibility (View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutCastText != null) {
                            shoutCastText.setText(trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility (View.GONE);
                        if (line != null)
                            line.setVisibility (View.GONE);
                        if (shoutCastText != null)
                            shoutCastText.setVisibility (View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility (View.GONE);
                        if (line != null)
                            line.setVisibility (View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility (View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // Live streams: query the stream's metadata page unless it already failed for this url
                        if (isNewBadHtml (track.uri)) {
                            pendingTrack = track;
                            StreamMetadataTask task = new StreamMetadataTask (new MetadataListener() {
                                @Override
                                public void metadataLoaded (StreamMetadata result) {
                                    if (result == null || result == StreamMetadata.empty())
                                        lastBadHtml = track.uri;
                                    showTrackInfo (track, result);
                                }
                            });
                            pendingTask = task;
                            task.execute (new String[]{track.uri});
                            return;
                        }
                        showTrackInfo (track, StreamMetadata.empty());
                        return;
                    }

                    // For file and asset tracks, tag metadata supplies title, artist, album and
                    // year. The title falls back to the track title when the tag's is empty, and
                    // the stream summary is cleared.
                    pendingTrack = track;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void metadataLoaded (StreamMetadata tags) {
                            final String title = tags.getSongTitle(), artist = tags.artist, album = tags.album, year = tags.year;
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog (DIALOG_TRACK_INFO_PROGRESS);

                            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog (DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened as file descriptors under the playlist folder; other
                    // tracks are read by uri with FileMetadataTask.
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask (listener);
                        pendingTask = task;
                        try {
                            String trackUri = track.uri;
                            // After recreation an expandable playlist may still be loading.
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals (folder) ? folder + "/" + trackUri : trackUri;
                            task.execute (new AssetFileDescriptor[]{getAssets().openFd (path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post (new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog (DIALOG_TRACK_INFO_PROGRESS);
                                        setTrackInfo (track, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog (DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileMetadataTask task = new FileMetadataTask (listener);
                    pendingTask = task;
                    task.execute (new String[]{track.uri});
                    return;
                }
                // With no pending track, the progress dialog is removed again through the handler.
                if (handler != null) {
                    handler.post (new Runnable() {
                        @Override
                        public void run() {
                            removeDialog (DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes each time the menu
     * is about to show; any shuffle mode other than SEQUENTIAL checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up playlist mode menu items
        MenuItem shuffleMenu = menu.findItem (R.id.shuffle_mode);
        SubMenu shuffleSubMenu = shuffleMenu != null ? shuffleMenu.getSubMenu() : null;
        if (shuffleSubMenu != null) {
            MenuItem shuffleItem;
            switch (getShuffleMode()) {
                case SEQUENTIAL:
                    shuffleItem = shuffleSubMenu.findItem (R.id.shuffle_mode_off);
                    break;

                default:
                    shuffleItem = shuffleSubMenu.findItem (R.id.shuffle_mode_on);
                    break;
            }
            if (shuffleItem != null)
                shuffleItem.setChecked (true);
        }

        MenuItem repeatMenu = menu.findItem (R.id.repeat_mode);
        SubMenu repeatSubMenu = repeatMenu != null ? repeatMenu.getSubMenu() : null;
        if (repeatSubMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int modeId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case OFF:
                    modeId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
            }
            MenuItem repeatItem = repeatSubMenu.findItem(modeId);
            if (repeatItem != null)
                repeatItem.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it then. It is saved across recreation.
     */
    private boolean refreshActive = false;

    /**
     * Replaces the refresh item's view with an indeterminate progress bar. Without the item, the
     * request is remembered in refreshActive instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshActive = false;
        }
        else
            refreshActive = true;
    }

    /**
     * Restores the refresh item's normal icon and clears any remembered spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        refreshActive = false;
    }

    /**
     * Whether the options menu keeps the refresh item; it follows playlist expandability.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * Menu actions. The shuffle cases leave result false, so super.onOptionsItemSelected also
     * receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                    startService (new Intent (audioService.getStopAction(),
                            null,
                            Audioplayer_1585752584_5d26da0ec3.this,
                            audioService.getClass()));
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audioplayer_1585752584_5d26da0ec3.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh: {
                // The scroll row is saved before the expand replaces the playlist, so the list can
                // return to the same place.
                saveListState();

                startPlaylistExpand();

                String event = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.share: {
                // Share text comes from the service's now-playing text (plus the uri for remote
                // items) when a track is prepared, otherwise from the playlist's current item.
                // When both are empty it becomes a listening_to line with the app name.
                String body = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals (getString (R.string.no_track)))
                        body = getString (R.string.listening_to, title);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (body.length() > 0)
                            body += " ";
                        body += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    body = buildTrackLabel (currentItem);
                }

                if (body.length() == 0)
                    body = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                Intent shareIntent = new Intent (Intent.ACTION_SEND);
                shareIntent.setType ("text/plain");
                shareIntent.putExtra (Intent.EXTRA_TEXT, body);
                startActivity (shareIntent);
                result = true;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the options menu. The share item is shown as an action with a share icon or
     * removed. The refresh item is kept only for expandable playlists, with any remembered spinner
     * request applied.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate (R.menu.audio_list_options_menu, menu);

        if (shareMenuItemVisible) {
            MenuItem shareMenuItem = menu.findItem (R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem (R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActive)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the transport controls. Play hands the service this playlist and plays its current
     * index. Previous and next go to the service when it holds this playlist; otherwise they only
     * move this playlist's cursor and redraw the list, without starting playback. The indicators
     * toggle shuffle and cycle repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist (playlist);
                audioService.resumePosition = 0;

                Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                playIntent.putExtra ("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra ("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                startService (playIntent);

                String category = getAnalyticsEventName();
                String action = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService (new Intent (audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService (new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService (new Intent (audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter content = recyclerView.getAdapter();
                if (content != null)
                    content.notifyDataSetChanged();
            }
            else
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService (new Intent (audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next (Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter content = recyclerView.getAdapter();
                if (content != null)
                    content.notifyDataSetChanged();
            }
            else
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
            else
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Context items carry the playlist index as their item id and the action as their group id. An
     * id of -1 is not a track index and goes to the superclass, as does any unhandled group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected (item);

        int groupId = item.getGroupId();

        // Track info: the progress dialog is shown with pendingTrack set, and onPrepareDialog
        // starts the metadata fetch.
        if (groupId == TRACK_INFO_MENU_GROUP_ID) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem (id);
                if (selectedItem != null) {
                    pendingTrack = selectedItem;
                    showDialog (DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        // Only playback requests are reported to analytics
        boolean logEvent = false;
        Intent intent = null;
        switch (groupId) {
            case RINGTONE_MENU_GROUP_ID:
                // Each sound type first needs the system write-settings permission; without it,
                // the settings screen is requested and onActivityResult continues the flow.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestSetSound(1, id);
                    else
                        requestWriteSettings(1, id);
                }
                break;

            case NOTIFICATION_MENU_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestSetSound(2, id);
                    else
                        requestWriteSettings(2, id);
                }
                break;

            case ALARM_MENU_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestSetSound(3, id);
                    else
                        requestWriteSettings(3, id);
                }
                break;

            case SHARE_MENU_GROUP_ID: {
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem (id);
                        if (selectedItem != null) {
                            String trackLabel = buildTrackLabel(selectedItem);

                            if (trackLabel.length() == 0)
                                trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else {
                            Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            case PLAY_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem (id);

                    // Only remote, non-live tracks are played this way: the cache service
                    // downloads the file and fires the play PendingIntent afterwards, with the
                    // bound service used when available and an intent-started one otherwise.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // PendingIntent matching ignores extras, so a reused code could return an
                        // earlier intent with the old track index.
                        int requestCode = RequestCodes.next();
                        Playlist nextPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent ("com.ixlerel.dev145147.app653116.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra ("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYER_TYPE", 0);
                        if (nextPlaylist != null)
                            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_ID", nextPlaylist.id);
                        playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585752584_5d26da0ec3_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.TITLE", trackTitle);
                        Intent loadIntent = Audioplayer_1585752584_5d26da0ec3_PlaylistManager.createLoadIntent(this, "Audioplayer_1585752584_5d26da0ec3_playlist.json");
                        // The playlist load intent gets its own fresh request code for the same
                        // reason, so it cannot replace the play PendingIntent.
                        playIntent.putExtra("com.ixlerel.dev145147.app653116.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService (this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.requestDownload (selectedItem.uri, false, true, playPendingIntent);
                            else {
                                Intent queueIntent = new Intent("com.ixlerel.dev145147.app653116.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra ("com.ixlerel.dev145147.app653116.extra.FROM_URI", selectedItem.uri);
                                queueIntent.putExtra ("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", true);
                                queueIntent.putExtra ("com.ixlerel.dev145147.app653116.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService (queueIntent);
                            }
                            logEvent = true;
                        }
                        else
                            Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem (id);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent ("com.ixlerel.dev145147.app653116.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra ("com.ixlerel.dev145147.app653116.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download (selectedItem.uri);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem (id);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload (selectedItem.uri);
                }
                break;

            case PAUSE_CACHE_DOWNLOAD_MENU_GROUP_ID:
            case RESUME_CACHE_DOWNLOAD_MENU_GROUP_ID:
                playTrackAt(id);
                logEvent = true;
                break;

            case PAUSE_AUDIO_MENU_GROUP_ID:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; auto play and the resume position are reset first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (id)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent (audioService.getPauseAction(), null, Audioplayer_1585752584_5d26da0ec3.this, audioService.getClass());
                    startService (intent);
                }
                break;

            case STOP_AUDIO_MENU_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (id)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent (audioService.getStopAction(), null, Audioplayer_1585752584_5d26da0ec3.this, audioService.getClass());
                    startService (intent);
                }
                break;

            case RESET_CACHE_DOWNLOAD_MENU_GROUP_ID:
                // The current track is also rewound to 0 before its cached size is reset; any
                // other track only has its cached size set to 0.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo (0);

                        if (audioCacheService != null)
                            audioCacheService.setItemSize (playlist.getUri (id), 0);

                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize (playlist.getUri (id), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter content = recyclerView.getAdapter();
                        if (content != null)
                            content.notifyDataSetChanged();
                    }
                }
                break;

            case CACHE_DELETE_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem (id);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent ("com.ixlerel.dev145147.app653116.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra ("com.ixlerel.dev145147.app653116.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile (selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected (item);
        }

        if (logEvent) {
            String category = getAnalyticsEventName();
            String action = getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Builds the per-row menu. The row index becomes each item's id, so onContextItemSelected can
     * find the track again. The ringtone entry appears only on phones, and an invalid index adds
     * nothing.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex (itemIndex))
            return;

        AudioItem track = playlist.getItem (itemIndex);

        if (track != null) {
            menu.setHeaderTitle (track.title);

            menu.add(TRACK_INFO_MENU_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle (R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isCellularPhone())
            menu.add (RINGTONE_MENU_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add (NOTIFICATION_MENU_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(ALARM_MENU_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(SHARE_MENU_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * When write-settings access was granted on the system screen, the stored sound request is
     * resumed; it may still prompt for storage permission. When it was refused, the stored request
     * is discarded.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSettingValue != -1)
                        requestSetSound (pendingRequestCode, pendingSettingValue);
                }
                else {
                    pendingRequestCode = -1;
                    pendingSettingValue = -1;
                }
                break;
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package;
     * the answer comes back through onActivityResult.
     */
    private void requestWriteSettings (int type, int itemIndex) {
        pendingRequestCode = type;
        pendingSettingValue = itemIndex;
        String message = getString (R.string.write_settings_permission_request);

        showConfirmDialog (message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData (Uri.parse ("package:com.ixlerel.dev145147.app653116"));
                        startActivityForResult (intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSettingValue = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingSettingValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSettingValue = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestSetSound. The stored index is read
     * before the pending values are cleared, and they are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setRingtoneForTrack (pendingSettingValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setRingtoneForTrack (pendingSettingValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setRingtoneForTrack (pendingSettingValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingSettingValue = -1;
    }

    /**
     * Reuses a single Toast, so rapid mode changes replace the shown text instead of queueing
     * several toasts.
     */
    private void showToast (String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText (Audioplayer_1585752584_5d26da0ec3.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText (toastText);
                toast.show();
            }
        }
    }

    /**
     * Context menu group ids. 1 to 3 also serve as the sound type and permission request code, 4
     * and 6 are the share and info entries added by onCreateContextMenu, and 11 to 19 are the
     * playback and cache actions.
     */
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PAUSE_CACHE_DOWNLOAD_MENU_GROUP_ID = 14;
    private static final int RESUME_CACHE_DOWNLOAD_MENU_GROUP_ID = 15;
    private static final int PAUSE_AUDIO_MENU_GROUP_ID = 16;
    private static final int STOP_AUDIO_MENU_GROUP_ID = 17;
    private static final int RESET_CACHE_DOWNLOAD_MENU_GROUP_ID = 18;
    private static final int CACHE_DELETE_MENU_GROUP_ID = 19;

    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;

    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Moves this playlist's cursor to index, then plays only when the adapter yields a track and
     * the service exists. The service gets this playlist and a play intent for the index. It is
     * bound if needed; otherwise the controls are refreshed. Without a service, only the cursor
     * moves.
     */
    private void playTrackAt (int index) {
        if (playlist != null)
            playlist.setCurrentIndex (index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist (playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass());
                playIntent.putExtra ("com.ixlerel.dev145147.app653116.extra.TRACK_INDEX", index);
                startService (playIntent);
                // The cached title view is dropped so the next controls update looks it up again
                // and shows the new title.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    updatePlayerControls();
            }
        }
    }

    /**
     * Row taps play the tapped track; negative indexes are ignored.
     */
    @Override
    public void onItemClick (int itemIndex) {
        if (itemIndex < 0)
            return;

        playTrackAt (itemIndex);

        String category = getAnalyticsEventName();
        String action = getActivityTitleForAnalytics();
    }

}
