/*
 * Supplies data binding setters for the app:bitmap, app:enable, app:background_color and
 * app:text_color layout attributes.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.databinding.BindingAdapter;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.view.StyledMaterialButton;

public class DataBindingAdapters {

    @BindingAdapter({"app:bitmap"})
    public static void setImageBitmap(ImageView iv, Bitmap bm) {
        iv.setImageBitmap(bm);
    }

    @BindingAdapter("app:enable")
    public static void setButtonEnabled(Button view, boolean enabled) {
       view.setEnabled(enabled);
    }

    @BindingAdapter("app:background_color")
    public static void setTextViewBackgroundColor(StyledMaterialButton view, int color) {
        // The cast selects the TextView overload; without it the call would bind to this same
        // method and recurse.
        setTextViewBackgroundColor((TextView) view, color);
    }

    public static void setTextViewBackgroundColor(TextView view, int color) {
        Context context = view.getContext();
        if(context != null) {
            // color is a color resource id resolved through the view's context; a view without a
            // context is left unchanged.
            view.setBackgroundColor(context.getResources().getColor(color));
        }
    }

    @BindingAdapter("app:text_color")
    public static void setTextViewTextColor(StyledMaterialButton view, int color) {
        setTextViewTextColor((TextView) view, color);
    }

    public static void setTextViewTextColor(TextView view, int color) {
        Context context = view.getContext();
        if(context != null) {
            view.setTextColor(context.getResources().getColor(color));
        }
    }

}
