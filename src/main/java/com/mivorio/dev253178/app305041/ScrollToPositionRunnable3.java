/*
 * Scrolls the given ScrollView to x 0 and the y offset in trackInfoScrollY. The field is read at
 * run time, so the scroll uses whatever offset is stored at that moment.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3
    implements Runnable
{

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

    final Radio44621 radio;
    final ScrollView scrollView;

    ScrollToPositionRunnable3(Radio44621 radio44621, ScrollView scrollview)
    {
        radio = radio44621;
        scrollView = scrollview;
    }
}
