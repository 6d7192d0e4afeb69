/*
 * A Handler-driven repeating timer: tick runs the callback and posts itself again 500 ms later.
 */
package com.obleno.aghani;

import android.os.Handler;

/**
 * Runs its callback now and then every 500 ms on the thread that created it, from start() until
 * stop(). The screens use it to blink the elapsed time while paused.
 */
final class ProgressUpdater2 {
    /**
     * new Handler() binds to the creating thread's Looper, so that thread needs one.
     */
    private final Handler handler = new Handler();
    private final Runnable callback;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            callback.run();
            handler.postDelayed(this, 500);
        }
    };

    ProgressUpdater2(Runnable callback) {
        this.callback = callback;
    }

    void start() {
        // Removing first keeps a repeated start from running two chains of ticks at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
