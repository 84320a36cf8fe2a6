package com.mivorio.dev253178.app305041;

/**
 * Stand-in for an outside network's app-open ads (shown when the app comes to the front), which can't be had here: AdManager
 * forwards the activity's lifecycle to it and nothing is shown.
 */
final class AppOpenAds {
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
