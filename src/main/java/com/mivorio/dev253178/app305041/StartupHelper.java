package com.mivorio.dev253178.app305041;

import android.app.Activity;

/**
 * Stand-in for an outside start-up service (called at the end of a station's onCreate), which
 * can't be had here; it does nothing.
 */
public final class StartupHelper {
    public static void init(Activity activity) {
    }
}
