/*
 * Generic binder that inflates a caller-given layout and puts one string into a caller-given
 * TextView. The row exists only while the text is non-empty, and setText replaces the text and
 * notifies the binder so the row is added, updated or removed.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

public class SimpleTextDataBinder extends RecyclerViewDataBinder<SimpleTextDataBinder.ViewHolder>{
    private String text;
    private final int layoutId;
    private final int textViewId;

    public SimpleTextDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, int layoutId, int textViewId, String text) {
        super(dataBindAdapter);
        this.text = text;
        this.layoutId = layoutId;
        this.textViewId = textViewId;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(text);
    }

    public void setText(String text) {
        this.text = text;
        notifyBinderDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null or empty text gives zero rows; for example, setText("") removes the row and a later
        // non-empty setText brings it back.
        return TextUtils.isEmpty(this.text)? 0:1;
    }

    /**
     * Non-static so it can read the enclosing binder's textViewId when looking up the TextView.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(textViewId);
        }
    }
}
