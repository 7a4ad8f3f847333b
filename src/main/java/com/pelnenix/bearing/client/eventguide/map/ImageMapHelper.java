/*
 * Computes sizes, tile counts, tile-folder paths and on-disk tile checks for image maps, plus an
 * over-scroll helper that keeps a Google map camera near the image. Sizes and tile counts come
 * from the map's width, height and tile size scaled by 2^zoom, where zoom -2, -1 and 0 give the
 * folders "tiles25", "tiles50" and "tiles100". tilesExistLocallyForMap checks those three folders
 * against the counts they should hold and records the results in static flags, which
 * minZoomForExistingTiles reads later. MapOverScrollListener projects the image's corners and the
 * visible region to screen pixels, decides on which axis the camera centre has left the image, and
 * picks a screen point to scroll back to.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;

/**
 * Wraps one Map for per-map queries; most helpers are static and take the Map explicitly.
 */
public class ImageMapHelper {

    private static final String TAG = ImageMapHelper.class.getSimpleName();
    // tiles already exist?
    private static boolean zoom25TilesExist;
    /**
     * With zoom25TilesExist and zoom100TilesExist, these static flags are shared by every
     * instance: each call to tilesExistLocallyForMap overwrites all three, and
     * minZoomForExistingTiles reads them, so the last map checked decides its answer.
     */
    private static boolean zoom50TilesExist;
    private static boolean zoom100TilesExist;
    /**
     * Stays null when the constructor gets null; the inner listener reads it through
     * ImageMapHelper.this.map.
     */
    protected Map map;

    public ImageMapHelper(final Map theMap) {
        if (theMap == null) {
            CCLogger.error("ImageMapHelper:init no map provided");
        } else {
            // A map that is not IMAGE is only logged and is still stored.
            if (theMap.getType() != Map.MapType.IMAGE) {
                CCLogger.warn("ImageMapHelper:init map "+theMap.getName()+" is NOT an IMAGE up");
            }
            this.map = theMap;
        }
    }

    // 0 zoom = 100%
    // -1 zoom = 50%
    // -2 zoom = 25%
    public static int zoomLevelToResolution(final int wantedZoomLevel) {
        // 2^zoom as a percentage, truncated to int: -2 gives 25, -1 gives 50, 0 gives 100, 1 gives
        // 200; the result becomes the suffix of the tile folder name.
        return (int)(Math.pow(2.0f, wantedZoomLevel) * 100.0f);
    }

    public static double scaleFactorForZoomLevel(int zoom) {
        // Multiplier from image pixels to pixels at a zoom level, e.g. -1 gives 0.5.
        return Math.pow(2.0, zoom);
    }

    public static int mapWidthAtZoomLevel(final Map map, final int zoomLevel) {
        if (map == null) {
            return 0;
        } else {
            // Rounded up, so no partial pixel is lost: a width of 1001 at zoom -1 is 500.5, which
            // becomes 501.
            return (int) Math.ceil(map.widthSetting() * scaleFactorForZoomLevel(zoomLevel));
        }
    }

    public static int mapHeightAtZoomLevel(final Map map, final int zoomLevel) {
        if (map == null) {
            return 0;
        } else {
            return (int) Math.ceil(map.heightSetting() * scaleFactorForZoomLevel(zoomLevel));
        }
    }

    public static int mapTileWidthCountAtZoomLevel(final Map map, final int tileZoomLevel) {
        final int tileCount;
        if (map == null) {
            tileCount = 0;
        } else {
            // One tile size is used on both axes, so the vertical count below divides by the same
            // value.
            final int MAP_TILE_SIZE = map.tileSizeSetting();
            final int theWidth = mapWidthAtZoomLevel(map, tileZoomLevel);
            final double width = theWidth;
            final double widthIn = width / (double)MAP_TILE_SIZE;
            // Ceil, so a partly filled last column still counts: 501 px with 256 px tiles is 1.96,
            // which becomes 2 columns.
            final double widthOut = Math.ceil(widthIn);
            final long theCount = Math.round(widthOut);
            tileCount = (int)theCount;
        }
        return tileCount;
    }

