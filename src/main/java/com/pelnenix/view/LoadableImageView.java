/*
 * Resolves an ILoadable to a drawable through a handler and shows it, creating the handler from
 * the context the first time one is needed. load is the single path: it picks the handler, asks it
 * for a drawable with this view as the target, and always sets the result, so the latest call
 * replaces whatever an earlier one showed.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * An ImageView that shows an {@link ILoadable} (a bundled, local or downloadable image) through
 * an {@link ILoadableHandler}. While the image is still being read or downloaded the handler
 * gives a placeholder, which the handler's task replaces in this view once the image is there
 * (unless the view has been given another image in the meantime, e.g. when a list row is
 * recycled). A view given no handler makes its own from its context.
 * <p>
 * Plain images (urls, resources) can still be put in with the ImageView methods or ImageLoader.
 */
public class LoadableImageView extends ImageView {

    /**
     * Filled lazily by getBitmapHandler and then kept for every later load; setting it from
     * outside lets many rows share one handler.
     */
    private ILoadableHandler handler;

    public LoadableImageView(Context context) {
        super(context);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the handler that turns loadables into drawables, usually one shared by a list.
     */
    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = handler;
    }

    /**
     * @return the handler given with {@link #setBitmapHandler}, or else one made from this view's
     * context (null when none can be made)
     */
    private ILoadableHandler getBitmapHandler() {
        // Creation is tried only while no handler is held; once one is found it is reused without
        // asking the factory again.
        if (handler == null) {
            BitmapHandlerFactory factory = new BitmapHandlerFactory(getContext());
            handler = factory.getBitmapHandler();
            if (handler == null) {
                // The screen shares a bitmap cache that is not ready yet; the list handler works
                // without it.
                handler = factory.getListBitmapHandler();
            }
        }
        return handler;
    }

    /**
     * Shows the loadable; null clears the image, so a recycled view drops its previous one.
     */
    public void setLoadable(ILoadable loadable) {
        // Same as load, with its result dropped.
        load(loadable);
    }

    /**
     * Shows the loadable, or a placeholder while it is being loaded.
     *
     * @return true when the view shows the image or its placeholder, false when nothing could be
     * shown (a null loadable, or no provider for it); the view is then empty
     */
    public boolean load(ILoadable loadable) {
        Drawable drawable = null;
        if (loadable != null) {
            // The handler is looked up only for a non-null loadable, so clearing the view never
            // creates one.
            ILoadableHandler loadableHandler = getBitmapHandler();
            if (loadableHandler != null) {
                // This view goes to the handler so its task can later swap the real image in for
                // the placeholder; the third argument is left null.
                drawable = loadableHandler.load(loadable, this, null);
            }
        }
        // Set even when null, so a task still loading an earlier image into this view no longer
        // finds its placeholder here and leaves the view alone.
        setImageDrawable(drawable);
        // E.g. a null loadable, or a handler that gives no drawable, returns false after the view
        // has been cleared.
        return drawable != null;
    }
}
