/*
 * Backs a list of share comments held in memory. Each row is drawn either as a comment row through
 * ShareCommentViewHolder or as a "view previous" row. The view-previous marker is one shared
 * ShareComment, built lazily from a JSON literal and told apart from real comments only by its
 * type string. Callers grow the list with prependComments or addComments and toggle the marker
 * with showViewPrevious and clearViewPrevious; each of these calls notifyDataSetChanged so the
 * list redraws.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.socialsharing.views.ShareCommentViewHolder;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends BaseAdapter
{
    private ArrayList<ShareComment>   comments = new ArrayList<ShareComment>();
    /**
     * Held weakly so the adapter does not keep the activity alive; activity.get() handed to view
     * holders can therefore be null once the activity has been collected.
     */
    private WeakReference<FragmentActivity> activity;
    private LayoutInflater            inflater;
    /**
     * Static, so every adapter instance shares this one marker object; it is created on the first
     * call to getViewPreviousItem.
     */
    private static ShareComment       viewPreviousItem;

    public CommentListAdapter(FragmentActivity activity)
    {
        this.inflater = LayoutInflater.from(activity);
        this.activity = new WeakReference<FragmentActivity>(activity);
    }

    public static ShareComment getViewPreviousItem()
    {
        // Created lazily; if parsing throws, the method returns null and a later call tries again.
        if (viewPreviousItem == null)
        {
            try
            {
                JSONObject oid = JSONObjectInstrumentation.init("{\"type\":\"view_previous\"}");
                viewPreviousItem = new ShareComment(oid);
            }
            catch (JSONException e)
            {
                // ignored; viewPreviousItem stays null
            }
        }
        return viewPreviousItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // An UNKNOWN type reaches the default label, which falls through into the COMMENT branch,
        // so any unrecognised item is drawn as a comment.
        switch (getItemType(position))
        {

            case VIEW_PREVIOUS:
                // The marker row ignores convertView and inflates a fresh layout each time, so it
                // never reuses a recycled comment view.
                convertView = inflater.inflate(R.layout.social_post_view_previous, parent, false);
                break;

            default:
            case COMMENT:
                ShareCommentViewHolder holder;
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.list_comment_item, parent, false);
                    ShareComment shareComment = (ShareComment) getItem(position);
                    holder = new ShareCommentViewHolder(activity.get(), convertView, shareComment);
                }
                else
                {
                    // get the holder and update the data.
                    holder = (ShareCommentViewHolder) convertView.getTag();
                    // A recycled view with no holder tag, such as one inflated for the marker row,
                    // cannot be rebound, so a new comment layout replaces it.
                    if (holder == null)
                    {
                        // if for some reason we can't load, reinflate...
                        convertView = inflater.inflate(R.layout.list_comment_item, parent, false);
                        ShareComment shareComment = (ShareComment) getItem(position);
                        holder = new ShareCommentViewHolder(activity.get(), convertView, shareComment);
                    }

                    holder.setShareComment((ShareComment) getItem(position));
                }

                // Storing the holder as the tag lets the next recycle of this view find it in the
                // else branch above.
                convertView.setTag(holder);
                holder.bindWidgets();
                break;
        }

        return convertView;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids come from the item's hashCode rather than its position, so an item keeps its id when
        // comments are prepended.
        return getItem(position).hashCode();
    }

    @Override
    public Object getItem(int position)
    {
        return comments.get(position);
    }

    @Override
    public int getCount()
    {
        return comments.size();
    }

    public void showViewPrevious()
    {
        // Removing first means this call leaves one marker at index 0, the top of the list.
        clearViewPrevious();

        ShareComment viewPrevious = getViewPreviousItem();
        comments.add(0, viewPrevious);

        notifyDataSetChanged();
    }

    public synchronized void clearViewPrevious()
    {
        for (int i = 0; i < comments.size(); i++)
        {
            if ("view_previous".equals(comments.get(i).getType()))
            {
                comments.remove(i);
            }
        }

        notifyDataSetChanged();
    }

    public ItemType getItemType(int position)
    {
        ShareComment comment = (ShareComment) getItem(position);
        return "share_comments".equals(comment.getType()) ? ItemType.COMMENT
                : "view_previous".equals(comment.getType()) ? ItemType.VIEW_PREVIOUS :
                        ItemType.UNKNOWN;
    }

    public synchronized void prependComments(ArrayList<ShareComment> comments)
    {
        // Appends the current items to the caller's list and then adopts that list, so the
        // argument is modified and becomes the backing list; with existing [c, d] and argument [a,
        // b] the result is [a, b, c, d].
        comments.addAll(this.comments);
        this.comments = comments;
        notifyDataSetChanged();
    }

    public synchronized void addComments(List<ShareComment> comments)
    {
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    public enum ItemType
    {
        COMMENT, VIEW_PREVIOUS, UNKNOWN;
    }
}
