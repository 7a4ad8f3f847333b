/*
 * Binds one invitation row to an InvitationsListItemViewModel and its appointment. It fills the
 * requester label, name, date and location, hides the location block when there is no location,
 * and sets the text and enabled state of the accept and decline buttons from the appointment
 * state. Bits in mDirtyFlags record what changed: 0x1 for the appointment state field, 0x2 for the
 * view model, 0x4 for everything. setViewModel, invalidateAll and the state-field observer set
 * these bits and request a rebind; executeBindings snapshots and clears them, then writes only the
 * views tied to those bits. Clicks on the row and both buttons go through _internalCallbackOnClick
 * to whatever view model is current at click time.
 */
package com.pelnenix.bearing.databinding;

import android.text.TextUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

public class InvitationsListItemBinding extends android.databinding.ViewDataBinding  implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have ids but no bound expressions, keyed to their slots (8 and 9) in the
     * ten-entry array that mapBindings fills.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.view_appointment_location_icon, 8);
        sViewsWithIds.put(R.id.appointment_status_container, 9);
    }
    // views
    public final com.pelnenix.view.StyledMaterialButton acceptButton;
    public final com.pelnenix.view.BoundedLinearLayout appointmentStatusContainer;
    public final com.pelnenix.view.StyledMaterialButton declineButton;
    public final android.widget.TextView viewAppointmentDate;
    public final android.widget.TextView viewAppointmentLocation;
    public final android.widget.RelativeLayout viewAppointmentLocationContainer;
    public final com.pelnenix.view.StyledImageView viewAppointmentLocationIcon;
    public final android.widget.TextView viewAppointmentName;
    public final android.widget.TextView viewAppointmentRequester;
    public final android.widget.LinearLayout viewInvitationsListItem;
    // variables
    private com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback3;
    // dirty flags
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * Takes each view out of the mapped bindings array by index and clears the tags on the bound
     * views. It then creates three click relays with ids 1 to 3 and ends with invalidateAll, so
     * the first executeBindings writes every view and attaches the listeners.
     */
    public InvitationsListItemBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // The 1 matches the single observed field slot, local id 0, that updateRegistration and
        // onFieldChange use for the appointment state.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.acceptButton = (com.pelnenix.view.StyledMaterialButton) bindings[6];
        this.acceptButton.setTag(null);
        this.appointmentStatusContainer = (com.pelnenix.view.BoundedLinearLayout) bindings[9];
        this.declineButton = (com.pelnenix.view.StyledMaterialButton) bindings[7];
        this.declineButton.setTag(null);
        this.viewAppointmentDate = (android.widget.TextView) bindings[3];
        this.viewAppointmentDate.setTag(null);
        this.viewAppointmentLocation = (android.widget.TextView) bindings[5];
        this.viewAppointmentLocation.setTag(null);
        this.viewAppointmentLocationContainer = (android.widget.RelativeLayout) bindings[4];
        this.viewAppointmentLocationContainer.setTag(null);
        this.viewAppointmentLocationIcon = (com.pelnenix.view.StyledImageView) bindings[8];
        this.viewAppointmentName = (android.widget.TextView) bindings[2];
        this.viewAppointmentName.setTag(null);
        this.viewAppointmentRequester = (android.widget.TextView) bindings[1];
        this.viewAppointmentRequester.setTag(null);
        this.viewInvitationsListItem = (android.widget.LinearLayout) bindings[0];
        this.viewInvitationsListItem.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new android.databinding.generated.callback.OnClickListener(this, 1);
        mCallback4 = new android.databinding.generated.callback.OnClickListener(this, 3);
        mCallback3 = new android.databinding.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    /**
     * Reports every variable id as not handled; the view model reaches this binding only through
     * setViewModel.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
        // Flags are changed under the binding's lock, so a bit set while executeBindings takes its
        // snapshot is not lost.
        synchronized(this) {
                // Sets only 0x4, but every block in executeBindings tests a mask that includes
                // 0x4, so one pass rebinds all views and re-attaches the click listeners.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True whenever any bit is set, including the all-ones start value before the first
            // pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the model, marks bit 0x2 and schedules a rebind. With a null model, the next pass
     * leaves name, date and location null, hides the location block and enables both buttons with
     * their action labels; clicks then do nothing.
     */
    public void setViewModel(com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local id 0 is the appointment state field registered in executeBindings; any other id
        // reports no change.
        switch (localFieldId) {
            case 0 :
                return onAppointmentStateChanged((android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State>) object, fieldId);
        }
        return false;
    }
    private boolean onAppointmentStateChanged(android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> AppointmentState, int fieldId) {
        // Only fieldId 0, the whole-value change that ObservableField.set sends, sets bit 0x1.
        // Returning true lets the base class schedule the rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are copied and cleared in one locked step, so changes that arrive mid-pass set
        // fresh bits for another pass instead of being wiped.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelAcceptEnabled = false;
        com.pelnenix.bearing.client.model.ScheduleItemInvitee.State viewModelAppointmentAppointmentStateGet = null;
        java.lang.String viewModelAppointmentLocation = null;
        boolean viewModelDeclineEnabled = false;
        java.lang.String viewModelAppointmentRequesterRequestedBy = null;
        android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> viewModelAppointmentAppointmentState = null;
        java.lang.String viewModelDeclineButtonText = null;
        java.lang.String viewModelAppointmentName = null;
        java.lang.String viewModelReadableAppointmentDateTime = null;
        java.lang.String viewModelAppointmentRequestersName = null;
        int viewModelAppointmentLocationContainerVisibility = 0;
        com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;
        java.lang.String viewModelAcceptButtonText = null;
        com.pelnenix.bearing.client.eventguide.detail.model.Appointment viewModelAppointment = null;

        // Mask 0x7 covers any change. Values used only by the text fields are computed under 0x6,
        // while the appointment and its state are read on every change, because a state-only
        // change (0x1) still needs them to recompute the buttons.
        if ((dirtyFlags & 0x7L) != 0) {


            // On a model change or full refresh, the date and requester name are read, and the
            // name is formatted into appointment_requested_by_label even when the model is null.
            if ((dirtyFlags & 0x6L) != 0) {

                if (viewModel != null) {
                    // read viewModel.readableAppointmentDateTime
                    viewModelReadableAppointmentDateTime = viewModel.getReadableAppointmentDateTime();
                    // read viewModel.appointmentRequestersName
                    viewModelAppointmentRequestersName = viewModel.getAppointmentRequestersName();
                }
                // read @string/appointment_requested_by_label(viewModel.appointmentRequestersName)
                viewModelAppointmentRequesterRequestedBy = this.viewAppointmentRequester.getResources().getString(com.pelnenix.bearing.R.string.appointment_requested_by_label, viewModelAppointmentRequestersName);
            }

                // Read outside the 0x6 test because a state-only change also needs the appointment
                // to reach its state field.
                if (viewModel != null) {
                    // read viewModel.appointment
                    viewModelAppointment = viewModel.appointment;
                }

            if ((dirtyFlags & 0x6L) != 0) {

                // A null appointment leaves location and name null, which also makes the location
                // block hidden below.
                if (viewModelAppointment != null) {
                    // read viewModel.appointment.location
                    viewModelAppointmentLocation = viewModelAppointment.getLocation();
                    // read viewModel.appointment.name
                    viewModelAppointmentName = viewModelAppointment.getName();
                }
                // read TextUtils.isEmpty(viewModel.appointment.location)
                boolean textUtilsIsEmptyViewModelAppointmentLocation = TextUtils.isEmpty(viewModelAppointmentLocation);
            if((dirtyFlags & 0x6L) != 0) {
                if(textUtilsIsEmptyViewModelAppointmentLocation) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }


                // read TextUtils.isEmpty(viewModel.appointment.location) ? View.GONE : View.VISIBLE
                viewModelAppointmentLocationContainerVisibility = ((textUtilsIsEmptyViewModelAppointmentLocation) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }

                if (viewModelAppointment != null) {
                    // read viewModel.appointment.appointmentState
                    viewModelAppointmentAppointmentState = viewModelAppointment.appointmentState;
                }
            // Registers the current state field under local id 0 on every pass. After the model or
            // appointment is replaced, set calls on the new field then reach
            // onAppointmentStateChanged.
            updateRegistration(0, viewModelAppointmentAppointmentState);


                // A null field or null state makes both comparisons below false. Example: state
                // DECLINED gives decline disabled and labelled universal_declined, and accept
                // enabled and labelled schedule_schedule_item_accept_button. ACCEPTED mirrors
                // this, and any other state enables both buttons with their action labels.
                if (viewModelAppointmentAppointmentState != null) {
                    // read viewModel.appointment.appointmentState.get()
                    viewModelAppointmentAppointmentStateGet = viewModelAppointmentAppointmentState.get();
                }


                // read viewModel.appointment.appointmentState.get() == ScheduleItemInvitee.State.DECLINED
                boolean viewModelAppointmentAppointmentStateDeclined = (viewModelAppointmentAppointmentStateGet) == (ScheduleItemInvitee.State.DECLINED);
                // read viewModel.appointment.appointmentState.get() == ScheduleItemInvitee.State.ACCEPTED
                boolean viewModelAppointmentAppointmentStateAccepted = (viewModelAppointmentAppointmentStateGet) == (ScheduleItemInvitee.State.ACCEPTED);
            if((dirtyFlags & 0x7L) != 0) {
                if(viewModelAppointmentAppointmentStateDeclined) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(viewModelAppointmentAppointmentStateAccepted) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x800L;
                }
            }


                // read !(viewModel.appointment.appointmentState.get() == ScheduleItemInvitee.State.DECLINED)
                viewModelDeclineEnabled = !viewModelAppointmentAppointmentStateDeclined;
                // read viewModel.appointment.appointmentState.get() == ScheduleItemInvitee.State.DECLINED ? @string/universal_declined : @string/schedule_schedule_item_decline_button
                viewModelDeclineButtonText = ((viewModelAppointmentAppointmentStateDeclined) ? (declineButton.getResources().getString(com.pelnenix.bearing.R.string.universal_declined)) : (declineButton.getResources().getString(com.pelnenix.bearing.R.string.schedule_schedule_item_decline_button)));
                // read !(viewModel.appointment.appointmentState.get() == ScheduleItemInvitee.State.ACCEPTED)
                viewModelAcceptEnabled = !viewModelAppointmentAppointmentStateAccepted;
                // read viewModel.appointment.appointmentState.get() == ScheduleItemInvitee.State.ACCEPTED ? @string/universal_accepted : @string/schedule_schedule_item_accept_button
                viewModelAcceptButtonText = ((viewModelAppointmentAppointmentStateAccepted) ? (acceptButton.getResources().getString(com.pelnenix.bearing.R.string.universal_accepted)) : (acceptButton.getResources().getString(com.pelnenix.bearing.R.string.schedule_schedule_item_accept_button)));
        }
        // Button text and enabled state are written on any change, since both depend on the
        // observed state.
        if ((dirtyFlags & 0x7L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.acceptButton, viewModelAcceptButtonText);
            this.acceptButton.setEnabled(viewModelAcceptEnabled);
            this.declineButton.setEnabled(viewModelDeclineEnabled);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.declineButton, viewModelDeclineButtonText);
        }
        // Listeners are attached only on a full refresh; they read mViewModel when clicked, so
        // swapping the model needs no re-attach.
        if ((dirtyFlags & 0x4L) != 0) {


            this.acceptButton.setOnClickListener(mCallback3);
            this.declineButton.setOnClickListener(mCallback4);
            this.viewInvitationsListItem.setOnClickListener(mCallback2);
        }
        // Texts and location visibility depend only on the model, so a state-only change (bit 0x1)
        // skips them. Example: a location of "" or null sets the container to GONE; "Hall B" shows
        // it.
        if ((dirtyFlags & 0x6L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentDate, viewModelReadableAppointmentDateTime);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentLocation, viewModelAppointmentLocation);
            this.viewAppointmentLocationContainer.setVisibility(viewModelAppointmentLocationContainerVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentName, viewModelAppointmentName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentRequester, viewModelAppointmentRequesterRequestedBy);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Each branch reads mViewModel at click time, does nothing while it is null, and passes
        // the clicked view on: id 1 (row) opens the detail page, id 2 accepts, id 3 declines.
        switch(sourceId) {
            case 1: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.navigateToDetailPage(callbackArg_0);
                }
                break;
            }
            case 2: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.acceptAppointment(callbackArg_0);
                }
                break;
            }
            case 3: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.declineAppointment(callbackArg_0);
                }
                break;
            }
        }
    }
    /**
     * Same as the four-argument form, using the default binding component.
     */
    public static InvitationsListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates invitations_list_item through DataBindingUtil, which returns this binding for the
     * new view.
     */
    public static InvitationsListItemBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<InvitationsListItemBinding>inflate(inflater, R.layout.invitations_list_item, root, attachToRoot, bindingComponent);
    }
    public static InvitationsListItemBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects a view whose tag does not mark it as the root of this layout, so a mismatched
        // view fails here rather than at a cast in the constructor.
        if (!"layout/invitations_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new InvitationsListItemBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): viewModel.appointment.appointmentState
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
