/*
 * Replacement server: a stand-in for the app's servers, not the real one. The tile packages of the
 * sample events' image maps (server-api.md 4.3, maps.tile_package_url).
 */
package com.pelnenix.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code GET /downloads/{event oid}/maps/{map oid}.zip} (through the app's proxy): the tiles of an
 * IMAGE map of the event's content, {@code tiles<100·2^z>/z<z>x<X>y<Y>.png} for the zooms z = -2, -1
 * and 0, as many as the map's settings {@code map.width}, {@code map.height} and
 * {@code map.tileSideLength} ask for; each a small plain tile. The sample's map row points its
 * {@code tile_package_url} here. Made once per size into {@code <downloads>/<event oid>/maps/}, served with
 * {@code Range} like the other downloads.
 */
final class MapTilesEndpoint {
    private static final Pattern TILES_PATH = Pattern.compile("/downloads/([^/]+)/maps/([^/]+)\\.zip");
    private static final int TILE_COLOR = 0xE3E8EC;

    private final EventCatalog catalog;

    MapTilesEndpoint(EventCatalog catalog) {
        this.catalog = catalog;
    }

    /** A call of this endpoint's, or null. */
    Response handle(Request request) {
        Matcher matcher = TILES_PATH.matcher(request.path());
        if (!matcher.matches()) {
            return null;
        }
        EventCatalog.SampleEvent event = catalog.byOid(matcher.group(1));
        try {
            File zip = event == null ? null : tiles(event, matcher.group(2));
            return zip == null ? Response.error(404, "no such map: " + request.path()) : Response.file(zip, "application/zip");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized File tiles(EventCatalog.SampleEvent event, String mapOid) throws IOException {
        EventContent content = EventContent.of(event);
        Map<String, Integer> settings = new LinkedHashMap<String, Integer>();
        for (Map<String, Object> setting : content.rows("map_settings")) {
            if (mapOid.equals(setting.get("map_oid"))) {
                settings.put((String) setting.get("name"), Integer.valueOf(String.valueOf(setting.get("value"))));
            }
        }
        if (!isImageMap(content.rows("maps"), mapOid) || settings.size() < 3) {
            return null;
        }
        File zip = new File(EventDatabaseBuilder.defaultOutputDirectory(), event.oid + "/maps/" + mapOid + "-"
                + settings.get("map.width") + "x" + settings.get("map.height") + "-" + settings.get("map.tileSideLength") + ".zip");
        if (zip.isFile()) {
            return zip;
        }
        int side = settings.get("map.tileSideLength");
        byte[] tile = EventDatabaseBuilder.png(TILE_COLOR, side);
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        for (int zoom = -2; zoom <= 0; zoom++) {
            double scale = Math.pow(2, zoom);
            int columns = (int) Math.ceil(Math.ceil(settings.get("map.width") * scale) / side);
            int rows = (int) Math.ceil(Math.ceil(settings.get("map.height") * scale) / side);
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    entries.put("tiles" + (int) (scale * 100) + "/z" + zoom + "x" + x + "y" + y + ".png", tile);
                }
            }
        }
        if (!zip.getParentFile().isDirectory() && !zip.getParentFile().mkdirs()) {
            throw new IOException("Cannot make " + zip.getParentFile());
        }
        Files.write(zip.toPath(), EventDatabaseBuilder.zip(entries));
        return zip;
    }

    private static boolean isImageMap(List<Map<String, Object>> maps, String mapOid) {
        for (Map<String, Object> map : maps) {
            if (mapOid.equals(map.get("oid")) && "IMAGE".equals(map.get("map_type"))) {
                return true;
            }
        }
        return false;
    }
}
