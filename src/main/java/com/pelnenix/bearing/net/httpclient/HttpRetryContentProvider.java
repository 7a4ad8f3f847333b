/*
 * Names the content provider for cached HTTP retries: it builds an event-scoped Uri and maps rows
 * to the http_retry table keyed by oid.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(String eventOid) {
        return getUri("com.pelnenix.appRlu4oSX2JZ.httpretry.provider", eventOid, "httpRetry");
    }

    @Override public String getTableName() {
        return "http_retry";
    }

    @Override public String getOidColumn() {
        return "oid";
    }

}
