package com.pelnenix.bearing.client.util.cache;

/**
 * Implemented by activities that share one in-memory bitmap cache among all their image loaders.
 */
public interface SharedBitmapsCacheInterface {

    /**
     * @return the shared cache, or null when none can be made (e.g. while the activity finishes)
     */
    BitmapsCacheRetainFragment getSharedBitmapsCache();
}
