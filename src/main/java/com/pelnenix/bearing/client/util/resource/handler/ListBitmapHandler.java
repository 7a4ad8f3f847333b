package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link BitmapHandler} for lists of bitmaps. While paused (for example
 * during scrolling) only the default loadable is drawn, and whenever a
 * loadable can't be drawn the default is used instead. It also acts as the
 * providers' callback for default bitmaps.
 */
public class ListBitmapHandler extends BitmapHandler implements IProviderCallback {

    private static final String TAG = ListBitmapHandler.class.getSimpleName();

    Bitmap _defaultBitmap;
    // while paused, only the default loadable is loaded.
    AtomicBoolean _paused = new AtomicBoolean();

    public ListBitmapHandler(final ResLoadable defaultLoadable) {
        super(defaultLoadable);
    }

    public boolean isPaused() {
        return _paused.get();
    }

    @Override
    public void addProvider(final ILoadableProvider provider) {
        super.addProvider(provider);
        provider.setCallback(this);
    }

    @Override
    public Drawable load(final ILoadable resource, final View imageView, IDrawableProcessor processor) {
        // wrap in a defaultProcessor if not given, also needed when paused.
        if (processor == null) {
            // Resolved once here so the paused, normal and default paths all share the same
            // processor.
            processor = getDefaultProcessor();
        }
        Drawable toReturn;
        // while paused, just show the default bitmap
        if (_paused.get()) {
            // While paused the requested resource is never started, so scrolling does not trigger
            // loads.
            toReturn = super.load(getDefault(), processor);
        } else {
            toReturn = super.load(resource, imageView, processor);
            // if neither the loadable nor any of its replacements could be loaded, use the default
            if (toReturn == null) {
                // Never leaves a list cell blank if a default loadable is set and a provider can
                // draw it.
                toReturn = super.load(getDefault(), processor);
            }
        }
        return toReturn;
    }

    @Override
    public Drawable load(final ILoadable resource, IDrawableProcessor processor) {
        // wrap in a defaultProcessor if not given, also needed when paused.
        if (processor == null) {
            processor = getDefaultProcessor();
        }

        Drawable toReturn;
        // while paused, just show the default bitmap
        if (_paused.get()) {
            toReturn = super.load(getDefault(), processor);
        } else {
            toReturn = super.load(resource, processor);
            // if neither the loadable nor any of its replacements could be loaded, use the default
            if (toReturn == null) {
                toReturn = super.load(getDefault(), processor);
            }
        }
        return toReturn;

    }

    @Override
    public void close() throws IOException {
        super.close();
        _defaultBitmap = null;
    }

    @Override
    public Bitmap getDefaultBitmap(final Context context, final ILoadable resource) {
        // Stays 0 if there is no usable fallback or default; decoding id 0 is then left to the
        // platform call.
        int fallbackId = 0;

        if (resource instanceof PendingLoadable) {
            // get my fallback
            final ILoadable fallback = ((PendingLoadable) resource).getFallback();
            if (fallback instanceof ResLoadable) {
                fallbackId = ((PendingLoadable) resource).getFallback().getId();
                // Only positive ids are decoded; anything else falls through to the shared default
                // bitmap.
                if (fallbackId > 0) {
                    try {
                        return BitmapFactoryInstrumentation.decodeResource(context.getResources(), fallbackId);
                    } catch (OutOfMemoryError e) {
                        // Decoding may run out of memory; skip it and move on.
                        CCLogger.error(TAG, "getDefaultBitmap decode ResLoadable fallbackId = " + fallbackId, " Skipping decode resource - out of memory.", e);
                        // Returns null so the caller gets no bitmap; the error is swallowed rather
                        // than propagated.
                        System.gc();
                        return null;
                    }
                }
            } else {
                // a non-resource fallback is loaded through this handler.
                if (fallback == null || !fallback.exists()) {
                    return null;
                }
                // Goes through this handler, so while paused this yields the default loadable's
                // drawable instead of the fallback.
                final Drawable fallbackD = load(fallback, null);
                if (!(fallbackD instanceof BitmapDrawable)) {
                    return null;
                }
                final BitmapDrawable fallbackDrawable = (BitmapDrawable) load(fallback, null);
                if (fallbackDrawable != null) {
                    return fallbackDrawable.getBitmap();
                }
            }
            // no fallback bitmap was returned, fall through to the default handling
        }
        // use the default loadable's resource
        if (getDefault() != null)
            fallbackId = getDefault().getId();
        // Decoded once and shared by every caller until close; an out-of-memory failure leaves it
        // null so the next call retries.
        if (_defaultBitmap == null) {
            try {
                _defaultBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), fallbackId);
            } catch (OutOfMemoryError e) {
                // Decoding may run out of memory; skip it and move on.
                CCLogger.error(TAG, "getDefaultBitmap decode defaultBitmap fallbackId = " + fallbackId, "Skipping decode resource - out of memory.", e);
                System.gc();
                _defaultBitmap = null;
            }
        }
        return _defaultBitmap;
    }
}
