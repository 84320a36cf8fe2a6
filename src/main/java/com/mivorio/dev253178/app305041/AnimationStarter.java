/*
 * Runnable that starts a given Animation on a View when it runs, and holds the view only weakly so
 * a pending start does not keep the view alive.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = (View)this.viewRef.get();
        Animation animation = this.animation;
        // If the view has been collected, the animation is null, or the view is GONE, run does
        // nothing.
        if (view != null && animation != null) {
            if (view.getVisibility() != View.GONE) {
                view.startAnimation(this.animation);
            }
        }
    }
}
