package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class LiveQADataBinder extends RecyclerViewDataBinder<LiveQADataBinder.ViewHolder>{

    private String sessionOid;
    private SessionLiveQAState liveQaState;
    private View.OnClickListener clickListener;
    /**
     * Cached row count: 0 when the state is null or disabled, 2 for a moderator and 1 otherwise.
     * updateItemCount keeps it in step with liveQaState.
     */
    private int itemCount;

    public LiveQADataBinder(RecyclerViewDataBindAdapter dataBindAdapter, String sessionOid, SessionLiveQAState liveQaState){
        super(dataBindAdapter);
        this.sessionOid = sessionOid;
        this.liveQaState = liveQaState;
        // Computed here so getItemCount returns the right value before the first bind.
        updateItemCount();
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_liveqa, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {

        // With a null state the item count is 0, so this guard only matters if a bind happens
        // anyway.
        if(liveQaState != null) {

            // The position stored in the tag is what the shared listener switches on to pick the
            // action.
            holder.itemView.setTag(position);
            Context context = holder.itemView.getContext();
            // Re-enabled first because a recycled row 0 may have been disabled by an earlier
            // inactive bind.
            holder.itemView.setEnabled(true);

            switch (position) {
                case 0:
                    // For an inactive session the row shows the guideline text with a lock and is
                    // disabled. The listener is still attached below, but a disabled view does not
                    // deliver clicks.
                    if(liveQaState.isActive()) {
                        holder.text.setText(context.getString(com.pelnenix.bearing.R.string.session_detail_live_q_a_submit_question));
                        holder.lockIcon.setVisibility(View.GONE);
                    }else{
                        holder.text.setText(context.getString(com.pelnenix.bearing.R.string.session_detail_live_q_a_submission_guideline));
                        holder.lockIcon.setVisibility(View.VISIBLE);
                        holder.itemView.setEnabled(false);
                    }
                    break;
                case 1:
                    holder.text.setText(context.getString(com.pelnenix.bearing.R.string.session_detail_live_q_a_moderator_access));
                    holder.lockIcon.setVisibility(View.GONE);
                    break;
            }

            // The divider is hidden on the last row. A moderator has 2 rows, so position 1 hides
            // it. A non-moderator has 1 row, so position 0 hides it.
            holder.divider.setVisibility(itemCount - 1 == position ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(getOnClickListener());
        }
    }

    private View.OnClickListener getOnClickListener(){
        if(clickListener == null){
            clickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // The row's context is cast to Activity, and for row 0 further to
                    // DetailActivity, so these rows must be hosted in a DetailActivity.
                    Activity activity = (Activity) v.getContext();
                    CompassUriBuilder uriBuilder = new CompassUriBuilder();
                    IntentBuilder intentBuilder = new IntentBuilder();

                    switch((Integer) v.getTag()){
                        case 0: {
                            DetailActivity detailActivity = (DetailActivity) activity;
                            // The intent is started through the fragment found by this tag so the
                            // result comes back to that fragment. If no fragment has the tag,
                            // nothing is launched.
                            Fragment fragment = detailActivity.getSupportFragmentManager().findFragmentByTag("detail_fragment_tag");
                            if(fragment != null) {
                                uriBuilder.encodedPath("nx://questionSubmission");
                                uriBuilder.appendQueryParameter("session_oid", sessionOid);
                                // The moderator flag and the post URL are read from liveQaState at
                                // click time, so a state passed to updateLiveQaState is used
                                // without rebinding the listener.
                                uriBuilder.appendQueryParameter("isModerator", Boolean.toString(liveQaState.isModerator()));
                                uriBuilder.appendQueryParameter("post_question_url", liveQaState.getPostQuestionUrl());
                                String uriStr = uriBuilder.toString();
                                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(activity, uriStr);
                                // Request code 555 identifies this result when it reaches the
                                // fragment's onActivityResult.
                                fragment.startActivityForResult(intent, 555);
                            }
                        }
                            break;
                        case 1: {
                            // Moderation needs only the session oid and is started straight from
                            // the activity, with no result expected.
                            uriBuilder.encodedPath("nx://questionsModeration");
                            uriBuilder.appendQueryParameter("session_oid", sessionOid);
                            String uriStr = uriBuilder.toString();
                            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(activity, uriStr);
                            activity.startActivity(intent);
                        }
                            break;
                    }
                }
            };
        }


        return clickListener;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Replaces the state and recomputes the count before notifying, so the adapter reads the new
     * row count when it rebinds. Passing null or a disabled state reduces the section to zero
     * rows.
     */
    public void updateLiveQaState(SessionLiveQAState updatedLiveQaState){
        this.liveQaState = updatedLiveQaState;
        updateItemCount();
        notifyBinderDataSetChanged();
    }

    private void updateItemCount(){
        // For example, an enabled state for a non-moderator gives one row, the submission row, and
        // the moderation row is not bound at all.
        if(liveQaState == null || !liveQaState.isEnabled()){
            itemCount = 0;
        }else{
            itemCount = liveQaState.isModerator() ? 2 : 1;
        }
    }


    static class ViewHolder extends RecyclerView.ViewHolder{

        TextView text;
        ImageView lockIcon;
        View divider;

        public ViewHolder(View view) {
            super(view);

            text = (TextView) view.findViewById(R.id.view_session_detail_liveqa_row_text);
            lockIcon = (ImageView) view.findViewById(R.id.liveqa_lock_icon);
            divider = view.findViewById(R.id.view_session_detail_liveqa_divider);
        }

    }
}
