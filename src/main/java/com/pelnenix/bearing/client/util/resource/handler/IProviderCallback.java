package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Asked by providers for the bitmap to show while a loadable is still loading.
 */
public interface IProviderCallback {

    /**
     * @return the placeholder bitmap for the loadable, or null for none
     */
    Bitmap getDefaultBitmap(Context context, ILoadable resource);
}
