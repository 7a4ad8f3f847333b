/*
 * Extends the photo row with three states chosen on every bind. It shows a spinner while loading
 * and the thumbnail grid when photos exist and the network is available. Otherwise it shows an
 * empty state whose camera button reports button 4 to the session detail callback. setLoading and
 * setPhotos update the state and notify the binder, which triggers a rebind with the new values.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

public class SessionPhotoDataBinder extends PhotoDataBinder<SessionPhotoDataBinder.ViewHolder> {
    /**
     * When true, this flag overrides whatever photos are present.
     */
    private boolean isLoading;

    public SessionPhotoDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, DetailPhotosModel photos, String entityTableName, String entityOid, Context context) {
        super(dataBindAdapter, photos, entityTableName, entityOid, context);
    }

    @Override
    public SessionPhotoDataBinder.ViewHolder newViewHolder(ViewGroup parent) {
        View mainLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_photos, parent, false);
        return new SessionPhotoDataBinder.ViewHolder(mainLayout);
    }

    @Override
    public void bindViewHolder(SessionPhotoDataBinder.ViewHolder holder, int position) {
        // The loading check comes first, so the spinner wins even when earlier photos exist;
        // having photos while offline falls through to the empty state.
        if (isLoading) {
            showSpinner(holder);
        } else if (photos.getAllPhotosCount() > 0 && NetworkAvailabilityCheck.isNetworkAvailable()) {
            showPhotoContent(holder);
            populatePhotos(holder.gridLayout, photos.getAllSortedPhotos());
        } else {
            showEmptyState(holder);
        }
    }

    private void showSpinner(SessionPhotoDataBinder.ViewHolder holder) {
        holder.emptyStateContainer.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressBar.setIndeterminate(true);
        holder.gridLayout.setVisibility(View.GONE);
    }

    private void showEmptyState(SessionPhotoDataBinder.ViewHolder holder) {
        holder.emptyStateContainer.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        holder.gridLayout.setVisibility(View.GONE);
        // The callback is read from the photos field at click time, so a click uses the model from
        // the latest setPhotos call.
        holder.cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionDetailMainCallback cb = photos.getSessionDetailMainCallback();
                if (cb != null) {
                    // 4 identifies the camera button
                    cb.bottomButtonClicked(4);
                }
            }
        });

    }

    private void showPhotoContent(SessionPhotoDataBinder.ViewHolder holder) {
        holder.emptyStateContainer.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.gridLayout.setVisibility(View.VISIBLE);
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        notifyBinderDataSetChanged();
    }

    /**
     * The new model reaches the grid only through the rebind that notifyBinderDataSetChanged
     * triggers.
     */
    public void setPhotos(DetailPhotosModel photos) {
        this.photos = photos;
        notifyBinderDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Adds the empty-state, spinner and camera button views on top of the grid that the base
     * holder finds, so all four must be in the same inflated layout.
     */
    static class ViewHolder extends PhotoDataBinder.ViewHolder {
        View emptyStateContainer;
        ProgressBar progressBar;
        View cameraButton;

        public ViewHolder(View view) {
            super(view);
            emptyStateContainer = view.findViewById(R.id.photo_section_empty_state_container);
            progressBar = (ProgressBar) view.findViewById(R.id.photo_section_progress_bar);
            cameraButton = view.findViewById(R.id.view_session_detail_capture_photo);
        }
    }
}
