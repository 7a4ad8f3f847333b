/*
 * Binds an appointment's name, readable date/time, location and invitation state onto a detail
 * section whose accept and decline buttons send clicks back to the view model. Changes are
 * recorded as bits in mDirtyFlags: invalidateAll sets 0x4, setViewModel sets 0x2, and a change to
 * the observed appointment state sets 0x1. A rebind then runs executeBindings, which takes and
 * clears those bits, reads the view model and updates only the views whose mask matched. Clicks go
 * through the two listener objects into _internalCallbackOnClick, which reads the current view
 * model at click time.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * Also acts as the listener for its own click callbacks, so the button listeners can hand it a
 * numeric source id instead of each holding a separate lambda.
 */
public class ViewAppointmentDetailMainSectionBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    /**
     * No included sub-layouts, so mapBindings finds every view directly in this layout.
     */
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to binding slots for views that are found by id rather than by tag; here only
     * the location icon, which lands in slot 8.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.view_appointment_location_icon, 8);
    }
    // views
    public final com.pelnenix.view.StyledMaterialButton acceptButton;
    /**
     * Shown only when the appointment is not mandatory, by the same rule as the two buttons.
     */
    public final com.pelnenix.view.BoundedLinearLayout appointmentStatusContainer;
    public final com.pelnenix.view.StyledMaterialButton declineButton;
    public final android.widget.TextView viewAppointmentDate;
    public final android.widget.TextView viewAppointmentLocation;
    /**
     * Hidden as a whole, icon included, when the location string is null or empty.
     */
    public final android.widget.RelativeLayout viewAppointmentLocationContainer;
    public final com.pelnenix.view.StyledImageView viewAppointmentLocationIcon;
    public final android.widget.TextView viewAppointmentName;
    public final android.widget.LinearLayout viewPersonDetailMainSection;
    // variables
    private com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel mViewModel;
    // listeners
    private final android.view.View.OnClickListener mCallback8;
    /**
     * mCallback7 carries source id 1 (accept) and mCallback8 carries id 2 (decline);
     * _internalCallbackOnClick switches on that id.
     */
    private final android.view.View.OnClickListener mCallback7;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ViewAppointmentDetailMainSectionBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // The count of 1 reserves a single observable slot, the one updateRegistration(0, ...)
        // later fills with the appointment state field.
        super(bindingComponent, root, 1);
        // Collects 9 views into slots 0 to 8, with slot 8 found through sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.acceptButton = (com.pelnenix.view.StyledMaterialButton) bindings[6];
        // Clearing the tags used to locate the views frees them for other use; the icon's tag is
        // left alone because it was found by id.
        this.acceptButton.setTag(null);
        this.appointmentStatusContainer = (com.pelnenix.view.BoundedLinearLayout) bindings[5];
        this.appointmentStatusContainer.setTag(null);
        this.declineButton = (com.pelnenix.view.StyledMaterialButton) bindings[7];
        this.declineButton.setTag(null);
        this.viewAppointmentDate = (android.widget.TextView) bindings[2];
        this.viewAppointmentDate.setTag(null);
        this.viewAppointmentLocation = (android.widget.TextView) bindings[4];
        this.viewAppointmentLocation.setTag(null);
        this.viewAppointmentLocationContainer = (android.widget.RelativeLayout) bindings[3];
        this.viewAppointmentLocationContainer.setTag(null);
        this.viewAppointmentLocationIcon = (com.pelnenix.view.StyledImageView) bindings[8];
        this.viewAppointmentName = (android.widget.TextView) bindings[1];
        this.viewAppointmentName.setTag(null);
        this.viewPersonDetailMainSection = (android.widget.LinearLayout) bindings[0];
        this.viewPersonDetailMainSection.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback7 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Schedules the first full bind, so the views get their initial text, visibility and
        // listeners even before a view model is set.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, so the view model can only be supplied through setViewModel.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x4 rather than OR-ing it in; this is enough because 0x4 falls inside
                // every mask executeBindings tests (0x4, 0x6 and 0x7), so the next pass rebinds
                // everything and attaches the click listeners.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, whether from invalidateAll, setViewModel or a state change, counts as a
            // pending bind.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setViewModel(com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 makes the next pass re-read every value from the new view model, but does
            // not re-attach the click listeners, which only bit 0x4 does.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only registered observable, the appointment's state field.
                return onChangeAppointmentState((android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeAppointmentState(android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> AppointmentState, int fieldId) {
        // Only fieldId 0 marks the binding dirty and asks for a rebind; any other id returns false
        // and leaves the views as they are.
        if (fieldId == 0) {
            synchronized(this) {
                    // Bit 0x1 lies outside the 0x6 mask, so a state change alone refreshes only
                    // the button labels and enabled flags, not the name, date, location or
                    // visibilities.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes the pending bits and clears them under the lock, so a change that arrives
            // while views are being updated sets fresh bits and causes another pass instead of
            // being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Works on a local copy so every read in this pass sees the same view model even if
        // setViewModel runs meanwhile.
        final com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel viewModel = mViewModel;
        int viewModelAppointmentMandatoryViewGONEViewVISIBLE = 0;
        boolean androidIsEmptyHyphenViewUtilsHyphenStringUtilsGetStringHyphenViewModelAppointmentGetLocationJavaLangStringAndroidIsEmptyViewUtilsStringUtilsGetViewModelAppointmentLocation = false;
        int viewModelAppointmentMandatoryViewGONEViewVISIBLE1 = 0;
        java.lang.String viewModelReadableAppointmentDateTime = null;
        java.lang.String viewModelAppointmentLocation = null;
        boolean viewModelViewACCEPTED = false;
        int androidIsEmptyHyphenViewUtilsHyphenStringUtilsGetStringHyphenViewModelAppointmentGetLocationAndroidIsEmptyViewUtilsStringUtilsGetViewModelAppointmentLocation = 0;
        boolean viewModelViewDECLINED = false;
        java.lang.String viewModelDeclineButtonPublicJavaLangStringState = null;
        android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> viewModelAppointmentAppointmentState = null;
        java.lang.String viewModelAppointmentName = null;
        boolean viewModelAppointmentMandatory = false;
        com.pelnenix.bearing.client.model.ScheduleItemInvitee.State viewModelAppointmentAppointmentStateGet = null;
        boolean viewModelViewDECLINED1 = false;
        boolean viewModelViewACCEPTED1 = false;
        boolean viewModelAppointmentMandatory1 = false;
        com.pelnenix.bearing.client.eventguide.detail.model.Appointment viewModelAppointment = null;
        java.lang.String viewModelAcceptButtonPublicJavaLangStringState = null;

        if ((dirtyFlags & 0x7L) != 0) {


            // The date, name, location and mandatory flag are read only when the view model was
            // replaced or everything was invalidated.
            if ((dirtyFlags & 0x6L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.readableAppointmentDateTime
                        viewModelReadableAppointmentDateTime = viewModel.getReadableAppointmentDateTime();
                    }
            }
            // Read on every pass, including a state-only change, because the appointment is needed
            // to reach its state field below.
            if (viewModel != null) {
                // read viewModel.appointment
                viewModelAppointment = viewModel.appointment;
            }


            if ((dirtyFlags & 0x6L) != 0) {

                    if (viewModelAppointment != null) {
                        // read viewModel.appointment.location
                        viewModelAppointmentLocation = viewModelAppointment.getLocation();
                        // read viewModel.appointment.name
                        viewModelAppointmentName = viewModelAppointment.getName();
                        // read viewModel.appointment.mandatory
                        viewModelAppointmentMandatory = viewModelAppointment.isMandatory();
                        // read viewModel.appointment.mandatory
                        viewModelAppointmentMandatory1 = viewModelAppointment.isMandatory();
                    }


                    if ((dirtyFlags & 0x6L) != 0) {
                        if(viewModelAppointmentMandatory) {
                                dirtyFlags |= 0x100L;
                        }
                        else {
                                dirtyFlags |= 0x80L;
                        }
                    }


                    if ((dirtyFlags & 0x6L) != 0) {
                        if(viewModelAppointmentMandatory1) {
                                dirtyFlags |= 0x40L;
                        }
                        else {
                                dirtyFlags |= 0x20L;
                        }
                    }
                // read android.text.TextUtils.isEmpty(viewModel.appointment.location)
                androidIsEmptyHyphenViewUtilsHyphenStringUtilsGetStringHyphenViewModelAppointmentGetLocationJavaLangStringAndroidIsEmptyViewUtilsStringUtilsGetViewModelAppointmentLocation = android.text.TextUtils.isEmpty(viewModelAppointmentLocation);
                // read viewModel.appointment.mandatory ? View.GONE : View.VISIBLE
                viewModelAppointmentMandatoryViewGONEViewVISIBLE = ((viewModelAppointmentMandatory) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                // read viewModel.appointment.mandatory ? View.GONE : View.VISIBLE
                viewModelAppointmentMandatoryViewGONEViewVISIBLE1 = ((viewModelAppointmentMandatory1) ? (android.view.View.GONE) : (android.view.View.VISIBLE));


                    if ((dirtyFlags & 0x6L) != 0) {
                        // For example, a location of null or "" makes this true, so the location
                        // container below is set to GONE; "Hall B" leaves it VISIBLE.
                        if(androidIsEmptyHyphenViewUtilsHyphenStringUtilsGetStringHyphenViewModelAppointmentGetLocationJavaLangStringAndroidIsEmptyViewUtilsStringUtilsGetViewModelAppointmentLocation) {
                                dirtyFlags |= 0x4000L;
                        }
                        else {
                                dirtyFlags |= 0x2000L;
                        }
                    }
                // read android.text.TextUtils.isEmpty(viewModel.appointment.location) ? View.GONE : View.VISIBLE
                androidIsEmptyHyphenViewUtilsHyphenStringUtilsGetStringHyphenViewModelAppointmentGetLocationAndroidIsEmptyViewUtilsStringUtilsGetViewModelAppointmentLocation = ((androidIsEmptyHyphenViewUtilsHyphenStringUtilsGetStringHyphenViewModelAppointmentGetLocationJavaLangStringAndroidIsEmptyViewUtilsStringUtilsGetViewModelAppointmentLocation) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }
            // With no view model or no appointment, the state field stays null.
            if (viewModelAppointment != null) {
                // read viewModel.appointment.appointmentState
                viewModelAppointmentAppointmentState = viewModelAppointment.appointmentState;
            }
            // Runs on every pass that reads data, so the observed field follows the current
            // appointment, and passing null drops the observation when there is none.
            updateRegistration(0, viewModelAppointmentAppointmentState);
            if (viewModelAppointmentAppointmentState != null) {
                // read viewModel.appointment.appointmentState.get()
                viewModelAppointmentAppointmentStateGet = viewModelAppointmentAppointmentState.get();
            }
            // read viewModel.appointment.appointmentState.get() == State.DECLINED
            viewModelViewDECLINED = (viewModelAppointmentAppointmentStateGet) == (com.pelnenix.bearing.client.model.ScheduleItemInvitee.State.DECLINED);
            // read viewModel.appointment.appointmentState.get() == State.ACCEPTED
            viewModelViewACCEPTED = (viewModelAppointmentAppointmentStateGet) == (com.pelnenix.bearing.client.model.ScheduleItemInvitee.State.ACCEPTED);


            if ((dirtyFlags & 0x7L) != 0) {
                if(viewModelViewDECLINED) {
                        dirtyFlags |= 0x400L;
                    dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x200L;
                    dirtyFlags |= 0x800L;
                }
            }


            if ((dirtyFlags & 0x7L) != 0) {
                if(viewModelViewACCEPTED) {
                        dirtyFlags |= 0x10L;
                    dirtyFlags |= 0x10000L;
                }
                else {
                        dirtyFlags |= 0x8L;
                    dirtyFlags |= 0x8000L;
                }
            }
            // read viewModel.appointment.appointmentState.get() == State.DECLINED ? false : true
            viewModelViewDECLINED1 = ((viewModelViewDECLINED) ? (false) : (true));
            // read viewModel.appointment.appointmentState.get() == State.DECLINED ? @string/universal_declined : @string/schedule_schedule_item_decline_button
            viewModelDeclineButtonPublicJavaLangStringState = ((viewModelViewDECLINED) ? (declineButton.getResources().getString(com.pelnenix.bearing.R.string.universal_declined)) : (declineButton.getResources().getString(com.pelnenix.bearing.R.string.schedule_schedule_item_decline_button)));
            // read viewModel.appointment.appointmentState.get() == State.ACCEPTED ? false : true
            viewModelViewACCEPTED1 = ((viewModelViewACCEPTED) ? (false) : (true));
            // read viewModel.appointment.appointmentState.get() == State.ACCEPTED ? @string/universal_accepted : @string/schedule_schedule_item_accept_button
            viewModelAcceptButtonPublicJavaLangStringState = ((viewModelViewACCEPTED) ? (acceptButton.getResources().getString(com.pelnenix.bearing.R.string.universal_accepted)) : (acceptButton.getResources().getString(com.pelnenix.bearing.R.string.schedule_schedule_item_accept_button)));
        }
        // Listeners are attached only on the 0x4 pass; they read mViewModel when clicked, so they
        // need not be re-attached after setViewModel.
        if ((dirtyFlags & 0x4L) != 0) {

            this.acceptButton.setOnClickListener(mCallback7);
            this.declineButton.setOnClickListener(mCallback8);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Text and enabled state are applied for any change, because they depend on the
            // observed state field.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.acceptButton, viewModelAcceptButtonPublicJavaLangStringState);
            this.acceptButton.setEnabled(viewModelViewACCEPTED1);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.declineButton, viewModelDeclineButtonPublicJavaLangStringState);
            this.declineButton.setEnabled(viewModelViewDECLINED1);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // A mandatory appointment hides the accept button, the decline button and the status
            // container together; a non-mandatory one shows all three.
            this.acceptButton.setVisibility(viewModelAppointmentMandatoryViewGONEViewVISIBLE);
            this.appointmentStatusContainer.setVisibility(viewModelAppointmentMandatoryViewGONEViewVISIBLE1);
            this.declineButton.setVisibility(viewModelAppointmentMandatoryViewGONEViewVISIBLE);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentDate, viewModelReadableAppointmentDateTime);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentLocation, viewModelAppointmentLocation);
            // The location text is still set when it is empty, but the whole container is hidden
            // in that case.
            this.viewAppointmentLocationContainer.setVisibility(androidIsEmptyHyphenViewUtilsHyphenStringUtilsGetStringHyphenViewModelAppointmentGetLocationAndroidIsEmptyViewUtilsStringUtilsGetViewModelAppointmentLocation);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentName, viewModelAppointmentName);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        switch(sourceId) {
            // Source id 1 comes from mCallback7 on the accept button.
            case 1: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                // viewModel.acceptAppointment(callbackArg_0)
                if (viewModelJavaLangObjectNull) {




                    // When no view model is set, the click is ignored.
                    viewModel.acceptAppointment(callbackArg_0);
                }
                break;
            }
            // Source id 2 comes from mCallback8 on the decline button.
            case 2: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                // viewModel.declineAppointment(callbackArg_0)
                if (viewModelJavaLangObjectNull) {




                    viewModel.declineAppointment(callbackArg_0);
                }
                break;
            }
        }
    }
    public static ViewAppointmentDetailMainSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component, so view work goes through any component set globally
        // on DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static ViewAppointmentDetailMainSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        // Inflates the section's layout and returns its binding; attachToRoot decides whether the
        // inflated views are added to root.
        return (ViewAppointmentDetailMainSectionBinding)DataBindingUtil.<ViewAppointmentDetailMainSectionBinding>inflate(inflater, R.layout.view_appointment_detail_main_section, root, attachToRoot, bindingComponent);
    }
    public static ViewAppointmentDetailMainSectionBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root view must carry this layout's tag; a view inflated from another layout is
        // refused here, before any field is cast.
        if (!"layout/view_appointment_detail_main_section_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        // Builds a new binding around an already inflated view; its constructor schedules the full
        // first bind.
        return new ViewAppointmentDetailMainSectionBinding(bindingComponent, view);
    }
}
