/*
 * Exercises AudioService and SoundboardService under Robolectric, with ShadowMediaPlayer playing
 * instead of real audio, and with the main looper's clock driving positions and completions. Tests
 * send start commands built from the service's own action getters. They idle the main looper so
 * posted work and local broadcasts run, then read the newest STATE_CHANGED extra or the last ERROR
 * broadcast. Completions are fired by hand through the shadow player to walk the repeat modes. The
 * last test routes a play request through a PendingIntent that loads its playlist via the playlist
 * manager service.
 */
package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PACKAGE = "com.ixlerel.dev145147.app653116.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Local broadcasts in arrival order, filled only when the main looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source reports a 10000 ms duration and prepares with no delay, so a clip ends
        // ten seconds of looper time after it starts, which the soundboard test relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        // Every category an intent carries must be in the filter, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATE_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Runs what is due now on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the instance the binder refers to, holding three tracks: two asset tones and a
     * remote URL that nothing serves, the track that fails when an exception is registered for it.
     */
    private AudioService bound() {
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) created.onBind(new Intent());
        AudioService service = binder.serviceReference.get();
        service.setPlaylist(new Playlist.PlaylistBuilder("tones", "tones")
                .addTracks(new String[]{"tone_a.wav", "tone_c.wav", "http://127.0.0.1/missing.mp3"},
                        new String[]{"A", "C", "Remote"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "remote"})
                .build());
        return service;
    }

    private static void send(AudioService service, String action, int index) {
        // Every command uses flags 0 and start id 1; tests pass -1 with actions that work on the
        // current track.
        service.onStartCommand(new Intent(action).putExtra(PACKAGE + "extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    /**
     * State text from the newest STATE_CHANGED broadcast, or null when none has come; ERROR
     * broadcasts are skipped.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                state = intent.getStringExtra(PACKAGE + "extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void playsMovesOnAndStopsOrWrapsAtTheEnd() {
        AudioService service = bound();
        send(service, service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertEquals("A", service.getNowPlayingText());

        // next moves from index 0 to 1 while playback keeps going.
        send(service, service.getNextAction(), -1);
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The end of the last track stops playback with repeat off...
        service.getPlaylist().setCurrentIndex(1);
        shadowOf(service.controller.player).invokeCompletionListener();
        idle();
        assertEquals("http://127.0.0.1/missing.mp3", service.getCurrentItem().uri);
        shadowOf(service.controller.player).invokeCompletionListener();
        idle();
        assertEquals("Stopped", lastState());

        // ...and wraps to the first with repeat all; repeat one plays the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting at index 2, completion wraps to index 0 under ALL_TRACKS; under ONE_TRACK the
        // next completion stays on index 0.
        send(service, service.getPlayAction(), 2);
        shadowOf(service.controller.player).invokeCompletionListener();
        idle();
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(service.controller.player).invokeCompletionListener();
        idle();
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertEquals("Playing", lastState());
    }

    @Test
    public void pauseAndResumeKeepThePosition() {
        AudioService service = bound();
        send(service, service.getPlayAction(), 1);
        // idleFor moves the looper clock 1.5 s, which the shadow player counts as playback, so the
        // paused position is at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        send(service, service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 1000);
        // A further 1.5 s while paused must leave the position where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(paused, service.getCurrentPosition());

        // Play with -1 resumes the current track, index 1, from the paused position.
        send(service, service.getPlayAction(), -1);
        assertEquals("Playing", lastState());
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        assertTrue(service.getCurrentPosition() >= paused);
    }

    @Test
    public void aTrackThatCannotBePreparedIsAnError() {
        // Registered before the service exists, so preparing that URL throws; the error message
        // names the track's title, and the state ends Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/missing.mp3"), new IOException("gone"));
        AudioService service = bound();
        send(service, service.getPlayAction(), 2);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PACKAGE + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Remote", error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void soundboardPlaysAUrlRestartsItAndPausesWhenNoisy() {
        // Used as created, without binding.
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        // The URL action carries the clip as the intent's data and its title as an extra.
        Intent url = new Intent(PACKAGE + "soundboard.action.URL", Uri.parse("http://127.0.0.1/clip.mp3"))
                .putExtra(PACKAGE + "extra.TITLE", "Clip");
        service.onStartCommand(url, 0, 1);
        idle();
        assertEquals("Playing", lastState());
        assertEquals("Clip", service.getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.getCurrentPosition() >= 1000);

        // PLAY of the same URI restarts it near zero rather than going on from 1.5 s.
        service.onStartCommand(new Intent(PACKAGE + "soundboard.action.PLAY", Uri.parse("http://127.0.0.1/clip.mp3")), 0, 2);
        idle();
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Sent through the context rather than LocalBroadcastManager, as the system sends it; the
        // service must pause and leave the foreground.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals("Paused", lastState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSoundboardClipThatEndedPlaysAgainAndStopClearsItsText() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        Uri clip = Uri.parse("http://127.0.0.1/kick.mp3");
        service.onStartCommand(new Intent(PACKAGE + "soundboard.action.URL", clip).putExtra(PACKAGE + "extra.TITLE", "Kick"), 0, 1);
        // Eleven seconds passes the 10-second duration, so the clip completes and the state
        // becomes Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Stopped", lastState());
        assertTrue(shadowOf(service).isForegroundStopped());

        // PLAY of a clip that has ended starts it again, and the now-playing text adds (playing)
        // to its title.
        service.onStartCommand(new Intent(PACKAGE + "soundboard.action.PLAY", clip), 0, 2);
        idle();
        assertEquals("Playing", lastState());
        assertEquals("Kick (playing)", service.getNowPlayingText());
        service.onStartCommand(new Intent(PACKAGE + "soundboard.action.STOP"), 0, 3);
        // No idle comes before this check, so the text must be cleared within onStartCommand
        // itself.
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void aPlayWaitingForItsPlaylistPlaysInTheScreensServiceBesideASoundboard() throws IOException {
        // AudioService holds no playlist, and a SoundboardService is created beside it; the play
        // must still reach AudioService.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Robolectric.buildService(SoundboardService.class).create();
        // Writes the two-track playlist tones.json for the manager to load.
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("tones", "tones")
                .addTracks(new String[]{"tone_a.wav", "tone_c.wav"}, new String[]{"A", "C"}, new String[]{"", ""},
                        new String[]{"asset", "asset"}).build()).write(context, "tones.json");
        Intent load = Audioplayer_1585749137_c91f6ac39f_PlaylistManager.createLoadIntent(context, "tones.json");
        // Asks for index 1 of playlist tones, which the service does not hold, and carries a
        // PendingIntent that loads it.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PACKAGE + "extra.TRACK_INDEX", 1)
                .putExtra(PACKAGE + "extra.PLAYLIST_ID", "tones")
                .putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0, 1);
        // The system starts the manager that the load intent names.
        Robolectric.buildIntentService(Audioplayer_1585749137_c91f6ac39f_PlaylistManager.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent().destroy();
        // Once the manager has run and been destroyed, idling delivers its result, and playback
        // starts at index 1, tone_c.wav.
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
    }
}
