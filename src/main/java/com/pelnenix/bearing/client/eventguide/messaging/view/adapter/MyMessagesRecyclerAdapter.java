/*
 * Shows the inbox in a RecyclerView, one card per InboxItem, with the other person's avatar and
 * name, the message text and a timestamp. swapData replaces the whole list and redraws every row;
 * with no data the list is empty. Each holder binds an item by loading the avatar, choosing a name
 * or a fallback string, and styling the row bold or plain by read state. A tap on a card asks the
 * view model to open the send-message screen for the message's other party and channel.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.model.InboxItem;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.util.InboxTimestampFormatter;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.List;

import org.json.JSONException;

/**
 * Adapter that populates the messages in a recyclerview
 */
public class MyMessagesRecyclerAdapter extends RecyclerView.Adapter<MyMessagesRecyclerAdapter.ItemViewHolder> {
    private static final String TAG = MyMessagesRecyclerAdapter.class.getSimpleName();
    private List<InboxItem> data;
    private MyMessagesViewModel viewModel;

    public MyMessagesRecyclerAdapter(MyMessagesViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.list_item_inbox_card, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // data is non-null here, since getItemCount reports zero rows while it is null.
        InboxItem inboxItem = data.get(position);
        holder.bindView(inboxItem);
    }

    @Override
    public int getItemCount() {
        return (data != null) ? data.size() : 0;
    }

    public void swapData(List<InboxItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RoundedLoadableImageView avatarView;
        TextView attendeeView;
        TextView messageContentView;
        TextView dateView;
        /**
         * The bound message is kept so a later tap can read its participants and channel.
         */
        Message message;

        ItemViewHolder(View view) {
            super(view);
            avatarView = (RoundedLoadableImageView) view.findViewById(R.id.list_item_async_image);
            attendeeView = (TextView) view.findViewById(R.id.messaging_author);
            messageContentView = (TextView) view.findViewById(R.id.message_content);
            dateView = (TextView) view.findViewById(R.id.message_date);
            view.setOnClickListener(this);
        }

        void bindView(InboxItem inboxItem) {
            final String avatarUrl;
            Attendee attendee = inboxItem.getAttendee();
            if (attendee != null) {
                avatarUrl = attendee.getAvatarUrl();
            } else {
                avatarUrl = null;
            }
            // When the item has no attendee the URL is null; the options request the round default
            // avatar as placeholder.
            ImageLoader.loadImage(avatarView, avatarUrl, new ImageLoader.Options() {{
                fitCenter = true;
                dontAnimate = true;
                placeHolderId = R.drawable.default_avatar_round;
            }});

            String attendeeName = null;
            if (attendee != null) {
                attendeeName = attendee.fullNameWithSuffix();
            }

            // A missing or empty name falls back to a localized "name unavailable" string.
            if (!TextUtils.isEmpty(attendeeName)) {
                attendeeView.setText(attendeeName);
            } else {
                attendeeView.setText(ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.messaging_errors_name_unavailable));
            }

            try {
                message = inboxItem.getMessage();

                // Set read/unread fonts
                if (message.isRead()) {
                    dateView.setTypeface(null, Typeface.NORMAL);
                    attendeeView.setTypeface(null, Typeface.NORMAL);
                    messageContentView.setTextColor(ContextCompat.getColor(messageContentView.getContext(),
                            R.color.cc_inbox_message_text_old));
                } else {
                    dateView.setTypeface(null, Typeface.BOLD);
                    attendeeView.setTypeface(null, Typeface.BOLD);
                    messageContentView.setTextColor(ContextCompat.getColor(messageContentView.getContext(),
                            R.color.cc_inbox_message_text_new));
                }

                messageContentView.setText(message.getText());

                // A new formatter is built on each bind, so its one-week cutoff is measured from
                // the moment of binding.
                InboxTimestampFormatter formatter = new InboxTimestampFormatter(ApplicationDelegate.getContext());
                dateView.setText(formatter.timestampForTime(message.getSendDate()));
            } catch (JSONException e) {
                CCLogger.error(TAG, "bindView", "Unable to bind view.", e);
            }
        }

        @Override public void onClick(View v) {
            // The other party is found by passing the current user's oid; an empty result means
            // the tap does nothing.
            String attendeeOid = message.getOtherOid(User.getInstance().getOid());
            if (!TextUtils.isEmpty(attendeeOid)) {
                String channelOid = message.getChannel();
                viewModel.openSendMessageFragment(attendeeOid, channelOid);
            }
        }
    }
}
