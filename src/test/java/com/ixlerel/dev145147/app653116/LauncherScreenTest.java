/*
 * Checks the playlist order rules, the launcher screen's menu and the parsing of a stream's status
 * page. The shuffle test builds a 20-track list in SHUFFLE mode and walks next until it returns
 * false, expecting each track once, starting from the current one; it then switches to SEQUENTIAL
 * order. The menu test launches the screen through AppSystem, and tearDown closes what was opened.
 * The status test serves a page from a loopback HttpServer and runs StreamMetadataTask's
 * background step directly.
 */
package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    private final AppSystem system = new AppSystem();

    private Audioplayer_1585749137_c91f6ac39f launch(Intent intent) {
        return system.launch(Audioplayer_1585749137_c91f6ac39f.class, intent).get();
    }

    @After
    public void tearDown() {
        // Closes screens opened through system, so none carries over into the next test.
        system.closeScreens();
    }

    @Test
    public void aShuffledListPlaysEachTrackOnceFromTheCurrentAndSequentialPlaysListOrder() {
        String[] files = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "track" + i;
        }
        // A remembered mode is set on the builder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, files);
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(7);
        List<String> played = new ArrayList<>();
        do {
            played.add(playlist.getCurrentItem().uri);
        } while (playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("track7", played.get(0));
        assertEquals(20, played.size());
        // Twenty entries and twenty distinct ones mean no track repeated.
        assertEquals(20, new HashSet<>(played).size());

        // Turned off, the list plays in its own order.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        // In SEQUENTIAL mode next goes from index 3 to 4, and previous goes back to 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("track4", playlist.getCurrentItem().uri);
        assertTrue(playlist.previous());
        assertEquals("track3", playlist.getCurrentItem().uri);
    }

    @Test
    public void menuOffersNoRefreshForAPlaylistOfAssets() {
        Audioplayer_1585749137_c91f6ac39f screen = launch(new Intent());
        // A launch with an empty intent must give a menu without the refresh item.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aStreamsStatusPageGivesItsListenersAndAnotherPageNothing() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Held in an array so the handler lambda reads the page the test swaps in later.
        String[] page = {"<html><body>12,1,30,100,10,128,Some Song</body></html>"};
        // The page sits at /7.html while the task is given /live, so the task must find the status
        // page from the stream URL.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // doInBackground runs directly on the test thread, not through execute, with null
            // passed to the constructor.
            StreamMetadata metadata = new StreamMetadataTask(null).doInBackground(stream);
            assertEquals("Some Song", metadata.getSongTitle());
            // From 12,1,30,100,10,128,Some Song the task takes the first field as current
            // listeners, the second as status, the fifth as unique listeners, the sixth as bitrate
            // and the seventh as the title.
            assertEquals(12, metadata.currentListeners);
            assertEquals(10, metadata.uniqueListeners);
            assertEquals(128, metadata.bitrate);
            assertEquals(1, metadata.status);

            page[0] = "<html><body><h1>Welcome to the station</h1></body></html>";
            // A page without the comma fields must give the very StreamMetadata.empty() instance,
            // compared with ==.
            assertTrue(new StreamMetadataTask(null).doInBackground(stream) == StreamMetadata.empty());
        } finally {
            // Stops the server with no grace delay, even when an assertion fails.
            server.stop(0);
        }
    }
}
