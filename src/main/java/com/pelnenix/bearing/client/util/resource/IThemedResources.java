package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Resources that resolve images and colors from the current theme first (see ResourceProxy).
 */
public interface IThemedResources {

    /**
     * @return the loadable for the resource id (themed when the theme has an image for its entry
     * name, else the bundled default), or null
     */
    ILoadable getLoadable(int id);

    /**
     * Loads the image of the resource id; with a view, an image that is not available yet is put
     * into the view once it has loaded.
     */
    Drawable getDrawable(int resId, View view);

    /**
     * Loads the loadable; with a view, an image that is not available yet is put into the view
     * once it has loaded.
     */
    Drawable getDrawable(ILoadable loadable, View view);

    /**
     * Loads the loadables and combines them into one drawable with the processor.
     */
    Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor);

    /**
     * @return the themed color for the color key (a resource entry name), or 0 when there is none
     */
    int getColor(String colorKey);
}
