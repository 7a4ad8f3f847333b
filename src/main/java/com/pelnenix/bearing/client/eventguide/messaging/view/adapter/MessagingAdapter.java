/*
 * Feeds a list of chat messages from a MessagingModel into list rows, using two row layouts, one
 * for each message direction. getView picks the layout from the message's type value, reuses a
 * recycled row only when its stored holder has the same type, and then fills in the text and a
 * formatted send time. Holders cache the text views and apply the bubble style once, when a row is
 * inflated; the sender-side holder also loads the shared sender avatar at that moment. setModel
 * swaps the whole data set and refreshes the list.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;

public class MessagingAdapter extends ADataSourceAdapter {

    private static String TAG = MessagingAdapter.class.getSimpleName();

    private MessagingModel model;
    private LayoutInflater inflater;
    private ILoadable senderLoadable;
    private WeakReference<Context> contextRef;

    /**
     * RECEIVER takes the value of the SENT type and SENDER that of RECEIVED, so sent messages use
     * the receiver layout and received ones the sender layout.
     */
    private static final int RECEIVER = Message.Type.SENT.getVal();
    private static final int SENDER = Message.Type.RECEIVED.getVal();

    public MessagingAdapter(Context context, ILoadable senderResource) {
        inflater = LayoutInflater.from(context);
        contextRef = new WeakReference<Context>(context);
        senderLoadable = senderResource;
    }

    // Setters

    public void setModel(MessagingModel model) {
        this.model = model;
        notifyDataSetChanged();
    }

    // Required adapter methods

    @Override
    public int getCount() {
        return (null == model) ? 0 : model.getCount();
    }

    @Override
    public Object getItem(int position) {
        return (null == model) ? null : model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = (Message)getItem(position);
        // A position with no message is given the SENDER row type.
        return (message != null) ? message.getType().getVal() : SENDER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder messageViewHolder;
        int viewType = getItemViewType(position);
        // A recycled row is only reused when its holder was built for the same type; otherwise a
        // new row of the right layout is inflated. The tag cast relies on every recycled view
        // having been created here.
        if (convertView == null || ((MessageViewHolder)convertView.getTag()).getViewType() != viewType) {
            if (viewType == SENDER) {
                convertView = inflater.inflate(R.layout.list_item_message_sender, parent, false);
                messageViewHolder = new SenderViewHolder();
            } else {
                convertView = inflater.inflate(R.layout.list_item_message_receiver, parent, false);
                messageViewHolder = new ReceiverViewHolder();
            }
            // Binding, and with it the bubble style and avatar load, happens only when a row is
            // inflated, not when it is reused.
            messageViewHolder.bind(convertView);
            convertView.setTag(messageViewHolder);
        } else {
            messageViewHolder = (MessageViewHolder)convertView.getTag();
        }

        Object item = getItem(position);
        if (item instanceof Message) {
            loadView(messageViewHolder, (Message)item, position);
        }

        return convertView;
    }

    /**
     * Populates the view holder with information from the message
     */
    private void loadView(MessageViewHolder holder, Message message, int position) {
        if (null != holder && null != message) {
            try {
                holder.messageText.setText(message.getText());
                holder.messageText.setTextIsSelectable(true);

                // Set time
                long msgUnixTimestamp = message.getSendDate();

                // The send date is used directly as milliseconds since the epoch.
                Date sentDate = new Date (msgUnixTimestamp);
                String sentStr = DateUtility.MESSAGE_DATE_FORMATTER.format(sentDate);

                holder.extraMessageText.setText(sentStr);

            } catch (JSONException e) {
                CCLogger.error(TAG, "loadView", "", e);
                // On a parse failure both texts are cleared so a reused row does not keep the
                // previous message.
                holder.messageText.setText("");
                holder.extraMessageText.setText("");
            }

        } else {
            CCLogger.log(TAG, "loadView", "Unable to load view, holder = " + holder + ", message = " + message);
        }
    }

    @Override
    public int getViewTypeCount() {
        // One more than the base class count, to make room for both row layouts.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEmpty() {
        // A missing model counts as empty, the same as a model with no items.
        return (null == model) || (model.getCount() == 0);
    }

    // View holder
    abstract class MessageViewHolder {
        StyledTextView messageText;
        StyledTextView extraMessageText;
        int viewType;
        int large;
        int small;

        /**
         * The two padding sizes are resolved once per holder, when it is created.
         */
        MessageViewHolder(int viewType) {
            this.viewType = viewType;

            large = convertDpToPixels(R.dimen.padding_message_large);
            small = convertDpToPixels(R.dimen.padding_message_small);

        }

        void bind(View convertView) {
            messageText = (StyledTextView) convertView.findViewById(R.id.message);
            extraMessageText = (StyledTextView) convertView.findViewById(R.id.extra_message);
        }

        int getViewType() {
            return viewType;
        }

        /**
         * Converts a dimension resource to whole pixels through the adapter's context; once that
         * context has been collected it returns -1.
         */
        protected int convertDpToPixels(int desiredResDimenInDP) {
            Context context = contextRef.get();
            if (context != null) {
                return context.getResources().getDimensionPixelSize(desiredResDimenInDP);
            }
            return -1;
        }
    }

    class SenderViewHolder extends MessageViewHolder {

        RoundedLoadableImageView avatar;

        SenderViewHolder() {
            super(SENDER);
        }

        @Override
        void bind(View convertView) {
            super.bind(convertView);
            messageText.setBackgroundResource(R.drawable.grey);
            // Sender bubbles get the large padding on the left side.
            messageText.setPadding(large, small, small, small);

            avatar = (RoundedLoadableImageView) convertView.findViewById(R.id.sender_thumbnail);
            // Every sender row shows the same avatar, the one passed to the adapter.
            avatar.load(senderLoadable);
        }
    }

    class ReceiverViewHolder extends MessageViewHolder {
        ReceiverViewHolder() {
            super(RECEIVER);
        }

        @Override
        void bind(View convertView) {
            super.bind(convertView);
            messageText.setBackgroundResource(R.drawable.blue);
            // Receiver bubbles get the large padding on the right side, mirroring sender rows.
            messageText.setPadding(small, small, large, small);
        }
    }
}
