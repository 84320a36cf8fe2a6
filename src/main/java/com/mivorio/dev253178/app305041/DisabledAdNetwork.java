/*
 * AdNetwork that refuses everything: it is never ready, each show call returns false, no view is
 * valid, its size is 0 by 0, and createView returns null.
 */
package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

final public class DisabledAdNetwork extends AdNetwork {
    @Override protected final boolean  isReady()                   { return false; }
    @Override public final boolean showAd(Activity activity)                                                      { return false; }
    @Override public final boolean showAdInGroup(Activity activity, ViewGroup target, ScrollDirection direction)  { return false; }
    @Override protected final boolean isViewValid(View view)                                    { return false; }
    /**
     * Callers that size a slot from getAdWidth receive 0 from this network.
     */
    @Override protected final int     getAdWidth()                                                 { return 0; }
    @Override protected final int     getAdHeight()                                                { return 0; }
    @Override
    public final View createView(LayoutInflater inflater) { return null; }
}
