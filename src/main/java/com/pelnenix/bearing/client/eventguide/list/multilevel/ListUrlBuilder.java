/*
 * Builds the navigation URL opened when a list row is tapped. multiLevelListNextUrl points to the
 * next level of a multi-level list while the template has one, and otherwise to a detail or map
 * screen for the row; customListNextUrl uses the row's own url or falls back to a detail URL.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import org.json.JSONObject;

public class ListUrlBuilder {

    public static String multiLevelListNextUrl(MLLAdapterFetcher adapterFetcher, JSONObject rowValues) {
        ListTemplate listTemplate = adapterFetcher.getListTemplate();
        String toReturn;
        if ( listTemplate != null && listTemplate.hasMoreLevels() ) {
            ListTemplate nextListTemplate = listTemplate.nextListTemplate();
            String title = rowValues.optString("title");

            Uri.Builder builder = new Uri.Builder();

            builder.scheme("nx");
            builder.authority("multilevelList");

            builder.appendQueryParameter("listName", listTemplate.getListName());
            builder.appendQueryParameter("listLevel", nextListTemplate.getListLevel());
            builder.appendQueryParameter("title", title);

            String bindVariables = nextListTemplate.getBindVariables();

            if (!TextUtils.isEmpty(bindVariables)) {
                for (String currentBindVariable : bindVariables.split(",")) {
                    currentBindVariable = currentBindVariable.trim();
                    String currentValue = rowValues.optString(currentBindVariable);
                    builder.appendQueryParameter(currentBindVariable, currentValue);
                }
            }

            toReturn = builder.toString();
        } else {
            String tableName = adapterFetcher.getTableName();

            // A tableName in the row overrides the fetcher's table, so rows from another table
            // open the right entity; rows whose base table is maps go to the map screen.
            if ( rowValues.has("tableName") ) {
                tableName = rowValues.optString("tableName");
            }

            String baseTableName = EntityMetadata.baseTableNameFor(tableName);
            String oid = rowValues.optString("oid");

            if(baseTableName.equals("maps")){
                toReturn = String.format("%s/?tableName=%s&oid=%s", "nx://map", baseTableName, oid);
            }
            else {
                toReturn = String.format("%s/?tableName=%s&oid=%s", "nx://detail", baseTableName, oid);
            }
        }
        return toReturn;
    }

    public static String customListNextUrl(JSONObject item) {
        String theUrl = item.optString("url");
        if (TextUtils.isEmpty(theUrl)) {
            String tableName = item.optString("tableName");
            String oid = item.optString("oid");
            theUrl = NavigatorUrl.detailUrlWithTableNameAndOid(tableName, oid);
        }
        else if (NavigationType.isNXUrl(theUrl) && !theUrl.contains("title=")) {
            Uri originalUri = Uri.parse(theUrl);
            Uri.Builder builder = originalUri.buildUpon();
            String title = item.optString("list_item_name");
            builder.appendQueryParameter("title", title);

            theUrl = builder.toString();
        }

        return theUrl;
    }
}
