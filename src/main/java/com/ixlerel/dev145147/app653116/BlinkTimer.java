/*
 * Repeats a task on the main looper: each tick runs the task, then reposts itself 500 ms later,
 * until stop() removes the pending tick.
 */
package com.ixlerel.dev145147.app653116;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing a pending tick first keeps repeated start() calls from running two chains at
        // once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
