/*
 * Builds the file-system paths and download URLs used while fetching, unpacking and deleting an
 * event's data. Each archive temp path is the temp directory prefix plus the event oid and a fixed
 * suffix, and each has a matching -download variant for the in-progress file. Download URLs come
 * from the event JSON's asset_packages entry, a string holding JSON whose bucket object is keyed
 * by the server asset postfix. The absolute theme and icon pack paths are cut out of those URLs
 * and placed under the app storage assets folder.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRelatedPathHelper {

    private static final String TAG = EventRelatedPathHelper.class.getSimpleName();

    // where the downloaded asset archive will be stored
    public static String getAssetArchiveTempPath(String eventOid) {
        // The temp path is used as a direct prefix with no separator added, so for oid abc this
        // yields the temp path followed by abc-assets.zip.
        return String.format("%s%s-assets.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    public static String getAllEventThemesArchiveTempPath(String eventOid) {
        return String.format("%s%s-all-event-themes.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    public static String getAllIconPacksArchiveTempPath(String eventOid) {
        return String.format("%s%s-all-icon-packs.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    public static String getDatabaseArchiveTempPath(String eventOid) {
        return String.format("%s%s.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    // temporary paths used while a download is in progress
    public static String getAssetArchiveTempPathWhileDownloading(String eventOid) {
        // Appending -download keeps the partial file apart from the finished archive, e.g.
        // abc-assets.zip becomes abc-assets.zip-download in the same folder.
        return getAssetArchiveTempPath(eventOid) + "-download";
    }

    public static String getAllEventThemesArchiveTempPathWhileDownloading(String eventOid) {
        return getAllEventThemesArchiveTempPath(eventOid) + "-download";
    }

    public static String getAllIconPacksArchiveTempPathWhileDownloading(String eventOid) {
        return getAllIconPacksArchiveTempPath(eventOid) + "-download";
    }

    public static String getDatabaseArchiveTempPathWhileDownloading(String eventOid) {
        return getDatabaseArchiveTempPath(eventOid) + "-download";
    }

    /**
     * Returns null when the URL is absent or either marker is missing from it. Otherwise the part
     * from the start of the theme-assets_crowdc marker up to the first occurrence of the asset
     * postfix is appended to storage/assets/<bucket dir>/. The postfix itself and everything after
     * it are dropped.
     */
    public static String getAllEventThemesAbsolutePath(JSONObject eventJSON) {
        String path = null;
        String allEventThemesDownloadUrl = getAllEventThemesDownloadUrl(eventJSON);
        if (allEventThemesDownloadUrl != null) {
            int startIndex = allEventThemesDownloadUrl.indexOf("theme-assets_crowdc");
            int endIndex = allEventThemesDownloadUrl.indexOf(BucketUtil.getServerAssetPostfix());
            if (startIndex >= 0 && endIndex >= 0) {
                String allEventThemesPath = allEventThemesDownloadUrl.substring(startIndex, endIndex);
                String storagePath = FileManager.getAppAbsoluteStoragePath();
                path = storagePath + "/assets/" + BucketUtil.getResourceBucketDir() + "/" + allEventThemesPath;
            }
        }
        return path;
    }

    /**
     * Same derivation as the themes path, applied to the icon packs URL.
     */
    public static String getAllIconPacksAbsolutePath(JSONObject eventJSON) {
        String path = null;
        String allIconPacksDownloadUrl = getAllIconPacksDownloadUrl(eventJSON);
        if (allIconPacksDownloadUrl != null) {
            int startIndex = allIconPacksDownloadUrl.indexOf("theme-assets_crowdc");
            int endIndex = allIconPacksDownloadUrl.indexOf(BucketUtil.getServerAssetPostfix());
            if (startIndex >= 0 && endIndex >= 0) {
                String allIconPacksPath = allIconPacksDownloadUrl.substring(startIndex, endIndex);
                String storagePath = FileManager.getAppAbsoluteStoragePath();
                path = storagePath + "/assets/" + BucketUtil.getResourceBucketDir() + "/" + allIconPacksPath;
            }
        }
        return path;
    }

    /**
     * asset_packages is read as a string and then parsed. A missing key gives an empty string,
     * which fails to parse, so the error is logged and null is returned.
     */
    private static JSONObject getAssetPackages(JSONObject eventJSON) {
        JSONObject assetPackages = null;
        try {
            assetPackages = JSONObjectInstrumentation.init(eventJSON.optString("asset_packages"));
        } catch (JSONException e) {
            CCLogger.error(TAG, "getAssetPackages", "failed to parse to JSONObject", e);
        }
        return assetPackages;
    }

    /**
     * A missing bucket for the current postfix makes getJSONObject throw, and the exception is
     * swallowed. The caller then gets null, just as for a missing or JSON-null URL field.
     */
    public static String getAllEventThemesDownloadUrl(JSONObject eventJSON) {
        JSONObject assetPackages = getAssetPackages(eventJSON);
        if (assetPackages == null) return null;
        String downloadUrl = null;
        try {
            JSONObject assetBucket = assetPackages.getJSONObject(BucketUtil.getServerAssetPostfix());
            if (!assetBucket.isNull("all_event_themes_graphics_url")) {
                downloadUrl = assetBucket.getString("all_event_themes_graphics_url");
            }
        } catch (JSONException e) {
            // do nothing, set it to null.
        }
        return downloadUrl;
    }

    public static String getAllIconPacksDownloadUrl(JSONObject eventJSON) {
        JSONObject assetPackages = getAssetPackages(eventJSON);
        if (assetPackages == null) return null;
        String downloadUrl = null;
        try {
            JSONObject assetBucket = assetPackages.getJSONObject(BucketUtil.getServerAssetPostfix());
            if (!assetBucket.isNull("all_icon_packs_graphics_url")){
                downloadUrl = assetBucket.optString("all_icon_packs_graphics_url");
            }
        } catch (JSONException e) {
            // do nothing, set it to null.
        }
        return downloadUrl;
    }

    /**
     * Same lookup as the other URL getters, but for the main asset archive's url field.
     */
    public static String getAssetDownloadUrl(JSONObject eventJSON) {
        JSONObject assetPackages = getAssetPackages(eventJSON);
        if (assetPackages == null) return null;
        String downloadUrl = null;
        try {
            JSONObject assetBucket = assetPackages.getJSONObject(BucketUtil.getServerAssetPostfix());
            if (!assetBucket.isNull("url")) {
                downloadUrl = assetBucket.getString("url");
            }
        } catch (JSONException e) {
            // do nothing, set it to null.
        }
        return downloadUrl;
    }

    public static String getEventFolder(String eventOid) {
        return FileManager.getAssetAbsolutePath() + "events/" + eventOid;
    }

    /**
     * These are relative paths, not tied to the temp or storage directories. For oid abc this
     * gives databases/abc.zip, and getBundledAssets below gives
     * events/abc/abc-assets-<postfix>.zip.
     */
    public static String getBundledDatabase(String eventOid) {
        return String.format("%s/%s.zip", "databases", eventOid);
    }

    public static String getBundledAssets (String eventOid) {
        return String.format("events/%s/%s-assets-%s.zip", eventOid, eventOid, BucketUtil.getServerAssetPostfix());
    }

    public static String getDatabaseDestinationFolder(String eventOid) {
        return DatabaseHelper.getEventDBDirForOid(eventOid);
    }

    public static String getDatabaseDestinationFilename(String eventOid) {

        // The destination file name is not taken from the url but from the oid:
        // it is always "{event oid}.sqlite3"
        return eventOid + ".sqlite3";
    }

}
