/*
 * DrawableCallback that puts a loaded drawable into an ImageView, but only while that view still
 * carries the Integer tag this request was created with. The view is held through a soft
 * reference, so the callback does not keep it in memory.
 */
package com.mivorio.dev253178.app305041;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageLoadCallback implements DrawableCallback {
    private final SoftReference imageViewRef;
    private final int requestTag;

    public ImageLoadCallback(ImageView imageView, int requestTag) {
        this.imageViewRef = new SoftReference(imageView);
        this.requestTag = requestTag;
    }

    @Override
    public final void onDrawableLoaded(Drawable drawable) {
        final ImageView view = (ImageView) imageViewRef.get();
        final Integer tag;
        final String msg;
        final Object tagObj;

        if (view != null) {
            tagObj = view.getTag();
            msg = "Loaded tag: " + tagObj;

            if (tagObj != null && tagObj instanceof Integer) {
                tag = (Integer) tagObj;
                // Guards against recycled views: a view re-tagged 7 for a newer request ignores a
                // late delivery for tag 3. Clearing the tag also makes any later delivery with the
                // same tag a no-op.
                if (tag == requestTag) {
                    String msg1 = "setting image: " + tag;
                    view.setTag(null);
                    view.setImageDrawable(drawable);
                }
            }
        }
    }
}
