/*
 * Holds the shared state for loading icons off the main thread. It owns the cache, a Handler for
 * delivering results, the queue of pending ImageRequests, and the ImageLoaderThread runnable
 * wrapped in a Thread, which is created here but not started. It also holds weak references to the
 * context and to the TypedArray of R.array.activity_icons. The loader thread reads all of these
 * through its owner field and reloads the icons itself if the array has been collected.
 */
package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Performs drawable loading asynchronously.
 */
public final class ImageLoader {
    final ImageCache imageCache;
    final Handler handler;
    final ArrayList pendingRequests;
    final ImageLoaderThread loaderRunnable;
    WeakReference contextRef;
    private int iconsResId;
    WeakReference iconsRef;
    Thread loaderThread;

    ImageLoader(ImageCache imageCache, Context context) {
        // Handler() binds to the Looper of the constructing thread, so posted deliveries run
        // there; the constructor therefore needs a thread with a Looper, as well as a non-null
        // context.
        this.handler = new Handler();
        this.loaderRunnable = new ImageLoaderThread(this, (byte) 0);
        this.contextRef = null;
        this.iconsRef = null;
        this.iconsResId = 0;
        this.loaderThread = new Thread(loaderRunnable);

        this.imageCache = imageCache;
        this.pendingRequests = new ArrayList();
        this.iconsResId = R.array.activity_icons;
        this.contextRef = new WeakReference(context);
        Resources resources = context.getResources();

        if (resources != null)
            this.iconsRef = new WeakReference(resources.obtainTypedArray(R.array.activity_icons));
    }

    /**
     * Returns the current TypedArray, if it is still reachable, so it is not held after use.
     */
    public final void recycleIcons() {
        if (this.iconsRef != null) {
            TypedArray icons = (TypedArray)iconsRef.get();
            if (icons != null) icons.recycle();
        }
    }

    /**
     * The old array is recycled before a new one is obtained from the stored resource id; with
     * null resources the old reference is kept, but its array has already been recycled.
     */
    public final void reloadIcons(Resources resources) {
        recycleIcons();
        if (resources != null)
            iconsRef = new WeakReference(resources.obtainTypedArray(iconsResId));
    }
}
