/*
 * Shows the feed items of an ActivityFeedModel as RecyclerView rows and refreshes the list when
 * the model finishes or cancels a load. Setting a model makes the adapter its delegate and starts
 * a load; the model's callbacks then call notifyDataSetChanged. Each view holder gets the hosting
 * activity, which the adapter holds only through a weak reference. updateItem copies counts, likes
 * and flags from an item edited on another screen into the matching list item, found by object
 * oid. It removes that item from the model when the edited item is marked removed.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.FeedItem;

import java.lang.ref.WeakReference;

/**
 * Adapter handling the list of activity feed items
 */
public class ActivityFeedAdapter extends RecyclerView.Adapter<ActivityFeedViewHolder> implements IModelDelegate {

    private static final String TAG = ActivityFeedAdapter.class.getSimpleName();
    private ActivityFeedModel model;
    /**
     * getContext returns null once the activity behind this reference has been collected.
     */
    private WeakReference<Context> contextRef;

    public ActivityFeedAdapter(ActivityFeedModel model, Context context) {
        setModel(model);
        setContext(context);
    }

    public void setModel(ActivityFeedModel model) {
        if (model != null) {
            model.removeDelegate(this);
        }
        this.model = model;
        if (this.model != null) {
            this.model.addDelegate(this);
            // A load starts as soon as a model is set; the notifyDataSetChanged below shows what
            // the model already holds until a finish or cancel callback refreshes the list again.
            this.model.loadWithMore(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Context here is the Activity which is handed to the view holders
     * @param context the Activity hosting the list
     */
    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    @Override
    public ActivityFeedViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_post_list_item, parent, false);

        // The context given to the adapter must be an AppCompatActivity, because it is cast here
        // before the holder gets it.
        final ActivityFeedViewHolder holder = new ActivityFeedViewHolder((AppCompatActivity)getContext(), v);

        return holder;
    }

    @Override
    public void onBindViewHolder(ActivityFeedViewHolder holder, int position) {
        FeedItem feedItem = ((FeedItem) model.getItem(position));
        // Removed items are not bound; their row is hidden so a recycled holder's previous content
        // does not show.
        if (feedItem.getRemoved()) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.setTag(position);
        // A new CommentValuesModel wraps the item on every bind; the holder's widgets and comment
        // navigation read from it.
        CommentValuesModel commentValuesModel = new CommentValuesModel(feedItem);
        holder.setValuesModel(commentValuesModel);
        holder.bindWidgets();
        holder.setCommentsNavigatable(feedItem);
    }

    @Override
    public int getItemCount() {
        // Removed items still count here, since they are shown as hidden rows rather than left
        // out.
        return model.getCount();
    }

    /**
     * Updates feedItem in Adapters model with new data coming from details page / post page
     * @param feedItem feedItemObject to inspect
     */
    public synchronized void updateItem(FeedItem feedItem) {
        // Items on either side without an object are skipped. After each match the whole list is
        // refreshed. When the edited item is removed, it is deleted from the model and the loop
        // returns at once, because the items after it move down one index.
        for (int i = 0; i < model.getCount(); i++) {
            FeedItem currentItem = (FeedItem) model.getItem(i);
            FeedItem.FeedItemObject currentItemObject = currentItem.getObject();
            if (currentItem.getObject() == null) {
                continue;
            }
            FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
            if (feedItemObject == null || currentItemObject == null) {
                continue;
            }
            if (feedItemObject.getOid().equals(currentItemObject.getOid())) {
                currentItem.setCommentsCount(feedItemObject.getCommentsTotalCount());
                currentItem.setLikes(feedItemObject.getLikesJson());
                currentItem.setLikesCount(feedItemObject.getLikesTotalCount());
                currentItem.setLikesIncludesYou(feedItemObject.getLikesIncludesYou());
                currentItem.setFlag(feedItemObject.getFlagJson());
                currentItem.setFlagIncludesYou(feedItemObject.getFlagIncludesYou());
                if (feedItem.getRemoved()) {
                    model.removeItem(i);
                    notifyDataSetChanged();
                    return;
                }
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void modelDidCancelLoad(IModel iModel) {
        notifyDataSetChanged();
    }

    /**
     * Starting a load changes nothing on screen; only a finished or cancelled load refreshes the
     * list.
     */
    @Override
    public void modelDidStartLoad(IModel iModel) {

    }

    @Override
    public void modelDidFinishLoad(IModel iModel) {
        notifyDataSetChanged();
    }

}
