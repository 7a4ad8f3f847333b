/*
 * Binds a list of contact rows. Each bind shows the title and detail, hides the empty ones and
 * turns the row's type and detail into a url through urlFor. A tap hands that url to IntentBuilder
 * for an intent and starts it. A row without a url gets no click listener.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;

import java.util.List;

/**
 * The contact rows of a detail page ({@link ContactInfoRow#buildContactInfoData}): headings, and
 * values that open the matching app when tapped: an address the map, a phone number the dialer,
 * an email address the mail app, a website the browser.
 */
public class ContactInfoRowDataBinder extends RecyclerViewDataBinder<ContactInfoRowDataBinder.ViewHolder> {
    /**
     * Type codes as returned by ContactInfoRow.getType; any other value gets no url.
     */
    private static final int ADDRESS = 1;
    private static final int EMAIL = 2;
    private static final int PHONE = 3;
    private static final int WEBSITE = 4;

    private final List<ContactInfoRow> rows;

    public ContactInfoRowDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<ContactInfoRow> rows) {
        super(dataBindAdapter);
        this.rows = rows;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_contact_info_row, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        final ContactInfoRow row = rows.get(position);
        holder.title.setText(row.getTitle());
        // Visibility is set both ways on every bind, because a recycled holder keeps the state of
        // the row it showed before.
        holder.title.setVisibility(TextUtils.isEmpty(row.getTitle()) ? View.GONE : View.VISIBLE);
        holder.detail.setText(row.getDetail());
        holder.detail.setVisibility(TextUtils.isEmpty(row.getDetail()) ? View.GONE : View.VISIBLE);
        final String url = urlFor(row);
        // Passing null clears a listener that a recycled holder may still carry from a tappable
        // row.
        holder.itemView.setOnClickListener(url == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                try {
                    context.startActivity(new IntentBuilder().buildIntentFromUrl(context, url));
                } catch (NullIntentException e) {
                    CCLogger.warn(ContactInfoRowDataBinder.class.getSimpleName(), "onClick", "no app opens " + url);
                }
            }
        });
    }

    private static String urlFor(ContactInfoRow row) {
        String detail = row.getDetail();
        // A null or empty detail never yields a url, whatever the type.
        if (TextUtils.isEmpty(detail)) {
            return null;
        }
        switch (row.getType()) {
            case ADDRESS:
                // The address is URL-encoded and used as a geo query at 0,0, so the map app
                // searches for it; for example, "Hall B" gives geo:0,0?q=Hall%20B.
                return "geo:0,0?q=" + android.net.Uri.encode(detail);
            case EMAIL:
                return "mailto:" + detail;
            case PHONE:
                return "tel:" + detail;
            case WEBSITE:
                return detail.contains("://") ? detail : "http://" + detail;
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.view_detail_contact_info_title);
            detail = (TextView) view.findViewById(R.id.view_detail_contact_info_detail);
        }
    }
}
