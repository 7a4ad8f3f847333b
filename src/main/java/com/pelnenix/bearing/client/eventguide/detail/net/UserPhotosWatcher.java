/*
 * Two-method callback: one method receives the fetched photos as Asset objects, the other an error
 * string.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.model.Asset;

import java.util.List;

/**
 * Told when the photos users took of a session have been fetched.
 */
public interface UserPhotosWatcher {

    void photosFinishedDownloading(List<Asset> photos);

    void photosFinishedDownloadingWithError(String error);
}
