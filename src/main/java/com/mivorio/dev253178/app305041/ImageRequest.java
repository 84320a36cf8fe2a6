/*
 * One queued load: the icon index to fetch, the callback to notify, and the ImageLoader it belongs
 * to.
 */
package com.mivorio.dev253178.app305041;

final class ImageRequest {
    final ImageLoader owner;
    public int index;
    public DrawableCallback callback;

    private ImageRequest(ImageLoader owner) {
        this.owner = owner;
    }

    ImageRequest(ImageLoader daddy, byte tag) {
        this(daddy);
    }
}
