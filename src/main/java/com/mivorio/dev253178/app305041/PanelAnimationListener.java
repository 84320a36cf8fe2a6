/*
 * An Animation.AnimationListener tied to one SlidingPanel; only the end callback acts, while start
 * and repeat do nothing.
 */
package com.mivorio.dev253178.app305041;

import android.view.animation.Animation;

/**
 * Marks its panel open once the panel's fade-in has run.
 */
final class PanelAnimationListener implements Animation.AnimationListener {
    private final SlidingPanel panel;

    PanelAnimationListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The open state changes only when the animation ends, not when it starts.
        panel.setOpen(true);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