    public static int mapTileHeightCountAtZoomLevel(final Map map, final int tileZoomLevel) {
        final int tileCount;
        if (map == null) {
            tileCount = 0;
        } else {
            final int MAP_TILE_SIZE = map.tileSizeSetting();
            final int theHeight = mapHeightAtZoomLevel(map, tileZoomLevel);
            final double height = (double)theHeight * 1.0d;
            final double tileSize = (double)MAP_TILE_SIZE * 1.0d;
            final double heightIn = height / tileSize;
            final double heightOut = Math.ceil(heightIn);
            final long theCount = Math.round(heightOut);
            // Same rounding as the width count: an 800 px height with 256 px tiles is 3.125, which
            // becomes 4 rows.
            tileCount = (int)theCount;
        }
        return tileCount;
    }

    /**
     * Lowest zoom level whose tiles exist locally; 0 if none of the smaller ones do.
     */
    public static int minZoomForExistingTiles() {
        // Reflects only the last tilesExistLocallyForMap call; if it never ran, all flags are
        // false and the result is 0.
        return zoom25TilesExist?-2:(zoom50TilesExist?-1:0);
    }

    /** Return center of map image for this given Map */
    protected LatLng getCenter() {
        // Half the image size, rounded up: 1001 x 600 gives the pixel (501, 300), which is then
        // turned into a LatLng.
        final int imageMapCenterX = (int) Math.ceil(map.widthSetting() / 2.0f);
        final int imageMapCenterY = (int) Math.ceil(map.heightSetting() / 2.0f);

        final MapPoint origin = new MapPoint(imageMapCenterX, imageMapCenterY);
        final LatLng centerLatLng = LocationWrapperFactory.mapPointToLatLng(origin);
        return centerLatLng;
    }

    protected boolean tilesExistLocally(final String eventOid) {
        return tilesExistLocallyForMap(this.map, eventOid);
    }

    public MapOverScrollListener getOverscrollListener() {
        return new MapOverScrollListener();
    }

    /** Return the absolute filesystem path to a folder containing all the tiles at the given zoom level.
     * The resolution will be automatically added on */
    protected static String absoluteFolderPathForZoomLevel(final int zoomLevel, final Map map, final String eventOid) {
        if (null == map) {
            return null;
        } else {
            return FilesystemUtil.getFullLocalPathFor(relativeFolderPathForZoomLevel(zoomLevel, map, eventOid));
        }
    }

    private static String relativeFolderPathForZoomLevel(final int zoomLevel, final Map map, final String eventOid) {
        if (null == map) {
            return null;
        } else {
            // E.g. zoom -2 gives "<tile base dir>/tiles25"; this name is what
            // extractMapOidFromFolder and extractZoomLevelFromFolder parse back.
            return map.getFullTileBaseDir(eventOid) + "/tiles" + zoomLevelToResolution(zoomLevel);
        }
    }

    /**
     * A folder passes when it exists, holds at least the expected number of entries, and every
     * entry either ends in ".png" or starts with "."; one stray file fails the whole folder.
     */
    protected static boolean mapTilesExistInDirectory(final File mapTilesDir) {
        boolean overallResult = true;
        if ((mapTilesDir == null) || !mapTilesDir.exists() || !mapTilesDir.isDirectory()) {
            overallResult = false;
        } else {
            final String[] tileBaseDirContentPaths = mapTilesDir.list();
            // Worked out from the folder path, not from a Map object; a result of 0 means any
            // entry count passes the check below.
            final int requiredNumberTiles = getRequiredTileCountsFromMapFolderName(mapTilesDir);
            if(tileBaseDirContentPaths.length < requiredNumberTiles) {
                overallResult = false;
            } else {
                for (String path : tileBaseDirContentPaths) {
                    if (!path.endsWith(".png") && !path.startsWith(".")) {
                        overallResult = false;
                    }
                }
            }
        }
        return overallResult;
    }

