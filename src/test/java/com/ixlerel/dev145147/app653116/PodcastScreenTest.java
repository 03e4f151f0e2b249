package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The expandable playlist's screen: its podcast feed is served by a local server that stands in for the network. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {

    private final AppSystem system = new AppSystem();
    private final String[] episodes = {"One", "Two"};
    private HttpServer network;
    private ProxySelector defaultProxy;

    @Before
    public void setUp() throws IOException {
        network = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        network.createContext("/podcast.xml", exchange -> {
            StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>");
            for (String episode : episodes) {
                feed.append("<item><title>Episode ").append(episode).append("</title><description>About ").append(episode)
                        .append("</description><enclosure url=\"http://example.com/").append(episode).append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            byte[] body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        network.start();
        defaultProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, network.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(defaultProxy);
        network.stop(0);
    }

    private static String row(Audioplayer_1585752153_6814a73e16 screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(index).title;
    }

    @Test
    public void theFeedIsExpandedSavedAndLoadedAgain() {
        ActivityController<Audioplayer_1585752153_6814a73e16> first =
                system.launch(Audioplayer_1585752153_6814a73e16.class, new Intent());
        Audioplayer_1585752153_6814a73e16 screen = first.get();
        // No saved playlist yet: the feed is expanded into one row per episode and saved.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode Two", row(screen, 3));
        assertTrue(screen.getFileStreamPath("Audioplayer_1585752153_6814a73e16_playlist.json").exists());
        first.pause().stop().destroy();

        episodes[1] = "Three";
        Audioplayer_1585752153_6814a73e16 again = system.launch(Audioplayer_1585752153_6814a73e16.class, new Intent()).get();
        // The saved playlist is loaded; the feed is not asked again.
        assertEquals("Episode Two", row(again, 3));

        // Refresh asks the manager to expand the feed again, with a spinner while it works.
        MenuItem refresh = shadowOf(again).getOptionsMenu().findItem(R.id.refresh);
        again.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        system.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals("Episode Three", row(again, 3));
    }

    @Test
    public void anEpisodePlaysAndUpLeadsToTheLauncher() {
        Audioplayer_1585752153_6814a73e16 screen = system.launch(Audioplayer_1585752153_6814a73e16.class, new Intent()).get();
        assertEquals("Podcast", screen.getTitle().toString());
        screen.onItemClick(2);
        system.settle();
        assertEquals("http://example.com/One.mp3", system.audioService.getCurrentItem().uri);
        assertEquals("Episode One", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Audioplayer_1585749137_c91f6ac39f.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
