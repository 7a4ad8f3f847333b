package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

import org.json.JSONObject;

/**
 * Provides a ListAdapter to translate Attendee objects in a
 * AttendeeListModel into rows in an attendee list.
 *
 */
public class AttendeeListAdapter extends JSONListAdapter {

    /*
     * We only show short titles for the attendee directory, so we 
     * just hard code the data strategy here.
     */
    private final static String[] sSHORT_VALUES = {
        "ordered_display_name", "ordered_display_name", "job_title", "organization_name" };
    /**
     * Each id receives the value at the same index in sSHORT_VALUES, so both arrays must stay the
     * same length and order; the name is bound twice so either name view can be shown.
     */
    private final static int[] sSHORT_IDS = { 
        R.id.cc_my_contact_contact_name, R.id.cc_my_contact_contact_name_centered, R.id.cc_my_contact_title, R.id.cc_my_contact_organization };

    private int m_searchViewModeMessageViewType;

    public AttendeeListAdapter(Activity activity) {
        super(activity, null, R.layout.list_item_attendee_list, sSHORT_VALUES, sSHORT_IDS);
        // The extra type takes the first index past the parent's types; with a parent count of 2
        // the message type is 2, one below the count of 3 reported by getViewTypeCount.
        this.m_searchViewModeMessageViewType = super.getViewTypeCount();
    }
    
    /*
     * Integer items are search mode messages and get their own view type.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof Integer) {
            return m_searchViewModeMessageViewType;
        } else {
            return super.getItemViewType(position);
        }
    }
    
    @Override
    public int getViewTypeCount() {
        // This must stay in step with the index chosen in the constructor, or the list would
        // recycle views by a type it never declared.
        return super.getViewTypeCount() + 1; // This is us.
    }
    
    /**
     * Returning false makes the list ask isEnabled for every row, which lets Integer message rows
     * be skipped.
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Search mode messages are disabled.
        return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
        Object item = getItem(position);
        if (item instanceof Integer) {
            // Search mode messages are disabled.
            return false;
        } else {
            return super.isEnabled(position);
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        View returnView = null;
        
        /*
         * Special handling for search view mode messages, given as Integer items.
         * A known message code gets a newly inflated message view.
         */
        if (item instanceof Integer) {
            // Get the specific message we need.
            int messageResourceId = 0;
            // The codes 0, 1 and 2 pick the too-many-results, still-syncing and still-loading
            // messages; any other Integer falls through to normal row rendering.
            switch ((Integer)item) {
                case 0:
                    messageResourceId = com.pelnenix.bearing.R.string.attendee_directory_exceed_limit_search_result;
                    break;
                case 1:
                    messageResourceId = com.pelnenix.bearing.R.string.attendee_directory_search_result_still_sync;
                    break;
                case 2:
                    messageResourceId = com.pelnenix.bearing.R.string.attendees_list_still_loading;
                    break;
                default:
                    // If doesn't match one of the three, fallback to normal rendering
                    break;
            }

            // A message view is inflated fresh and convertView is ignored, so message rows never
            // reuse an attendee row.
            if (messageResourceId != 0) {
                // Get a new message view
                returnView = inflater.inflate(R.layout.search_view_limit_exceed_message_view, parent, false);
                // Bind the message text into the view
                TextView messageView = (TextView)returnView.findViewById(R.id.text_message);
                messageView.setText(messageResourceId);
                return returnView;
            }
        }

        // The position is set as the content description only on ordinary rows, never on message
        // rows.
        returnView = super.getView(position, convertView, parent);

        if (returnView != null) {
            // set content description for each row to be the index, so it can be used by the tests.
            returnView.setContentDescription(String.valueOf(position));

            // align text/icon
            this.alignNameWithAvatar(position, returnView);
        }

        return returnView;
    }

    private void alignNameWithAvatar(int position, View view) {
        // Both name views are bound from the same field, and exactly one of them stays visible.
        StyledTextView nameView = (StyledTextView) view.findViewById(R.id.cc_my_contact_contact_name);
        if (nameView != null) {
            // swap with centered view when there's only a name
            StyledTextView centeredNameView = (StyledTextView) view.findViewById(R.id.cc_my_contact_contact_name_centered);
            if (centeredNameView != null) {
                // The model must be an AttendeeListModel, or this cast throws.
                AttendeeListModel model = (AttendeeListModel) getModel();
                boolean hasNameOnly = model.hasNameOnly(position);
                // Visibility is set in both branches because recycled rows may keep the state left
                // by a previous attendee.
                if (!hasNameOnly) {
                    nameView.setVisibility(View.VISIBLE);
                    centeredNameView.setVisibility(View.GONE);
                } else {
                    nameView.setVisibility(View.GONE);
                    centeredNameView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Overriding this method to disable parent JSONListAdapter 
     * from binding the icon
     */
    @Override
    protected void loadThumbnail(LoadableImageView view, JSONObject item) {}

    @Override
    public void loadView(ViewHolder holder, JSONObject item, int position) {
        // The parent binds the text first; the avatar is loaded afterwards, because loadThumbnail
        // for JSON items is a no-op here.
        super.loadView(holder, item, position);
        
        AttendeeListModel model = (AttendeeListModel)getModel();
        // The attendee is looked up by position in the model, not taken from the JSON item.
        Attendee attendee = model.getAttendee(position);

        if (holder != null) {
            RoundedLoadableImageView view = (RoundedLoadableImageView)holder.getImageView();
            loadThumbnail(view, attendee);
        }    
    }

    @Override
    protected ViewHolder bindViewHolder(View view) {
        // RoundedViewHolder is passed so the image view can be set as a RoundedLoadableImageView,
        // which loadView casts back to.
        ViewHolder viewHolder = super.bindViewHolder(view, new RoundedViewHolder());
        viewHolder.setImageView((RoundedLoadableImageView) view.findViewById(R.id.list_item_async_image));

        return viewHolder;
    }

    private void loadThumbnail(RoundedLoadableImageView loadableImageView, Attendee attendee) {

        // A missing attendee or image view leaves the row without an avatar and causes no error.
        if (attendee == null || loadableImageView == null) {
            return;
        }

        ILoadable iconLoadable = attendee.getIcon();
        
        // With no icon nothing is loaded, so the round default avatar is shown instead.
        if (iconLoadable == null) {
            loadableImageView.setImageResource(R.drawable.default_avatar_round);
        } else {
            ImageLoader.loadImage(loadableImageView, iconLoadable.getAssetUrl(), new ImageLoader.Options() {
                {
                    this.fitCenter = true;
                    // The round default avatar is shown until the image loads or if loading fails.
                    placeHolderId = R.drawable.default_avatar_round;
                }
            });
        }
    }

}