    /**
     * Use this to get expected number of tiles for a foldername.
     *
     * @param folder - root map tile folder
     * @return expected number of tiles - may be 0 if something could not be computed
     */
    protected static int getRequiredTileCountsFromMapFolderName(final File folder) {

        // Both the map oid and the zoom are read from the path, e.g. ".../map_tiles/abc/tiles50"
        // gives "abc" and -1.
        final String mapId = extractMapOidFromFolder(folder);
        final int zoomVal = extractZoomLevelFromFolder(folder);

        if (!TextUtils.isEmpty(mapId)) {

            final Map mapInstance = SyncObject.findFirstByOid(Map.class, mapId);

            if (mapInstance != null) {
                final int height = mapTileHeightCountAtZoomLevel(mapInstance, zoomVal);
                final int width = mapTileWidthCountAtZoomLevel(mapInstance, zoomVal);

                // Columns times rows, e.g. 2 columns by 4 rows expects 8 tiles.
                return height * width;
            }
        }
        return 0;
    }

    /**
     * Example absolute path ".../Documents/map_tiles/lU6l8NEP4X1zD8hSktuWJmuVDrc2puUe/tiles25"
     * <p/>
     * NOTE: "mapOid" is the same as "map.oid"
     */
    public static String extractMapOidFromFolder(final File folder) {

        final String folderPath = folder.getAbsolutePath();
        final String tilePathPrefix = "/map_tiles/";

        // Uses the last "/map_tiles/" in the path, and it must not sit at index 0.
        final boolean hasPrefix = !TextUtils.isEmpty(folderPath) && folderPath.lastIndexOf(tilePathPrefix) > 0;

        if (hasPrefix) {

            final int idPathStartIndex = folderPath.lastIndexOf(tilePathPrefix) + tilePathPrefix.length();

            if (idPathStartIndex < folderPath.length()) {
                // potentially now is lU6l8NEP4X1zD8hSktuWJmuVDrc2puUe/tiles25
                final String mapIdPathString = folderPath.substring(idPathStartIndex);

                // Accepts the rest of the path only if it does not start with "/"; the oid runs up
                // to the next "/", or to the end of the string if there is none.
                if (!TextUtils.isEmpty(mapIdPathString) && (mapIdPathString.indexOf("/") > 0 || !mapIdPathString.contains("/"))) {
                    // full oid part; lU6l8NEP4X1zD8hSktuWJmuVDrc2puUe
                    return mapIdPathString.substring(0, mapIdPathString.contains("/") ? mapIdPathString.indexOf("/") : mapIdPathString.length());
                }
            }
        }

        return null;
    }

    public static int extractZoomLevelFromFolder(final File folder) {
        // the expected value for an error condition
        final int zoomVal = -2;
        final String folderPath = folder.getAbsolutePath();
        final String folderSearchPrefix = "/tiles";
        // The last "/tiles" in the path is used, so a parent folder with the same prefix does not
        // interfere.
        final boolean hasPrefix = !TextUtils.isEmpty(folderPath) && folderPath.lastIndexOf(folderSearchPrefix) != -1;
        if (hasPrefix) {
            final int idPathStartIndex = folderPath.lastIndexOf(folderSearchPrefix) + folderSearchPrefix.length();
            if (idPathStartIndex < folderPath.length()) {
                String zoomPathString = folderPath.substring(idPathStartIndex);
                if (zoomPathString.contains("/")) {
                    // Anything after the next "/" is dropped, so "tiles50/x.png" still yields
                    // "50".
                    zoomPathString = zoomPathString.substring(0, zoomPathString.indexOf("/"));
                }

                try {
                    // zoomPathString in this case is getting 25 or 50 or 100, and we need to reverse the math
                    // to give zoom level of -2, -1,  0 respectively
                    final double zoom = Double.parseDouble(zoomPathString) / 100.0;
                    if (zoom != 0.0) {
                        final double zoomLog = Math.log(zoom) / Math.log(2.0);
                        // The cast truncates toward zero: "50" gives log2(0.5) = -1, while "75"
                        // gives -0.415, which becomes 0; "0" skips this and falls through to -2.
                        return (int) zoomLog;
                    }
                } catch (final NumberFormatException e) {
                    CCLogger.error(e.toString());
                }
            }
        }

        return zoomVal;
    }

