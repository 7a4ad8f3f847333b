package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles turning loadables into Drawables, bundling together all of our
 * providers for a generic loadable. If no provider can supply the resource
 * yet, a pending replacement (or the default loadable) is drawn instead.
 *
 * This is a more generic class, useful for screens that have a single asset to
 * load.
 */
public class BitmapHandler implements ILoadableHandler, Closeable {
    private static final String TAG = BitmapHandler.class.getSimpleName();
    final ArrayList<ILoadableProvider> _providers = new ArrayList<ILoadableProvider>();
    private ResLoadable _defaultLoadable;
    private IDrawableProcessor _defaultProcessor;

    public BitmapHandler() {
    }

    public BitmapHandler(final ResLoadable defaultLoadable) {
        _defaultLoadable = defaultLoadable;
    }

    public ILoadable getDefault() {
        return _defaultLoadable;
    }

    IDrawableProcessor getDefaultProcessor() {
        if (_defaultProcessor == null) {
            _defaultProcessor = new SingleDrawableProcessor();
        }
        return _defaultProcessor;
    }

    /**
     * Returns the first registered provider that accepts the loadable, so registration order sets
     * priority; with a view, the provider must also agree to fill that view later. Null when none
     * match.
     */
    ILoadableProvider getProviderForLoadable(final ILoadable src, final View imageView, final IDrawableProcessor processor) {
        ILoadableProvider provider = null;
        for (final ILoadableProvider p : _providers) {
            if (p.canProvideBitmap(src, processor)) {
                if (imageView == null || p.canLoadViewLater(imageView)) {
                    provider = p;
                    break;
                }
            }
        }
        return provider;
    }

    ILoadable getPending(final ILoadable lowres, final IDrawableProcessor processor) {
        // A pending loadable whose fallback already exists is drawn as that fallback; a missing
        // fallback falls through to the array and default handling.
        if (lowres instanceof PendingLoadable) {
            final PendingLoadable sh = (PendingLoadable) lowres;
            if (sh.getFallback() != null) {
                final ILoadable pendingFallback = ((PendingLoadable) lowres).getFallback();
                if (pendingFallback.exists()) {
                    return pendingFallback;
                }
            }
        }

        // Go through the loadable and load any pending resources.
        if (lowres instanceof ArrayLoadable) {
            final ArrayLoadable arr = (ArrayLoadable) lowres;
            final ILoadable[] loadables = arr.getLoadables();
            final List<ILoadable> resLoadables = new LinkedList<ILoadable>();

            // The output list stays the same length as the input, one slot per position, so
            // callers can match replacements to originals by index.
            for (int t = 0; t < arr.getLoadables().length; t++) {
                final ILoadable b = loadables[t];
                if (b == null) {
                    // keep the nulls so that positions are preserved.
                    resLoadables.add(null);
                } else if (b.exists()) {
                    // this one exists, add it to our returned array.
                    resLoadables.add(b);
                } else {
                    // use its pending state for now
                    final ILoadable pendingBmp = getPending(b, processor);
                    resLoadables.add(pendingBmp);

                    // and now, we actually start the load
                    load(b, null); // with no ImageView
                }
            }

            // Only an array with zero entries ends here empty; any other array returns a new
            // ArrayLoadable built with the given processor.
            if (!resLoadables.isEmpty()) {
                return new ArrayLoadable(processor, resLoadables.toArray(new ILoadable[resLoadables.size()]));
            }
        }

        // otherwise fall back to the default loadable, which may be null
        return _defaultLoadable;
    }

    @Override
    public Drawable load(final ILoadable resource, final View imageView, IDrawableProcessor processor) {
        Drawable toReturn = null;
        if (!_providers.isEmpty()) {
            // wrap in a defaultProcessor if not given.
            if (processor == null) {
                processor = getDefaultProcessor();
            }

            // step 1 - Check if we need to load the whole asset from the provider
            final ILoadableProvider provider = getProviderForLoadable(resource, imageView, processor);
            if (provider != null) {
                toReturn = provider.load(resource, imageView, processor);
            }

            // This means the resource isn't available yet. In that case, get the
            // pending state for it.
            if (toReturn == null && resource != null && imageView != null) {
                //step 2 - check if we need to load a replacement asset for the whole asset that is equivalent.
                final ILoadable pending = getPending(resource, processor);
                if (pending != null && pending != resource) {
                    if (pending.exists()) {
                        // Draw it with a pending state while the full resource loads.
                        toReturn = load(pending, imageView, processor);
                    } else {
                        CCLogger.error(TAG, "load: called for pending but pending doesn't exist! pending=" + pending);
                    }
                }
            }
        }
        // Drawable could be null if the resource isn't available yet.
        return toReturn;
    }

	@Override
    public Drawable load(final ILoadable resource, IDrawableProcessor processor) {
        return load(resource, processor, true);
    }

    private Drawable load(final ILoadable resource, IDrawableProcessor processor, final boolean allowRecursion) {
        Drawable toReturn = null;
        if (!_providers.isEmpty()) {
            // wrap in a defaultProcessor if not given.
            if (processor == null) {
                processor = getDefaultProcessor();
            }

            final ILoadableProvider provider = getProviderForLoadable(resource, null, processor);
            if (provider != null) {
                toReturn = provider.load(resource, processor);
                if (toReturn == null) {
                    // Runs only when a provider accepted the resource but returned nothing;
                    // pending may be null, which the nested call then hands to the providers.
                    final ILoadable pending = getPending(resource, processor);
                    // A single level of fallback: the nested call passes false so a pending
                    // state's own pending state is never loaded.
                    if (allowRecursion) {
                        // allowRecursion stops us from loading the pending state of a pending state.
                        toReturn = load(pending, processor, false);
                    }
                }
            } else {
                // Warning log you don't have a provider.
                CCLogger.warn(TAG,"getDrawable",  "no IBitmapProviders can provide bitmap for loadable " + resource);
            }
        }
        return toReturn;
    }

    @Override
    public boolean needsFetching(final ILoadable bitmap) {
            // True only for a non-null loadable that is neither bundled nor present yet.
            return (bitmap != null && !bitmap.isBundled() && !bitmap.exists());
    }

        /** Adds a new provider to this BitmapHandler, unless it is already registered.
         */
    public void addProvider(final ILoadableProvider provider) {
        // Duplicates are ignored, so setHandler runs once per provider.
        if (!_providers.contains(provider)) {
            provider.setHandler(this);
            _providers.add(provider);
        }
    }

    @Override
    public void close() throws IOException {
        // Instruct our providers to clean up.
        for (final ILoadableProvider iProvider : _providers) {
            iProvider.onFinish();
        }
        // Providers stay registered after close; only the default is dropped.
        _defaultLoadable = null;
    }

    public static boolean shouldReloadImage(final Drawable currentDrawable, final ILoadable newLoadable) {
        // Reload when nothing is shown yet or when the new loadable is a fallback placeholder.
        return currentDrawable == null ||
                (newLoadable != null && newLoadable instanceof BaseLoadable && ((BaseLoadable)newLoadable).isFallback());
    }
}
