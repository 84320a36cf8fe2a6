package com.mivorio.dev253178.app305041;

/**
 * Stand-in for an outside network's full-screen ads, which can't be had here: AdManager forwards
 * the activity's lifecycle to it and nothing is shown.
 */
final class InterstitialAds {
    void onActivityResumed() {
    }

    void onPause() {
    }

    void onStop() {
    }

    void onDestroy() {
    }
}
