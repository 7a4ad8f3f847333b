/*
 * Shows social wall posts from a cursor as RecyclerView rows, adding one trailing loading-spinner
 * row while more pages are expected. Each cursor row's "object" column is turned into a
 * SocialWallItemObject on demand, both when choosing a view type and when binding. View types are
 * the layout resource ids themselves, so onCreateViewHolder inflates the id it receives and picks
 * the matching holder. Text and photo holders fill in text, image and platform logo, and every
 * clickable row carries its link in its tag for one shared click listener.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SocialWallItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class SocialWallAdapter extends RecyclerView.Adapter<SocialWallAdapter.ViewHolder> {

    /**
     * May be null until the first swapCursor; null counts as zero rows.
     */
    private Cursor cursor;
    /**
     * Adds one extra spinner row after the cursor rows when true.
     */
    private boolean hasMore;
    private View.OnClickListener onClickListener;

    /**
     * Creates an adapter for the social wall.
     *
     * @param cursor a cursor for social wall item objects
     */
    public SocialWallAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is a layout id, so it can be inflated directly.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        ViewHolder vh;

        switch (viewType) {
            case R.layout.sw_text_post_item:
                vh = new TextPostViewHolder(v);
                break;
            case R.layout.sw_photo_post_item:
                vh = new PhotoPostViewHolder(v);
                break;
            // Any id other than the two post layouts, in practice the spinner layout, gets a
            // holder that binds nothing.
            default:
                vh = new LoadingIndicatorViewHolder(v);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Null for the spinner row, whose position is past the last cursor row.
        SocialWallItem.SocialWallItemObject itemObject = getItemAtPosition(position);

        if (itemObject != null) {
                holder.bindSocialPostData(itemObject);
                holder.itemView.setClickable(true);
                // The link is kept in the tag because one listener serves all rows and reads the
                // URL back from the clicked view.
                holder.itemView.setTag(itemObject.getLink());
                holder.itemView.setOnClickListener(getOnClickListener());
        } else {
            // The spinner row is not clickable, but a recycled view keeps any listener it had
            // before.
            holder.itemView.setClickable(false);
        }

    }

    @Override
    public int getItemCount() {
        // For example, 10 cursor rows with hasMore set give 11, and position 10 is the spinner.
        int count = 0;

        if (cursor != null) {
            count = cursor.getCount();
        }

        if (hasMore) {
            count++;
        }

        return count;
    }

    public void swapCursor(Cursor cursor) {

        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        // The start position uses the count already updated by the new flag.
        notifyItemRangeChanged(getItemCount(), 2);
    }

    public boolean hasMore() {
        return this.hasMore;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        // The last position is the spinner only while hasMore is set; otherwise it is an ordinary
        // post.
        if (hasMore && position == getItemCount() - 1) {
            viewType = R.layout.sw_load_more_spinner;
        } else {
            cursor.moveToPosition(position);
            SocialWallItem.SocialWallItemObject itemObject = getItemAtPosition(position);
            // Posts with an image URL use the photo layout; missing items and posts without one
            // use the text layout.
            if (itemObject != null && !TextUtils.isEmpty(itemObject.getImageUrl())) {
                viewType = R.layout.sw_photo_post_item;
            } else {
                viewType = R.layout.sw_text_post_item;
            }
        }


        return viewType;
    }

    private SocialWallItem.SocialWallItemObject getItemAtPosition(int position) {
        SocialWallItem.SocialWallItemObject itemObject = null;
        // Guards against a null cursor and against spinner positions past the cursor rows.
        if (cursor != null && cursor.getCount() > position) {
            cursor.moveToPosition(position);
            // The item is rebuilt from the cursor on every call and is not cached.
            itemObject = new SocialWallItem.SocialWallItemObject(cursor.getString(cursor.getColumnIndex("object")));
        }

        return itemObject;

    }

    public View.OnClickListener getOnClickListener() {
        // Created once and reused, so every row shares the same listener instance.
        if (onClickListener == null) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() instanceof String) {
                        String url = (String) v.getTag();

                        if (!TextUtils.isEmpty(url)) {
                            Context context = v.getContext();
                            IntentBuilder intentBuilder = new IntentBuilder();
                            // Only http and https links are opened and logged; other tags do
                            // nothing.
                            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_SOCIAL_WALL, "", url);
                                try {

                                    context.startActivity(intentBuilder.buildIntentFromUrl(context, url));

                                } catch (NullIntentException micExc) {
                                    // No matching activity for the URL; nothing is opened.
                                }
                            }

                        }
                    }
                }
            };
        }

        return onClickListener;
    }


    /**
     * The base holder lets the adapter bind any row type through one call.
     */
    abstract public static class ViewHolder extends RecyclerView.ViewHolder {

        View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public abstract void bindSocialPostData(SocialWallItem.SocialWallItemObject itemObject);

    }

    public static class TextPostViewHolder extends ViewHolder {
        TextView textContent;
        ImageView socialMediaLogo;

        public TextPostViewHolder(View view) {
            super(view);
            textContent = (TextView) view.findViewById(R.id.social_post_text_content);
            socialMediaLogo = (ImageView) view.findViewById(R.id.social_media_logo);
        }

        @Override
        public void bindSocialPostData(SocialWallItem.SocialWallItemObject itemObject) {
            textContent.setText(itemObject.getText());
            FeedItem.ObjectType obtType = itemObject.getObjectType();
            int resId;
            switch (obtType) {
                case INSTAGRAM:
                    resId = R.drawable.sw_instagram_logo;
                    break;
                case FLICKR:
                    resId = R.drawable.sw_flickr_logo;
                    break;
                default:
                    resId = R.drawable.sw_twitter_logo_blue;
            }
            socialMediaLogo.setImageResource(resId);
        }
    }

    public static class PhotoPostViewHolder extends ViewHolder {
        private static final String TAG = PhotoPostViewHolder.class.getSimpleName();

        ImageView photo;
        View gradient;
        View defaultImage;
        ImageView socialMediaLogo;

        public PhotoPostViewHolder(View view) {
            super(view);
            gradient = view.findViewById(R.id.gradient);
            defaultImage = view.findViewById(R.id.default_image);
            photo = (ImageView) view.findViewById(R.id.post_image);
            socialMediaLogo = (ImageView) view.findViewById(R.id.social_media_logo);
        }

        @Override
        public void bindSocialPostData(SocialWallItem.SocialWallItemObject itemObject) {
            // Holders are recycled, so each bind first restores the placeholder state and clears
            // the old photo before a new load starts.
            defaultImage.setVisibility(View.VISIBLE);
            gradient.setVisibility(View.GONE);
            socialMediaLogo.setVisibility(View.GONE);

            photo.setImageDrawable(null);
            String imageUrl = null;
            // High-res is used only when the bucket allows it. Otherwise low-res is used, then the
            // full image URL. For example, with high-res set but the bucket off and low-res empty,
            // the image URL is used.
            if (!TextUtils.isEmpty(itemObject.getThumbnailHighRes()) && BucketUtil.isHighResBucket()) {
                imageUrl = itemObject.getThumbnailHighRes();
            } else if (!TextUtils.isEmpty(itemObject.getThumbnailLowRes())) {
                imageUrl = itemObject.getThumbnailLowRes();
            } else if (!TextUtils.isEmpty(itemObject.getImageUrl())) {
                imageUrl = itemObject.getImageUrl();
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                try {
                    ImageLoader.loadImage(new DrawableImageViewTarget(photo) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // The superclass call puts the drawable into the ImageView before the
                            // overlay views change.
                            super.onResourceReady(resource, transition);

                            // Gradient and logo appear only once a photo has loaded; until then
                            // the default image shows.
                            defaultImage.setVisibility(View.GONE);
                            gradient.setVisibility(View.VISIBLE);
                            socialMediaLogo.setVisibility(View.VISIBLE);
                        }
                    }, imageUrl);
                } catch (IllegalArgumentException ex) {
                    CCLogger.warn(TAG, "error loading image at " + itemObject.getImageUrl() + "\n" + "encounter exception: " + ex.getMessage());
                }

            }

            FeedItem.ObjectType obtType = itemObject.getObjectType();
            int resId;
            switch (obtType) {
                case INSTAGRAM:
                    resId = R.drawable.sw_instagram_logo;
                    break;
                case FLICKR:
                    resId = R.drawable.sw_flickr_logo;
                    break;
                default:
                    // Photo rows use a white Twitter logo by default, unlike the blue one on text
                    // rows.
                    resId = R.drawable.sw_twitter_logo_white;
            }
            socialMediaLogo.setImageResource(resId);
        }
    }

    public static class LoadingIndicatorViewHolder extends ViewHolder {

        public LoadingIndicatorViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindSocialPostData(SocialWallItem.SocialWallItemObject itemObject){

        }

    }

}
