/*
 * Shows a single block of expandable descriptive text as a one-row section. The ExpandableText
 * given to the constructor is handed to the ExpandableTextView on every bind. That view's inner
 * text view gets a SafeLinkMovementMethod once, when the holder is created.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.view.ExpandableTextView;

public class DescriptiveTextDataBinder extends RecyclerViewDataBinder<DescriptiveTextDataBinder.ViewHolder>{

    private ExpandableText descriptionData;

    public DescriptiveTextDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, ExpandableText descriptionData){
        super(dataBindAdapter);
        this.descriptionData = descriptionData;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_detail_description_expandable, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // The position is ignored because this section only ever has one row.
        holder.text.setExpandableData(descriptionData);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{

        ExpandableTextView text;

        public ViewHolder(View view) {
            super(view);

            text = (ExpandableTextView) view.findViewById(R.id.session_detail_description_expandable);
            // The movement method is set here rather than in bindViewHolder because it stays on
            // the text view across rebinds, so once per holder is enough.
            text.getTextView().setMovementMethod(new SafeLinkMovementMethod());
        }
    }
}
