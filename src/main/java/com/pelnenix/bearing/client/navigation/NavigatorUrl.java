package com.pelnenix.bearing.client.navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Hashtable;

public class NavigatorUrl {
    
    private static final String TAG = NavigatorUrl.class.getSimpleName();

    /**
     * Provides the navigation URL for an entity record's details, which can be passed around to the navigator
     * in order to load its details.
     * 
     * @param tableName the table name
     * @param oid the oid of the record in that table
     * @return the url to view the details of that record or "" if the provided params are invalid
     */
    public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
        String result = "";

        // Both arguments must be non-empty and the record must exist, otherwise the result stays
        // "".
        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(oid)) {
            //make sure that the record exists in the database
            EntityMetadata entityMetadata = new EntityMetadata();
            Class<? extends SyncObject> clazz = entityMetadata.getModelClassForTableName(tableName);
            if (clazz != null && SyncObject.findFirstByOid(clazz, oid) != null) {
                CompassUriBuilder builder = new CompassUriBuilder();
                builder.encodedPath("nx://detail");
                builder.appendQueryParameter("tableName", tableName);
                builder.appendQueryParameter("oid", oid);
                result = builder.toString();
            }
        }

        return result;
    }

    public static String detailMapUrlWithTableNameAndOid(String mapOid, String... locationOids) {
        String result = null;

        // Returns null, not "", when neither a map nor any location oid is given, unlike
        // detailUrlWithTableNameAndOid.
        if (locationOids != null || mapOid != null) {
            // make sure that the record exists in the database
            StringBuilder locations = new StringBuilder();
            if (locationOids != null) {
                for (String oid : locationOids) {
                    Class<? extends SyncObject> clazz = Location.class;
                    // Oids with no matching Location record are silently skipped, so the
                    // comma-joined list holds only existing records.
                    if (Location.findFirstByOid(clazz, oid) != null) {
                        if (locations.length() > 0) {
                            locations.append(",");
                        }
                        locations.append(oid);
                    }
                }
            }

            // if no valid location oids and no map, we can't display anything.
            if (locations.length() != 0 || mapOid != null) {
                // A given map oid must exist, or no URL is built even when valid locations were
                // found.
                if (mapOid == null || Map.findFirstByOid(Map.class, mapOid) != null) {
                    Uri.Builder uri = Uri.parse("nx://detail").buildUpon();
                    uri.appendQueryParameter("tableName", "maps");
                    if (mapOid != null) {
                        uri.appendQueryParameter("oid", mapOid);
                    }
                    // Always appended, even when empty, so a map-only URL still carries
                    // "locationOids=".
                    uri.appendQueryParameter("locationOids", locations.toString());
                    result = uri.toString();
                }
            }
        }

        return result;
    }
    
    /**
     * Prepares a hashtable of query parameters (both key and val) in the urlString.  There can only be one instance of
     * the key, if there are multiple instances of the key, the last entry will get stored.  URL and space are considered
     * legal characters.
     * 
     * @param urlString the URL string in which to extract the query string
     * @return the hashtable of query parameters that holds the query string's key and value pair..  Returns empty
     * hashtable of urlString is bad or empty.
     */
    public static Hashtable<String, String> parseQueryParameters(String urlString) {
        Hashtable<String, String> toReturn = new Hashtable<String, String>();
        
        if (!TextUtils.isEmpty(urlString)) {
            Uri uri = Uri.parse(urlString.trim());
            String query = uri.getEncodedQuery();      
            if (!TextUtils.isEmpty(query)) {    
                UrlQuerySanitizer.ValueSanitizer sanitizer = UrlQuerySanitizer.getUrlAndSpaceLegal();   
                
                try {
                    // Pairs are split on raw "&" and "=" before decoding, so encoded separators
                    // inside a key or value survive as data; anything after a second "=" in a pair
                    // is dropped.
                    for (String keyValuePair : query.split("&")) {
                        String[] items = keyValuePair.split("=");
                        String key = URLDecoder.decode(items[0], "UTF-8");
                        // A key with no "=" is stored with an empty value; a repeated key keeps
                        // its last value because put overwrites.
                        String val = items.length > 1 ? URLDecoder.decode(items[1], "UTF-8") : "";
                        
                        // sanitize the value of the query parameter
                        val = sanitizer.sanitize(val);
                        
                        // and store both the query key and value
                        toReturn.put(key, val);
                    }
                } catch (UnsupportedEncodingException e) {
                    CCLogger.error(TAG, "parseQueryParameters", 
                            String.format("Error parsing urlString.  urlString =%s,", urlString), e);
                }
            }
        }
        
        return toReturn;
    }

    /**
     * Takes a url and set it to point to the activities with a tab param depending on whether it is directed at the
     * schedule or at invitations, if FF is on. Other urls are left unchanged.
     * 
     * @param urlString the url to (possibly) modify
     * @return an easily-controlled activities tab url
     */
    public static String interceptScheduleRelatedUrl(String urlString, Event activeEvent) {
        // Only schedule or invitation URLs are rewritten, and only when both the app-wide flag and
        // the active event's feature are on; every other URL comes back unchanged.
        if (shouldModifyUrlToScheduleUrl(urlString, activeEvent)) {
            Uri uri = Uri.parse(urlString);
            Uri.Builder uriBuilder = uri.buildUpon();

            // Swapping the authority keeps the original path and query, and the tab parameter is
            // appended after them.
            uriBuilder.authority("activities");

            if (NavigationType.isSameAuthorityUrl(urlString, "nx://invitations")) {
                 // The tab value is the numeric view id as a string, so it only matches up within
                 // the same build's resources.
                 uriBuilder.appendQueryParameter("tab", String.valueOf(R.id.invitations_tab));
            } else {
                uriBuilder.appendQueryParameter("tab", String.valueOf(R.id.my_schedule_tab));
            }

            urlString = uriBuilder.toString();
        }

        return urlString;
    }

    private static boolean shouldModifyUrlToScheduleUrl(String urlString, Event activeEvent) {
        return activeEvent != null && ((NavigationType.isSameAuthorityUrl(urlString, "nx://invitations")) 
                    || (NavigationType.isSameAuthorityUrl(urlString, "nx://mySchedule")))
                && ApplicationSettings.isFeatureEnabled("updated_schedule_format")
                && activeEvent.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT);
    }
    
    /**
     * Strip out a specific query parameter from the URL
     * @param url the url to strip
     * @param match the key of the query parameter to strip
     * @return a new url without that query parameter
     */
    public static String strip(String url, String match) {
        // Each pattern's value stops at the next "&", so only that one value goes. The "?" forms
        // run first so that a leading parameter keeps the "?" when more follow.
        return url.replaceAll("\\?" + match + "=[^&]*&", "?")
                .replaceAll("\\?" + match + "=[^&]*", "")
                .replaceAll("&" + match + "=[^&]*&", "&")
                .replaceAll("&" + match + "=[^&]*", "");
    }

    /**
     * Does nothing when either argument is null. Non-PDF assets open by their remote URL instead.
     */
    public void openPdfAsset(Asset asset, final Context context) {
        if (asset != null && context != null) {

            PdfOpenManager mgr = new PdfOpenManager(asset) {
                @Override
                public void onAssetReady(String assetDownloadPath) {
                    NavigatorUrl.this.onAssetReady(assetDownloadPath, context);
                }

                @Override
                public void onAssetNotPDF() {
                    NavigatorUrl.this.launchURLIntent(context, asset.getAssetUrl());
                }
            };

            mgr.open(context);
        }
    }

    public void onAssetReady(String assetDownloadPath, Context theContext) {
        Intent intent = null;

        File file = new File(assetDownloadPath);
        // A path that is not a local file is parsed as an intent URI instead; if parsing fails,
        // intent stays null and is still passed on to be started.
        if (file.exists()) {
            intent = new Intent(Intent.ACTION_VIEW);
            // Local files are exposed through the FileProvider authority with a read grant,
            // because a raw file path cannot be opened by another app.
            Uri uri = FileProvider.getUriForFile(theContext, "com.pelnenix.appRlu4oSX2JZ.file.provider", file);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // grant uri permission temporarily
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
        } else {
            try {
                intent = Intent.parseUri(assetDownloadPath, Intent.URI_INTENT_SCHEME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } catch (URISyntaxException e) {
                CCLogger.warn(TAG, "openPdfUrl", String
                        .format("Error launching online PDF. urlString =%s, theContext = %s. Error message = %s",
                                assetDownloadPath, theContext, e.getLocalizedMessage()));
            }
        }

        launchPDFIntent(theContext, intent);
    }

    public void launchURLIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        launchPDFIntent(context, intent);

    }

    /**
     * When no app can handle the intent, a dialog offers a store search for PDF viewers. The store
     * search fails quietly, only logging, if no store is installed.
     */
    private void launchPDFIntent(final Context theContext, Intent intent) {
        try {
            theContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "openPdfUrl", String
                    .format("Error launching PDF file. theContext = %s. Error message = %s", theContext,
                            e.getLocalizedMessage()));

            AlertDialog.Builder builder = new AlertDialog.Builder(theContext);

            builder.setTitle(com.pelnenix.bearing.R.string.universal_no_pdf_viewer_alert_title);
            builder.setMessage(com.pelnenix.bearing.R.string.universal_no_pdf_viewer_alert_message);
            builder.setPositiveButton(com.pelnenix.bearing.R.string.universal_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pdf&c=apps"));

                    try {
                        theContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        CCLogger.warn(TAG, "error suggest an pdf app on market due to market not installed");
                    }
                }
            });

            builder.setNegativeButton(com.pelnenix.bearing.R.string.universal_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


}
