package com.pelnenix.bearing.client.maps.model.tileprovider;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

public abstract class BitmapTileSourceBase {
    /**
     * The pixel width of the map tiles
     */
    private final int _tileSizePixels;
    /**
     * The image file name extension
     */
    protected final String _imageFilenameEnding;

    public BitmapTileSourceBase(int aTileSizePixels, String aImageFilenameEnding) {
        _tileSizePixels = aTileSizePixels;
        _imageFilenameEnding = aImageFilenameEnding;
    }

    public String imageFilenameEnding() {
        return _imageFilenameEnding;
    }

    public int getTileSizePixels() {
        return _tileSizePixels;
    }

    /**
     * Returns null when the file cannot be decoded or decoding runs out of memory; callers must
     * handle a null drawable.
     */
    public Drawable getDrawable(final String aFilePath) {
        try {
            // default implementation will load the file as a bitmap and create
            // a BitmapDrawable from it
            Bitmap aBitmap = BitmapFactoryInstrumentation.decodeFile(aFilePath);
            if (aBitmap != null) {
                return new BitmapDrawable(ApplicationDelegate.getContext().getResources(), aBitmap);
            } else {
                // the file could not be decoded, so remove it
                try {
                    File file = new File(aFilePath);
                    file.delete();
                } catch (Throwable t1) {
                }
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the bitmap is dropped and a collection is requested; the tile
            // simply comes back null.
            System.gc();
        }
        return null;
    }

}
