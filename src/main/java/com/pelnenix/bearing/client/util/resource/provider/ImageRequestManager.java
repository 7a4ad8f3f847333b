/*
 * A process-wide singleton that forwards image requests to an ImageRequestConsumer on a
 * low-priority background HandlerThread. For a view it returns a placeholder AsyncDrawable and
 * remembers the view in loadingViews. As its Handler.Callback on the UI thread, it receives
 * results, builds drawables with the request's processor and installs them on every waiting view
 * whose pending drawable targets the same URL. setContext must be called with an Activity before
 * results arrive, because the UI-side Handler that receives them is created only then.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

public class ImageRequestManager implements Handler.Callback {

    private static ImageRequestManager instance;
    private final ImageRequestConsumer worker;
    private static final String TAG = ImageRequestManager.class.getSimpleName();
    
    /**
     * Weak keys let views that are garbage collected drop out without explicit removal. The stored
     * URL value is not read back when results are matched.
     */
    private final WeakHashMap<View, String> loadingViews = new WeakHashMap<View, String>();
    private WeakReference<Context> context;
    
    private ImageRequestManager() {
        HandlerThread thread = new HandlerThread(ImageRequestManager.class.getSimpleName(),
                Thread.MIN_PRIORITY);
        // The thread must be started before getLooper, which waits until the thread's Looper
        // exists.
        thread.start();  
        
        worker = new ImageRequestConsumer(thread.getLooper());
    }
    
    /**
     * The Handler is created inside runOnUiThread so it binds to the main Looper and routes
     * messages to this handleMessage. A non-Activity context leaves the consumer without a
     * callback, so its results are dropped.
     */
    private void initCallbackHandler() {
        Context context = getContext();

        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            final ImageRequestManager manager = this;
            
            activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Handler callback = new Handler(manager);
                    worker.setCallbackHandler(callback);  
                }
            });
        }
    }
    
    /**
     * The first call creates the singleton and its worker thread.
     */
    public static ImageRequestManager getInstance() {
        if (instance == null) {
            synchronized(ImageRequestManager.class) {
                if (instance == null) {
                    instance = new ImageRequestManager();
                }
            }
        }
        
        return instance;
    }
    
    private Context getContext() {
        return this.context != null ? this.context.get() : null;
    }
    
    /**
     * Only a weak reference is kept, so a destroyed Activity can be collected. Each call replaces
     * the worker's callback handler.
     */
    public void setContext(Context context) {
        this.context = new WeakReference<Context>(context);
        
        initCallbackHandler();
    }

    /**
     * A prefetch: no view, no processor and no bitmap decoding. The file is only downloaded and
     * saved.
     */
    public void requestImage(ThemedLoadable loadable) {
        this.requestImage(loadable, null, null, null, false);
    }
    
    public Drawable requestImage(ILoadable loadable, View view,
            IDrawableProcessor processor, IProviderCallback progressListener) {
        
        return this.requestImage(loadable, view, processor, progressListener, true);
    }
    
    public Drawable requestImage(ILoadable loadable, View view,
            IDrawableProcessor processor, IProviderCallback progressListener, boolean inflateBitmap) {

        Drawable pendingDrawable = null;
        
        Message msg = Message.obtain();
        
        ImageMessage handled = new ImageMessage();
        handled.loadable = loadable;
        handled.processor = processor;
        handled.inflateBitmap = inflateBitmap;
        
        msg.obj = handled; 
        
        // The message is handled later on the worker's thread, so the placeholder below is built
        // concurrently with the queueing.
        worker.sendMessage(msg);

        if (view != null) {
            // An existing placeholder on the view is reused only if it was made for this same
            // loadable instance.
            IAsyncDrawable pendingAsyncDrawable = this.getMatchingAsyncDrawable(loadable, view);
            pendingDrawable = pendingAsyncDrawable != null ? (Drawable) pendingAsyncDrawable : null;
            
            if (pendingDrawable == null) {
                PendingLoadableState pendingState = new PendingLoadableState();
                pendingState.loadable = loadable;
                pendingState.viewRef = new WeakReference<View>(view);
                pendingState.processor = processor;
                
                Bitmap pendingBitmap = null;
                if (progressListener != null) {
                    pendingBitmap = progressListener.getDefaultBitmap(this.getContext(), loadable);
                }
                
                // processor must not be null on this path. pendingBitmap is null when no progress
                // listener is given.
                pendingDrawable = processor.getAsyncDrawable(new Bitmap[]{pendingBitmap}, view.getResources(), pendingState);
                
                loadingViews.put(view, loadable.getAssetUrl());
            }
        }
        
        return pendingDrawable;
    }
    
    /**
     * Matches by object identity of the loadable, not by URL. Returns null when the view has no
     * pending AsyncDrawable or it belongs to a different loadable.
     */
    public IAsyncDrawable getMatchingAsyncDrawable(ILoadable loadable, View imageView) {

        final Drawable drawable = ThemeableHelper.getPendingDrawable(imageView);
        IAsyncDrawable asyncDrawable = null;
        
        if (drawable instanceof IAsyncDrawable) {
            asyncDrawable = (IAsyncDrawable) drawable;
        }
        
        
        if (asyncDrawable != null && asyncDrawable.getPendingLoadableState() != null) {
            ILoadable loadingLoadable = asyncDrawable.getPendingLoadableState().loadable;
            if (loadingLoadable == loadable) {
                return asyncDrawable;
            }
        }

        return null;
    }
    
    @Override
    public boolean handleMessage(Message message) {
        // Returning false for unknown payloads lets the Handler fall back to its own
        // handleMessage.
        boolean handled = true;
        Object payload = message.obj;
        
        if (payload instanceof ResultMessage) {
            onPostRequest((ResultMessage) payload);
        }
        else if (payload instanceof RequestStatus) {
            onRequestStatus((RequestStatus) payload);
        }
        else {
            handled = false;
        }
        
        return handled; 
    }
    
    private void onRequestStatus(RequestStatus requestStatus) {
        LoadableRequest request = requestStatus.request;
        ILoadable loadable = request.getLoadable();
        
        // Status strings other than "start" and "fail" are ignored.
        if (requestStatus.status.equals("start")) {
            loadable.didStartLoad(false);
        }
        else if (requestStatus.status.equals("fail")) {
            loadable.didFailLoad(false);
        }
    }
    
    private void onPostRequest(ResultMessage result) {
        Context context = getContext();

        Bitmap bitmap = result.bitmap;
        LoadableRequest request = result.request;

        // If the context has been cleared or collected, the result is discarded and waiting views
        // keep their placeholders.
        if (context != null) {
            // Prefetch results land here with a null bitmap and bitmapExpected false, and end
            // silently.
            if (bitmap == null) {
                if (result.bitmapExpected) {                
                    CCLogger.warn(TAG, "onPostRequest: image not at expected location.  cannot load image.");
                }
            }
            else {
                
                IDrawableProcessor processor = null;
                
                if (request.getProcessor() == null) {
                
                    CCLogger.warn(TAG, "onPostRequest: no processor bound to request.  " +
                                "will use default.  loadable=" + request.getLoadable());
                    
                    processor = new SingleDrawableProcessor();
                }
                else {
                    processor = request.getProcessor();
                }
                
                Bitmap[] bitmaps = { bitmap };
                // A null loadable is passed so the shared drawable stays untinted; tinting is
                // applied per view below.
                Drawable drawable = processor.process(null, bitmaps, context.getResources());
                
                // Views are collected and removed after the loop, since removing from keySet while
                // iterating would throw ConcurrentModificationException.
                ArrayList<View> toRemove = new ArrayList<View>();
                Set<View> viewSet = loadingViews.keySet();                      
                // Untinted views waiting on the same URL share one drawable instance; each tinted
                // view gets its own drawable so that tints do not mix.
                for (View view : viewSet) {
                    IAsyncDrawable asyncDrawable = RemoteLoadableProvider.getPendingDrawable(view);
                    if (asyncDrawable != null) {
                        PendingLoadableState pendingState = asyncDrawable.getPendingLoadableState();
                        // Matching here uses the URL, so every view waiting on the same asset is
                        // updated, even when it was requested through a different loadable
                        // instance. didFinishLoad then fires once per matched view.
                        if (pendingState != null && pendingState.loadable.getAssetUrl().equals(request.getLoadable().getAssetUrl())) {
                            Drawable viewDrawable = drawable;
                            if (pendingState.loadable.isTintable()) {
                                viewDrawable = processor.process(null, bitmaps, context.getResources());
                                DrawableTintingUtil.tintDrawable(pendingState.loadable, viewDrawable);
                            }
                            ThemeableHelper.setPendingDrawable(view, viewDrawable);
                            request.getLoadable().didFinishLoad(false);
                            toRemove.add(view);
                        }
                    }
                }
                
                for (View view : toRemove) {
                    loadingViews.remove(view);
                }
            }
        }
    }
}
