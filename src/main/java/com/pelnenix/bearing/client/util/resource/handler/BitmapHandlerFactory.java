/*
 * Lazily builds and keeps one BitmapHandler and one ListBitmapHandler, each wired with a local
 * provider and then a remote provider. The local provider gets the context's shared bitmap cache
 * when the context implements SharedBitmapsCacheInterface. The context is held weakly; if it has
 * been collected, the handler is still built and returned, but with no providers.
 * setDefaultLoadable must run before a getter first builds its handler, because the default is
 * handed over only at construction.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

public class BitmapHandlerFactory {
    private static final String TAG = BitmapHandlerFactory.class.getSimpleName();
    /**
     * Weak so the factory doesn't keep the context alive; get() may return null at any later call.
     */
    private WeakReference<Context> contextReference;
    private BitmapHandler bitmapHandler;
    private ListBitmapHandler listBitmapHandler;
    private ResLoadable defaultLoadable;

    public BitmapHandlerFactory(Context context){
        this.contextReference = new WeakReference<>(context);
    }

    /**
     * Flagged as a fallback so that BitmapHandler.shouldReloadImage returns true when this
     * loadable is the new one.
     */
    public void setDefaultLoadable(int resourceId){
        defaultLoadable = new ResLoadable(resourceId);
        defaultLoadable.setIsFallback(true);
    }

    public ListBitmapHandler getListBitmapHandler(){
        // Built once: later calls return this instance even if the context was gone on the first
        // call, so providers are never added afterwards.
        if (listBitmapHandler == null) {
            listBitmapHandler = new ListBitmapHandler(defaultLoadable);

            Context context = contextReference.get();
            if (context != null) {
                final LocalLoadableProvider localLoadableProvider;
                BitmapsCacheRetainFragment cache = null;
                // Unlike getBitmapHandler, a null shared cache is passed straight to the local
                // provider here.
                if (context instanceof SharedBitmapsCacheInterface) {
                    cache = ((SharedBitmapsCacheInterface)context).getSharedBitmapsCache();
                }
                localLoadableProvider = new LocalLoadableProvider(context,cache);
                // Added before the remote provider, so getProviderForLoadable tries the local one
                // first.
                listBitmapHandler.addProvider(localLoadableProvider);
                listBitmapHandler.addProvider(new RemoteLoadableProvider(context));
            } else {
                CCLogger.warn(TAG, "getBitmapHandler: ", "Parent context not available - assets may not load correctly.");
            }
        }

        return listBitmapHandler;
    }

    public BitmapHandler getBitmapHandler(){
        if (bitmapHandler == null) {
            bitmapHandler = new BitmapHandler(defaultLoadable);

            Context context = contextReference.get();
            if (context != null) {
                final LocalLoadableProvider localLoadableProvider;
                BitmapsCacheRetainFragment cache = null;
                if(context instanceof SharedBitmapsCacheInterface){
                    cache = ((SharedBitmapsCacheInterface)context).getSharedBitmapsCache();
                    // A null cache would cause an NPE later, so bail out.
                    if(cache == null){
                        // The handler is not kept, so a later call builds it again once the
                        // shared cache is ready.
                        bitmapHandler = null;
                        return null;
                    }
                }
                localLoadableProvider = new LocalLoadableProvider(context,cache);
                bitmapHandler.addProvider(localLoadableProvider);
                bitmapHandler.addProvider(new RemoteLoadableProvider(context));
            } else {
                CCLogger.warn(TAG, "getBitmapHandler: ", "Parent context not available - assets may not load correctly.");
            }
        }
        return bitmapHandler;
    }
}
