/*
 * Binds one schedule row of a RecyclerView from a ScheduleListItemViewModel and routes its taps.
 * The constructor looks up the child views and registers the holder as click listener on both the
 * whole row and the schedule toggle. bindItem must run for each bound position, because it stores
 * the view model and the detail URL that onClick later reads. It fills text, track colour, times,
 * multi-day date labels and icon, then hands off to updatePillState and updateAccessoryImage,
 * which pick the row background, status pill and toggle/spinner visibility. Whether an item counts
 * as an appointment (a schedule item oid with no activity oid) drives the URL, pill and toggle
 * choices.
 */
package com.pelnenix.bearing.client.eventguide.schedule.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.Circle;
import com.pelnenix.view.FancySpinner;
import com.pelnenix.view.PillView;
import com.pelnenix.view.ScheduleToggleButton;
import com.pelnenix.view.StyledTintableImageView;
import com.pelnenix.view.util.ImageSource;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScheduleListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    View  headerContainer;
    TextView headerTitle;
    TextView name;
    TextView location;
    TextView track;
    Circle circle;
    TextView startTime;
    TextView startDate;
    TextView endTime;
    TextView endDate;
    StyledTintableImageView icon;
    ScheduleToggleButton scheduleToggle;
    PillView scheduleItemPill;
    FancySpinner pendingReservation;
    int position;
    /**
     * Detail URL rebuilt on every bindItem call and opened by onClick when the row itself is
     * tapped; it stays null until the first bind.
     */
    String nxUrl;
    /**
     * DateFormat pattern for the start and end date labels, used only when an item spans more than
     * one calendar day.
     */
    String multidayFormat;
    /**
     * May be null; onClick checks it before reporting a toggle tap.
     */
    private ScheduleListRecyclerAdapter.OnToggleListener scheduleToggleListener;
    private ScheduleListItemViewModel viewModel;


    public ScheduleListItemViewHolder(View itemView, String multidayFormat
            , ScheduleListRecyclerAdapter.OnToggleListener scheduleToggleListener) {
        super(itemView);

        headerContainer = itemView.findViewById(R.id.list_header_container);
        headerTitle = itemView.findViewById(R.id.list_header_title);

        name = itemView.findViewById(R.id.list_name);
        location = itemView.findViewById(R.id.list_location);
        track = itemView.findViewById(R.id.list_track);
        circle = itemView.findViewById(R.id.list_track_circle);
        startTime = itemView.findViewById(R.id.list_start_time);
        startDate = itemView.findViewById(R.id.list_start_date);
        endTime = itemView.findViewById(R.id.list_end_time);
        endDate = itemView.findViewById(R.id.list_end_date);
        icon = itemView.findViewById(R.id.list_item_async_image);
        scheduleToggle = itemView.findViewById(R.id.list_add_schedule);
        scheduleToggle.setOnClickListener(this);
        scheduleItemPill = itemView.findViewById(R.id.schedule_item_pill_view);
        pendingReservation = itemView.findViewById(R.id.pending_action_spinner);
        // Gives the header container at least the standard sectioned-list header height, whatever
        // its title holds.
        headerContainer.setMinimumHeight(itemView.getResources().getDimensionPixelSize(R.dimen.sectioned_list_header_height));
        // The same listener serves the row and the toggle; onClick tells them apart by checking
        // whether the clicked view is a ScheduleToggleButton.
        itemView.setOnClickListener(this);

        this.multidayFormat = multidayFormat;
        this.scheduleToggleListener = scheduleToggleListener;
    }

    /**
     * dateFormat parses the stored start/end strings and startEndTimePattern formats the displayed
     * times. Every view is set on every call, because holders are recycled and would otherwise
     * keep the previous row's values.
     */
    public void bindItem(boolean schedAddEnabled, ScheduleListItemViewModel viewModel
            , int position, SimpleDateFormat dateFormat, SimpleDateFormat startEndTimePattern, boolean isSessionCapacityIntegrationEnabled, User user){
        this.viewModel = viewModel;
        this.position = position;

        name.setText(viewModel.name);

        location.setText(viewModel.location);
        track.setText(viewModel.track);

        String color = viewModel.trackColor;
        // An empty colour string resets the circle to colour 0, so a recycled row does not keep
        // another track's colour.
        if(!TextUtils.isEmpty(color)){
            circle.setColor(RGBColor.colorFromString(color));
        } else{
            circle.setColor(0);
        }

        Calendar startAsDate = DateUtility.parseDate(viewModel.startDateTime, dateFormat);
        startTime.setText(DateUtility.formatDate(startAsDate, startEndTimePattern));

        Calendar endAsDate = DateUtility.parseDate(viewModel.endDateTime, dateFormat);
        endTime.setText(DateUtility.formatDate(endAsDate, startEndTimePattern));

        // For example, an item from 2 pm one day to 10 am the next shows both date labels in
        // multidayFormat, while a same-day item hides them. The two labels are always toggled
        // together, so checking startDate's visibility alone is enough.
        if (!DateUtility.isSameDay(startAsDate, endAsDate)) {
            startDate.setText(DateFormat.format(multidayFormat, startAsDate));
            endDate.setText(DateFormat.format(multidayFormat, endAsDate));
            if (startDate.getVisibility() != View.VISIBLE) {
                startDate.setVisibility(View.VISIBLE);
                endDate.setVisibility(View.VISIBLE);
            }
        } else {
            if (startDate.getVisibility() != View.GONE) {
                startDate.setVisibility(View.GONE);
                endDate.setVisibility(View.GONE);
            }
        }

        // Recomputed here because onClick reads the field rather than the view model.
        nxUrl = generateUrl(viewModel);
        ImageSource.Builder imageSourceBuilder = new ImageSource.Builder()
                .assetUrl(viewModel.assetUrl);

        // The icon name is passed only while the "schedule_icons" feature is enabled; the asset
        // URL is always passed.
        if (ApplicationSettings.isFeatureEnabled("schedule_icons")) {
            imageSourceBuilder.iconName(viewModel.iconName);
        }

        ImageSource imageSource = imageSourceBuilder.build();
        String imageUrl = imageSource.getAssetUrl();
        // Visibility depends only on the built source's asset URL. With no URL the icon is hidden
        // even when an icon name was set.
        if (imageUrl != null) {
            if (icon.getVisibility() != View.VISIBLE) {
                icon.setVisibility(View.VISIBLE);
            }
            icon.setTintColorRes(R.color.list_section_header_base);
            icon.setImageSource(imageSource);
            icon.loadImage();
        } else {
            if (icon.getVisibility() != View.GONE) {
                icon.setVisibility(View.GONE);
            }
        }

        updatePillState(viewModel, isSessionCapacityIntegrationEnabled, user);
        updateAccessoryImage(schedAddEnabled, viewModel, isSessionCapacityIntegrationEnabled, user);
    }

    /**
     * position here selects a header mode, not an adapter index. Any value other than 0, 1 or 2
     * leaves the header as it was. An empty title hides only the title and keeps the container
     * visible.
     */
    public void setupHeader(int position, String text){
        // 0 and 1 show the header container, 2 hides it
        switch (position){
            case 0:
            case 1:
                headerContainer.setVisibility(View.VISIBLE);

                if (TextUtils.isEmpty(text)) {
                    headerTitle.setVisibility(View.GONE);
                } else {
                    headerTitle.setText(text);
                    headerTitle.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                headerContainer.setVisibility(View.GONE);
                break;
        }
    }

    private String generateUrl(ScheduleListItemViewModel viewModel) {
        String url;
        Uri.Builder uriBuilder = Uri.parse("nx://" + "detail").buildUpon();
        if (isAppointment(viewModel)) {
            uriBuilder.appendQueryParameter("tableName", "schedule_items");
            uriBuilder.appendQueryParameter("oid", viewModel.scheduleItemOid);
            url = uriBuilder.toString();
        } else {
            uriBuilder.appendQueryParameter("tableName", "activities");
            uriBuilder.appendQueryParameter("oid", viewModel.activityOid);
            url = uriBuilder.toString();
        }
        return url;
    }


    /**
     * True only when the activity oid is empty and the schedule item oid is not. A row with both
     * oids is a scheduled activity, not an appointment.
     */
    private boolean isAppointment(ScheduleListItemViewModel viewModel) {
        String relatedEntityOid = viewModel.activityOid;
        String scheduleItemOid = viewModel.scheduleItemOid;
        return TextUtils.isEmpty(relatedEntityOid) && !TextUtils.isEmpty(scheduleItemOid);
    }

    /**
     * Being the organizer is not enough: at least one invitation must have been sent. An organizer
     * with 0 invitees sent is not treated as host.
     */
    private boolean isAppointmentHost(ScheduleListItemViewModel viewModel) {
        boolean isHost = false;
        if (isAppointment(viewModel)) {
            boolean isOrganizer = viewModel.isOrganizer;
            int numOfInvitees = viewModel.numOfInviteesSent;
            if (isOrganizer && numOfInvitees > 0) {
                isHost = true;
            }
        }

        return isHost;
    }

    /**
     * Every branch sets the row background (the appointment branch does it in
     * setCellStateForAppointment), so a recycled row never keeps the pending background. A
     * capacity status of 0 gives an empty pill.
     */
    public void updatePillState(ScheduleListItemViewModel viewModel, boolean isSessionCapacityIntegrationEnabled, User user) {
        PillView.PillState pillState;
        if (isAppointment(viewModel)) {
            pillState = setCellStateForAppointment(viewModel);
        } else if (viewModel.getCapacityStatus(isSessionCapacityIntegrationEnabled, user) != 0) {
            pillState = PillView.PillState.newInstanceWithSessionCapacity(viewModel.getCapacityStatus(isSessionCapacityIntegrationEnabled, user));
            itemView.setBackgroundResource(R.drawable.list_selector_schedule);
        } else {
            pillState = new PillView.PillState();
            itemView.setBackgroundResource(R.drawable.list_selector_schedule);
        }

        scheduleItemPill.setPillState(pillState);
    }

    /**
     * The pending background applies only to an invitee who is not host, cannot edit and whose own
     * invitation is PENDING. The pill hint comes from Appointment using the non-declined count,
     * host flag, editability and state.
     */
    private PillView.PillState setCellStateForAppointment(ScheduleListItemViewModel viewModel) {

        ScheduleItemInvitee.State state = ScheduleItemInvitee.State.from(viewModel.myInvitationState);
        int cellBackgroundId = R.drawable.list_selector_schedule;
        int nonDeclinedInvitationCount = viewModel.numOfNoneDeclinedSent;
        boolean isAppointmentHost = isAppointmentHost(viewModel);
        boolean isEditable = viewModel.isEditable;

        if (!isAppointmentHost && !isEditable && state == ScheduleItemInvitee.State.PENDING) {
            cellBackgroundId = R.drawable.list_selector_schedule_pending;
        }
        itemView.setBackgroundResource(cellBackgroundId);

        int statusHint = Appointment.getAppointmentStatusHint(nonDeclinedInvitationCount, isAppointmentHost, isEditable, state);
        return PillView.PillState.newInstanceWithAppointmentStatusHint(statusHint);
    }

    /**
     * Starts from a known state (toggle visible, spinner invisible) so the decisions below never
     * depend on what a recycled view showed before. INVISIBLE keeps the views' layout space, so
     * the row does not shift.
     */
    public void updateAccessoryImage(boolean schedAddEnabled, ScheduleListItemViewModel viewModel, boolean isSessionCapacityIntegrationEnabled, User user) {
        // Reset visibility
        scheduleToggle.setVisibility(View.VISIBLE);
        pendingReservation.setVisibility(View.INVISIBLE);

        // The pending spinner is never shown in this branch, even if a reservation is pending.
        if (!schedAddEnabled || viewModel == null || isAppointment(viewModel)) {
            scheduleToggle.setVisibility(View.INVISIBLE);
        } else {
            // The toggle stays visible but cannot be pressed while a registration change is still
            // being processed.
            scheduleToggle.setEnabled(!viewModel.isProcessingUserAction);
            int capacityStatus = viewModel.getCapacityStatus(isSessionCapacityIntegrationEnabled, user);
            // Capacity status 1 or 5, or a pending reservation, hides the toggle. Otherwise it
            // shows the add selector in the item's scheduled state.
            if (capacityStatus == 1
                    || capacityStatus == 5
                    || viewModel.isReservationPending) {
                scheduleToggle.setVisibility(View.INVISIBLE);
            } else {
                scheduleToggle.setImageResource(R.drawable.selector_list_schedule_add);
                scheduleToggle.setState(viewModel.isScheduled);
            }

            // When a reservation is pending, the spinner takes the hidden toggle's place.
            if (viewModel.isReservationPending) {
                pendingReservation.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A toggle tap reports the current adapter position, the activity oid, the requested state
     * (the inverse of isScheduled) and whether the capacity type is "limited". It is dropped when
     * the holder no longer has an adapter position. Any other tap opens nxUrl.
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's Context is not an
     * Activity.
     */
    @Override
    public void onClick(View v) {
        if(v instanceof ScheduleToggleButton){
            if (scheduleToggleListener != null && viewModel != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                scheduleToggleListener.onChange(getAdapterPosition(), viewModel.activityOid, !viewModel.isScheduled,
                        "limited".equals(viewModel.capacityType));
            }
        }
        else{
            Context context = v.getContext();

            IntentBuilder intentBuilder = new IntentBuilder();
            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
