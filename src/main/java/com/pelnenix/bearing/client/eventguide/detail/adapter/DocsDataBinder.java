/*
 * Lists attachment assets, one row per asset, each showing its caption. Tapping a row logs an
 * analytics event and opens the asset as a PDF. Each row carries its asset in its view tag. All
 * rows share one click listener, created on first use, which reads the asset back from the tag, so
 * the listener keeps no state of its own.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.List;

public class DocsDataBinder extends RecyclerViewDataBinder<DocsDataBinder.ViewHolder>{

    private List<Asset> docsList;
    /**
     * Created on first use by getOnClickListener and then reused for every row.
     */
    private View.OnClickListener clickListener;

    public DocsDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Asset> data){
        super(dataBindAdapter);
        docsList = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_docs, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        final Asset asset = docsList.get(position);

        // Only the last row hides its divider. For example, with 3 assets, position 2 gives 3 - 1
        // == 2 and the divider is GONE, while positions 0 and 1 show it.
        holder.divider.setVisibility(docsList.size() - 1 == position ? View.GONE : View.VISIBLE);

        // Assets without a path or oid are not bound; a recycled holder has its caption, tag
        // and listener cleared so nothing from the asset it showed before remains.
        if(!TextUtils.isEmpty(asset.getAssetPath()) && !TextUtils.isEmpty(asset.getOid())) {
            holder.title.setText(asset.getCaption());
            holder.itemView.setTag(asset);
            holder.itemView.setOnClickListener(getOnClickListener());
        } else {
            holder.title.setText(null);
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Builds the shared listener only once. Every bound row gets this same instance, so the view's
     * tag is the only thing that tells which asset was tapped.
     */
    private View.OnClickListener getOnClickListener(){
        if(clickListener == null){
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Asset asset = (Asset) v.getTag();

                    // A row with no asset in its tag does nothing when clicked.
                    if (asset != null) {

                        // The analytics event, keyed by the asset's table name and oid, is logged
                        // before the PDF viewer is opened.
                        AnalyticsEngine.logDetailPageAttachmentViewedMetrics(asset.getEntityTableName(), asset.getOid(), asset);

                        NavigatorUrl navigatorUrl = new NavigatorUrl();
                        navigatorUrl.openPdfAsset(asset, v.getContext());
                    }
                }
            };
        }
        return clickListener;
    }

    @Override
    public int getItemCount() {
        return docsList.size();
    }

    /**
     * icon is looked up here but never changed in bindViewHolder, so it keeps whatever the layout
     * defines.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        ImageView icon;
        View divider;

        public ViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.view_session_detail_docs_row_title);
            icon = (ImageView) view.findViewById(R.id.view_session_detail_docs_row_icon);
            divider = view.findViewById(R.id.view_session_detail_docs_divider);
        }

    }
}
