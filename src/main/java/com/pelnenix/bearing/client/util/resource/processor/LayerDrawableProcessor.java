/*
 * Converts an array of bitmaps into one drawable for a progress or rating-bar style widget. Each
 * bitmap goes through the inherited bitmapToDrawable, and bitmaps that yield null are skipped. If
 * no drawables survive, the result is null. If one survives, it is returned unwrapped. Two or more
 * are stacked in a LayerDrawable whose first three layers get the background, secondary-progress
 * and progress ids.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class LayerDrawableProcessor extends SingleDrawableProcessor {
    private static final String TAG = LayerDrawableProcessor.class.getSimpleName();
    
    @Override
    public Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources res) {
        Drawable transformed = null;
        
        // An empty array logs a warning and falls through to return null.
        if (bitmaps.length == 0) {
            CCLogger.warn(TAG, "process", "no bitmaps in " + ArrayUtils.toString(bitmaps));
        }
        else {
            List<Drawable> drawables = new ArrayList<Drawable>();
            
            for (Bitmap bitmap : bitmaps) {
                Drawable drawable = this.bitmapToDrawable(loadable, bitmap, res);
                if (drawable != null) {
                    drawables.add(this.bitmapToDrawable(loadable, bitmap, res));    
                }
                else {
                    CCLogger.warn(TAG, "process", "null bitmap");
                }
            }
            
            if (drawables.size() == 0) {
                CCLogger.warn(TAG, "process: failed to process " +
                        "drawable for bitmaps=" + ArrayUtils.toString(bitmaps));
            }
            else if (drawables.size() == 1) {
                CCLogger.warn(TAG, "process", "returning single drawable");
                transformed = drawables.get(0);
            }
            else {
                // With two drawables [a, b], the first is inserted again at index 1, giving [a, a,
                // b]: a becomes both background and secondary progress, and b becomes progress.
                if (drawables.size() == 2) {
                    drawables.add(1, drawables.iterator().next());
                }
                
                LayerDrawable ratingBarProgressDrawable =
                        new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));
                
                // The android ids let a progress widget find each layer through
                // findDrawableByLayerId. Layers past index 2 get no id.
                ratingBarProgressDrawable.setId(0, android.R.id.background);
                if (drawables.size() > 1) {
                    ratingBarProgressDrawable.setId(1, android.R.id.secondaryProgress);
                }
        
                if (drawables.size() > 2) {
                    ratingBarProgressDrawable.setId(2, android.R.id.progress);
                }
                
                transformed = ratingBarProgressDrawable;
            }
        }
        
        return transformed;
    }
    
}
