/*
 * Drives a repeating callback off the main looper: start() schedules the self-reposting repeat
 * runnable, which runs tick and then re-posts itself every PERIOD_MS until stop() removes it.
 */
package com.mivorio.dev842139.app1072863;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread between start() and stop(). */
public class Blinker {
    private static final int PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Any pending repeat is cleared first, so a second start() restarts the 500 ms wait
        // instead of running two loops at double rate; the first tick comes after 500 ms, not at
        // once.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
