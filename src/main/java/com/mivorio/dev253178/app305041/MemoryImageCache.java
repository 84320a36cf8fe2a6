/*
 * ImageCache backed by Picasso's LruCache, keyed by the decimal string of the int key, so key 5 is
 * stored as "5". It stores only Bitmaps: putDrawable converts a drawable to a bitmap, and
 * getDrawable wraps the bitmap in a new BitmapDrawable built with the context's Resources. The
 * context is held weakly, so entries stay cached but cannot be read back once the context is gone.
 */
package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class MemoryImageCache implements ImageCache {
    private final LruCache lruCache;
    private WeakReference contextRef = null;

    public MemoryImageCache(Context context) {
        this.lruCache = new LruCache(context);
        contextRef = new WeakReference(context);
    }

    @Override
    public final Drawable getDrawable(int key) {
        // Each hit returns a new BitmapDrawable over the cached bitmap; a miss or a collected
        // context returns null.
        Bitmap bitmap = this.lruCache.get(Integer.toString(key));
        Resources resources = null;
        BitmapDrawable bitmapDrawable = null;

        if (this.contextRef != null) {
            Context context = (Context) this.contextRef.get();
            if (context != null) {
                resources = context.getResources();
            }
        }

        if(bitmap != null && resources != null) {
            bitmapDrawable = new BitmapDrawable(resources, bitmap);
        }

        return bitmapDrawable;
    }

    @Override
    public final void putDrawable(int key, Drawable drawable) {
        final Bitmap bitmap;

        if(drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            // Other drawables are drawn into an ARGB_8888 bitmap of their intrinsic size. Sizes of
            // 0 or less, such as a reported -1, are raised to 1, so such a drawable becomes a 1×1
            // bitmap. This also changes the drawable's bounds.
            int width = drawable.getIntrinsicWidth();
            if(width <= 0) width = 1;
            int height = drawable.getIntrinsicHeight();
            if(height <= 0) height = 1;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        if (bitmap != null) {
            this.lruCache.set(Integer.toString(key), bitmap);
        }
    }

    @Override
    public final boolean hasDrawable(int key) {
        // Checks only the LruCache, so this can be true while getDrawable returns null because the
        // context is gone.
        return lruCache.get(Integer.toString(key)) != null;
    }
}
