/*
 * Scrolls the given ScrollView to x 0 and to Radio44627's trackInfoScrollY, which is read when
 * run() executes, not when the runnable is built.
 */
package com.mivorio.dev253178.app305041;

import android.widget.ScrollView;

final class ScrollRunnable4 implements Runnable
{
    final Radio44627 radio;
    final ScrollView scrollView;
    
    ScrollRunnable4(final Radio44627 radio44627, final ScrollView scrollView) {
        this.radio = radio44627;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