    protected static boolean tilesExistLocallyForMap(final Map map, final String eventOid) {

        // The flags are reset first, so a null map leaves all three false instead of keeping
        // values from an earlier map.
        zoom25TilesExist = false;
        zoom50TilesExist = false;
        zoom100TilesExist = false;

        if (null != map) {
            // tile folder for resolution -2 (25%)
            final File zoom25TilesDir = new File(absoluteFolderPathForZoomLevel(-2, map, eventOid));
            zoom25TilesExist = mapTilesExistInDirectory(zoom25TilesDir);

            // tile folder for resolution -1 (50%)
            final File zoom50TilesDir = new File(absoluteFolderPathForZoomLevel(-1, map, eventOid));
            zoom50TilesExist = mapTilesExistInDirectory(zoom50TilesDir);

            // tile folder for resolution 0 (100%)
            final File zoom100TilesDir = new File(absoluteFolderPathForZoomLevel(0, map, eventOid));
            zoom100TilesExist = mapTilesExistInDirectory(zoom100TilesDir);
        }
        // True if at least one resolution is complete on disk; the caller uses
        // minZoomForExistingTiles to see which.
        return zoom25TilesExist || zoom50TilesExist || zoom100TilesExist;
    }

    enum OutOfBounds {
        NONE, LATITUDE, LONGITUDE, BOTH;

        /**
         * A vertical miss together with a horizontal miss gives BOTH; a vertical miss alone gives
         * LATITUDE, a horizontal miss alone gives LONGITUDE; left versus right and north versus
         * south do not change the result.
         */
        public static OutOfBounds fromValues(final boolean left, final boolean right, final boolean north, final boolean south) {
            // we are left of view port - we are right of view port
            // we are bottom of view port - we are top of view port
            return north || south ? (left || right ? OutOfBounds.BOTH : OutOfBounds.LATITUDE) : left || right ? OutOfBounds.LONGITUDE : OutOfBounds.NONE;
        }
    }

    /**
     * All state is in screen pixels for one camera position and is filled only by
     * initWithGoogleMap, which must run before any other method; after the camera moves, it has to
     * run again.
     */
    class MapOverScrollListener {

        private Rect visibleRect;
        private Point viewBoundsNorthEast;
        private Point viewBoundsSouthWest;

        private Point mapUpperLeft;
        private Point mapLowerLeft;
        private Point mapUpperRight;
        private Point mapLowerRight;

        LatLng getScrollToMapPosition(final GoogleMap map) {
            final Point scrollTo = getNearestMapPoint();
            // Turns the chosen screen pixel back into a LatLng with the same map's projection;
            // null means the camera is not outside the image.
            return (scrollTo != null) ? map.getProjection().fromScreenLocation(scrollTo) : null;
        }

        protected Point getNearestMapPoint() {
            final OutOfBounds mode = getOutOfBoundsMode();
            Point result = null;

            // The camera centre is taken as the centre of the visible rectangle, in the same
            // screen space as the corner points.
            final Point cameraCenter = new Point(this.visibleRect.centerX(), this.visibleRect.centerY());

            switch (mode) {
                case LONGITUDE:
                    result = closestPointHorizontal(cameraCenter);
                    break;
                case LATITUDE:
                    result = closestPointVertical(cameraCenter);
                    break;
                case BOTH:
                    result = closestCornerToPoint(this.mapUpperLeft, this.mapUpperRight, this.mapLowerLeft, cameraCenter);
                    break;
                case NONE:
                default:
                    break;
            }

            if (result != null) {
                CCLogger.verbose(TAG, "getNearestMapPoint: ", String.format("scroll to (%s,%s)", result.x, result.y));
            }

            return result;
        }

