package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The paths of the screen with the expandable playlist: its podcast feed is loaded, expanded and saved. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {

    private final AppSystem system = new AppSystem();

    @Before
    public void setUp() throws IOException {
        system.startNetwork();
    }

    @After
    public void tearDown() {
        system.closeScreens();
        system.stopNetwork();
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

        system.episodes[1] = "Three";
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

        // An episode plays from its address.
        again.onItemClick(3);
        system.settle();
        assertEquals("http://example.com/Three.mp3", system.audioService.getCurrentItem().uri);
    }
}
