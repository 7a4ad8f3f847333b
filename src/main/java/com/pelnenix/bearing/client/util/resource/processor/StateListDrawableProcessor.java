package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

public class StateListDrawableProcessor extends SingleDrawableProcessor {
    /**
     * Resource used underneath the foreground when a selected state has to be synthesized.
     */
    final int _defaultBackgroundResource = R.drawable.default_bkg_highlight_shape;

    @Override
    public Drawable process(ILoadable loadable, Bitmap[] bitmaps, Resources res) {
        Drawable unselDrawable = bitmapToDrawable(loadable, bitmaps[0], res);
        Drawable selDrawable = null;
        
        if (bitmaps.length > 1) {
            selDrawable = bitmapToDrawable(loadable, bitmaps[1], res);
        }
        
        // Reached with a single-element array, or when the second image converted to null.
        if (selDrawable == null) {
            selDrawable = getDefaultSelectedState(bitmaps[0], res);
        }
        
        return makeButtonStates(selDrawable, unselDrawable);
    }
    
    @Override
    public Drawable process(NinePatch[] ninePatches, Resources res) {
        Drawable unselDrawable = patchToDrawable(ninePatches[0], res);
        Drawable selDrawable = null;
        
        if (ninePatches.length > 1) {
            selDrawable = patchToDrawable(ninePatches[1], res);
        }
        
        if (selDrawable == null) {
            selDrawable = getDefaultSelectedState(ninePatches[0], res);
        }
        
        return makeButtonStates(selDrawable, unselDrawable);
    }
    
    /**
     * StateListDrawable picks the first entry whose state set matches, so the specific states must
     * be added before the empty set, which matches every state. Returns null only when both inputs
     * are null. If unselected is null, views in no listed state get no drawable.
     */
    StateListDrawable makeButtonStates(Drawable selected, Drawable unselected) {
        
        StateListDrawable toReturn = null;
        
        if (selected != null || unselected != null) {
            toReturn = new StateListDrawable();
        
            if (selected != null) {
                // Each state is added as its own entry, so any one of selected, pressed or checked
                // is enough to show the selected drawable.
                toReturn.addState(new int[] { android.R.attr.state_selected }, selected);
                toReturn.addState(new int[] { android.R.attr.state_pressed }, selected);
                toReturn.addState(new int[] { android.R.attr.state_checked }, selected);
            }
            
            if (unselected != null) {
                toReturn.addState(new int[] { }, unselected);
            }
        }
        
        return toReturn;
    }
    
    Drawable getDefaultSelectedState(Bitmap fgBitmap, Resources res) {
        Drawable background = res.getDrawable(_defaultBackgroundResource);
        // The foreground here is a plain BitmapDrawable, with no nine-patch handling or tinting,
        // unlike bitmapToDrawable.
        Drawable foreground = new BitmapDrawable(res, fgBitmap);
        
        // Layers draw in array order, so the highlight background sits beneath the image.
        return new LayerDrawable(new Drawable[]{ background, foreground });
    }
    
    Drawable getDefaultSelectedState(NinePatch fgPatch, Resources res) {
        Drawable background = res.getDrawable(_defaultBackgroundResource);
        Drawable foreground = new NinePatchDrawable(res, fgPatch);
        
        return new LayerDrawable(new Drawable[] { background, foreground });
    }
}
