/*
 * Extends PendingLoadable with a width and height for the request, and sends load events to a
 * LoadableListener rather than to the themed loadable. Size takes no part in equality, while
 * tintability, taken from the themed loadable, does.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.graphics.Rect;

/**
 * {@code ILoadable} wrapper that includes size info that the {@code ResourceController}
 * wrote for the original request.
 *
 *
 */
public class SizedLoadable extends PendingLoadable {

    private static final String TAG = SizedLoadable.class.getSimpleName();

    /**
     * Null until setSize runs, so getWidth and getHeight report 0; setSize(120, 80) gives a Rect
     * from the origin with width 120 and height 80.
     */
    Rect size;

    public SizedLoadable(final ILoadable themed, final ILoadable fallback) {
        super(themed, fallback);
        size = null;
    }

    public SizedLoadable(final ILoadable themed, final ILoadable fallback, final int width, final int height) {
        this(themed, fallback);
        setSize(width, height);
    }

    public void setSize(final int width, final int height) {
        size = new Rect(0, 0, width, height);
    }

    public int getHeight() {
        return size == null ? 0 : size.height();
    }

    public int getWidth() {
        return size == null ? 0 : size.width();
    }

    LoadableListener _callback = null;

    public LoadableListener getLoadableCallBack() {
        return _callback;
    }

    @Override
    public void didStartLoad(boolean isFallback) {
        // Each load event is dropped while no listener is held in _callback.
        if (getLoadableCallBack() != null)
            getLoadableCallBack().didStartLoading(this);
    }

    @Override
    public void didFinishLoad(boolean isFallback) {
        if (getLoadableCallBack() != null)
            getLoadableCallBack().didFinishLoading(this);
    }

    @Override
    public void didFailLoad(boolean isFallback) {
        if (getLoadableCallBack() != null)
            getLoadableCallBack().didFailLoading(this);
    }

    @Override
    public boolean isTintable() {
        return _themed != null && _themed.isTintable();
    }
}
