/*
 * Shows one row per custom field in the given list: a title and the field's text beneath it. The
 * field's string type decides whether the title appears as the large header or the smaller
 * sub-header. The list is indexed by row position, and its size is the row count.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.DetailCustomFieldModel;

import java.util.List;

public class CustomFieldsDataBinder extends RecyclerViewDataBinder<CustomFieldsDataBinder.ViewHolder>{

    private List<DetailCustomFieldModel> data;

    public CustomFieldsDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<DetailCustomFieldModel> customFields) {
        super(dataBindAdapter);
        this.data = customFields;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_intro_field, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // Introductory and additional fields use the header and hide the sub-header. Address, bio,
        // contact and web fields do the reverse. Any other type changes neither title view. The
        // type must not be null, because a switch on a null String throws NullPointerException.
        switch (data.get(position).getStringType()) {
            case "introductory":
            case "additional":
                holder.header.setText(data.get(position).getTitle());
                holder.subHeader.setVisibility(View.GONE);
                holder.header.setVisibility(View.VISIBLE);
                break;
            case "address":
            case "bio":
            case "contact":
            case "web":
                holder.subHeader.setText(data.get(position).getTitle());
                holder.subHeader.setVisibility(View.VISIBLE);
                holder.header.setVisibility(View.GONE);
                break;
        }

        // The body text is set whatever the type.
        holder.text.setText(data.get(position).getText());
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size, so changing the list changes the count
        // the adapter sees.
        return data.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder{

        TextView header, subHeader, text;

        public ViewHolder(View view) {
            super(view);

            header = (TextView) view.findViewById(R.id.view_detail_custom_field_header);
            subHeader = (TextView) view.findViewById(R.id.view_detail_custom_field_subheader);
            text = (TextView) view.findViewById(R.id.view_detail_custom_field_text);
        }
    }
}
