/*
 * Repeats a task on the main thread every 500 ms until it is stopped, with the first run one
 * interval after start.
 */
package com.JalraTec.SongsApp;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second between start() and stop(). */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    public BlinkController(final Runnable runnable) {
        blink = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Each run posts itself again, so the chain continues until stop removes the
                // pending post.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // This guard prevents a second start from launching a second, parallel chain.
        if (!running) {
            running = true;
            handler.postDelayed(blink, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(blink);
    }
}
