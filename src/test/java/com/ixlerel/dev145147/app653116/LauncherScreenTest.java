package com.ixlerel.dev145147.app653116;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    private final AppSystem system = new AppSystem();

    @Test
    public void showsThePlaylist() {
        Audioplayer_1585749137_c91f6ac39f screen = system.launch(Audioplayer_1585749137_c91f6ac39f.class, new Intent()).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tones", screen.getTitle().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
