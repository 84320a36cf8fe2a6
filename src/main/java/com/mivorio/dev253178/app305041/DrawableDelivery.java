/*
 * Runnable that the loader thread posts to the ImageLoader's handler, so a newly loaded drawable
 * reaches the request's callback on the handler's thread.
 */
package com.mivorio.dev253178.app305041;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable {
    final ImageLoaderThread loaderThread;
    final ImageRequest request;
    final Drawable drawable;

    DrawableDelivery(ImageLoaderThread loaderThread, ImageRequest imageRequest, Drawable drawable) {
        this.loaderThread = loaderThread;
        this.request = imageRequest;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        // Without a callback the drawable has still been cached; only the notification is skipped.
        if (this.request.callback != null)
            this.request.callback.onDrawableLoaded(this.drawable);
    }
}
