/*
 * Binds a single RecyclerView row that shows a photo strip in a GridLayout, with as many
 * thumbnails as fit across the grid's width. bindViewHolder passes the sorted photos to
 * populatePhotos. That method waits for layout so the grid's width is known, then setupPhotoThumbs
 * rebuilds the grid. It also refreshes the full-screen loader's asset list, loads each thumbnail
 * through Glide with one delayed retry, and adds a show-more button when not every photo fits.
 * Thumbnails share one click listener that opens the tapped photo full screen through the same
 * loader, so the loader's asset list must be refreshed before any thumbnail is clicked.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryMode;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * The generic holder type lets a subclass supply a holder with extra views while reusing the grid
 * logic, as long as it also overrides newViewHolder.
 */
public class PhotoDataBinder<T extends PhotoDataBinder.ViewHolder> extends RecyclerViewDataBinder<T> {
    /**
     * Posts Glide retries back onto the main thread, so the second load attempt touches the views
     * on the UI thread.
     */
    private final Handler glideImageHandler = new Handler(Looper.getMainLooper());

    private static final String TAG = PhotoDataBinder.class.getSimpleName();

    protected DetailPhotosModel photos;
    private FullScreenImageLoader fullScreenImageLoader;
    private View.OnClickListener onPhotoClickListener;
    private String entityTableName;
    private String entityOid;
    /**
     * Pixel width of one thumbnail, read from a dimension resource; the container width is divided
     * by it to get the column count.
     */
    private int thumbSize;

