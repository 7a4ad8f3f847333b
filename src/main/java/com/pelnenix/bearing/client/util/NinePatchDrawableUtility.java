/*
 * Builds tab backgrounds tinted to a chosen colour by recolouring template nine-patch bitmaps
 * pixel by pixel. getTabStateListDrawable calls changeTabNinePatchColor once per tab state and
 * combines the four results.
 */
package com.pelnenix.bearing.client.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

public class NinePatchDrawableUtility {
    private Resources resources;

    public NinePatchDrawableUtility(Resources resources) {
        this.resources = resources;
    }

    public StateListDrawable getTabStateListDrawable(int tabColor){
        StateListDrawable stateListDrawable = new StateListDrawable();

        // States match in the order they are added, so pressed wins over focused and focused over
        // selected. The empty state array added last matches anything and acts as the default.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, changeTabNinePatchColor(resources, R.drawable.cc_tab_selected_pressed_holo, tabColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, changeTabNinePatchColor(resources, R.drawable.cc_tab_selected_focused_holo, tabColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, changeTabNinePatchColor(resources, R.drawable.cc_tab_selected_holo, tabColor));
        stateListDrawable.addState(new int[0], changeTabNinePatchColor(resources, R.drawable.cc_tab_unselected_holo, tabColor));

        return stateListDrawable;
    }

    /**
     * Uses the resources argument, not the field, for both decoding and the returned drawable.
     */
    public NinePatchDrawable changeTabNinePatchColor(Resources resources, int drawableId, int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The bitmap must be mutable, or the setPixel calls below would throw.
        opt.inMutable = true;
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(resources, drawableId, opt);
        // Replace the known template pixel colours with the given colour, keeping their relative alpha
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixelColor = bitmap.getPixel(x, y);
                // Only these three exact values change and every other pixel keeps its value. For
                // example, an opaque colour has alpha 255, giving alpha 127 here, 229 in the next
                // case, and the colour unchanged in the last.
                if (pixelColor == 0x81797979) {
                    bitmap.setPixel(x, y, Color.argb((int) (0.5 * alpha), red, green, blue));
                }
                else if (pixelColor == 0x54797979) {
                    bitmap.setPixel(x, y, Color.argb((int) (0.9 * alpha), red, green, blue));
                }
                else if (pixelColor == 0xff787878) {
                    bitmap.setPixel(x, y, color);
                }
            }
        }
        // Passes the decoded resource's chunk so the template's stretch areas are kept; padding is
        // an empty Rect.
        NinePatchDrawable outDrawable = new NinePatchDrawable(resources, bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
        return outDrawable;
    }
}
