/*
 * Binds one attendee row of an appointment detail list: it maps the views of the inflated layout,
 * keeps the view model and a last-item flag, and pushes the attendee's name, title and company,
 * avatar, appointment state and detail link into those views. The setters and the observed
 * appointment state only set dirty bits and request a rebind. executeBindings later reads and
 * clears those bits and updates only the views whose inputs changed. Row clicks arrive in
 * _internalCallbackOnClick, which forwards them to the view model's detail page when a view model
 * is set.
 */
package com.pelnenix.bearing.databinding;

import com.pelnenix.appRlu4oSX2JZ.R;

public class AppointmentDetailRowAttendeesBinding extends android.databinding.ViewDataBinding  implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps the ids of views that carry no bound expression to their slots in the bindings array.
     */
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image_view, 7);
        sViewsWithIds.put(R.id.default_person_initials, 8);
        sViewsWithIds.put(com.zenlavo.pollingsdk.R.id.progress_bar, 9);
    }

    private boolean mIsLastListItem;

    private com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel mViewModel;

    /**
     * Dirty bits: 0x1 means the observed appointment state changed, 0x2 the last-item flag, 0x4
     * the view model, and 0x8 a full invalidation. The starting value of -1 marks everything
     * pending before the first bind.
     */
    private long mDirtyFlags = -1;

    public final android.widget.TextView defaultPersonInitials;

    public final com.pelnenix.view.RoundedLoadableImageView imageView;

    private final android.widget.RelativeLayout mboundView0;

    public final android.widget.ProgressBar progressBar;

    public final com.pelnenix.view.PersonAvatarPendingImageLayout viewAppointmentAttendeeAvatarContainer;

    public final android.widget.TextView viewAppointmentAttendeeName;

    public final android.widget.TextView viewAppointmentAttendeeStatus;

    public final android.widget.TextView viewAppointmentAttendeeTitleAndCompany;

    public final android.widget.ImageView viewDetailActionIcon;

    public final android.view.View viewSessionDetailPresenterDivider;

    private final android.view.View.OnClickListener mCallback21;

    public AppointmentDetailRowAttendeesBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // The 1 reserves one observable slot, which is used as local field 0 for the attendee's
        // appointment state.
        super(bindingComponent, root, 1);
        // Ten views are mapped: indices 0 to 6 are the bound views, and 7 to 9 come from
        // sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.defaultPersonInitials = (android.widget.TextView) bindings[8];
        this.imageView = (com.pelnenix.view.RoundedLoadableImageView) bindings[7];
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clearing the tags removes the binding markers from the views once they have been mapped.
        this.mboundView0.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[9];
        this.viewAppointmentAttendeeAvatarContainer = (com.pelnenix.view.PersonAvatarPendingImageLayout) bindings[1];
        this.viewAppointmentAttendeeAvatarContainer.setTag(null);
        this.viewAppointmentAttendeeName = (android.widget.TextView) bindings[3];
        this.viewAppointmentAttendeeName.setTag(null);
        this.viewAppointmentAttendeeStatus = (android.widget.TextView) bindings[5];
        this.viewAppointmentAttendeeStatus.setTag(null);
        this.viewAppointmentAttendeeTitleAndCompany = (android.widget.TextView) bindings[4];
        this.viewAppointmentAttendeeTitleAndCompany.setTag(null);
        this.viewDetailActionIcon = (android.widget.ImageView) bindings[2];
        this.viewDetailActionIcon.setTag(null);
        this.viewSessionDetailPresenterDivider = (android.view.View) bindings[6];
        this.viewSessionDetailPresenterDivider.setTag(null);
        setRootTag(root);
        // listeners
        mCallback21 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Marks everything dirty so that the first pass fills every view.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable id is accepted here, so callers must use the typed setters below.
        return false;
    }

    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs. Because 0x8 is part of every mask in
                // executeBindings, this bit alone recomputes everything.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setIsLastListItem(boolean IsLastListItem) {
        this.mIsLastListItem = IsLastListItem;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Notifies observers of this binding with the generated property id, then schedules a
        // rebind; the views themselves change only later, in executeBindings.
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    public void setViewModel(com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the only registered observable, so any other id is ignored.
                return onChangeViewModelAttendeeAppointmentState((android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelAttendeeAppointmentState(android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> ViewModelAttendeeAppointmentState, int fieldId) {
        // Field id 0 means the whole ObservableField changed; returning true makes the base class
        // schedule a rebind.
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
        long dirtyFlags = 0;
        synchronized(this) {
            // Because the flags are copied and cleared under the lock, a change that arrives
            // during binding sets fresh bits and gets a pass of its own.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int viewModelGetTextViewVisibilityViewModelAttendeeTitleAndCompany = 0;
        java.lang.String viewModelAttendeeDetailUrl = null;
        int viewModelAttendeeDetailUrlViewINVISIBLEViewVISIBLE = 0;
        com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee viewModelAttendee = null;
        java.lang.String viewModelAttendeeName = null;
        com.pelnenix.bearing.client.model.ScheduleItemInvitee.State viewModelAttendeeAppointmentStateGet = null;
        java.lang.String viewModelAttendeeInitials = null;
        boolean TextUtilsIsEmptyViewModelAttendeeDetailUrl = false;
        int isLastListItemViewGONEViewVISIBLE = 0;
        java.lang.String viewModelAttendeeTitleAndCompany = null;
        int viewModelGetTextViewVisibilityViewModelAttendeeName = 0;
        android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> viewModelAttendeeAppointmentState = null;
        java.lang.String viewModelAttendeeAvatarUrl = null;
        com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel viewModel = mViewModel;
        boolean isLastListItem = mIsLastListItem;

        // Mask 0xa is the last-item bit combined with full invalidation.
        if ((dirtyFlags & 0xaL) != 0) {
            if(isLastListItem) {
                    dirtyFlags |= 0x80L;
            }
            else {
                    dirtyFlags |= 0x40L;
            }
        }
        // Mask 0xd covers a state change, a new view model or a full invalidation. A state change
        // on its own re-reads only this chain, not the attendee's text fields.
        if ((dirtyFlags & 0xdL) != 0) {

                if (viewModel != null) {
                    // read viewModel.attendee
                    viewModelAttendee = viewModel.attendee;
                }

                if (viewModelAttendee != null) {
                    // read viewModel.attendee.appointmentState
                    viewModelAttendeeAppointmentState = viewModelAttendee.appointmentState;
                }
                // Called even with null, so the listener moves from the old view model's state
                // field to the new one, or is dropped when the chain breaks.
                updateRegistration(0, viewModelAttendeeAppointmentState);

                if (viewModelAttendeeAppointmentState != null) {
                    // read viewModel.attendee.appointmentState.get()
                    viewModelAttendeeAppointmentStateGet = viewModelAttendeeAppointmentState.get();
                }
            }
            // Mask 0xc covers a new view model or a full invalidation.
            if ((dirtyFlags & 0xcL) != 0) {

                    if (viewModelAttendee != null) {
                        // read viewModel.attendee.name
                        viewModelAttendeeName = viewModelAttendee.getName();
                        // read viewModel.attendee.initials
                        viewModelAttendeeInitials = viewModelAttendee.getInitials();
                        // read viewModel.attendee.avatarUrl
                        viewModelAttendeeAvatarUrl = viewModelAttendee.getAvatarUrl();
                        // read viewModel.attendee.detailUrl
                        viewModelAttendeeDetailUrl = viewModelAttendee.getDetailUrl();
                        // read viewModel.attendee.titleAndCompany
                        viewModelAttendeeTitleAndCompany = viewModelAttendee.getTitleAndCompany();
                    }

                    if (viewModel != null) {
                        // read viewModel.getTextViewVisibility(viewModel.attendee.name)
                        viewModelGetTextViewVisibilityViewModelAttendeeName = viewModel.getTextViewVisibility(viewModelAttendeeName);
                        // read viewModel.getTextViewVisibility(viewModel.attendee.titleAndCompany)
                        viewModelGetTextViewVisibilityViewModelAttendeeTitleAndCompany = viewModel.getTextViewVisibility(viewModelAttendeeTitleAndCompany);
                    }

                    // read TextUtils.isEmpty(viewModel.attendee.detailUrl)
                    TextUtilsIsEmptyViewModelAttendeeDetailUrl = android.text.TextUtils.isEmpty(viewModelAttendeeDetailUrl);
                // With no view model or no attendee, detailUrl stays null, and TextUtils.isEmpty
                // treats null as empty. The empty flag is then reused inverted, so after this
                // block it means "has a detail link". For a detailUrl of "", the icon becomes
                // INVISIBLE and the flag passed to setOnClick is false.
                if((dirtyFlags & 0xcL) != 0) {
                    if(TextUtilsIsEmptyViewModelAttendeeDetailUrl) {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x100L;
                    }
                }
                    // read TextUtils.isEmpty(viewModel.attendee.detailUrl) ? View.INVISIBLE : View.VISIBLE
                    viewModelAttendeeDetailUrlViewINVISIBLEViewVISIBLE = ((TextUtilsIsEmptyViewModelAttendeeDetailUrl) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
                    // read TextUtils.isEmpty(viewModel.attendee.detailUrl) ? false : true
                    TextUtilsIsEmptyViewModelAttendeeDetailUrl = ((TextUtilsIsEmptyViewModelAttendeeDetailUrl) ? (false) : (true));
            }
        // When this is the last row, the divider becomes GONE and takes no space.
        if ((dirtyFlags & 0xaL) != 0) {

                // read isLastListItem ? View.GONE : View.VISIBLE
                isLastListItemViewGONEViewVISIBLE = ((isLastListItem) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // Passes the listener together with the has-detail-link flag, and that flag decides
            // whether the row is clickable.
            android.databinding.adapters.ViewBindingAdapter.setOnClick(this.mboundView0, mCallback21, TextUtilsIsEmptyViewModelAttendeeDetailUrl);
            com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel.loadAvatarImage(this.viewAppointmentAttendeeAvatarContainer, viewModelAttendeeAvatarUrl, viewModelAttendeeInitials);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentAttendeeName, viewModelAttendeeName);
            this.viewAppointmentAttendeeName.setVisibility(viewModelGetTextViewVisibilityViewModelAttendeeName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.viewAppointmentAttendeeTitleAndCompany, viewModelAttendeeTitleAndCompany);
            this.viewAppointmentAttendeeTitleAndCompany.setVisibility(viewModelGetTextViewVisibilityViewModelAttendeeTitleAndCompany);
            this.viewDetailActionIcon.setVisibility(viewModelAttendeeDetailUrlViewINVISIBLEViewVISIBLE);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // This also runs on the state bit alone, so a change to the observed state updates
            // only this text and leaves the rest of the row as it is.
            com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel.loadAppointmentState(this.viewAppointmentAttendeeStatus, viewModelAttendeeAppointmentStateGet);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            this.viewSessionDetailPresenterDivider.setVisibility(isLastListItemViewGONEViewVISIBLE);
        }
    }
    // Listener Stub Implementations

    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel viewModel = mViewModel;


        // The view model is read at click time, so a click before setViewModel, or after it is set
        // to null, does nothing.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {

            viewModel.showDetailPage(callbackArg_0);
        }
    }
    public static AppointmentDetailRowAttendeesBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static AppointmentDetailRowAttendeesBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<AppointmentDetailRowAttendeesBinding>inflate(inflater, com.pelnenix.appRlu4oSX2JZ.R.layout.appointment_detail_row_attendees, root, attachToRoot, bindingComponent);
    }
    public static AppointmentDetailRowAttendeesBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The inflated layout puts this tag on its root. A view from any other layout fails here
        // rather than being bound with wrong casts.
        if (!"layout/appointment_detail_row_attendees_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AppointmentDetailRowAttendeesBinding(bindingComponent, view);
    }
}
