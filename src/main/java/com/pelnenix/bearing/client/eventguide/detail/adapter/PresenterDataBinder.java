/*
 * Binds one row per presenter: an avatar image or initials, the display name, title and company,
 * the role with a default string, and a divider between rows. Each row's tag holds the presenter's
 * person oid. One lazily created click listener reads that tag and opens the detail screen for
 * that person in the people table. Item count and positions come straight from the list given to
 * the constructor.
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
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

import java.util.List;

public class PresenterDataBinder extends RecyclerViewDataBinder<PresenterDataBinder.ViewHolder>{
    /**
     * Kept by reference; getItemCount and bindViewHolder read it on every call, so the list must
     * not change without the adapter being notified.
     */
    private List<Presenter> list;
    private View.OnClickListener clickListener;

    public PresenterDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Presenter> list) {
        super(dataBindAdapter);
        this.list = list;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_presenters, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        Presenter presenter = list.get(position);
        // The click listener casts this tag to String to build the people detail URL.
        holder.itemView.setTag(presenter.getPersonOid());

        // The divider is hidden only on the last row: with 3 presenters, rows 0 and 1 show it and
        // row 2 hides it.
        holder.divider.setVisibility(list.size() - 1 == position ? View.GONE : View.VISIBLE);

        String avatarUrl = presenter.getAvatarUrl();

        // With an avatar URL, the initials are hidden and the spinner and image are shown while
        // the image loads; without one, only the initials are shown. Every view's visibility is
        // set in both branches because holders are recycled.
        if (!TextUtils.isEmpty(avatarUrl)) {
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);

            ImageLoader.loadImage(new TintableTarget(holder.avatarLayout.getImageView(), false, R.color.cc_super_light_grey), avatarUrl, new ImageLoader.Options() {
                {
                    crossFade = true;
                }
            });
        } else {
            holder.avatarLayout.getInitialsTextView().setText(presenter.getInitials());
            holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(presenter.getDisplayName())) {
            holder.name.setText(presenter.getDisplayName());
        }

        String titleAndCompany = presenter.getTitleAndCompany();
        // Visibility is set in both branches so a recycled row does not keep a hidden or visible
        // title from a previous presenter.
        if (TextUtils.isEmpty(titleAndCompany)) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setText(titleAndCompany);
            holder.title.setVisibility(View.VISIBLE);
        }

        // An empty role falls back to a default role string from the com.pelnenix.bearing
        // resources.
        if (!TextUtils.isEmpty(presenter.getRole())) {
            holder.type.setText(presenter.getRole());
        } else {
            holder.type.setText(holder.type.getContext().getString(com.pelnenix.bearing.R.string.session_detail_presenter_role_default));
        }

        holder.itemView.setOnClickListener(getOnClickListener());
    }

    /**
     * A single listener is shared by all rows, since each click reads the person oid from the
     * clicked view's tag.
     */
    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = NavigatorUrl.detailUrlWithTableNameAndOid("people", (String) v.getTag());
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
        PersonAvatarPendingImageLayout avatarLayout;
        TextView name;
        TextView title;
        TextView type;
        View divider;

        public ViewHolder(View view) {
            super(view);
            avatarLayout = (PersonAvatarPendingImageLayout) view.findViewById(R.id.view_session_detail_presenter_avatar_container);
            name = (TextView) view.findViewById(R.id.view_session_detail_presenter_name);
            title = (TextView) view.findViewById(R.id.view_session_detail_presenter_title);
            type = (TextView) view.findViewById(R.id.view_session_detail_presenter_type);
            divider = view.findViewById(R.id.view_session_detail_presenter_divider);
        }
    }
}
