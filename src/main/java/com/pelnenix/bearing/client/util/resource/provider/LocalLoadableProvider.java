/*
 * Serves images that are already on the device. canProvideBitmap gates every load. load without a
 * view decodes, processes and reports the result on the calling thread. load with an image-capable
 * view does the same when every bitmap is cached; otherwise it starts a LocalWorkerTask and
 * returns a placeholder from the processor. All decoding goes through bitmapFromLoadable, which
 * reads and fills the shared memory cache under cacheKey, while _tasks links running tasks to
 * onFinish.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.WorkerTask;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.IThemeable;
import com.pelnenix.view.util.DrawableTintingUtil;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * <code>LoadableProvider</code> implementation providing images that need no download: bundled
 * resources and assets, and files already on local storage.
 * <p>
 * Decoded bitmaps are kept in the shared memory cache when one is given. Without a view the
 * drawable is made at once; with a view whose bitmaps are not cached, a {@link WorkerTask} decodes
 * them in the background and the returned placeholder is replaced in the view when it is done.
 */
public class LocalLoadableProvider implements ILoadableProvider {

    private static final String TAG = LocalLoadableProvider.class.getSimpleName();
    /**
     * Keeps resource-id keys apart from path keys in the shared cache: id 42 gives "res:42", which
     * an absolute file path never matches.
     */
    private static final String RESOURCE_KEY_PREFIX = "res:";

    /**
     * Context, cache, callback and handler are held weakly, as in RemoteLoadableProvider, so this
     * provider keeps no screen alive.
     */
    private WeakReference<Context> _context;
    private WeakReference<BitmapsCacheRetainFragment> _cache;
    private WeakReference<IProviderCallback> _callback;
    /**
     * Set only through setHandler; until then getHandler returns null.
     */
    private WeakReference<ILoadableHandler> _handler;

