/*
 * Shows one section with a localized title and a flow layout holding one button per Tag.
 * newViewHolder sets the title once for each holder, looking it up by name through
 * LocalizationResIdHelper. bindViewHolder clears the flow layout and inflates one button per tag,
 * storing the Tag as that button's view tag. On tap the shared listener formats tagBaseUrl with
 * the tag's oid, opens the result through IntentBuilder, and logs a tag-tapped event with the tag
 * name, the entity table name and the oid.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.FlowLayout;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.StyledMaterialButton;

import java.util.List;

public class TagDataBinder extends RecyclerViewDataBinder<TagDataBinder.ViewHolder> {
    /**
     * Initialized with the instance and shared by every tag button; it reads entityTableName and
     * getTagUrl from this binder.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tagObject = v.getTag();
            if (tagObject instanceof Tag) {
                Tag tag = (Tag) tagObject;
                String url = getTagUrl(tag);
                // An empty formatted URL skips both navigation and logging.
                if (!TextUtils.isEmpty(url)) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), url);
                    v.getContext().startActivity(intent);
                    // Logged only after startActivity has been called for the tag.
                    AnalyticsEngine.logEventTagTappedAction(TrackedParameterContext.ACTION_CONTEXT_DETAIL, tag.getName(), entityTableName, tag.getOid());
                }
            }
        }
    };
    private List<Tag> tagListData;
    private String tagBaseUrl;
    private final String entityTableName;
    private final LocalizationResIdHelper resIdHelper;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView sectionTitle;
        FlowLayout flowLayout;

        public ViewHolder(View view) {
            super(view);
            sectionTitle = (TextView) view.findViewById(R.id.view_detail_tags_section_title);
            flowLayout = (FlowLayout) view.findViewById(R.id.view_session_detail_flowlayout);
        }
    }

    public TagDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Tag> tagData, String tagBaseUrl, String entityTableName, LocalizationResIdHelper resIdHelper) {
        super(dataBindAdapter);
        tagListData = tagData;
        this.tagBaseUrl = tagBaseUrl;

        this.entityTableName = entityTableName;
        this.resIdHelper = resIdHelper;
    }

    @Override
    public TagDataBinder.ViewHolder newViewHolder(ViewGroup parent) {
        View mainLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_section_tags, parent, false);
        ViewHolder holder = new ViewHolder(mainLayout);
        Resources resources = holder.itemView.getResources();
        // The title does not depend on the bound data, so it is set once here rather than on every
        // bind; the string id is whatever resIdHelper resolves for the name "detail_tags_title".
        holder.sectionTitle.setText(resources.getText(resIdHelper.getStringResId(resources, "detail_tags_title")));
        return holder;
    }

    @Override
    public void bindViewHolder(TagDataBinder.ViewHolder holder, int position) {
        populateTags(holder, tagListData);
    }

    @Override
    public int getItemCount() {
        // Always one section; with an empty tag list populateTags returns early and leaves the
        // flow layout untouched.
        return 1;
    }

    private void populateTags(ViewHolder viewHolder, List<Tag> availableTags) {
        if (viewHolder.itemView == null || availableTags.size() <= 0)
            return;

        // Existing buttons are cleared first so that rebinding the same holder does not add a
        // second set of buttons.
        if (viewHolder.flowLayout.getChildCount() > 0) {
            viewHolder.flowLayout.removeAllViews();
        }

        for (Tag tag : availableTags) {
            // Inflated with the flow layout as parent so its layout params apply, but not
            // attached; addView below attaches it.
            StyledMaterialButton tagButton = (StyledMaterialButton) LayoutInflater.from(viewHolder.flowLayout.getContext()).inflate(R.layout.view_session_detail_item_tag, viewHolder.flowLayout, false);
            tagButton.setText(tag.getName());
            tagButton.setOnClickListener(tagClickListener);
            tagButton.setTag(tag);
            viewHolder.flowLayout.addView(tagButton);
        }
    }

    private String getTagUrl(Tag tag){
        // tagBaseUrl is used as a format pattern with the oid as its argument; for example, the
        // pattern "tags/%s" with oid "42" gives "tags/42". A pattern with no specifier returns
        // unchanged, since String.format ignores extra arguments.
        return String.format(tagBaseUrl,tag.getOid());

    }
}
