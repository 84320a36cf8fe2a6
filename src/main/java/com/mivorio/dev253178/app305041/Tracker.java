package com.mivorio.dev253178.app305041;

import android.app.Activity;

/**
 * Stand-in for an outside analytics service (started from a station's onCreate), which can't be
 * had here; it records and sends nothing.
 */
public final class Tracker {
    public static void start(Activity activity) {
    }
}
