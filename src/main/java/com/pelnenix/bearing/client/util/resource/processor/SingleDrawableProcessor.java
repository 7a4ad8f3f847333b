/*
 * Turns the first element of a bitmap or nine-patch array into a single drawable, and wraps the
 * first bitmap in an AsyncDrawable placeholder tied to a worker task or pending state. The
 * package-private helpers bitmapToDrawable and patchToDrawable are shared with the subclasses in
 * this package, which combine several converted images.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.pelnenix.bearing.client.util.resource.drawable.AsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.drawable.WorkerTask;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.DrawableTintingUtil;

public class SingleDrawableProcessor implements IDrawableProcessor {
    
    @Override
    public Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources res) {
        
        // Only index 0 is used. An empty array throws ArrayIndexOutOfBoundsException, and a null
        // first bitmap yields null.
        Drawable drawable = bitmapToDrawable(loadable, bitmaps[0], res);
        
        return drawable;
    }
    
    @Override
    public Drawable process(NinePatch[] ninePatches, Resources resources) {
        Drawable drawable = patchToDrawable(ninePatches[0], resources);
        
        return drawable;
    }
    
    @Override
    public Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources res, WorkerTask<?> task) {
        return new AsyncDrawable(res, bitmaps[0], task);
    }
    
    @Override
    public Drawable getAsyncDrawable(Bitmap[] bitmaps, Resources res, PendingLoadableState pendingState) {
        return new AsyncDrawable(res, bitmaps[0], pendingState);
    }
    
    /**
     * Returns null for a null bitmap. Otherwise it returns a NinePatchDrawable when the bitmap
     * carries a valid nine-patch chunk, or a plain BitmapDrawable if not, and tints the result
     * only when a tintable loadable is supplied.
     */
    Drawable bitmapToDrawable(ILoadable loadable, Bitmap myBitmap, Resources res) {
        Drawable toReturn = null;

        if (myBitmap != null) {
            // The chunk is present only on bitmaps decoded from nine-patch sources.
            // isNinePatchChunk returns false for a null chunk.
            byte[] chunk = myBitmap.getNinePatchChunk();
            boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);

            if (isNinePatch) {
                // An empty Rect is passed as padding, so the drawable reports zero padding.
                toReturn = new NinePatchDrawable(res, myBitmap, chunk,
                        new Rect(), null);
            } else {
                toReturn = new BitmapDrawable(res, myBitmap);
            }
            
            if (loadable != null && loadable.isTintable()) {
                DrawableTintingUtil.tintDrawable(loadable, toReturn);
            }
        }

        return toReturn;
    }
    
    Drawable patchToDrawable(NinePatch ninePatch, Resources resources) {
        // A null patch gives a null drawable rather than an exception.
        return ninePatch == null ? null : new NinePatchDrawable(resources, ninePatch);
    }
}
