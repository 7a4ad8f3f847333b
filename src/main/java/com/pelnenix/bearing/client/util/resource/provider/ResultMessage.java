/*
 * Plain mutable holder with package-private fields; bitmapExpected starts true, so a sender that
 * wants the missing-bitmap check skipped must clear it itself.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;

/**
 * Message from {@link ImageRequestConsumer} to {@link ImageRequestManager} that a download
 * finished. The bitmap is set only when the request asked to inflate one; bitmapExpected is
 * cleared when no bitmap was asked for, so that a missing bitmap is not reported as an error.
 */
class ResultMessage {
    LoadableRequest request;
    Bitmap bitmap;
    boolean bitmapExpected = true;
}