        /**
         * Screen y grows downward, so a negative top edge means the image's top is above the
         * screen: the camera moves to the image's bottom edge, otherwise to its top edge, keeping
         * its own x.
         */
        private Point closestPointVertical(final Point cameraCenter) {
            CCLogger.verbose(TAG, "closestPointVertical: ", String.format("camera=%s map_top=%s map_bottom=%s", cameraCenter.y, this.mapUpperLeft.y, this.mapLowerRight.y));
            final boolean topIsNegative = this.mapUpperRight.y < 0;
            return topIsNegative ? new Point(cameraCenter.x, this.mapLowerRight.y) : new Point(cameraCenter.x, this.mapUpperLeft.y);
        }

        /**
         * A negative left edge means the image starts left of the screen, so the target is the
         * right edge; otherwise it is the left edge, and y stays the camera's.
         */
        private Point closestPointHorizontal(final Point cameraCenter) {
            CCLogger.verbose(TAG, "closestPointHorizontal: ", String.format("camera=%s map_left=%s map_right=%s", cameraCenter.x, this.mapUpperLeft.x, this.mapUpperRight.x));
            final boolean left = this.mapUpperLeft.x < 0;
            return left ? new Point(this.mapUpperRight.x, cameraCenter.y) : new Point(this.mapUpperLeft.x, cameraCenter.y);
        }

        /**
         * Clamps the camera centre to the image rectangle on each axis; an axis that is already
         * inside the range is never assigned and keeps the starting 0.
         */
        private Point closestCornerToPoint(final Point topLeft, final Point topRight, final Point bottomLeft, final Point cameraCenter) {
            CCLogger.verbose(TAG, "closestPointHorizontal: ", String.format("camera=%s map_left=%s map_right=%s", cameraCenter.x, this.mapUpperLeft.x, this.mapUpperRight.x));
            final Point closesCoord = new Point(0, 0);

            if (cameraCenter.x < topLeft.x) {
                closesCoord.x = topLeft.x;
            } else if (cameraCenter.x > topRight.x) {
                closesCoord.x = topRight.x;
            }
            if (cameraCenter.y < topLeft.y) {
                closesCoord.y = topLeft.y;
            } else if (cameraCenter.y > bottomLeft.y) {
                closesCoord.y = bottomLeft.y;
            }
            return closesCoord;
        }

        public void initWithGoogleMap(final VisibleRegion visibleRegion, final GoogleMap map) {

            final Projection projection = map.getProjection();

            // Each image corner pixel goes to a LatLng and then through the current projection to
            // a screen pixel, so these points change with every camera move.
            this.mapUpperLeft = projection.toScreenLocation(latLngFromPoint(0, 0));
            this.mapUpperRight = projection.toScreenLocation(latLngFromPoint(ImageMapHelper.this.map.widthSetting(), 0));
            this.mapLowerLeft = projection.toScreenLocation(latLngFromPoint(0, ImageMapHelper.this.map.heightSetting()));
            this.mapLowerRight = projection.toScreenLocation(latLngFromPoint(ImageMapHelper.this.map.widthSetting(), ImageMapHelper.this.map.heightSetting()));
            this.visibleRect = getVisibleRect(visibleRegion, projection);
        }

