/*
 * BannerFragment implements this callback and also calls it directly once connected, to draw the
 * first banner.
 */
package com.pelnenix.bearing.client.eventguide.banner;

/**
 * Told by {@link BannerService} each time its rotation turns to the next banner.
 */
public interface IBannerServiceDelegate {

    void bannerTimerFired();
}