    public PhotoDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, DetailPhotosModel photos, String entityTableName, String entityOid, Context context) {
        super(dataBindAdapter);
        // The context is needed right away for the thumbnail dimension and the full-screen loader,
        // so a null context is rejected here rather than failing later.
        if (context == null) {
            throw new IllegalStateException("Context of " + this + "is null");
        }

        this.photos = photos;
        this.fullScreenImageLoader = new FullScreenImageLoader(context, entityTableName, entityOid);
        this.entityTableName = entityTableName;
        this.entityOid = entityOid;
        this.thumbSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
    }

    /**
     * Skips the load when the context is gone or its activity is finishing. On a first failure
     * with retry true, it schedules one more attempt with retry false after glide_retry_timeout
     * milliseconds. On the second failure it puts the error icon on the target. Returning true
     * from onLoadFailed tells Glide the failure was handled. Returning false from onResourceReady
     * lets Glide set the image on the target as usual.
     */
    private void fetchPhotoWithGlide(final PendingImageLayout photoThumb, final String url, final boolean retry) {
        Context context = photoThumb.getImageView().getContext();
        if (context == null || (context instanceof AppCompatActivity && ((AppCompatActivity) context).isFinishing())) {
            return;
        }
        ImageLoader.loadImage(new TintableTarget(photoThumb.getImageView(), false, R.color.cc_super_light_grey), url, new ImageLoader.Options() {
            {
                centerCrop = true;
                listener = new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (retry) {
                            glideImageHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchPhotoWithGlide(photoThumb, url, false);
                                }
                            }, context.getResources().getInteger(R.integer.glide_retry_timeout));
                        } else {
                            target.onLoadFailed(photoThumb.getContext().getDrawable(R.drawable.icon_photo_error));
                        }
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                };
            }
        });
    }

    @Override
    public T newViewHolder(ViewGroup parent) {
        View mainLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_row_photos, parent, false);
        // The unchecked cast always builds a base ViewHolder, so a subclass whose T is a different
        // holder type has to override this method.
        return (T) new PhotoDataBinder.ViewHolder(mainLayout);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        populatePhotos(holder.gridLayout, photos.getAllSortedPhotos());
    }

    @Override
    public int getItemCount() {
        // The whole photo grid lives in one adapter item.
        return 1;
    }

    protected void populatePhotos(final GridLayout gridLayout, final List<Asset> photos) {
        // Posting defers the work until after layout, so getWidth returns the measured width;
        // before layout it would be 0, and the column count would be wrong.
        gridLayout.post(new Runnable() {
            @Override
            public void run() {
                setupPhotoThumbs(gridLayout, gridLayout.getWidth(), photos);
            }
        });
    }

    private void setupPhotoThumbs(GridLayout gridLayout, int containerWidth, List<Asset> photos) {
        LayoutInflater inflater = LayoutInflater.from(gridLayout.getContext());
        // Clearing before adding keeps the full-screen viewer's assets equal to the current list,
        // and removeAllViews stops thumbnails from piling up on each rebind.
        fullScreenImageLoader.clearAllAssets();
        fullScreenImageLoader.addAllAssets(photos);
        gridLayout.removeAllViews();

        // Defaults to one column when thumbSize is not positive, which avoids a division by zero.
        int maxColumn = 1;
        if (thumbSize > 0) {
            maxColumn = containerWidth / thumbSize;
        }

        // Example: a width of 1000 and thumbSize 200 give 5 columns. With 7 photos, the button is
        // shown and 4 thumbnails load, leaving the fifth slot for it. With 3 photos, all 3 load
        // and there is no button.
        boolean showMoreVisible = photos.size() > maxColumn;
        int numThumbsToLoad = showMoreVisible ? maxColumn - 1 : photos.size();

        for (Asset photo : photos) {
            // The counter drops only for photos that produced a URL, so photos without one are
            // skipped without using a slot.
            if (numThumbsToLoad == 0) {
                break;
            }

            PendingImageLayout photoThumb = (PendingImageLayout) inflater.inflate(R.layout.photo_thumb_in_detail, gridLayout, false);

            // Prefers the asset's own thumbnail URL and falls back to
            // BucketUtil.parseThumbBucketFlag applied to the full asset URL.
            String url = TextUtils.isEmpty(photo.getThumbnailUrl()) ? BucketUtil.parseThumbBucketFlag(photo.getAssetUrl()) : photo.getThumbnailUrl();

            if (!TextUtils.isEmpty(url)) {
                photoThumb.getImageView().setVisibility(View.VISIBLE);
                // An IllegalArgumentException from the loader is only logged, so one bad URL does
                // not stop the remaining thumbnails from being added.
                try {
                    fetchPhotoWithGlide(photoThumb, url, /* retry */ true);
                } catch (IllegalArgumentException e) {
                    CCLogger.warn(TAG, "loadImage: " + e.getMessage());
                }

                // The tag carries the Asset, so the shared click listener knows which photo to
                // open.
                photoThumb.setTag(photo);
                photoThumb.setOnClickListener(getOnPhotoClickListener());
                gridLayout.addView(photoThumb);
                numThumbsToLoad--;
            }
        }

        if (showMoreVisible) {
            View showMoreView = inflater.inflate(R.layout.show_all_button_in_photo_thumb, gridLayout, false);
            showMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CompassUriBuilder uriBuilder = new CompassUriBuilder("nx://gallery");
                    uriBuilder.appendQueryParameter("galleryMode", String.valueOf(GalleryMode.GRID));
                    uriBuilder.appendQueryParameter("tableName", entityTableName);
                    uriBuilder.appendQueryParameter("oid", entityOid);

                    Bundle extras = new Bundle();
                    // putParcelableArrayList requires an ArrayList, hence the copy of the list.
                    ArrayList<Asset> parcelableList = new ArrayList<>(photos);
                    extras.putParcelableArrayList("allPhotos", parcelableList);

                    IntentBuilder intentBuilder = new IntentBuilder();
                    Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), uriBuilder.toString());
                    intent.putExtras(extras);
                    v.getContext().startActivity(intent);
                }
            });
            gridLayout.addView(showMoreView);
        }
    }

    /**
     * Created lazily once and then shared by every thumbnail across rebinds, since it reads the
     * photo from the clicked view's tag.
     */
    private View.OnClickListener getOnPhotoClickListener() {
        if (this.onPhotoClickListener == null) {
            this.onPhotoClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Views without an Asset tag are ignored instead of causing a cast failure.
                    if (v.getTag() instanceof Asset) {
                        fullScreenImageLoader.show((Asset) v.getTag());
                    }
                }
            };
        }

        return this.onPhotoClickListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        GridLayout gridLayout;

        public ViewHolder(View view) {
            super(view);
            gridLayout = (GridLayout) view.findViewById(R.id.photos_grid_layout);
        }
    }
}
