/*
 * Checked exception for sync failures, built from a plain message, from a HubError's message and
 * status code, or by wrapping another exception.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.global.service.HubError;

public class SyncException extends Exception {
    public SyncException(String errorMessage) {
        super(errorMessage);
    }

    public SyncException(HubError hubError) {
        super("HubError: " + hubError.getHubErrorMessage() + ", statusCode=" + hubError.getStatusCode());
    }

    public SyncException(Exception e) {
        super(e);
    }
}
