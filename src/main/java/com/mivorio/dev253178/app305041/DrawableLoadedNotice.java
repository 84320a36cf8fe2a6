/*
 * Runnable posted by the loader thread when a request's key is already cached; when it runs it
 * reads the drawable from the owner's cache and passes it to the request's callback.
 */
package com.mivorio.dev253178.app305041;

import android.graphics.drawable.Drawable;

final class DrawableLoadedNotice implements Runnable {
    final ImageLoaderThread loaderThread;
    final ImageRequest request;

    DrawableLoadedNotice(ImageLoaderThread loaderThread, ImageRequest request) {
        this.loaderThread = loaderThread;
        this.request = request;
    }

    @Override
    public final void run() {
        if (this.request.callback != null) {
            // The cache is read again on the handler thread, so if it returns null by then the
            // callback is not called.
            Drawable drawable = this.loaderThread.owner.imageCache.getDrawable(request.index);
            if (drawable != null)
                this.request.callback.onDrawableLoaded(drawable);
        }
    }
}
