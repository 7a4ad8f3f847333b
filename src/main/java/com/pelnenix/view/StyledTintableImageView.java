/*
 * An ImageView whose picture is loaded by ImageLoader into a TintableTarget that receives the
 * view, whether the source is tintable, and a tint color resource. Callers set the source,
 * optional options and tint resource, then call loadImage; refreshThemeValues repeats that load
 * with the current settings, and with no source nothing happens.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.glide.TintableTarget;
import com.pelnenix.view.util.ImageSource;

public class StyledTintableImageView extends ImageView implements IThemeable {
    ImageSource imageSource;
    ImageLoader.Options options;
    /**
     * Zero until setTintColorRes is called; passed as is to TintableTarget on each load.
     */
    int tintColorRes;

    public StyledTintableImageView(Context context) {
        super(context);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    public void setImageOptions(ImageLoader.Options options) {
        this.options = options;
    }

    public void loadImage() {
        if (imageSource != null) {
            if (options == null) {
                // Default options are fit-center with cross-fade, and they are stored in the field
                // so later loads reuse the same object.
                options = new ImageLoader.Options() {{
                    fitCenter = true;
                    crossFade = true;
                }};
            }

            String url = imageSource.getAssetUrl();
            if (TextUtils.isEmpty(url)) {
                // A null or empty URL clears the drawable so a previous image does not stay on
                // screen.
                setImageDrawable(null); // Clear any existing content.
            } else {
                ImageLoader.loadImage(new TintableTarget(this, imageSource.isTintable(), tintColorRes), url, options);
            }
        }
    }

    public void setTintColorRes(int tintColorRes) {
        this.tintColorRes = tintColorRes;
    }

    @Override
    public void refreshThemeValues() {
        loadImage();
    }

    @Override
    public void setThemedImage(Drawable image) {
        // The themed image maps straight onto the ImageView drawable, for both setting and
        // reading.
        setImageDrawable(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }
}
