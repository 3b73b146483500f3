package com.teldelor.khaled;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step (one blink of the current-time view) every half second on the main thread while
 * started.
 */
final class DelayedProgress {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    DelayedProgress(final Runnable step) {
        tick = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void startBlinking() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stopBlinking() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
