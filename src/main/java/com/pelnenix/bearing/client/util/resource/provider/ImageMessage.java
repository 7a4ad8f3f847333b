/*
 * Fields are package-visible and set directly, with no constructor, so nothing here keeps them
 * non-null.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Message payload sent to the download worker: what to download and whether to decode it.
 */
class ImageMessage {

    /**
     * The image to fetch; its asset url and asset path say where it comes from and where it goes.
     */
    ILoadable loadable;
    IDrawableProcessor processor;
    /** true to decode the downloaded file into a bitmap for the waiting views */
    boolean inflateBitmap;
}