        protected boolean locationInsideMapBounds() {
            // Rect determines location inside map boundaries
            boolean insideBounds = true;
            if (this.mapUpperLeft != null && this.mapUpperRight != null && this.mapLowerRight != null && this.mapLowerLeft != null) {

                // Create rect from points in order left top right bottom
                Rect mapRect = Rect.unflattenFromString(String.format("%s %s %s %s", this.mapUpperLeft.x, this.mapUpperLeft.y, this.mapLowerRight.x, this.mapLowerRight.y));

                // If visibleRect does not fully contain mapRect, some edge of the map is within the viewport, and further checks are performed.
                if (this.visibleRect == null || !this.visibleRect.contains(mapRect)) {
                    final OutOfBounds mode = getOutOfBoundsMode();

                    CCLogger.verbose(TAG, "locationInsideMapBounds: ", "mode=" + mode.name());

                    // When the view fully contains the image, the earlier check already left the
                    // result true; otherwise only the camera-centre test decides.
                    insideBounds = (OutOfBounds.NONE == mode);
                }
            }
            return insideBounds;
        }

        private Rect getVisibleRect(final VisibleRegion visibleRegion, final Projection projection) {
            this.viewBoundsNorthEast = projection.toScreenLocation(visibleRegion.latLngBounds.northeast);
            this.viewBoundsSouthWest = projection.toScreenLocation(visibleRegion.latLngBounds.southwest);
            // The view rectangle uses the south-west x as left, the north-east y as top, the
            // north-east x as right and the south-west y as bottom, matching screen axes where y
            // grows downward.
            return Rect.unflattenFromString(String.format("%s %s %s %s", this.viewBoundsSouthWest.x, this.viewBoundsNorthEast.y, this.viewBoundsNorthEast.x, this.viewBoundsSouthWest.y));
        }

        protected OutOfBounds getOutOfBoundsMode() {

            final Point cameraCenter = new Point(this.visibleRect.centerX(), this.visibleRect.centerY());
            boolean out_left = false, out_right = false, out_north = false, out_south = false;

            // True when the whole image height fits inside the view; then no vertical miss is
            // recorded, however far the centre is above or below.
            final boolean mapWithinView = (this.visibleRect.top < this.mapUpperLeft.y && this.visibleRect.bottom > this.mapLowerLeft.y);

            if (cameraCenter.x < this.mapUpperLeft.x) {
                out_left = true;
            } else if (cameraCenter.x > this.mapUpperRight.x) {
                out_right = true;
            }

            if (!mapWithinView) {
                if (cameraCenter.y < this.mapUpperLeft.y) {
                    // A centre above the image's top edge sets out_south and one below its bottom
                    // sets out_north; fromValues treats both the same way.
                    out_south = true;
                } else if (cameraCenter.y > this.mapLowerLeft.y) {
                    out_north = true;
                }
            }

            return OutOfBounds.fromValues(out_left, out_right, out_north, out_south);
        }

        private LatLng latLngFromPoint(final int xInset, final int yInset) {
            // Image pixel coordinates map to geographic coordinates through
            // LocationWrapperFactory; (0,0) is the image's upper-left corner.
            final MapPoint origin = new MapPoint(xInset, yInset);
            final LatLng latLngOrigin = LocationWrapperFactory.mapPointToLatLng(origin);
            return latLngOrigin;
        }

        protected LatLngBounds getBounds() {
            // All four corners are added so the bounds cover the whole image whatever the
            // orientation of the mapping.
            final LatLngBounds.Builder builder = LatLngBounds.builder();

            final LatLng locUL = latLngFromPoint(0, 0);
            final LatLng locUR = latLngFromPoint(ImageMapHelper.this.map.widthSetting(), 0);
            final LatLng locBL = latLngFromPoint(0, ImageMapHelper.this.map.heightSetting());
            final LatLng locBR = latLngFromPoint(ImageMapHelper.this.map.widthSetting(), ImageMapHelper.this.map.heightSetting());

            builder.include(locUL);
            builder.include(locUR);
            builder.include(locBL);
            builder.include(locBR);

            return builder.build();
        }
    }
}
