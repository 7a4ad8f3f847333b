package com.pelnenix.bearing.client.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp, GlideRequests and
 * GlideRequest (used by ImageLoader) in this package from it.
 */
@GlideModule
public final class ImageLoaderGlideModule extends AppGlideModule {
}
