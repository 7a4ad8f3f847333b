/*
 * Lists an event's sponsors in a RecyclerView, grouped under sponsorship-level headers, and uses
 * an inner CursorAdapter only to count, inflate and bind sponsor rows. The constructor scans the
 * cursor once to place a header before the first row of each new level name. The item count is
 * rows plus headers, and binding maps an adapter position back to a cursor row by subtracting the
 * headers before it. Headers are only right when rows of one level are adjacent in the cursor,
 * because a level seen again later gets no second header. Tapping a row opens that organization's
 * detail screen.
 */
package com.pelnenix.bearing.client.eventguide.sponsors;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.sponsors.model.Sponsor;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Displays data for the sponsors for an event.
 */
public class SponsorsAdapter extends RecyclerView.Adapter<SponsorsAdapter.ViewHolder> {

    /**
     * Wraps the same cursor that the header scan walked.
     */
    private SponsorsCursorAdapter cursorAdapter;
    /**
     * Number of distinct level names; a null level counts once.
     */
    private int headerCount;
    // adapter position of each header mapped to its sponsorship level name
    private Map<Integer, String> headerPositions = new LinkedHashMap<>();

    /**
     * The scan runs before the CursorAdapter is built and leaves the cursor on its first row.
     */
    public SponsorsAdapter(Context context, Cursor cursor) {
        initHeaderCount(cursor);
        cursorAdapter = new SponsorsCursorAdapter(context, cursor);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 30 marks a header and 31 a sponsor row; any position recorded in headerPositions is
        // a header.
        return headerPositions.containsKey(position) ? 30 : 31;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any other type, but getItemViewType only returns 30 or 31.
        ViewHolder vh = null;
        switch (viewType) {
            case 30:
                vh = new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_nue, parent, false));
                break;
            case 31:
                // Rows are inflated through the CursorAdapter so the row layout sits beside its
                // binding code.
                vh = new ItemViewHolder(cursorAdapter.newView(parent.getContext(), cursorAdapter.getCursor(), parent));
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(SponsorsAdapter.ViewHolder holder, int position) {
        if (holder instanceof SponsorsAdapter.HeaderViewHolder) {
            updateHeader(position, (HeaderViewHolder) holder);
        } else if (holder instanceof SponsorsAdapter.ItemViewHolder) {
            // Example: Gold on rows 0–1 and Silver on row 2 give headers at 0 and 3, so position 4
            // has two headers before it and binds cursor row 2.
            int numberOfHeadersBeforePosition = getPreviousHeadersCount(position);
            int dataPosition = position - numberOfHeadersBeforePosition;
            cursorAdapter.getCursor().moveToPosition(dataPosition);
            // Calls the holder overload directly, skipping the tag lookup in bindView(View,
            // Context, Cursor).
            cursorAdapter.bindView((ItemViewHolder) holder, cursorAdapter.getCursor());
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just adapter positions, so they shift whenever headers or rows change.
        return position;

    }

    @Override
    public int getItemCount() {
        return cursorAdapter.getCount() + headerCount;
    }

    private void initHeaderCount(Cursor data) {
        Set<String> levelNameBucket = new HashSet<String>();
        // Walks from the cursor's current position, so the caller must pass a cursor still before
        // its first row, or leading rows are skipped.
        while (data.moveToNext()) {
            final String levelName = data.getString(data.getColumnIndex("sponsorship_level"));
            if (levelNameBucket.add(levelName)) {
                // The new level is already in the set, so size()-1 counts the headers placed
                // before it. Example: Gold first on row 0 gives 0+1-1=0; Silver first on row 2
                // gives 2+2-1=3.
                headerPositions.put(data.getPosition()+levelNameBucket.size()-1, levelName);
            }
        }
        headerCount = levelNameBucket.size();
        // Rewinds for binding; on an empty cursor this simply returns false.
        data.moveToFirst();
    }

    private void updateHeader(int position, HeaderViewHolder holder) {
        String currentHeader = headerPositions.get(position);
        // A null level name is stored as a null value, so rows with no level fall under the
        // default header text.
        if (currentHeader == null) {
            currentHeader = holder.view.getContext().getString(com.pelnenix.bearing.R.string.sponsors_default_header);
        }
        holder.title.setText(currentHeader);
    }

    private int getPreviousHeadersCount(final int position) {
        int numberOfHeadersBeforePosition = 0;
        // Counts headers strictly before the position; this runs on every row bind.
        for (Integer headerPosition : headerPositions.keySet()) {
            if (headerPosition < position) {
                numberOfHeadersBeforePosition++;
            }
        }
        return numberOfHeadersBeforePosition;

    }

    void onClick(String organizationOid, Context context) {
        String orgUrl = NavigatorUrl.detailUrlWithTableNameAndOid("organizations", organizationOid);
        IntentBuilder builder = new IntentBuilder();

        // No activity is started when no context is given.
        if (null != context) {
            context.startActivity(builder.buildBaseActivityIntentFromNxUrl(context, orgUrl));
        }
    }

    /**
     * Keeps the root view so rows can take a click listener and headers can reach a context.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    public static class HeaderViewHolder extends SponsorsAdapter.ViewHolder {

        TextView title;

        public HeaderViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.list_header_title);
        }
    }

    public static class ItemViewHolder extends SponsorsAdapter.ViewHolder {

        View emptyImagePlaceholder;
        ImageView mainImage;
        TextView organizationName;
        TextView locationName;

        public ItemViewHolder(View view) {
            super(view);
            emptyImagePlaceholder = view.findViewById(R.id.empty_image_placeholder);
            mainImage = (ImageView) view.findViewById(R.id.main_image);
            organizationName = (TextView) view.findViewById(R.id.organization_name);
            locationName = (TextView) view.findViewById(R.id.location_name);
        }
    }

    /**
     * Non-static so row clicks can call the outer onClick; autoRequery is off, so the cursor is
     * not requeried on content changes.
     */
    private class SponsorsCursorAdapter extends CursorAdapter {

        public SponsorsCursorAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public Object getItem(int position) {
            //delegate to cursor
            Sponsor attendee = null;
            if (getCursor() != null) {
                // Moves the shared cursor, which changes the row that onBindViewHolder reads next.
                getCursor().moveToPosition(position);
                attendee = new Sponsor(getCursor());
            }
            return attendee;
        }

        @Override
        public int getCount() {
            //delegate to cursor
            if (getCursor() != null) {
                return getCursor().getCount();
            }
            return 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.view_sponsor_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // viewholder pattern.
            ItemViewHolder holder;
            // Reached only through CursorAdapter's own getView; the tag caches the holder so views
            // are looked up once per row view.
            if (view.getTag() == null) {
                holder = new SponsorsAdapter.ItemViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (SponsorsAdapter.ItemViewHolder) view.getTag();
            }
            bindView(holder, cursor);
        }

        public void bindView(SponsorsAdapter.ItemViewHolder vh, Cursor cursor) {
            final Sponsor attendee = new Sponsor(cursor);
            // The oid is read now because Sponsor reads through the shared cursor, which will
            // point at another row by the time the click happens.
            final String oid = attendee.getOid();
            vh.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SponsorsAdapter.this.onClick(oid, v.getContext());
                }
            });
            bindMainImage(attendee, vh);
            bindOrganizationName(attendee, vh);
            bindLocationName(attendee, vh);
        }

        private void bindMainImage(Sponsor sponsor, SponsorsAdapter.ItemViewHolder vh) {
            // Both visibilities are set on every bind because recycled holders keep the previous
            // row's state; a null URL also counts as empty.
            if (TextUtils.isEmpty(sponsor.getAssetUrl())) {
                vh.emptyImagePlaceholder.setVisibility(View.VISIBLE);
                vh.mainImage.setVisibility(View.GONE);
            } else {
                vh.emptyImagePlaceholder.setVisibility(View.GONE);
                vh.mainImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(vh.mainImage, sponsor.getAssetUrl());
            }
        }

        private void bindOrganizationName(Sponsor sponsor, SponsorsAdapter.ItemViewHolder vh) {
            vh.organizationName.setText(sponsor.getOrganizationName());
        }

        private void bindLocationName(Sponsor sponsor, SponsorsAdapter.ItemViewHolder vh) {
            // The provider returns an empty string, not null, when a sponsor has no location, so
            // this hides the field.
            if (TextUtils.isEmpty(sponsor.getLocationName())) {
                vh.locationName.setVisibility(View.GONE);
            } else {
                vh.locationName.setVisibility(View.VISIBLE);
                vh.locationName.setText(sponsor.getLocationName());
            }
        }
    }

}
