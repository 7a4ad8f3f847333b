package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;

/**
 * Class used to load images via URL with Glide and place them in an ImageView or a Glide target.
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * Default to constructing with a new Options object
     */
    public static <T extends ImageView> boolean loadImage(T imageView, String uri) {
        return loadImage(imageView, uri, new Options());
    }

    /**
     * Loads an image from the assets folder into the given imageView
     */
    public static boolean loadImageFromAssetsFolder(ImageView imageView, ILoadable loadable) {
        // Checks the relative asset path before the prefix is added, because the prefixed string
        // would never be empty.
        if (!isValidUrl(loadable.getAssetPath())) {
            return false;
        }

        // The asset path is relative, so prefix it with "file:///android_asset/"
        String imageUrl = "file:///android_asset/";
        Uri parsedUri = Uri.parse(imageUrl + loadable.getAssetPath());
        String uri = parsedUri.getPath();

        return loadImage(imageView, uri);
    }

    /**
     * Default to constructing with a new Options object
     */
    public static <T extends Target<Drawable>> boolean loadImage(T target, String url) {
        return loadImage(target, url, new Options());
    }

    public static <T extends Target<Drawable>> boolean loadImage(T target, ILoadable url, ImageLoader.Options options) {
        return loadImage(target, url.getAssetUrl(), options);
    }

    /**
     * Loads an image using Glide, with the given uri and the given target
     */
    public static <T extends Target<Drawable>> boolean loadImage(T target, String url, ImageLoader.Options options) {

        try {
            // Uses the application context, not the target's, so the request is not tied to any
            // one activity's lifecycle.
            GlideRequest<Drawable> request = getRequest(ApplicationDelegate.getContext(), url, options);
            request.into(target);
        } catch (Exception e) {
            CCLogger.warn(TAG, "loadImage: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Loads an image using Glide, with the given uri into the given imageView
     */
    public static <T extends ImageView> boolean loadImage(T imageView, String imageUrl, ImageLoader.Options options) {
        try {
            GlideRequest<Drawable> request = getRequest(imageView.getContext(), imageUrl, options);
            request.into(imageView);

        } catch (Exception e) {
            CCLogger.warn(TAG, "loadImage: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Loads an image as a bitmap using Glide, then executes the given simple target
     */
    public static boolean loadImageAsBitmap(SimpleTarget<Bitmap> target, String imageUrl) {
        try {
            if (!isValidUrl(imageUrl)) {
                throw new IllegalArgumentException("imageUrl");
            }

            GlideApp.with(ApplicationDelegate.getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(target);
        } catch (Exception e) {
            CCLogger.warn(TAG, "loadImageAsBitmap: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Internal helper method for creating an image request from a given imageUrl and options
     */
    private static GlideRequest<Drawable> getRequest(Context context, String imageUrl, ImageLoader.Options options) {
        if (!isValidUrl(imageUrl)) {
            throw new IllegalArgumentException("imageUrl");
        }

        // The URL goes through BucketUtil.parseBucketFlag before Glide sees it, so bucket-flagged
        // URLs are resolved first. Bitmap loads skip this step.
        GlideRequest<Drawable> request = GlideApp.with(context).load(BucketUtil.parseBucketFlag(imageUrl));

        return applyOptions(request, options);
    }

    private static GlideRequest<Drawable> applyOptions(GlideRequest<Drawable> request, ImageLoader.Options options) {
        if (options.fitCenter)
            request.fitCenter();
        if (options.dontAnimate)
            request.dontAnimate();
        if (options.dontTransform)
            request.dontTransform();
        if (options.crossFade)
            request.transition(DrawableTransitionOptions.withCrossFade());
        if (options.centerCrop)
            request.centerCrop();
        if (options.listener != null)
            request.listener(options.listener);
        if (options.diskCacheStrategy != null)
            request.diskCacheStrategy(options.diskCacheStrategy);

        // Applied unconditionally. The default resource id 0 in Options means no placeholder or
        // error image is set.
        request.placeholder(options.placeHolderId);
        request.error(options.errorImageId);
        request.skipMemoryCache(options.skipMemoryCache);

        return request;
    }

    private static boolean isValidUrl(String uri) {
        return !TextUtils.isEmpty(uri);
    }

    /**
     * Mutable per-request settings. A new instance has every flag false and no listener or cache
     * strategy.
     */
    public static class Options {
        public boolean fitCenter;
        public boolean centerCrop;
        public boolean dontAnimate;
        public boolean dontTransform;
        public boolean crossFade;
        public boolean skipMemoryCache;
        public DiskCacheStrategy diskCacheStrategy;
        public RequestListener<Drawable> listener;
        public int placeHolderId;
        public int errorImageId;
    }
}
