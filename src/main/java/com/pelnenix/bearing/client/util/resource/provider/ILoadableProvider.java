package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * One source of images (local storage and bundle, or the network) for an {@link ILoadableHandler}.
 */
public interface ILoadableProvider {

    /**
     * Sets the callback asked for placeholder bitmaps.
     */
    void setCallback(IProviderCallback callback);

    /**
     * Sets the handler this provider was added to.
     */
    void setHandler(ILoadableHandler handler);

    /**
     * @return true when this provider can load the loadable
     */
    boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor);

    /**
     * @return true when this provider can put an image into the view once it is loaded
     */
    boolean canLoadViewLater(View view);

    /**
     * Called when the handler is closed; stops pending work.
     */
    void onFinish();

    /**
     * @return the drawable, or null when it is not available (yet)
     */
    Drawable load(ILoadable loadable, IDrawableProcessor processor);

    /**
     * @return the drawable, a placeholder that is replaced in the view later, or null
     */
    Drawable load(ILoadable loadable, View callbackView, IDrawableProcessor processor);
}
