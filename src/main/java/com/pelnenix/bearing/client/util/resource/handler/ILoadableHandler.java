package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Turns loadables into drawables through its providers.
 */
public interface ILoadableHandler {

    /**
     * Loads the loadable for the given view. When the image is not available yet, the returned
     * drawable may be a placeholder that is replaced in the view once loading is done.
     * @param processor null for the default (single image) processor
     * @return the drawable, or null
     */
    Drawable load(ILoadable resource, View imageView, IDrawableProcessor processor);

    /**
     * Loads the loadable without a view; an image that is not available yet is only requested,
     * and null is returned.
     * @param processor null for the default (single image) processor
     */
    Drawable load(ILoadable resource, IDrawableProcessor processor);

    /**
     * @return true when the loadable has to be downloaded before it can be shown
     */
    boolean needsFetching(ILoadable bitmap);
}
