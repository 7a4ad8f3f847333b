/*
 * Decides whether remote assets can be supplied for a loadable and forwards download requests to
 * the shared ImageRequestManager singleton. canProvideBitmap accepts a single loadable that
 * reports no local copy but carries an asset URL, and accepts an array loadable when every missing
 * member qualifies. Both load overloads do nothing without network. Otherwise single loadables go
 * to downloadImage and arrays go to downloadImages, and each of these hands the manager the
 * current context and the registered callback. Context, callback and handler are held weakly, so
 * the provider never keeps them alive.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.IThemeable;

import java.lang.ref.WeakReference;

/**
 * <code>LoadableProvider</code> implementation providing online hosted resource files.
 */
public class RemoteLoadableProvider implements ILoadableProvider {

   private static final String TAG    = RemoteLoadableProvider.class.getSimpleName();
   private final boolean       DEBUG  = false;

   /**
    * These are weak references. The getters return null before a setter has run and after the
    * referent has been collected, and callers must tolerate that.
    */
   private WeakReference<IProviderCallback> _callback;
   private WeakReference<Context>           _context;
   private WeakReference<ILoadableHandler>  _handler;

   public RemoteLoadableProvider(final Context context) {
      setContext(context);
   }

   @Override
   public void setCallback(IProviderCallback handler) {
      _callback = new WeakReference<IProviderCallback>(handler);
   }

   IProviderCallback getCallback() {
      return _callback != null ? _callback.get() : null;
   }

   void setContext(Context context) {
      _context = new WeakReference<Context>(context);
   }

   Context getContext() {
      return _context != null ? _context.get() : null;
   }

   @Override
   public void setHandler(ILoadableHandler handler) {
      _handler = new WeakReference<ILoadableHandler>(handler);
   }

   /**
    * A plain loadable qualifies only when exists() is false and its asset URL is non-empty. A null
    * loadable, or one that already exists, yields false.
    */
   @Override
   public boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor) {

      boolean rv = false;

      if (loadable != null) {

         if (loadable instanceof ArrayLoadable) {

            rv = canProvideArrayBitmap((ArrayLoadable) loadable, processor);

         } else if (!loadable.exists()) {

            if (!StringUtility.isNullOrEmpty(loadable.getAssetUrl())) {

               rv = true;
            }
         }
      }

      return rv;
   }

   /**
    * Null members and members that already exist are skipped, so an empty array, or one whose
    * members all exist, returns true. Each missing member is checked through canProvideBitmap,
    * which also covers nested arrays, and the first one that cannot be provided returns false at
    * once.
    */
   public boolean canProvideArrayBitmap(final ArrayLoadable loadable, final IDrawableProcessor processor) {

      boolean rv = false;

      for (ILoadable aLoadable : loadable.getLoadables()) {

         if (aLoadable != null) {

            if (!aLoadable.exists()) {

               if (!canProvideBitmap(aLoadable, processor)) {

                  return false;
               }
            }
         }
      }

      rv = true;

      return rv;
   }

   @Override
   public boolean canLoadViewLater(final View view) {

      return (view instanceof ImageView) || (view instanceof IThemeable);
   }

   @Override
   public void onFinish() {}

   /**
    * Requests are queued with no target view, and the method returns null whether or not the
    * network is up.
    */
   @Override
   public Drawable load(ILoadable loadable, IDrawableProcessor processor) {

      if (NetworkAvailabilityCheck.isNetworkAvailable()) {
         if (loadable instanceof ArrayLoadable) {

            downloadImages((ArrayLoadable) loadable, processor);
         } else {

            downloadImage(loadable, null, processor);
         }
      }

      return null;
   }

   /**
    * Arrays go to loadArray, which ignores the view. A single loadable is requested against the
    * view only for IThemeable, ImageView or VideoView targets, and the manager's result is
    * returned. A null view falls back to the view-less load, whose result is discarded, so null is
    * returned. Any other view type gets no request. Without network the loadable is told it failed
    * through didFailLoad(false).
    */
   @Override
   public Drawable load(final ILoadable loadable, final View callbackView, final IDrawableProcessor processor) {

      Drawable rv = null;

      if (NetworkAvailabilityCheck.isNetworkAvailable()) {

         if (loadable instanceof ArrayLoadable) {
            rv = loadArray((ArrayLoadable) loadable, callbackView, processor);
         } else {
            if ((callbackView instanceof IThemeable) || (callbackView instanceof ImageView)
                    || (callbackView instanceof VideoView)) {
               rv = downloadImage(loadable, callbackView, processor);
            } else if (callbackView == null) {
               load(loadable, processor);
            }

         }
      } else {
         loadable.didFailLoad(false);
      }

      return rv;
   }

   /**
    * Always returns null. callbackView is not used, so array members are requested without a
    * target view.
    */
   Drawable loadArray(final ArrayLoadable loadable, final View callbackView, final IDrawableProcessor processor) {

      if (NetworkAvailabilityCheck.isNetworkAvailable()) {

         downloadImages(loadable, processor);
      }
      return null;
   }

   /**
    * The manager is a shared singleton, so its context is set from this provider's weak reference
    * before each request. That context may be null if it has been collected.
    */
   private Drawable downloadImage(final ILoadable loadable, final View callbackView,
                                  final IDrawableProcessor processor) {
      ImageRequestManager loader = ImageRequestManager.getInstance();
      loader.setContext(getContext());
      return loader.requestImage(loadable, callbackView, processor, getCallback());
   }

   /**
    * A null or empty array makes no request. The context is set once before the loop, and each
    * member is requested with a null view and the current callback.
    */
   private void downloadImages(final ArrayLoadable arrayLoadable, final IDrawableProcessor processor) {

      if ((arrayLoadable != null) && (arrayLoadable.getLoadables().length != 0)) {

         ImageRequestManager loader = ImageRequestManager.getInstance();
         loader.setContext(getContext());

         for (ILoadable loadable : arrayLoadable.getLoadables()) {
            loader.requestImage(loadable, null, processor, getCallback());
         }
      }
   }

   /**
    * Returns the view's pending drawable only when it is an IAsyncDrawable, otherwise null.
    */
   static IAsyncDrawable getPendingDrawable(final View view) {
      Drawable drawable = ThemeableHelper.getPendingDrawable(view);
      return (drawable instanceof IAsyncDrawable) ? (IAsyncDrawable) drawable : null;
   }

}
