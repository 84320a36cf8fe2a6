/*
 * Worker body that drains its owner's pendingRequests queue. A request whose key is already cached
 * is answered by posting a DrawableLoadedNotice. Any other request loads the icon at its index
 * from the owner's TypedArray, reloading that array through the context if it has been collected,
 * stores the icon in the cache, and posts a DrawableDelivery. Every result goes through the
 * owner's handler, so callbacks run on the handler's thread, not here.
 */
package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class ImageLoaderThread implements Runnable {
    final ImageLoader owner;

    private ImageLoaderThread(ImageLoader owner) {
        this.owner = owner;
    }

    ImageLoaderThread(ImageLoader daddy, byte tag) {
        this(daddy);
    }

    @Override
    public final void run() {
        ImageRequest request = null;
        Context context;
        TypedArray icons;
        Drawable drawable;

        // The lock is this runnable's own monitor, so two threads running the same instance do not
        // drain the queue at the same time.
        synchronized(this) {
            while (this.owner.pendingRequests.size() > 0) {
                request = (ImageRequest)this.owner.pendingRequests.remove(0);
                if (request != null) {
                    // A hit needs a non-null drawable as well as hasDrawable, because the cache
                    // can hold an entry but still return no drawable.
                    if (owner.imageCache.hasDrawable(request.index) && owner.imageCache.getDrawable(request.index) != null) {
                        owner.handler.post(new DrawableLoadedNotice(this, request));
                        continue;
                    }
                    context = null;

                    //try to reload the icons reference if it has been nulled.
                    if (this.owner.contextRef != null) {
                        context = (Context) this.owner.contextRef.get();
                    }

                    icons = null;

                    if (this.owner.iconsRef != null) {
                        icons = (TypedArray)this.owner.iconsRef.get();
                    }

                    // iconsRef is weak, so a collected array is obtained again while the context
                    // is alive; with no context the request is dropped.
                    if (icons == null && context != null) {
                        this.owner.reloadIcons(context.getResources());
                        if (this.owner.iconsRef != null) {
                            icons = (TypedArray)this.owner.iconsRef.get();
                        }
                    }

                    // The index must be non-negative, below the fixed limit and within the array.
                    // For a 12-icon array, index 12 is dropped silently with no callback.
                    if (context != null && icons != null && request != null
                            && request.index >= 0 && request.index < 16777215
                            && request.index < icons.length()) {
                        try {
                            drawable = icons.getDrawable(request.index);
                            if (drawable != null) {
                                this.owner.imageCache.putDrawable(request.index, drawable);
                                this.owner.handler.post(new DrawableDelivery(this, request, drawable));
                            }
                        } catch (Resources.NotFoundException e) {
                            ;
                        }
                    }
                }
            }
            // The run ends once the queue is empty; later requests need another run.
            return;
        }
    }
}
