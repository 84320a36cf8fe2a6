package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an outside ad network, whose SDK can't be had here; no network shows an ad: it is
 * never ready, shows nothing, has no size and creates no view.
 * BannerAds hands a network its callback and clears adLoaded each time it picks it for a slot.
 */
public abstract class AdNetwork {
    ViewCallback callback;
    boolean adLoaded;

    protected boolean isReady() { return false; }
    public boolean showAd(Activity activity) { return false; }
    public boolean showAdInGroup(Activity activity, ViewGroup target, ScrollDirection direction) { return false; }
    protected boolean isViewValid(View view) { return false; }
    protected int getAdWidth() { return 0; }
    protected int getAdHeight() { return 0; }
    public View createView(LayoutInflater inflater) { return null; }

    void onPause() {
    }

    void onResume() {
    }
}
