/*
 * Binds one row per session: its name, a presenter line that is hidden when empty, a start-to-end
 * time, and a divider except after the last row. Times are formatted in the selected event's time
 * zone. Each row's tag holds the session oid, and one shared click listener reads it to open the
 * detail screen for that session in the activities table.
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
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

public class SessionRowDataBinder extends RecyclerViewDataBinder<SessionRowDataBinder.ViewHolder> {
    private List<SessionRow> list;
    private View.OnClickListener clickListener;

    public SessionRowDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<SessionRow> list) {
        super(dataBindAdapter);
        this.list = list;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_sessions, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        SessionRow session = list.get(position);
        // The click listener casts this tag to String to build the activities detail URL.
        holder.itemView.setTag(session.getOid());
        // Example: with 4 sessions, only position 3 hides its divider.
        holder.divider.setVisibility(list.size() - 1 == position ? View.GONE : View.VISIBLE);
        holder.title.setText(session.getName());

        // Visibility is set in both branches because recycled rows may carry the previous
        // session's state.
        if (!TextUtils.isEmpty(session.getPresenterList())) {
            holder.name.setText(session.getPresenterList());
            holder.name.setVisibility(View.VISIBLE);
        } else {
            holder.name.setVisibility(View.GONE);
        }

        // Uses the selected event's time zone, so the displayed times follow the event rather than
        // the row data alone.
        holder.time.setText(DateUtility.formatDisplayableStartAndEndDate(
                session.getStartDatetime(),
                session.getEndDatetime(),
                Event.getSelectedEventTimeZone(),
                true
        ));

        holder.itemView.setOnClickListener(getOnClickListener());
    }

    /**
     * Created once and shared by every row, since the target comes from the clicked view's tag.
     */
    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = NavigatorUrl.detailUrlWithTableNameAndOid("activities", (String) v.getTag());
                    IntentBuilder intentBuilder = new IntentBuilder();
                    v.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), url));
                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView name;
        TextView time;
        View divider;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.view_session_detail_subsession_row_title);
            name = (TextView) view.findViewById(R.id.view_session_detail_subsession_row_name);
            time = (TextView) view.findViewById(R.id.view_session_detail_subsession_row_time);
            divider = view.findViewById(R.id.view_session_detail_subsessions_divider);
        }
    }
}
