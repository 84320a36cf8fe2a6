package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an outside ad service's view factory, which can't be had here: it decides whether
 * and how an ad view is put into an activity. BannerAds pauses and resumes it with the networks.
 */
public abstract class ViewFactory {
    public abstract boolean shouldHandle(Activity activityObj);
    public abstract boolean shouldAttach(Activity activityObj, ViewGroup parentView, ViewFactoryCallback metadata);
    public abstract View createView(LayoutInflater inflater);
    protected abstract int getLayoutId();
    protected abstract boolean isEnabled();
    protected abstract boolean isViewSupported(View view);
    protected abstract int getFlags();

    void onPause() {
    }

    void onResume() {
    }
}
