/*
 * Extends EmptyRecyclerView so that its empty-state view shows an image and message chosen by a
 * mode number. setupOtherEmptyStateView captures the image and text views inside the empty view.
 * After the superclass check, each checkIfEmpty fills them in for the current mode when the empty
 * view is visible.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;

public class EmptyScheduleRecyclerView extends EmptyRecyclerView {


    ImageView emptyImageView;
    TextView emptyTextView;
    /**
     * Defaults to 0; values outside 0 to 4 match no case in checkIfEmpty, so the empty view keeps
     * whatever it last showed.
     */
    private int emptyViewMode = 0;

    public EmptyScheduleRecyclerView(Context context) {
        super(context);
    }

    public EmptyScheduleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyScheduleRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setupOtherEmptyStateView(View emptyView) {
        super.setupOtherEmptyStateView(emptyView);
        // A child is kept only if it exists and has the expected type, since instanceof is false
        // for null; otherwise the field keeps its previous value.
        if (emptyView.findViewById(R.id.empty_text) instanceof TextView) {
            emptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
        }

        if (emptyView.findViewById(R.id.empty_image) instanceof ImageView) {
            emptyImageView = (ImageView) emptyView.findViewById(R.id.empty_image);
        }
    }

    public void setEmptyViewMode(int emptyViewMode ) {
        // Only stored; the new image and text appear on the next checkIfEmpty.
        this.emptyViewMode = emptyViewMode;
    }

    protected void checkIfEmpty() {
        super.checkIfEmpty();
        // Content is set only while the empty view is showing and both child views were found.
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            if (emptyImageView != null && emptyTextView != null) {
                switch (emptyViewMode) {
                    case 0: // schedule
                        emptyImageView.setImageResource(R.drawable.icon_schedule_empty);
                        emptyTextView.setText(com.pelnenix.bearing.R.string.schedule_schedule_empty_set);
                        break;
                    case 1: // filtered schedule
                        emptyImageView.setImageResource(R.drawable.icon_filter_empty);
                        emptyTextView.setText(com.pelnenix.bearing.R.string.schedule_schedule_filter_no_sessions);
                        break;
                    case 2: // search results
                        emptyImageView.setImageResource(R.drawable.icon_search_empty);
                        emptyTextView.setText(com.pelnenix.bearing.R.string.schedule_search_results_empty_set);
                        break;
                    case 3: // my schedule
                        emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
                        emptyTextView.setText(com.pelnenix.bearing.R.string.schedule_my_schedule_empty_set);
                        break;
                    case 4: // my schedule with adding disabled
                        // Modes 3 and 4 share the same image and differ only in the message.
                        emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
                        emptyTextView.setText(com.pelnenix.bearing.R.string.no_schedule_item_in_my_schedule_add_to_schedule_disabled);
                        break;
                }
            }
        }
    }
}
