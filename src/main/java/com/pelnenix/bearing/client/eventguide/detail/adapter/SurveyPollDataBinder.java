/*
 * Renders one row per survey in the list, showing its name, an optional caption, an icon picked by
 * survey type, and a divider that is hidden under the last row. Each row keeps its Survey as the
 * view tag. A single shared click listener reads that tag and passes it, with the SyncObject from
 * the constructor and the view's context, to a SurveyHelper that launches it. The list is held by
 * reference, so the item count and positions follow its current contents.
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
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.pollingsdk.client.SurveyHelper;

import java.util.List;

public class SurveyPollDataBinder extends RecyclerViewDataBinder<SurveyPollDataBinder.ViewHolder> {
    private List<Survey> surveyList;
    private SyncObject dataModel;
    private View.OnClickListener clickListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        TextView caption;
        ImageView icon;
        View divider;

        public ViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.view_session_detail_survey_name);
            caption = (TextView) view.findViewById(R.id.view_session_detail_survey_caption);
            icon = (ImageView) view.findViewById(R.id.survey_icon);
            divider = view.findViewById(R.id.view_session_detail_surveypoll_divider);
        }
    }

    public SurveyPollDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Survey> surveyList, SyncObject dataModel) {
        super(dataBindAdapter);

        this.dataModel = dataModel;
        this.surveyList = surveyList;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_session_detail_row_surveypoll, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // position indexes the list directly, so it must lie in 0..size-1, which getItemCount
        // guarantees.
        Survey itemData = surveyList.get(position);
        // The click listener reads this tag back as the Survey to launch.
        holder.itemView.setTag(itemData);

        // The divider only separates rows; with 3 surveys, positions 0 and 1 show it and position
        // 2 (size - 1) hides it.
        holder.divider.setVisibility((surveyList.size() -1 == position) ? View.GONE : View.VISIBLE);
        holder.text.setText(itemData.getName());
        // The type is compared as a string with the POLLING enum's name; every other type value
        // gets the survey icon.
        if (itemData.getSurveyType().equals(Survey.SurveyType.POLLING.toString())) {
            holder.icon.setImageResource(R.drawable.icon_polls);
        } else {
            holder.icon.setImageResource(R.drawable.icon_surveys);
        }
        // Visibility is set on both branches so a recycled row that had a caption hides it when
        // the new survey has none.
        if (TextUtils.isEmpty(itemData.getSurveyCaption())) {
            holder.caption.setVisibility(View.GONE);
        } else {
            holder.caption.setText(itemData.getSurveyCaption());
            holder.caption.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast relies on bindViewHolder having tagged the row with a Survey.
                    SurveyHelper surveyHelper = new SurveyHelper((Survey) v.getTag(), dataModel, v.getContext());
                    surveyHelper.launchSurvey();
                }
            };
        }
        return clickListener;
    }

    @Override
    public int getItemCount() {
        return surveyList.size();
    }

}
