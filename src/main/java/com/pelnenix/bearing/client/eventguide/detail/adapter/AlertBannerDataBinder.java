/*
 * Binds a single banner row into a shared RecyclerView adapter. The row count is its only state:
 * one until the dismiss button is pressed, then zero, and notifyBinderDataSetChanged is called so
 * the adapter can drop the row. Taps and dismissals go to the AlertBannerCallback, which decides
 * what they mean.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * A call-to-action banner row of a detail page; a tap goes to the callback, and the dismiss button
 * tells it and removes the row.
 */
public class AlertBannerDataBinder extends RecyclerViewDataBinder<AlertBannerDataBinder.ViewHolder> {
    private final String text;
    private final AlertBannerCallback callback;
    /**
     * Set but never cleared, so a dismissed binder shows nothing for the rest of its life; showing
     * the banner again needs a new binder.
     */
    private boolean dismissed;

    public AlertBannerDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, String text, AlertBannerCallback callback) {
        super(dataBindAdapter);
        this.text = text;
        this.callback = callback;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_alert_banner, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(text);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onBannerClick();
            }
        });
        holder.dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is told first. The count is already zero before the change notice
                // goes out, so the adapter reads zero when it asks again.
                callback.onDismiss();
                dismissed = true;
                notifyBinderDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dismissed ? 0 : 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final View dismiss;

        ViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.view_detail_alert_banner_text);
            dismiss = view.findViewById(R.id.view_detail_alert_banner_dismiss);
        }
    }
}
