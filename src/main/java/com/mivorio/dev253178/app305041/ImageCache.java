package com.mivorio.dev253178.app305041;

import android.graphics.drawable.Drawable;

public interface ImageCache {
    /**
     * @return the drawable that corresponds to the key, null if not found.
     */
    Drawable getDrawable(int key);
    /*
     * Save a drawable in the cache for associated with the key.
     */
    void putDrawable(int key, Drawable drawable);
    
    /**
     * Checks presence only, without building a drawable.
     */
    boolean hasDrawable(int key);
}
