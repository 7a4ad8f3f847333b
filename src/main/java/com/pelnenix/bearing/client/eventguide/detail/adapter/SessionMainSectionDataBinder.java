/*
 * Binds one row from a SessionDetailMainSection and a host fragment. Every bind resets each view
 * from the section data: empty texts are hidden, the location opens its detail page through an nx
 * url, and the button bar shows only when isMyStuffEnabled is true for the opened event. Reminder,
 * schedule and bookmark taps look up the section's callback at tap time and pass it their code.
 * The note button goes through a BottomButtonClickListener, and the rating button is handled here
 * with a RatingManager and a dialog.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.RatingBarAlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.view.StyledCustomToggleButton;

/**
 * The main section of a session's detail: its name, time, location (which opens the location) and
 * track, and the buttons that the {@link SessionDetailMainCallback} handles (0 note, 1 reminder,
 * 2 schedule, 3 bookmark); the rating button rates the session.
 */
public class SessionMainSectionDataBinder extends RecyclerViewDataBinder<SessionMainSectionDataBinder.ViewHolder> {

    final SessionDetailMainSection data;
    /**
     * Supplies the fragment manager for the rating dialog, so it must be attached when the rate
     * button is tapped.
     */
    private final Fragment fragment;

    public SessionMainSectionDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, Fragment fragment, SessionDetailMainSection data) {
        super(dataBindAdapter);
        this.fragment = fragment;
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_main_section, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        setupTextView(holder.name, data.getSessionName());
        setupTextView(holder.time, data.getTime());
        setupTextView(holder.location, data.getLocationName());
        setupTextView(holder.track, data.getTrackName());
        // Null clears a listener left on a recycled holder, so the location line of a session
        // without a location oid does nothing when tapped.
        holder.location.setOnClickListener(TextUtils.isEmpty(data.getLocationOid()) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context,
                        "nx://detail?tableName=locations&oid=" + data.getLocationOid()));
            }
        });

        holder.buttonArea.setVisibility(new OpenedEvent().isMyStuffEnabled() ? View.VISIBLE : View.GONE);
        // The note button does not use buttonListener; it gets its own listener, built from a
        // NoteButton that holds this binder.
        holder.noteButton.setOnClickListener(new BottomButtonClickListener(new NoteButton(this)));
        // The checked state comes from the section on every bind, so the toggles show the stored
        // state and not a recycled holder's.
        holder.reminderButton.setCheckedState(data.hasReminder());
        holder.reminderButton.setOnClickListener(buttonListener(1));
        holder.bookmarkButton.setCheckedState(data.isBookmarked());
        // The label follows the bookmark state, so a bookmarked session reads as bookmarked.
        holder.bookmarkButton.setText(data.isBookmarked() ? com.pelnenix.bearing.R.string.detail_page_action_bar_bookmarked
                : com.pelnenix.bearing.R.string.detail_page_action_bar_bookmark);
        holder.bookmarkButton.setOnClickListener(buttonListener(3));

        // A null action counts as NO_AVAILABLE_ACTION, so the switch never receives null and the
        // button is hidden.
        switch (data.getAvailableScheduleAction() != null ? data.getAvailableScheduleAction() : com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction.NO_AVAILABLE_ACTION) {
            case ADD_TO_SCHEDULE:
                holder.scheduleButton.setVisibility(View.VISIBLE);
                holder.scheduleButton.setText(R.string.session_detail_add_to_schedule);
                break;
            case REMOVE_FROM_SCHEDULE:
                holder.scheduleButton.setVisibility(View.VISIBLE);
                holder.scheduleButton.setText(R.string.session_detail_remove_from_schedule);
                break;
            default:
                holder.scheduleButton.setVisibility(View.GONE);
                break;
        }
        holder.scheduleButton.setEnabled(data.isScheduleButtonEnabled());
        // Code 2 is sent for both add and remove; only the label tells them apart.
        holder.scheduleButton.setOnClickListener(buttonListener(2));
        holder.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRatingDialog();
            }
        });
    }

    /**
     * The callback is looked up when the tap happens, not at bind time. A callback set on the
     * section after binding still gets the tap, and a null one drops it silently.
     */
    private View.OnClickListener buttonListener(final int buttonType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionDetailMainCallback callback = data.getSessionDetailMainCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(buttonType);
                }
            }
        };
    }

    /**
     * Asks for a rating of one to five stars, starting from the user's rating of the session; the
     * rating is saved and sent to the server.
     */
    private void showRatingDialog() {
        // Keyed by the session's table name and oid, the same manager serves both the dialog's
        // starting value and the positive-button handler.
        final RatingManager ratingManager = new RatingManager(data.getTableName(), data.getOid());
        RatingBarAlertDialogFragment dialog = new RatingBarAlertDialogFragment();
        dialog.setArguments(R.string.session_detail_rate_title, -1, R.string.session_detail_rate_submit,
                com.pelnenix.bearing.R.string.universal_cancel);
        // A stored rating below zero starts the dialog at zero stars: a stored -1 shows 0, and a
        // stored 4 shows 4.
        dialog.getArguments().putInt("rating", Math.max(ratingManager.getRating(), 0));
        dialog.setContentView(R.layout.dialog_session_rating);
        dialog.setDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                // The rating is read from the dialog's own bar when the button is clicked, because
                // it exists only there.
                RatingBar ratingBar = (RatingBar) dialog.getDialog().findViewById(R.id.view_session_detail_main_ratingbar_dialog);
                // The application context outlives the dialog, so the toast in the later callback
                // does not depend on the dialog's activity.
                final Context context = dialog.getActivity().getApplicationContext();
                // The bar's float is rounded to a whole number: 3.5 stars saves 4, and 2.4 saves
                // 2.
                ratingManager.saveRating(Math.round(ratingBar.getRating()), new RatingManager.RatingManagerCallback() {
                    @Override
                    public void onFinishSendingUserRating() {
                        Toast.makeText(context, R.string.session_detail_rate_thanks, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        dialog.show(fragment.getFragmentManager());
    }

    private static void setupTextView(TextView view, String text) {
        // Null and empty text both hide the view, and visibility is set on every bind because
        // holders are recycled.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setText(text);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView time;
        final TextView location;
        final TextView track;
        final View buttonArea;
        final StyledCustomToggleButton noteButton;
        final StyledCustomToggleButton reminderButton;
        final Button scheduleButton;
        final StyledCustomToggleButton bookmarkButton;
        final Button rateButton;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.view_session_detail_main_name);
            time = (TextView) view.findViewById(R.id.view_session_detail_main_time);
            location = (TextView) view.findViewById(R.id.view_session_detail_main_location);
            track = (TextView) view.findViewById(R.id.view_session_detail_main_track);
            buttonArea = view.findViewById(R.id.view_session_detail_main_buttonbar);
            noteButton = (StyledCustomToggleButton) view.findViewById(R.id.view_basic_detail_buttonbar_note);
            reminderButton = (StyledCustomToggleButton) view.findViewById(R.id.view_session_detail_main_reminder);
            scheduleButton = (Button) view.findViewById(R.id.view_session_detail_main_schedule);
            bookmarkButton = (StyledCustomToggleButton) view.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
            rateButton = (Button) view.findViewById(R.id.view_session_detail_main_rate);
        }
    }

    /**
     * The session main section's note button: the section it belongs to, for the note button's
     * {@link BottomButtonClickListener}.
     */
    static class NoteButton {
        final SessionMainSectionDataBinder section;

        NoteButton(SessionMainSectionDataBinder section) {
            this.section = section;
        }
    }
}
