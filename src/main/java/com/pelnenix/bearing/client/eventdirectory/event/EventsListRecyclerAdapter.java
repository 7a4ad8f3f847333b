/*
 * Backs the event directory's RecyclerView with a data list that mixes two kinds of entry:
 * Calendar entries become month-year section headers, and LightWeightEvent entries become event
 * rows. While hasMore is set, one load-more spinner row follows them. View types are the layout
 * resource IDs themselves, so onCreateViewHolder inflates the type it is given and picks the
 * holder from it. The "event_groups" feature flag switches event rows between the plain layout and
 * the space layout. Each event holder keeps the last bound event and downloaded flag, so its
 * clicks and swipe state match that bind.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.Space;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.util.ISwipable;
import com.loopeer.itemtouchhelperextension.Extension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EventsListRecyclerAdapter extends RecyclerView.Adapter<EventsListRecyclerAdapter.ViewHolder> {

    /**
     * Mixed list: a Calendar entry is a header for the events after it, and any other entry is
     * cast to LightWeightEvent when bound. A null list counts as empty.
     */
    private List<Object> data;
    /**
     * When true, getItemCount reports one extra position past the data, which is rendered as the
     * spinner row.
     */
    private boolean hasMore;
    /**
     * OIDs of downloaded events. A row is bound as downloaded only if this set is non-null and
     * contains its OID.
     */
    private Set<String> downloadedEventOids;
    /**
     * Read only in onCreateViewHolder, so holders created before setEventActionListener is called
     * keep the listener they were built with.
     */
    private IEventAction eventActionListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is itself a layout resource ID from getItemViewType, so it can be inflated as
        // is.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        ViewHolder viewHolder;

        switch (viewType) {
            case R.layout.events_list_header:
                viewHolder = new HeaderViewHolder(view);
                break;
            case R.layout.space_events_list_item:
                viewHolder = new SpaceItemViewHolder(view, eventActionListener);
                break;
            case R.layout.events_list_item:
                viewHolder = new ItemViewHolder(view, eventActionListener);
                break;
            // The load-more spinner layout lands here; onBindViewHolder binds nothing for it.
            default:
                viewHolder = new ViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // The best pattern for the "MMMM yyyy" skeleton orders month and year for the current
            // locale, and the Calendar at this position supplies the month shown.
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMM yyyy");
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
            Calendar calendar = (Calendar) data.get(position);
            ((HeaderViewHolder) holder).title.setText(formatter.format(calendar.getTime()));
        } else if (holder instanceof BindableView) {
            BindableView itemViewHolder = (BindableView) holder;
            LightWeightEvent item = (LightWeightEvent) data.get(position);

            // Asking for the type of position + 1 is safe at the end, because any position past
            // the data maps to the spinner type. Example: with data [Jan, A, B, Feb, C] and no
            // more pages, A keeps its divider and B loses it (Feb follows). C loses its divider
            // only with event_groups on, since position 5 equals the count of 5.
            boolean shouldShowDivider = true;
            // Determine whether to show the separator line or not
            // Do not show any separators if the view type for the next position is a header
            // With event groups enabled, do not show any if the current view is the last one
            if (getItemViewType(position + 1) == R.layout.events_list_header
                    || (ApplicationSettings.isFeatureEnabled(
                    "event_groups") && !hasMore && position + 1 == getItemCount())) {

                shouldShowDivider = false;
            }
            itemViewHolder.bindView(
                    item,
                    downloadedEventOids != null && downloadedEventOids.contains(item.getOid()),
                    shouldShowDivider
            );
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        if (data != null) {
            itemCount = data.size();
        }
        // Example: 12 entries with hasMore true give 13 positions, the last being the spinner.
        // Null data with hasMore true gives the spinner alone.
        if (hasMore) {
            ++itemCount;
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Any position outside 0..size-1, including -1 and the extra hasMore position, maps to the
        // spinner layout. removeAnEvent and onBindViewHolder rely on this when probing neighbors.
        if (data != null && position <= data.size() - 1 && position >= 0) {
            if (data.get(position) instanceof Calendar) {
                viewType = R.layout.events_list_header;
            } else {
                // The flag is read on every call, so event rows follow its current value.
                if (ApplicationSettings.isFeatureEnabled("event_groups")) {
                    viewType = R.layout.space_events_list_item;
                } else {
                    viewType = R.layout.events_list_item;
                }
            }
        } else {
            viewType = R.layout.sw_load_more_spinner;
        }

        return viewType;
    }

    public void setHasMore(boolean TF) {
        hasMore = TF;
        notifyItemRangeChanged(getItemCount(), 2);
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Stores the reference without copying it, so removeAnEvent later removes entries from the
     * caller's list.
     */
    public void swapData(List<Object> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void swapDownloadedEvent(Set<String> downloadedEvent) {
        this.downloadedEventOids = downloadedEvent;
        notifyDataSetChanged();
    }

    public void setEventActionListener(IEventAction listener) {
        this.eventActionListener = listener;
    }

    /**
     * Removes the event with the same OID. If that leaves its month header with no event rows, the
     * header goes too, and only the removed range is notified. Example: [Jan, A, Feb, B] with A
     * removed at 1: positions 0 and 2 are both headers, so A is removed, then Jan at 0, and range
     * (0, 2) is reported.
     */
    public void removeAnEvent(LightWeightEvent event) {

        int itemPosition = getItemPosition(event);

        // An event not in the list, or null data, makes this a no-op.
        if (itemPosition != -1) {
            int prevPosition = itemPosition - 1;
            int nextPosition = itemPosition + 1;
            int itemCount = 1;
            int rangeStartPosition = itemPosition;

            // Neighbor types are read before the removal shifts indices. The result is true only
            // if neither neighbor is an event row, meaning each one is a header or lies outside
            // the data.
            boolean removeHeaderAsWell = getItemViewType(prevPosition) != R.layout.events_list_item &&
                    getItemViewType(prevPosition) != R.layout.space_events_list_item &&
                    getItemViewType(nextPosition) != R.layout.events_list_item &&
                    getItemViewType(nextPosition) != R.layout.space_events_list_item;

            data.remove(itemPosition);

            if (removeHeaderAsWell) {
                // Removing at itemPosition does not move earlier entries, so prevPosition still
                // names the same entry here.
                if (prevPosition >= 0) {
                    if (getItemViewType(prevPosition) == R.layout.events_list_header) {
                        data.remove(prevPosition);
                        rangeStartPosition = prevPosition;
                        itemCount++;
                    }
                }
            }

            // The notified range is one row, or two when the header went as well, starting at the
            // first removed position.
            notifyItemRangeRemoved(rangeStartPosition, itemCount);
        }
    }

    /**
     * Matches by OID equality rather than identity, so a different instance of the same event is
     * found. Header entries are skipped and the first match wins.
     */
    private int getItemPosition(LightWeightEvent event) {
        int returnVal = -1;

        if (data != null) {
            for (int i = 0; i < data.size(); ++i) {
                Object item = data.get(i);
                if (item instanceof LightWeightEvent) {
                    LightWeightEvent testEvent = (LightWeightEvent) item;
                    if (testEvent.getOid().equals(event.getOid())) {
                        returnVal = i;
                        break;
                    }
                }
            }
        }

        return returnVal;
    }

    /**
     * Base holder for every row type, also used as is for the spinner row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Lets onBindViewHolder bind either event layout without knowing which holder class it has.
     */
    private interface BindableView {
        void bindView(LightWeightEvent data,
                      boolean isEventDownloaded,
                      boolean showSeparator);
    }

    /**
     * Plain-layout event row: one action button reads open or download depending on the downloaded
     * flag, and a delete action sits behind the swipable content view.
     */
    public class ItemViewHolder extends ViewHolder
            implements View.OnClickListener, BindableView, ISwipable, Extension {

        View contentView;
        View actionDelete;
        ImageView eventIcon;
        TextView eventName;
        TextView eventLocality;
        TextView eventTime;
        StyledMaterialButton actionButton;
        View divider;
        IEventAction eventActionListener;

        // Internal use only
        private boolean isDownloaded;
        /**
         * Set at the end of each bindView and read by onClick and isSwipable, so a reused holder
         * acts on the event it last showed.
         */
        private LightWeightEvent item;

        public ItemViewHolder(View view, IEventAction eventActionListener) {
            super(view);
            contentView = view.findViewById(R.id.content_view);
            contentView.setClickable(true);
            actionDelete = view.findViewById(R.id.action_delete);
            eventIcon = (ImageView) view.findViewById(R.id.event_icon);
            eventName = (TextView) view.findViewById(R.id.event_name);
            eventLocality = (TextView) view.findViewById(R.id.event_locality);
            eventTime = (TextView) view.findViewById(R.id.event_time);
            actionButton = (StyledMaterialButton) view.findViewById(R.id.event_action_button);
            divider = view.findViewById(R.id.divider);
            this.eventActionListener = eventActionListener;

            actionButton.setOnClickListener(this);
            actionDelete.setOnClickListener(this);
        }

        @Override
        public void bindView(LightWeightEvent item, boolean isDownloaded, boolean showSeparator) {
            Context context = itemView.getContext();
            int separatorVisibility = View.VISIBLE;

            eventName.setText(item.getName());
            eventLocality.setText(item.getLocality());
            // Both ends of the range use one locale pattern derived from the "MMM d, yyyy"
            // skeleton, joined by " - ".
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, yyyy");
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
            eventTime.setText(
                    formatter.format(item.getStartDate().getTime())
                            + " - "
                            + formatter.format(item.getEndDate().getTime()));

            // The double-brace initializer builds an anonymous Options subclass with fitCenter
            // set.
            ImageLoader.loadImage(eventIcon, item.getIconUrl(), new ImageLoader.Options() {{
                fitCenter = true;
            }});

            // Downloaded events get grey styling and an open label, others get the app's button
            // colors and a download label. Preview events use their own string in each case.
            if (isDownloaded) {
                actionButton.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
                actionButton.setStyledBackgroundColor(R.color.cc_light_grey);
                if (item.getIsPreview()) {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_preview_event_open));
                } else {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_event_open));
                }
            } else {
                actionButton.setTextColor(
                        context.getResources().getColor(R.color.app_button_text_color));
                actionButton.setStyledBackgroundColor(R.color.app_button_color);
                if (item.getIsPreview()) {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_preview_event_download));
                } else {
                    actionButton.setText(context.getText(com.pelnenix.bearing.R.string.directory_event_download));
                }
            }

            if (showSeparator) {
                separatorVisibility = View.VISIBLE;
            } else {
                separatorVisibility = View.GONE;
            }
            divider.setVisibility(separatorVisibility);

            this.isDownloaded = isDownloaded;
            this.item = item;
        }

        @Override
        public void onClick(View v) {

            if (eventActionListener != null) {
                switch (v.getId()) {
                    case R.id.action_delete:
                        // Delete acts only on downloaded events, matching isSwipable, which is
                        // also true only for them.
                        if (isDownloaded) {
                            eventActionListener.deleteEvent(item);
                        }
                        break;
                    case R.id.event_action_button:
                        eventActionListener.openEvent(item, isDownloaded);
                        break;
                }
            }

        }

        @Override
        public boolean isSwipable() {
            // Swiping toward the delete action is allowed only for downloaded events.
            return isDownloaded;
        }

        @Override
        public View getContentView() {
            return contentView;
        }

        @Override
        public float getActionWidth() {
            // Reported to the swipe extension as the width of the revealed action area.
            return actionDelete.getWidth();
        }
    }

    /**
     * Event-groups event row: tapping the whole content view opens the event. Separate download
     * and open views are toggled by visibility instead of relabeling one button.
     */
    public class SpaceItemViewHolder extends ViewHolder
            implements View.OnClickListener, BindableView, ISwipable, Extension {

        View contentView;
        View actionDelete;
        ImageView eventIcon;
        TextView eventName;
        TextView eventLocality;
        TextView eventTime;
        View divider;
        TextView spaceName;
        StyledImageView downloadButton;
        TextView openButton;
        IEventAction eventActionListener;

        // Internal use only
        private boolean isDownloaded;
        private LightWeightEvent item;

        public SpaceItemViewHolder(View view, IEventAction eventActionListener) {
            super(view);
            contentView = view.findViewById(R.id.content_view);
            contentView.setClickable(true);
            actionDelete = view.findViewById(R.id.action_delete);
            eventIcon = (ImageView) view.findViewById(R.id.event_icon);
            eventName = (TextView) view.findViewById(R.id.event_name);
            eventLocality = (TextView) view.findViewById(R.id.event_locality);
            eventTime = (TextView) view.findViewById(R.id.event_time);
            divider = view.findViewById(R.id.divider);
            spaceName = (TextView) view.findViewById(R.id.space_name);
            downloadButton = (StyledImageView) view.findViewById(R.id.event_action_download);
            openButton = (TextView) view.findViewById(R.id.event_action_open);
            this.eventActionListener = eventActionListener;

            actionDelete.setOnClickListener(this);
            contentView.setOnClickListener(this);
        }

        @Override
        public void bindView(LightWeightEvent item, boolean isDownloaded, boolean showSeparator) {
            Context context = itemView.getContext();
            eventLocality.setText(item.getLocality());
            eventTime.setText(
                    DateUtility.formatDateRange(
                            context,
                            item.getStartDate().getTimeInMillis(),
                            item.getEndDate().getTimeInMillis(),
                            null
                    )
            );
            // Preview events show the prefix string, a space, then the name, with only the prefix
            // in bold. For example, a 7-character prefix is bolded over indices 0 to 6, leaving
            // the space and the name plain.
            if (item.getIsPreview()) {
                String preview =
                        context.getString(com.pelnenix.bearing.R.string.spaces_event_name_preview_prefix);
                String previewEventName =
                        preview + " " + item.getName();
                SpannableString spannedEventName =
                        new SpannableString(previewEventName);
                spannedEventName.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        0,
                        preview.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                eventName.setText(spannedEventName);
            } else {
                eventName.setText(item.getName());
            }
            // The space is built from string resources, not from the event, so every row shows the
            // same space name.
            Space space = new Space(context.getString(com.pelnenix.bearing.R.string.temp_event_orgnization_name),
                    context.getString(com.pelnenix.bearing.R.string.temp_event_orgnization_description));
            spaceName.setText(space.getName());

            ImageLoader.loadImage(eventIcon, item.getIconUrl(), new ImageLoader.Options() {{
                fitCenter = true;
            }});

            // Exactly one of the download and open views is visible. In a custom app the visible
            // one takes the app button color.
            if (isDownloaded) {
                downloadButton.setVisibility(View.GONE);
                openButton.setVisibility(View.VISIBLE);
                if (ApplicationDelegate.isCustomApp()) {
                    openButton.setTextColor(
                            context.getResources().getColor(R.color.app_button_color));
                }
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.GONE);
                if (ApplicationDelegate.isCustomApp()) {
                    downloadButton.setTint(R.color.app_button_color);
                    downloadButton.refreshThemeValues();
                }
            }

            if (showSeparator) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }

            this.isDownloaded = isDownloaded;
            this.item = item;
        }

        @Override
        public void onClick(View v) {

            if (eventActionListener != null) {
                switch (v.getId()) {
                    case R.id.action_delete:
                        if (isDownloaded) {
                            eventActionListener.deleteEvent(item);
                        }
                        break;
                    // This layout registers the content view instead of an action button, so a tap
                    // anywhere on the row opens the event.
                    case R.id.content_view:
                        eventActionListener.openEvent(item, isDownloaded);
                        break;
                }
            }

        }

        @Override
        public boolean isSwipable() {
            return isDownloaded;
        }

        @Override
        public View getContentView() {
            return contentView;
        }

        @Override
        public float getActionWidth() {
            return actionDelete.getWidth();
        }
    }

    /**
     * Holds the title that onBindViewHolder fills from a Calendar entry.
     */
    public static class HeaderViewHolder extends ViewHolder {

        TextView title;

        public HeaderViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.list_header_title);
        }

    }
}