    /** Tasks still running, cancelled by onFinish. */
    private final Set<WorkerTask<?>> _tasks =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<WorkerTask<?>, Boolean>()));

    /**
     * A provider without context or cache; resources come from the application context.
     */
    public LocalLoadableProvider() {
        // Both references then hold null, so getContext always falls back and getCache returns
        // null, which leaves caching off.
        this(null, null);
    }

    /**
     * @param context the context whose resources are used (the application's when null)
     * @param cache the shared memory cache, or null for none
     */
    public LocalLoadableProvider(final Context context, final BitmapsCacheRetainFragment cache) {
        _context = new WeakReference<Context>(context);
        _cache = new WeakReference<BitmapsCacheRetainFragment>(cache);
    }

    Context getContext() {
        // _context is non-null after either constructor, but its referent may be null or
        // collected; in both cases the application context is used.
        Context context = _context != null ? _context.get() : null;
        return context != null ? context : ApplicationDelegate.getContext();
    }

    Resources getResources() {
        Context context = getContext();
        // Null only when even the fallback context is missing; makeDrawable and decodeResource
        // check for that.
        return context != null ? context.getResources() : null;
    }

    BitmapsCacheRetainFragment getCache() {
        // Null when no cache was given or the cache has been collected, which turns caching off
        // for every decode.
        return _cache != null ? _cache.get() : null;
    }

    @Override
    public void setCallback(final IProviderCallback callback) {
        _callback = new WeakReference<IProviderCallback>(callback);
    }

    IProviderCallback getCallback() {
        // Null before setCallback and after the callback is collected; the view load then builds
        // its placeholder from a single null bitmap.
        return _callback != null ? _callback.get() : null;
    }

    @Override
    public void setHandler(final ILoadableHandler handler) {
        _handler = new WeakReference<ILoadableHandler>(handler);
    }

    ILoadableHandler getHandler() {
        return _handler != null ? _handler.get() : null;
    }

    /**
     * True for a loadable that exists and is known by a path or a resource id; an array qualifies
     * when all its non-null members do.
     */
    @Override
    public boolean canProvideBitmap(final ILoadable loadable, final IDrawableProcessor processor) {
        boolean rv = false;

        if (loadable instanceof ArrayLoadable) {
            // Starts true and lets any failing member clear it, so an empty array, or one whose
            // members are all null, qualifies. Nested arrays are checked by the recursive call.
            rv = true;
            for (ILoadable aLoadable : ((ArrayLoadable) loadable).getLoadables()) {
                if (aLoadable != null && !canProvideBitmap(aLoadable, processor)) {
                    rv = false;
                    break;
                }
            }
        } else if (loadable != null) {
            // Example: a loadable that exists but has path null and id 0 is refused, because
            // neither decode nor makeDrawable would have a source to read it from.
            rv = loadable.exists() && (loadable.getAssetPath() != null || loadable.getId() != 0);
        }

        return rv;
    }

    @Override
    public boolean canLoadViewLater(final View view) {
        // IThemeable views are accepted alongside ImageViews because WorkerTask hands its result
        // to ThemeableHelper.setPendingDrawable rather than to an ImageView method.
        return (view instanceof ImageView) || (view instanceof IThemeable);
    }

    /**
     * Cancels the decoding tasks still running.
     */
    @Override
    public void onFinish() {
        List<WorkerTask<?>> running;
        // Copying and clearing under the set's own lock keeps the snapshot consistent with tasks
        // adding or removing themselves, and no cancel call runs while the lock is held.
        synchronized (_tasks) {
            running = new ArrayList<WorkerTask<?>>(_tasks);
            _tasks.clear();
        }
        for (WorkerTask<?> task : running) {
            // cancel(true) may interrupt a running decode. The task's onCancelled then calls
            // onFinished, which removes it and skips notifyLoaded.
            task.cancel(true);
        }
    }

    @Override
    public Drawable load(final ILoadable loadable, IDrawableProcessor processor) {
        // Also rejects null, so the calls below can dereference loadable.
        if (!canProvideBitmap(loadable, processor)) {
            return null;
        }
        if (processor == null) {
            // A null processor means the default single-image one, as in the view load.
            processor = new SingleDrawableProcessor();
        }

        // The start is reported as a local load, and notifyLoaded later reports finish or failure
        // with the same flag.
        loadable.didStartLoad(true);
        // Runs on the calling thread and decodes with refresh false, so cached bitmaps are reused.
        Drawable drawable = makeDrawable(loadable, bitmapsFromLoadable(loadable, false), processor, getResources());
        notifyLoaded(loadable, drawable);

        return drawable;
    }

    @Override
    public Drawable load(final ILoadable loadable, final View callbackView, IDrawableProcessor processor) {
        // Without a view that can take the image later, or with every bitmap in memory, the
        // drawable is made at once.
        if (callbackView == null || !canLoadViewLater(callbackView) || isCached(loadable)) {
            // Covers a null view, a view that cannot take an image later, and the all-cached case,
            // where the view gets the real image at once instead of a placeholder. isCached is
            // false without a cache, so an uncached provider always takes the task path for image
            // views.
            return load(loadable, processor);
        }
        // Checked only after the shortcut, which checks it itself, so a refused loadable returns
        // null without starting a task or touching the view.
        if (!canProvideBitmap(loadable, processor)) {
            return null;
        }
        if (processor == null) {
            processor = new SingleDrawableProcessor();
        }

        // A task already loading the same image into the view is left running.
        if (!WorkerTask.cancelPotentialWork(loadable, callbackView)) {
            // The placeholder already in the view is returned again, so a caller that sets the
            // returned drawable keeps the view bound to the running task. cancelPotentialWork has
            // already cancelled any task loading a different image.
            return ThemeableHelper.getPendingDrawable(callbackView);
        }

        // The view's resources are read here on the calling thread and handed to the task, which
        // uses them in the background.
        final Resources res = callbackView.getResources();
        final LocalWorkerTask task = new LocalWorkerTask(this, callbackView, loadable, processor, res);

        Bitmap placeholder = null;
        IProviderCallback callback = getCallback();
        if (callback != null) {
            // The callback's bitmap, if there is one, becomes the placeholder image.
            placeholder = callback.getDefaultBitmap(getContext(), loadable);
        }
        // WorkerTask.onPostExecute delivers the result only while the view's pending drawable is a
        // placeholder that carries this task, so the returned drawable has to end up there.
        Drawable pending = processor.getAsyncDrawable(new Bitmap[]{placeholder}, res, task);

        // Registered before execution so that onFinish can cancel the task;
        // LocalWorkerTask.onFinished removes it again.
        _tasks.add(task);
        loadable.didStartLoad(true);
        // The thread-pool executor lets several decodes run in parallel instead of queuing on
        // AsyncTask's serial default. The loadable is the single task parameter and is read as
        // params[0].
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR, loadable);

        return pending;
    }

    /**
     * Decodes the image of a single loadable.
     *
     * @param loadable the loadable; arrays give null
     * @param refresh true to decode from storage even when a copy is cached (replacing that copy),
     *                e.g. right after the file has been downloaded
     * @return the bitmap, or null when it cannot be decoded
     */
    public Bitmap bitmapFromLoadable(final ILoadable loadable, final boolean refresh) {
        // Arrays go through bitmapsFromLoadable, which calls this method once per member.
        if (loadable == null || loadable instanceof ArrayLoadable) {
            return null;
        }

        // The key is null when the loadable has neither a nonzero id nor a path.
        final String key = cacheKey(loadable);
        final BitmapsCacheRetainFragment cache = getCache();

        Bitmap bitmap = null;
        if (!refresh && cache != null) {
            bitmap = cache.getBitmapFromMemCache(key);
        }

        if (bitmap == null) {
            bitmap = decode(loadable);
            // A failed decode is never cached, so the next call tries storage again.
            if (bitmap != null && cache != null) {
                if (refresh) {
                    // Removed before adding, so the freshly decoded bitmap is the one kept under
                    // the key.
                    cache.removeBitmapFromMemoryCache(key);
                }
                cache.addBitmapToMemoryCache(key, bitmap);
            }
        }

        return bitmap;
    }

    /**
     * One bitmap per loadable, in array order (null entries stay null); a single loadable gives
     * an array of one.
     */
    Bitmap[] bitmapsFromLoadable(final ILoadable loadable, final boolean refresh) {
        Bitmap[] bitmaps;
        if (loadable instanceof ArrayLoadable) {
            ILoadable[] loadables = ((ArrayLoadable) loadable).getLoadables();
            // The array has the same length as the member list, so index i of the result always
            // belongs to member i, the order processors are given.
            bitmaps = new Bitmap[loadables.length];
            for (int i = 0; i < loadables.length; i++) {
                // A null member gives null through bitmapFromLoadable, and so does a nested array,
                // since only single loadables are decoded.
                bitmaps[i] = bitmapFromLoadable(loadables[i], refresh);
            }
        } else {
            bitmaps = new Bitmap[]{bitmapFromLoadable(loadable, refresh)};
        }
        return bitmaps;
    }

    /**
     * @return true when every bitmap the loadable needs is in the memory cache
     */
    boolean isCached(final ILoadable loadable) {
        final BitmapsCacheRetainFragment cache = getCache();
        // Without a cache nothing counts as cached, which sends view loads to the background task.
        if (cache == null || loadable == null) {
            return false;
        }
        if (loadable instanceof ArrayLoadable) {
            for (ILoadable aLoadable : ((ArrayLoadable) loadable).getLoadables()) {
                // Null members need no bitmap and are skipped, so an empty array or an all-null
                // array counts as cached.
                if (aLoadable != null && cache.getBitmapFromMemCache(cacheKey(aLoadable)) == null) {
                    return false;
                }
            }
            return true;
        }
        return cache.getBitmapFromMemCache(cacheKey(loadable)) != null;
    }

    /**
     * Runs the processor over the bitmaps. A single loadable known only by resource id that gives
     * no bitmap (e.g. an XML drawable) is taken from the resources as it is.
     */
    Drawable makeDrawable(final ILoadable loadable, final Bitmap[] bitmaps,
                          final IDrawableProcessor processor, final Resources res) {
        // Without resources neither the processor nor getDrawable can build anything, so null is
        // returned and notifyLoaded reports a failure.
        if (res == null) {
            CCLogger.warn(TAG, "makeDrawable", "no resources available. loadable=" + loadable);
            return null;
        }

        // The processor runs when at least one bitmap decoded. For members that give [bitmap,
        // null], it still receives both slots, the null one included.
        boolean anyBitmap = false;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                anyBitmap = true;
                break;
            }
        }

        Drawable drawable = null;
        if (anyBitmap) {
            drawable = processor.process(loadable, bitmaps, res);
        } else if (!(loadable instanceof ArrayLoadable) && loadable.getAssetPath() == null && loadable.getId() != 0) {
            // Only a single loadable with no path but a nonzero id reaches here. res.getDrawable
            // can also inflate drawables that are not bitmaps.
            try {
                drawable = res.getDrawable(loadable.getId());
                if (drawable != null && loadable.isTintable()) {
                    // mutate gives this drawable its own state, so tinting it does not change
                    // other drawables made from the same resource.
                    drawable = drawable.mutate();
                    DrawableTintingUtil.tintDrawable(loadable, drawable);
                }
            } catch (Resources.NotFoundException e) {
                // A missing resource is logged and leaves drawable null, which notifyLoaded
                // reports as a failure.
                CCLogger.warn(TAG, "makeDrawable", "no drawable for loadable " + loadable);
            }
        } else {
            // Arrays with no decoded member, and loadables with a path that gave no bitmap, end
            // here with null.
            CCLogger.warn(TAG, "makeDrawable", "failed to decode loadable " + loadable);
        }

        return drawable;
    }

    /**
     * Maps the outcome of a local load onto the loadable: a non-null drawable is a finish and null
     * is a failure, both with isLocal true.
     */
    static void notifyLoaded(final ILoadable loadable, final Drawable drawable) {
        if (drawable != null) {
            loadable.didFinishLoad(true);
        } else {
            loadable.didFailLoad(true);
        }
    }

    /**
     * Bundled images are cached by resource id when they have one, other images by path.
     */
    static String cacheKey(final ILoadable loadable) {
        final String path = loadable.getAssetPath();
        final int id = loadable.getId();
        String key = null;

        // Example: a bundled loadable with id 42 and path "img/a.png" keys as "res:42". An
        // unbundled one with the same id and path "/data/a.png" keys by that path. A loadable with
        // path null and id 0 gets null.
        if ((loadable.isBundled() || path == null) && id != 0) {
            key = RESOURCE_KEY_PREFIX + id;
        } else if (path != null) {
            key = path;
        }
        return key;
    }

    /**
     * Bundled images (and images without a path) are decoded from the resources by id, then
     * from the APK assets by path; other images from the file at their path.
     */
    Bitmap decode(final ILoadable loadable) {
        final String path = loadable.getAssetPath();
        final int id = loadable.getId();
        Bitmap bitmap = null;

        try {
            // Uses the same bundled-or-no-path test as cacheKey, so a bundled image with an id is
            // cached under "res:" plus its id even when the asset path supplied the bitmap.
            if (loadable.isBundled() || path == null) {
                if (id != 0) {
                    bitmap = decodeResource(id);
                }
                // The bundle path is the fallback when the id gives no bitmap, for instance when
                // decodeResource returned null.
                if (bitmap == null && path != null) {
                    bitmap = decodeAsset(path);
                }
            } else if (new File(path).exists()) {
                // Reached only when the file exists at decode time; a file removed since
                // canProvideBitmap leaves bitmap null.
                bitmap = BitmapFactoryInstrumentation.decodeFile(path);
            }
        } catch (OutOfMemoryError e) {
            // Decoding may run out of memory; skip this image.
            CCLogger.error(TAG, "decode", "out of memory decoding loadable " + loadable, e);
            // Asks the VM to collect garbage before returning. The error is not rethrown, so
            // callers just see a null bitmap.
            System.gc();
            bitmap = null;
        }

        return bitmap;
    }

    private Bitmap decodeResource(final int id) {
        final Resources res = getResources();
        if (res == null) {
            return null;
        }
        try {
            return BitmapFactoryInstrumentation.decodeResource(res, id);
        } catch (Resources.NotFoundException e) {
            // The id may name a string (a bundle path) rather than an image.
            return null;
        }
    }

    private Bitmap decodeAsset(final String path) {
        final Context context = getContext();
        if (context == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // Decoded straight from the stream; the finally block closes the stream whatever the
            // outcome.
            return BitmapFactoryInstrumentation.decodeStream(in);
        } catch (IOException e) {
            CCLogger.warn(TAG, "decodeAsset", "no bundled asset at " + path);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Decodes and processes the loadable of one view in the background.
     */
    private static class LocalWorkerTask extends WorkerTask<ILoadable> {

        /**
         * A strong reference, so the provider stays reachable while the task runs and onFinished
         * can reach its _tasks set.
         */
        private final LocalLoadableProvider provider;
        private final IDrawableProcessor processor;
        private final Resources res;

        LocalWorkerTask(final LocalLoadableProvider provider, final View view, final ILoadable loadable,
                        final IDrawableProcessor processor, final Resources res) {
            super(view, loadable);
            this.provider = provider;
            this.processor = processor;
            this.res = res;
        }

        @Override
        protected Drawable doInBackground(final ILoadable... params) {
            final ILoadable loadable = params[0];
            // A task cancelled before it starts returns at once. One cancelled during decoding
            // still finishes makeDrawable, and AsyncTask then routes the result to onCancelled.
            if (isCancelled()) {
                return null;
            }
            // Uses the same decoding path as the synchronous load, so results land in the shared
            // cache too, and the next load of this image can take the cached shortcut.
            return provider.makeDrawable(loadable, provider.bitmapsFromLoadable(loadable, false), processor, res);
        }

        @Override
        protected void onFinished(final Drawable result) {
            // Runs for cancelled and completed tasks alike, so the set never keeps a finished
            // task.
            provider._tasks.remove(this);
            // A cancelled task reports neither outcome. A completed one reports finish or failure
            // by whether a drawable was made.
            if (!isCancelled()) {
                notifyLoaded(getLoadable(), result);
            }
        }
    }
}
