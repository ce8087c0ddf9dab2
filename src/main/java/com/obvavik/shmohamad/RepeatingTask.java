package com.obvavik.shmohamad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main looper every 500 ms between start() and stop().
 */
public class RepeatingTask {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted after run(), so each 500 ms starts when a run ends and a
            // slow runnable stretches the period.
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public RepeatingTask(Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starts running at once; does nothing when already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /**
     * Removes the pending tick. It can be called any number of times, and start() afterwards runs
     * at once.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
