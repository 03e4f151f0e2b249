package com.ixlerel.dev145147.app653116;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's playback service. It plays the current track of its playlist with a MediaPlayer,
 * moves on at the end of a track as the playlist's repeat and shuffle modes say, keeps a
 * foreground notification while it plays and tells its clients of each change by local broadcast.
 * Clients start it with the actions of its get*Action() methods, or bind it and call it directly.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { NoFocus, Focused }

    private static final String PACKAGE = "com.ixlerel.dev145147.app653116.";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running playback service of the screens (not a soundboard beside it), which the playlist
     * managers' hooks reach from their threads.
     */
    private static volatile AudioService instance;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackController controller;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusListener;
    /** Where the next track that is prepared starts, in milliseconds; used once. */
    public int resumePosition;

    private Playlist playlist;
    /** The track the player was made for; null while there is no player. */
    private AudioItem playerItem;
    private String title;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /** A PLAY request waiting for its playlist to be loaded by a playlist manager. */
    private Intent pendingPlay;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioFocusRequest audioFocusRequest;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && controller != null) {
                onPositionChanged(getCurrentUri(), controller.getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Called by a playlist manager's worker thread with each playlist it has loaded. */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    final Intent request = service.pendingPlay;
                    if (request != null && service.autoPlay
                            && playlist.id.equals(request.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlay = null;
                        service.setPlaylist(playlist);
                        service.play(request);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread with the playlist it has just expanded. When the
     * service holds that playlist, it goes on with the expanded one from the track it is on.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.isSamePlaylist(service.playlist)) {
                        playlist.setCurrentIndex(playlist.indexOf(service.getCurrentItem()));
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        if (getClass() == AudioService.class) {
            instance = this;
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return PACKAGE + "audio.action.PLAY"; }

    public String getPauseAction() { return PACKAGE + "audio.action.PAUSE"; }

    public String getStopAction() { return PACKAGE + "audio.action.STOP"; }

    public String getNextAction() { return PACKAGE + "audio.action.NEXT"; }

    public String getPreviousAction() { return PACKAGE + "audio.action.PREVIOUS"; }

    /** Skipping is moving on to the next track. */
    public String getSkipAction() { return getNextAction(); }

    public String getRewindAction() { return PACKAGE + "audio.action.REWIND"; }

    /** The PLAYER_TYPE of this service's broadcasts. */
    int getServiceType() { return 0; }

    int getStreamType() { return AudioManager.STREAM_MUSIC; }

    // ===========================================================
    // Playback
    // ===========================================================

    /**
     * Plays the URL the intent carries, or its TRACK_INDEX of the playlist. A playlist that the
     * intent names by PLAYLIST_ID and the service does not hold is first loaded through the
     * intent's PLAYLIST_LOAD_INTENT. Without a new track, or for the track the player has, a paused
     * track resumes and a playing one goes on.
     */
    void play(Intent intent) {
        final String url = intent.getDataString();
        if (url != null && (getCurrentItem() == null || !url.equals(getCurrentItem().uri))) {
            playUrl(intent);
            return;
        }
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final boolean sameTrack = index < 0
                || (playlist.isValidIndex(index) && playlist.getItem(index).isSameItem(playerItem));
        if (sameTrack && playbackState == PlaybackState.Paused) {
            requestFocus();
            setPlaybackState(PlaybackState.Playing);
            updateNotification();
        } else if (!sameTrack || playbackState == PlaybackState.Stopped) {
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
            startItem(intent.getStringExtra(EXTRA_TITLE));
        }
    }

    /** Plays the URL in the intent's data as a playlist of its own, under the intent's TITLE. */
    void playUrl(Intent intent) {
        final String url = intent.getDataString();
        if (url == null) {
            return;
        }
        final String trackTitle = intent.getStringExtra(EXTRA_TITLE);
        setPlaylist(new Playlist.PlaylistBuilder(url, trackTitle)
                .addTracks(new String[]{url}, new String[]{trackTitle}, new String[]{""}, new String[]{"remote"})
                .build());
        startItem(trackTitle);
    }

    /** Prepares the playlist's current track; onPrepared starts it. */
    private void startItem(String trackTitle) {
        final AudioItem item = getCurrentItem();
        releasePlayer();
        if (item == null) {
            return;
        }
        playerItem = item;
        title = trackTitle != null && !trackTitle.isEmpty() ? trackTitle : item.title;
        final MediaPlayer player = new MediaPlayer();
        controller = new PlaybackController(player, !item.type.isLiveStream(), this);
        player.setAudioStreamType(getStreamType());
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor descriptor = getAssets().openFd(item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            requestFocus();
            setPlaybackState(PlaybackState.Preparing);
            setNotificationText(title);
            onUrlChanged(item.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0 && controller.supports(PlaybackController.MediaCommand.SEEK_TO)) {
            controller.seek(resumePosition);
        }
        resumePosition = 0;
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
    }

    /** The end of a track moves on as the playlist's repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        moveOn(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        final AudioItem item = getCurrentItem();
        stop();
        final Intent intent = broadcast("ERROR");
        intent.putExtra(PACKAGE + "extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, item == null ? "" : item.title));
        broadcastManager.sendBroadcast(intent);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            updateNotification();
            onBufferingEnded();
        }
        return false;
    }

    /** Pauses the playing track; with abandonFocus, the audio focus is given up too. */
    void pause(boolean abandonFocus) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Paused);
            stopForeground(false);
            if (abandonFocus) {
                restoreFocus();
            }
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            setNotificationText("");
        }
        restoreFocus();
        stopForeground(true);
    }

    /** Moves on to the next track and plays it; past the last track, playback stops. */
    void skip() {
        moveOn(Playlist.AdvanceReason.MANUAL);
    }

    private void moveOn(Playlist.AdvanceReason reason) {
        if (playlist != null && playlist.next(reason)) {
            startItem(null);
        } else {
            stop();
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            startItem(null);
        } else {
            rewind();
        }
    }

    /** Starts the current track again from its beginning. */
    void rewind() {
        seekTo(0);
    }

    public void seekTo(int position) {
        if (controller != null && controller.supports(PlaybackController.MediaCommand.SEEK_TO)) {
            controller.seek(position);
            onPositionChanged(getCurrentUri(), position);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (controller != null) {
            controller.release();
            controller = null;
        }
        playerItem = null;
    }

    /** Sets the state, starts or pauses the player to match it and tells the clients. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (controller != null && state == PlaybackState.Playing) {
            controller.start();
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else if (controller != null && state == PlaybackState.Paused) {
            controller.pause();
        }
        final Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PACKAGE + "extra.STATE", state.name());
        broadcastManager.sendBroadcast(intent);
        if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
    }

    private Intent broadcast(String name) {
        final Intent intent = new Intent(PACKAGE + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYER_TYPE, getServiceType());
        return intent;
    }

    // ===========================================================
    // Hooks: the clients' broadcasts, and what a subclass adds to the service's own work
    // ===========================================================

    protected void onPositionChanged(String url, long position) {
        broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PACKAGE + "extra.SEEK_POSITION", (int) position));
    }

    protected void onUrlChanged(String url) {
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onBufferingEnded() {
    }

    // ===========================================================
    // Notification
    // ===========================================================

    String getTitle() {
        return title;
    }

    void setNotificationText(String text) {
        nowPlayingText = text == null ? "" : text;
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    /** Shows the now-playing text in the foreground notification while a track plays. */
    void updateNotification() {
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        startForeground(R.id.audio_notification, new NotificationCompat.Builder(this, "audio")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    // ===========================================================
    // Audio focus
    // ===========================================================

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestFocus() {
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestAudioFocus(getAudioFocusRequest())
                : focusListener.requestFocus(getStreamType()))) {
            focusState = FocusState.Focused;
        }
    }

    /** Gives up the audio focus this service holds. */
    void restoreFocus() {
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonAudioFocus(getAudioFocusRequest())
                : focusListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    // ===========================================================
    // For bound clients
    // ===========================================================

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True once the current track is prepared, while it plays or is paused. */
    public boolean isPrepared() {
        return controller != null && controller.prepared;
    }

    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream();
    }

    public int getCurrentPosition() {
        return controller == null ? 0 : controller.getPosition();
    }

    public int getDuration() {
        return controller == null ? 0 : controller.getDuration();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    private String getCurrentUri() {
        final AudioItem item = getCurrentItem();
        return item == null ? null : item.uri;
    }

    /** Whether a playlist loaded for a waiting PLAY request starts playing when it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
