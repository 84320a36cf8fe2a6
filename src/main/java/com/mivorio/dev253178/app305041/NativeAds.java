package com.mivorio.dev253178.app305041;

/**
 * Stand-in for an outside network's native ads (laid out like the app's own views), which can't be had here: AdManager
 * forwards the activity's lifecycle to it and nothing is shown.
 */
final class NativeAds {
    void init() {
    }

    void pause() {
    }

    void onBackPressed() {
    }

    void onActivityResumed() {
    }

    void onPause() {
    }

    void onDestroy() {
    }
}
