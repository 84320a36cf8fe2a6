package com.mivorio.dev253178.app305041;

import android.graphics.drawable.Drawable;

/**
 * Receives loaded drawables, called from runnables posted to the loader's Handler.
 */
public interface DrawableCallback {
    /**
     * This method is invoked on completion of a drawable load operation.
     */
    void onDrawableLoaded(Drawable drawable);
}
