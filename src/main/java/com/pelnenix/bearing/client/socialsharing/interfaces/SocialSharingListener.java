/*
 * Lets the sharing screen know that a photo share has begun uploading.
 */
package com.pelnenix.bearing.client.socialsharing.interfaces;

/**
 * Told when a photo the user shares starts uploading.
 */
public interface SocialSharingListener {

    void onPhotoShareStarted();
}
