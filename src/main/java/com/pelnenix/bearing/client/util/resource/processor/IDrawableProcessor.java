/*
 * Keeps how loaded images are combined apart from how they are fetched. Providers hand it one
 * bitmap slot per loadable, null where a decode failed, and show whatever it returns. Its
 * placeholders carry either a WorkerTask or a PendingLoadableState, which is how
 * WorkerTask.getWorkerTask and the download path later find the load behind a view.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.drawable.WorkerTask;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Turns loaded bitmaps into the drawable that is shown (a single image, a state list, a layer
 * list...), and makes the placeholder drawables shown while loading goes on.
 */
public interface IDrawableProcessor {

    /**
     * @param loadable the loadable the bitmaps belong to (used for tinting), may be null
     * @param bitmaps the loaded bitmaps, in the order of the loadables; entries may be null
     * @param res the resources to make the drawables with
     * @return the drawable, or null when nothing could be made
     */
    Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources res);

    /**
     * Nine-patch counterpart of the bitmap process; unlike that variant it is given no loadable.
     */
    Drawable process(NinePatch[] ninePatches, Resources resources);

    /**
     * @return a placeholder drawable showing the given bitmaps, bound to the task that loads the
     * real image
     */
    Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources res, WorkerTask<?> task);

    /**
     * @return a placeholder drawable showing the given bitmaps, bound to a pending download
     */
    Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources res, PendingLoadableState pendingState);
}
