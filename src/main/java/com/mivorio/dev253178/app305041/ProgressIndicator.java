package com.mivorio.dev253178.app305041;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a station's blink task twice a second while started: the time view blinks while playback
 * is paused.
 */
public class ProgressIndicator {
    private static final long BLINK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                blink.run();
                handler.postDelayed(this, BLINK_MILLIS);
            }
        }
    };

    public ProgressIndicator(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
