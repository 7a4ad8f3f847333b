/*
 * A query and a command; the implementation holds whatever state keeps a dismissed banner hidden.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * A call-to-action banner on a detail page: whether it shows now, and its dismissal, which keeps it
 * hidden.
 */
public interface AlertBannerActions {

    boolean shouldDisplay();

    void dismiss();
}
