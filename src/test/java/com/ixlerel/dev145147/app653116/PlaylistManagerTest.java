/*
 * Drives a playlist manager IntentService with LOAD, EXPAND and CANCEL intents and checks the
 * local broadcasts it sends back. Before each test, one receiver is registered for the five
 * broadcast actions of every screen prefix, and the launcher manager's static current playlist is
 * cleared. run() creates the service, handles one intent, destroys it and drains the main looper
 * so that the queued broadcasts reach the list. Each intent names its manager class, so the same
 * helpers reach all ten managers. Tests share the static current playlist and playlist.json in app
 * storage, so each test writes or sets what it later loads.
 */
package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The playlist managers' one behaviour, through the launcher screen's manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The trailing dot lets a screen name be appended to build both action names and class names.
     */
    private static final String PACKAGE = "com.ixlerel.dev145147.app653116.";
    /**
     * shortName cuts exactly this many characters, so a broadcast such as PACKAGE + screen +
     * ".PlaylistManager.broadcast.PLAYLIST_LOADED" becomes "broadcast.PLAYLIST_LOADED" for any
     * screen whose name has the launcher's length.
     */
    private static final String PREFIX = PACKAGE + "Audioplayer_1585749137_c91f6ac39f.PlaylistManager.";
    /**
     * Extra keys carry no screen name, so one key set serves every manager, unlike the actions.
     */
    private static final String EXTRA = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.";
    /**
     * The same file name is used by every save and load here, so a later load reads what an
     * earlier save or write left.
     */
    private static final String FILE = "playlist.json";
    /** The ten managers are one behaviour under ten prefixes, all of the same length. */
    private static final String[] SCREENS = {"Audioplayer_1585747913_ac54065a99", "Audioplayer_1585749137_c91f6ac39f",
            "Audioplayer_1585749403_135e3ce479", "Audioplayer_1585751842_5590991d2c", "Audioplayer_1585752153_6814a73e16",
            "Audioplayer_1585752354_7d22ed5c46", "Audioplayer_1585752584_5d26da0ec3", "Audioplayer_1585756013_1bb4ff4883",
            "Audioplayer_1585756223_5d06a350af", "Audioplayer_1585756627_56399364e2"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver; run() empties it before each intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Every category an intent carries must appear in the filter for it to match, so this lets
        // broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // 10 screens times 5 names gives 50 actions, so one receiver hears whichever manager ran.
        for (String screen : SCREENS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PACKAGE + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // Local broadcasts are delivered on the main looper, which is why run() idles it before
        // reading the list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static, so without this a playlist left by an earlier test would
        // change what the next load or expand sees.
        Audioplayer_1585749137_c91f6ac39f_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the intent through the manager as the system runs a started IntentService. */
    private Intent run(Intent intent) throws ClassNotFoundException {
        // Clearing first makes the result reflect only this intent.
        broadcasts.clear();
        // handleIntent runs the queued intent synchronously, so all the work is done before the
        // looper is drained.
        manager(intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the last broadcast or null when none came; an expand with SAVE_AFTER_EXPANDING
        // sends EXPANDED then SAVED, so SAVED is returned.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static IntentServiceController<IntentService> manager(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so whatever action() set decides which
        // manager runs.
        return Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private Intent action(String name) {
        // Defaults to the launcher screen's manager.
        return action("Audioplayer_1585749137_c91f6ac39f", name);
    }

    private Intent action(String screen, String name) {
        // The action uses ".PlaylistManager.action." while the class name uses "_PlaylistManager",
        // both built from the same screen name.
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + name)
                .setClassName(context, PACKAGE + screen + "_PlaylistManager");
    }

    /** The manager's current playlist: a saved one-track list, loaded by the manager. */
    private void loadOneTrack(String screen) throws ClassNotFoundException, IOException {
        // A max age of 0 is expected to load this just-written file, whereas load(1) after a 5 ms
        // wait reports STALE.
        new Playlist.PlaylistLoader(oneTrack()).write(context, FILE);
        assertEquals("broadcast.PLAYLIST_LOADED", shortName(run(action(screen, "LOAD")
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L))));
    }

    private static Playlist oneTrack() {
        // One asset track with id "list-1", so expanding it later gives a three-track list that
        // still holds "tone_c.wav".
        return new Playlist.PlaylistBuilder("list-1", "one").addTracks(
                new String[]{"tone_c.wav"}, new String[]{"Tone C"}, new String[]{""}, new String[]{"asset"}).build();
    }

    /** Expands the current playlist into the launcher screen's three tones. */
    private Intent expand(String screen) {
        // The arrays are always the launcher's, so every manager expands into the same three
        // tones.
        return action(screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1585749137_c91f6ac39f_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1585749137_c91f6ac39f_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585749137_c91f6ac39f_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1585749137_c91f6ac39f_track_types);
    }

    private Intent load(long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static String shortName(Intent broadcast) {
        return broadcast.getAction().substring(PREFIX.length());
    }

    private void expandAndSave() throws ClassNotFoundException {
        // A named but empty playlist; the expand fills it from the resource arrays and the save
        // writes it to FILE.
        Audioplayer_1585749137_c91f6ac39f_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("list-1", "Audioplayer_1585749137_c91f6ac39f/playlist_1").build());
        run(expand("Audioplayer_1585749137_c91f6ac39f")
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandSavesAFileThatALaterLoadReadsBack() throws ClassNotFoundException {
        expandAndSave();
        // The expand is reported before the save, in that order.
        assertEquals("broadcast.PLAYLIST_EXPANDED", shortName(broadcasts.get(0)));
        assertEquals("broadcast.PLAYLIST_SAVED", shortName(broadcasts.get(1)));
        Playlist expanded = Audioplayer_1585749137_c91f6ac39f_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // Index 1 of the expanded list is Tone C, the same track oneTrack() holds at index 0.
        assertEquals("Tone C", expanded.getItem(1).title);
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(1).type);

        // Clearing memory proves the next load reads the file.
        Audioplayer_1585749137_c91f6ac39f_PlaylistManager.setCurrentPlaylist(null);
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, computed in long because of
        // the L.
        Intent loaded = run(load(24L * 60 * 60 * 1000));
        assertEquals("broadcast.PLAYLIST_LOADED", shortName(loaded));
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1585749137_c91f6ac39f_PlaylistManager.getCurrentPlaylist();
        assertEquals("tone_e.wav", playlist.getItem(2).uri);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585749137_c91f6ac39f_PlaylistManager.getStatus(
                RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // No file has been written yet in this test, so the status is NOT_FOUND.
        Intent missing = run(load(0));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", shortName(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // Waiting 5 ms makes the saved file older than the 1 ms max age used next, so the load
        // reports STALE.
        Thread.sleep(5);
        Intent stale = run(load(1));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // Text that is not a playlist gives ERROR_LOADING with a PLAYLIST_NOT_LOADED-style report.
        assertEquals("ERROR_LOADING", run(load(0)).getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported through the ERROR action rather than PLAYLIST_NOT_LOADED,
        // with the same ERROR_LOADING status.
        Intent unnamed = run(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("broadcast.ERROR", shortName(unnamed));
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPodcastFeedGivesOneTrackPerEpisode() throws Exception {
        // Port 0 lets the system pick a free port, read back when the feed address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "<item><title>Episode 2</title><description>Second</description>"
                    + "<enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // The podcast entry is replaced by its episodes during the build: 1 asset + 2 episodes
            // = 3 tracks, with the second episode at index 2.
            Playlist playlist = new Playlist.PlaylistBuilder("id", "name")
                    .addTracks(new String[]{"tone_a.wav", feed}, new String[]{"Tone A", "Feed"},
                            new String[]{"", ""}, new String[]{"asset", "podcast"})
                    .build();
            assertNotNull(playlist);
            assertEquals(3, playlist.size());
            assertEquals("Episode 2", playlist.getItem(2).title);
            assertEquals("Second", playlist.getItem(2).description);
            assertEquals("http://127.0.0.1/2.mp3", playlist.getItem(2).uri);

            // A feed that cannot be fetched leaves nothing to build.
            assertEquals(null, new Playlist.PlaylistBuilder("id", "name")
                    .addTracks(new String[]{feed.replace("feed.xml", "missing")}, new String[]{""}, new String[]{""}, new String[]{"podcast"})
                    .build());
        } finally {
            // Stops at once, with no grace period, whether or not the assertions passed.
            server.stop(0);
        }
    }

    @Test
    public void everyManagerHandsThePlayingServiceTheExpandedPlaylist() throws Exception {
        // A running service is needed because an expand hands the new list to it.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        try {
            for (String screen : SCREENS) {
                // Reset on every pass so each screen starts from the one-track list at index 0.
                service.setPlaylist(oneTrack());
                service.getPlaylist().setCurrentIndex(0);
                loadOneTrack(screen);
                assertEquals(screen, "broadcast.PLAYLIST_EXPANDED", shortName(run(expand(screen))));
                // The service goes on in the expanded list, from the track it is on.
                assertEquals(screen, 3, service.getPlaylist().size());
                // The current track follows its URI, not its index: Tone C moves from index 0 to
                // index 1 in the expanded list.
                assertEquals(screen, "tone_c.wav", service.getCurrentItem().uri);
            }
        } finally {
            // Destroyed in finally so a failed screen does not leave the service running.
            service.onDestroy();
        }
    }

    @Test
    public void everyManagerEndsAnExpandAfterACancelWithOneReport() throws Exception {
        for (String screen : SCREENS) {
            loadOneTrack(screen);
            // Created but not handled, so the EXPAND intent is still waiting when the cancel
            // arrives.
            IntentServiceController<IntentService> manager = manager(expand(screen)).create();
            // The cancel is delivered as the system would start it while the expand is queued.
            manager.get().onStartCommand(action(screen, "CANCEL"), 0, 1);
            // Drops any broadcasts from loading or starting, leaving only those of the expand.
            broadcasts.clear();
            manager.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one report: the cancelled expand must not also send PLAYLIST_EXPANDED.
            assertEquals(screen, 1, broadcasts.size());
            assertEquals(screen, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
