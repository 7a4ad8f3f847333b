/*
 * Shows one page record as a single row with an optional header image, a title and a linkified
 * description. The title is shown only together with an image, and the description text is
 * formatted by NXLinkify. The holder installs SafeLinkMovementMethod once, so links in the
 * description react to taps.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

public class PageMainSectionDataBinder extends RecyclerViewDataBinder<PageMainSectionDataBinder.ViewHolder> {


    /**
     * Set only in the constructor. When it is null, bindViewHolder changes nothing.
     */
    private PageDetailMainSection data;

    public PageMainSectionDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, PageDetailMainSection data) {
        super(dataBindAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_page_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data != null){
            // The title depends on the image. With no image URL, the title is hidden even if a
            // name exists. With an image but an empty name, the title's visibility is left as it
            // was.
            if(!TextUtils.isEmpty(data.getImageUrl())) {
                holder.mainImage.setVisibility(View.VISIBLE);
                // Same loading path as the other detail binders: a medium-grey tintable target
                // with a cross-fade.
                ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey), data.getImageUrl(),
                        new ImageLoader.Options(){{crossFade = true;}});
                if(!TextUtils.isEmpty(data.getName())) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(data.getName());
                }
            } else {
                holder.mainImage.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(data.getDescription())) {
                holder.description.setVisibility(View.VISIBLE);
                // NXLinkify fills the description view from the raw text, using the view's own
                // context.
                NXLinkify.setDescription(data.getDescription(),holder.description, holder.description.getContext());
            }else {
                holder.description.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {
        // The section always has exactly one row.
        return 1;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        TextView title, description;

        public ViewHolder(View itemView) {
            super(itemView);

            mainImage = (PendingImageLayout) itemView.findViewById(R.id.view_page_detail_main_image);
            title = (TextView) itemView.findViewById(R.id.view_page_detail_name);
            description = (TextView) itemView.findViewById(R.id.view_page_detail_description);
            // A TextView's links respond to taps only when a movement method is set, so it is
            // installed once here rather than on every bind.
            description.setMovementMethod(new SafeLinkMovementMethod());
        }
    }
}
