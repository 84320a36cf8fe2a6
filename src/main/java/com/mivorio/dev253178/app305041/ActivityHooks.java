package com.mivorio.dev253178.app305041;

import android.app.Activity;

/**
 * Stand-in for an outside ads/analytics service's activity-lifecycle hooks, which can't be had
 * here; every hook does nothing. The hooks are named and placed as AdManager's: showInterstitial
 * in onCreate, isEnabled in onStart, onActivityResumed in onResume, prepare then onDestroy in
 * onPause, onStop in onStop, onPause in onDestroy, isLoaded in onRestart, onBackPressed in
 * onBackPressed.
 */
public final class ActivityHooks {
    public static void showInterstitial(Activity activity) {
    }

    /**
     * Always false.
     */
    public static boolean isEnabled() {
        return false;
    }

    public static void onActivityResumed(Activity activity) {
    }

    public static void prepare() {
    }

    public static void onDestroy() {
    }

    public static void onStop() {
    }

    public static void onPause() {
    }

    /**
     * Always false.
     */
    public static boolean isLoaded() {
        return false;
    }

    public static void onBackPressed(Activity activity) {
    }
}
