package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    private final AppSystem system = new AppSystem();

    private Audioplayer_1585749137_c91f6ac39f launch(Intent intent) {
        return system.launch(Audioplayer_1585749137_c91f6ac39f.class, intent).get();
    }

    @Test
    public void shuffleReordersThePlayOrderAndSequentialRestoresIt() {
        String[] files = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "track" + i;
        }
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, files).build();
        Playlist sequential = new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, files).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sequential));
        java.util.Set<String> played = new java.util.HashSet<>();
        playlist.setCurrentIndex(-1);
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentItem().uri);
        }
        assertEquals(20, played.size());
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(sequential));
    }

    @Test
    public void menuOffersNoRefreshForAPlaylistOfAssets() {
        Audioplayer_1585749137_c91f6ac39f screen = launch(new Intent());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aStreamsStatusPageGivesItsListenersAndAnotherPageNothing() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String[] page = {"<html><body>12,1,30,100,10,128,Some Song</body></html>"};
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            StreamMetadata metadata = new StreamMetadataTask(null).doInBackground(stream);
            assertEquals("Some Song", metadata.getSongTitle());
            assertEquals(12, metadata.currentListeners);
            assertEquals(10, metadata.uniqueListeners);
            assertEquals(128, metadata.bitrate);
            assertEquals(1, metadata.status);

            page[0] = "<html><body><h1>Welcome to the station</h1></body></html>";
            assertTrue(new StreamMetadataTask(null).doInBackground(stream) == StreamMetadata.empty());
        } finally {
            server.stop(0);
        }
    }
}
