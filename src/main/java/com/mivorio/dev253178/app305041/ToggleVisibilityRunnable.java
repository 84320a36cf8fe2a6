/*
 * Flips timeCurrentView between visible and invisible on each run, with resumeOnStart as the
 * toggle: true shows the view and then turns false. While the view is null, nothing changes and
 * the flag keeps its value.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable
{
    final Radio44628 radio;
    
    ToggleVisibilityRunnable(final Radio44628 radio44628) {
        this.radio = radio44628;
    }
    
    @Override
    public final void run() {
        if (this.radio.timeCurrentView != null) {
            if (this.radio.resumeOnStart) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.radio.resumeOnStart = !this.radio.resumeOnStart;
        }
    }
}
