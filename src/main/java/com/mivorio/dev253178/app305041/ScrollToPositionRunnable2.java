package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

/** Scrolls the dialog's ScrollView back to the stored scroll position */
final class ScrollToPositionRunnable2 implements Runnable
{

    /* Radio calling methods */
    Radio44619 radio;

    /* ScrollView in dialog */
    ScrollView scrollView;


    /** Constructor, requires Radio and target ScrollView to scroll */
    ScrollToPositionRunnable2(Radio44619 host, ScrollView view)
    {
        radio = host;
        scrollView = view;
    }


    @Override
    public final void run()
    {
        // Only the vertical offset is restored; x is always 0.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
        return;
    }
}
