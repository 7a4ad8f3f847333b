/*
 * Serves tiles for a Google map overlay from image files on disk and keeps decoded bitmaps in an
 * in-memory LRU cache keyed by file path. getTile turns the requested zoom into a tile bucket of
 * zero or less and shifts the y index. It then builds the file name through the
 * FilesystemTileSource. An existing file gives its image, a missing file at or above the minimum
 * zoom gives a transparent tile, and lower zooms give NO_TILE. Each returned image is re-encoded
 * as PNG from the bitmap.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.maps.model.tileprovider.MapTile;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CustomTileProvider implements TileProvider {
    private static final String TAG = CustomTileProvider.class.getSimpleName();

    private static final int LOADING_LINE_COLOR = Color.rgb(200, 192, 192);

    /**
     * Measured in KB. For example, a 256 MB heap gives maxMemory 262144 and a cache of 16384 KB.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);    // Use 1/16th of the available memory for this memory cache.
    final int cacheSize = maxMemory / 16;

    private LruCache<String, Bitmap> tileCache;
    private FilesystemTileSource tileSource;

    private Drawable loadingTile;
    private Bitmap transparentTile;

    public CustomTileProvider(FilesystemTileSource tileSource) {
        this.tileSource = tileSource;

        initTileCache();
    }

    private void initTileCache() {
        tileCache = new LruCache<String, Bitmap>(cacheSize) {
            // Example: a 256x256 ARGB_8888 bitmap has 1024 row bytes, so it counts as
            // 1024*256/1024 = 256 KB. The division truncates, so a bitmap under 1 KB counts as 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cacheSize measures KB of memory, so we must convert from bytes.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Drops all cached file bitmaps. The loading and transparent tiles are held in separate fields
     * and are not affected.
     */
    public void shutdown() {
        tileCache.evictAll();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        y = CustomTileProvider.shiftToFitScale(y, zoom);

        File basePathHandle = new File(tileSource.getBaseRelativePath());
        // Zoom 21 maps to tile zoom 0 and zoom 20 to -1.
        File file = new File(basePathHandle, tileSource.getTileRelativeFilenameString(new MapTile(mapZoomToTile(zoom), x, y)));
        Tile tile;

        if (file.exists()) {
            String path = file.getPath();

            Bitmap bitmap = tileCache.get(path);

            // On a cache miss the file is decoded. If decoding gives null, the grey loading tile
            // is cached under this path instead and is returned until it is evicted.
            if (bitmap == null) {
                BitmapDrawable mapTile = (BitmapDrawable) tileSource.getDrawable(file.getPath());

                if (mapTile == null) {
                    mapTile = (BitmapDrawable) getLoadingTile();
                }

                bitmap = mapTile.getBitmap();
                tileCache.put(path, bitmap);
            }

            byte[] data = bitmapToData(bitmap);

            tile = new Tile(bitmap.getWidth(), bitmap.getHeight(), data);
        } else if (zoom >= getMinZoom()) {
            Bitmap bitmap = getTransparentTile();

            byte[] data = bitmapToData(bitmap);

            tile = new Tile(bitmap.getWidth(), bitmap.getHeight(), data);
        } else {
            tile = TileProvider.NO_TILE;
        }

        return tile;
    }

    public static int getMaxZoom() {
        return 21;
    }

    public int getMinZoom() {
        // The helper's value is a tile bucket, which the overload below turns back into a map
        // zoom.
        int minZoom = ImageMapHelper.minZoomForExistingTiles();

        return getMinZoom(minZoom);
    }

    /**
     * Bucket -2 gives 19, -1 gives 20, and any other value gives 21. This inverts mapZoomToTile
     * for those buckets.
     */
    public int getMinZoom(int zoom) {
        int minZoomValue;

        switch (zoom) {
            case -2:
                minZoomValue = 19;
                break;
            case -1:
                minZoomValue = 20;
                break;
            default:
                minZoomValue = getMaxZoom();
        }

        return minZoomValue;
    }

    /**
     * Example: zoom 19 gives 19 - 21 = -2.
     */
    protected static int mapZoomToTile(final int zoom) {
        return zoom - getMaxZoom();
    }

    /**
     * Shifts the y tile index by an offset that depends on the tile bucket of the given zoom.
     */
    public static int shiftToFitScale(int y, final int zoom) {
        // Example: zoom 21 is bucket 0 and gets shift 4, so y 130 becomes 130 - 120 = 10. At zoom
        // 19 the shift is 1, so y drops by 30.
        final int tileBucket = mapZoomToTile(zoom);
        int shift;

        switch (tileBucket) {
            case -2:
                shift = 1;
                break;
            case -1:
                shift = 2;
                break;
            default:
                shift = 4;
        }

        y -= (30 * shift);

        return y;
    }

    private Drawable getLoadingTile() {
        if (loadingTile == null) {
            try {
                int tileSize = 256;

                if (tileSource != null) {
                    tileSize = tileSource.getTileSizePixels();
                }

                // Create the bitmap
                final Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);

                // Create the canvas
                final Canvas canvas = new Canvas(bitmap);
                final Paint paint = new Paint();

                // Draw the grey background
                canvas.drawColor(Color.GRAY);

                // Draw the small gray lines
                paint.setColor(LOADING_LINE_COLOR);
                paint.setStrokeWidth(0f);

                // For a 256-pixel tile, lines fall every 16 pixels from 0 to 240, which gives 16
                // lines in each direction. Stroke width 0 draws one-pixel hairlines.
                int lineSize = tileSize / 16;

                for (int i = 0; i < tileSize; i += lineSize) {
                    canvas.drawLine(0, i, tileSize, i, paint);
                    canvas.drawLine(i, 0, i, tileSize, paint);
                }

                loadingTile = new BitmapDrawable(ApplicationDelegate.getContext().getResources(), bitmap);
            } catch (final OutOfMemoryError e) {
                CCLogger.error("TilesOverlay.java:getLoadingTile", "OutOfMemoryError getting loading tile");
                System.gc();
            }
        }

        return loadingTile;
    }

    private Bitmap getTransparentTile() {
        if (transparentTile == null) {
            try {
                int tileSize = 256;

                if (tileSource != null) {
                    tileSize = tileSource.getTileSizePixels();
                }

                // A new ARGB_8888 bitmap starts fully transparent, so a missing file draws nothing
                // over the empty base map.
                transparentTile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
            } catch (final OutOfMemoryError e) {
                CCLogger.error("TilesOverlay.java:getTransparentTile", "OutOfMemoryError getting loading tile");
                System.gc();
            }
        }

        return transparentTile;
    }

    private byte[] bitmapToData(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return baos.toByteArray();
    }

}
