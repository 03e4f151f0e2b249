/*
 * Launches the app's launcher activity through AppSystem, as the package manager names it, and
 * prints what the screen shows: its title, each laid-out row's title and description, the
 * now-playing title and times, the play or pause button, and whether the seek bar is enabled; it
 * asserts nothing.
 */
package com.ixlerel.dev145147.app653116;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the system would, under Robolectric, and prints what its launcher screen
 * shows: mvn -B -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppSystem system = new AppSystem();
        // Finds the launcher activity through the package manager instead of naming a class, so it
        // follows whatever the manifest declares.
        Intent launch = system.app.getPackageManager().getLaunchIntentForPackage(system.app.getPackageName());
        Activity screen = system.launch((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).get();
        System.out.println("Screen: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Prints only the rows the RecyclerView has laid out as children, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + text(list.getChildAt(i), R.id.title) + " - " + text(list.getChildAt(i), R.id.description));
        }
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(screen.getWindow().getDecorView(), R.id.time_current) + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
        // Prints play when the play button is visible and pause otherwise.
        System.out.println("Controls: " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                + ", previous, stop, next, shuffle, repeat; seek bar " + (screen.findViewById(R.id.seekbar).isEnabled() ? "on" : "off"));
    }

    private static String text(View parent, int id) {
        // A missing id makes findViewById return null, and getText then throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
