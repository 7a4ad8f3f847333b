package com.pelnenix.bearing.client.maps.model.tileprovider;

import com.pelnenix.bearing.client.eventguide.map.ImageMapHelper;

/**
 * A tile source that loads tiles from the filesystem
 */
public class FilesystemTileSource extends BitmapTileSourceBase {

    protected String _basePath;

    public FilesystemTileSource(int aTileSizePixels,
                                String aImageFilenameEnding) {
        super(aTileSizePixels, aImageFilenameEnding);
    }

    /**
     * Return the path (including filename) of a tile, relative to the tile base
     * path
     *
     * @param tile the tile to name
     * @return filename relative to the base directory
     */
    public String getTileRelativeFilenameString(MapTile tile) {
        int resolution = ImageMapHelper.zoomLevelToResolution(tile
                .getZoomLevel());
        int zoom = tile.getZoomLevel();

        return "/tiles" + resolution + "/z" + zoom + "x" + tile.getX() + "y"
                + tile.getY() + imageFilenameEnding();
    }

    /**
     * Get the base path of all tiles
     *
     * @return the base path
     */
    public String getBaseRelativePath() {
        return _basePath;
    }

    /**
     * The base path is never set by the constructor, so it stays null until this is called.
     */
    public void setBasePath(String baseRelativePath) {
        _basePath = baseRelativePath;
    }

}
