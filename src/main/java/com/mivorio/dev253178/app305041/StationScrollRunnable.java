/*
 * Scrolls the given ScrollView to x 0 and Radio44628's trackInfoScrollY. The offset is read at run
 * time, so the latest saved value is applied.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class StationScrollRunnable implements Runnable
{
    final Radio44628 radio;
    final ScrollView scrollView;
    
    StationScrollRunnable(final Radio44628 radio44628, final ScrollView scrollView) {
        this.radio = radio44628;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
