/*
 * Connects the views of the edit-custom-schedule-event dialog to an
 * EditCustomScheduleItemViewModel. The constructor pulls every view out of the inflated layout by
 * slot index, builds six click callbacks that route back into _internalCallbackOnClick by source
 * id, and then marks everything dirty. The view model is observed through registration slot 0, and
 * each property change sets one bit in mDirtyFlags. executeBindings takes a snapshot of those bits
 * and clears them, calls each view-model getter whose mask matches, and writes the results to the
 * views. All reads and writes of mDirtyFlags happen under the instance lock, so a change raised on
 * another thread during a rebind is kept for the next pass.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel;

/**
 * Implements the callback Listener so each OnClickListener built in the constructor can forward
 * its click, with its numeric source id, to _internalCallbackOnClick.
 */
public class DialogEditCustomScheduleEventBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {

    /**
     * Null because the layout includes no other bound layouts, so mapBindings gets no include
     * table.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view resource ids to slots 17 to 29 of the bindings array; these views carry ids but no
     * binding expressions, so mapBindings finds them by id rather than by tag.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Slots 0 to 16 are the tagged views that take expressions or clicks, and this table
        // continues the numbering from 17, so the two ranges never collide in the 30-slot array.
        sViewsWithIds.put(R.id.dialog_my_schedule_custom_event_body, 17);
        sViewsWithIds.put(R.id.my_schedule_start_date_time, 18);
        sViewsWithIds.put(R.id.my_schedule_start_date_arrow, 19);
        sViewsWithIds.put(R.id.my_schedule_start_time_arrow, 20);
        sViewsWithIds.put(R.id.my_schedule_end_date_time, 21);
        sViewsWithIds.put(R.id.my_schedule_end_date_arrow, 22);
        sViewsWithIds.put(R.id.my_schedule_end_time_arrow, 23);
        sViewsWithIds.put(R.id.my_schedule_event_attendees_icon, 24);
        sViewsWithIds.put(R.id.my_schedule_event_add_invitees_subcontainer, 25);
        sViewsWithIds.put(R.id.my_schedule_event_add_invitees_title, 26);
        sViewsWithIds.put(R.id.my_schedule_event_invitees_list, 27);
        sViewsWithIds.put(R.id.my_schedule_event_alert_icon, 28);
        sViewsWithIds.put(R.id.my_schedule_event_reminder_header, 29);
    }
    // views
    @NonNull
    public final android.widget.ScrollView dialogMyScheduleCustomEventBody;
    @NonNull
    public final com.pelnenix.view.StyledMaterialButton dialogMyScheduleCustomEventButtonSubmit;
    @NonNull
    public final android.support.design.widget.TextInputEditText dialogMyScheduleEventDescription;
    @NonNull
    public final android.support.design.widget.TextInputEditText dialogMyScheduleEventLocation;
    @NonNull
    public final android.support.design.widget.TextInputEditText dialogMyScheduleEventName;
    /**
     * Slot 0, the layout root; bind() checks the tag on this view before building a binding around
     * it.
     */
    @NonNull
    public final com.pelnenix.view.StyledLinearLayout layoutDialogEditCustomScheduleItem;
    @NonNull
    public final com.pelnenix.view.StyledImageView myScheduleEndDateArrow;
    @NonNull
    public final android.widget.LinearLayout myScheduleEndDateTime;
    @NonNull
    public final android.widget.RelativeLayout myScheduleEndDateTimeAggregate;
    @NonNull
    public final com.pelnenix.view.StyledImageView myScheduleEndTimeArrow;
    @NonNull
    public final com.pelnenix.view.StyledImageView myScheduleEventAddInvitees;
    @NonNull
    public final android.widget.RelativeLayout myScheduleEventAddInviteesSection;
    @NonNull
    public final android.widget.LinearLayout myScheduleEventAddInviteesSubcontainer;
    @NonNull
    public final com.pelnenix.view.StyledTextView myScheduleEventAddInviteesTitle;
    @NonNull
    public final com.pelnenix.view.StyledImageView myScheduleEventAlertIcon;
    @NonNull
    public final com.pelnenix.view.StyledImageView myScheduleEventAttendeesIcon;
    @NonNull
    public final com.pelnenix.view.StyledTextView myScheduleEventEndDate;
    @NonNull
    public final com.pelnenix.view.StyledTextView myScheduleEventEndTime;
    @NonNull
    public final com.pelnenix.view.StyledTextView myScheduleEventInvitees;
    @NonNull
    public final android.widget.LinearLayout myScheduleEventInviteesList;
    @NonNull
    public final com.pelnenix.view.StyledTextView myScheduleEventReminderHeader;
    @NonNull
    public final android.widget.Spinner myScheduleEventReminderTime;
    @NonNull
    public final com.pelnenix.view.StyledTextView myScheduleEventStartDate;
    @NonNull
    public final android.widget.RelativeLayout myScheduleEventStartDateLayout;
    @NonNull
    public final com.pelnenix.view.StyledTextView myScheduleEventStartTime;
    @NonNull
    public final com.pelnenix.view.StyledImageView myScheduleStartDateArrow;
    @NonNull
    public final android.widget.LinearLayout myScheduleStartDateTime;
    @NonNull
    public final com.pelnenix.view.StyledImageView myScheduleStartTimeArrow;
    // variables
    @Nullable
    private EditCustomScheduleItemViewModel mViewModel;
    // listeners
    private android.text.TextWatcher mOldViewModelDescriptionWatcher;
    /**
     * Together with the description watcher above, these hold the watchers installed by the
     * previous rebind, which are passed as the old value to setTextChangedListener and replaced
     * only at the end of executeBindings.
     */
    private android.text.TextWatcher mOldViewModelLocationWatcher;
    private android.text.TextWatcher mOldViewModelTitleWatcher;
    /**
     * Bit layout: 0x1 means the whole view model changed, 0x2 to 0x400 are single properties,
     * 0x800 means full rebind, and 0x1000 to 0x8000 are branch bits set only on the local copy
     * inside executeBindings; invalidateAll overwrites the initial -1 in the constructor.
     */
    private long mDirtyFlags = -1L;
    /**
     * Id-less layout at slot 5, made clickable with mCallback11 (source 2), which opens the start
     * time picker.
     */
    @NonNull
    private final RelativeLayout mboundView5;
    /**
     * Id-less layout at slot 9, made clickable with mCallback13 (source 4), which opens the end
     * time picker.
     */
    @NonNull
    private final RelativeLayout mboundView9;
    // OnClickListener
    private final android.view.View.OnClickListener mCallback15;
    /**
     * Each callback pairs this binding with a source id: 1 start date, 2 start time, 3 end date, 4
     * end time, 5 add invitees, 6 submit; the field number and the id differ by nine.
     */
    private final android.view.View.OnClickListener mCallback13;
    private final android.view.View.OnClickListener mCallback14;
    private final android.view.View.OnClickListener mCallback11;
    private final android.view.View.OnClickListener mCallback12;
    private final android.view.View.OnClickListener mCallback10;

    /**
     * The third super argument, 1, reserves one observable slot, used for the view model;
     * mapBindings fills a 30-entry array from tagged views and from the sViewsWithIds table.
     */
    public DialogEditCustomScheduleEventBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds);
        this.dialogMyScheduleCustomEventBody = (android.widget.ScrollView) bindings[17];
        this.dialogMyScheduleCustomEventButtonSubmit = (com.pelnenix.view.StyledMaterialButton) bindings[16];
        // Tagged views have their layout tag cleared once found; the id-only views, such as the
        // scroll body above, need no reset.
        this.dialogMyScheduleCustomEventButtonSubmit.setTag(null);
        this.dialogMyScheduleEventDescription = (android.support.design.widget.TextInputEditText) bindings[11];
        this.dialogMyScheduleEventDescription.setTag(null);
        this.dialogMyScheduleEventLocation = (android.support.design.widget.TextInputEditText) bindings[2];
        this.dialogMyScheduleEventLocation.setTag(null);
        this.dialogMyScheduleEventName = (android.support.design.widget.TextInputEditText) bindings[1];
        this.dialogMyScheduleEventName.setTag(null);
        this.layoutDialogEditCustomScheduleItem = (com.pelnenix.view.StyledLinearLayout) bindings[0];
        this.layoutDialogEditCustomScheduleItem.setTag(null);
        this.mboundView5 = (android.widget.RelativeLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView9 = (android.widget.RelativeLayout) bindings[9];
        this.mboundView9.setTag(null);
        this.myScheduleEndDateArrow = (com.pelnenix.view.StyledImageView) bindings[22];
        this.myScheduleEndDateTime = (android.widget.LinearLayout) bindings[21];
        this.myScheduleEndDateTimeAggregate = (android.widget.RelativeLayout) bindings[7];
        this.myScheduleEndDateTimeAggregate.setTag(null);
        this.myScheduleEndTimeArrow = (com.pelnenix.view.StyledImageView) bindings[23];
        this.myScheduleEventAddInvitees = (com.pelnenix.view.StyledImageView) bindings[14];
        this.myScheduleEventAddInvitees.setTag(null);
        this.myScheduleEventAddInviteesSection = (android.widget.RelativeLayout) bindings[12];
        this.myScheduleEventAddInviteesSection.setTag(null);
        this.myScheduleEventAddInviteesSubcontainer = (android.widget.LinearLayout) bindings[25];
        this.myScheduleEventAddInviteesTitle = (com.pelnenix.view.StyledTextView) bindings[26];
        this.myScheduleEventAlertIcon = (com.pelnenix.view.StyledImageView) bindings[28];
        this.myScheduleEventAttendeesIcon = (com.pelnenix.view.StyledImageView) bindings[24];
        this.myScheduleEventEndDate = (com.pelnenix.view.StyledTextView) bindings[8];
        this.myScheduleEventEndDate.setTag(null);
        this.myScheduleEventEndTime = (com.pelnenix.view.StyledTextView) bindings[10];
        this.myScheduleEventEndTime.setTag(null);
        this.myScheduleEventInvitees = (com.pelnenix.view.StyledTextView) bindings[13];
        this.myScheduleEventInvitees.setTag(null);
        this.myScheduleEventInviteesList = (android.widget.LinearLayout) bindings[27];
        this.myScheduleEventReminderHeader = (com.pelnenix.view.StyledTextView) bindings[29];
        this.myScheduleEventReminderTime = (android.widget.Spinner) bindings[15];
        this.myScheduleEventReminderTime.setTag(null);
        this.myScheduleEventStartDate = (com.pelnenix.view.StyledTextView) bindings[4];
        this.myScheduleEventStartDate.setTag(null);
        this.myScheduleEventStartDateLayout = (android.widget.RelativeLayout) bindings[3];
        this.myScheduleEventStartDateLayout.setTag(null);
        this.myScheduleEventStartTime = (com.pelnenix.view.StyledTextView) bindings[6];
        this.myScheduleEventStartTime.setTag(null);
        this.myScheduleStartDateArrow = (com.pelnenix.view.StyledImageView) bindings[19];
        this.myScheduleStartDateTime = (android.widget.LinearLayout) bindings[18];
        this.myScheduleStartTimeArrow = (com.pelnenix.view.StyledImageView) bindings[20];
        // Stores this binding on the root view so the binding can later be found again from that
        // view.
        setRootTag(root);
        // listeners
        mCallback15 = new android.databinding.generated.callback.OnClickListener(this, 6);
        mCallback13 = new android.databinding.generated.callback.OnClickListener(this, 4);
        mCallback14 = new android.databinding.generated.callback.OnClickListener(this, 5);
        mCallback11 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback12 = new android.databinding.generated.callback.OnClickListener(this, 3);
        mCallback10 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Schedules the first full pass, which reads every view-model property and wires all click
        // listeners.
        invalidateAll();
    }

    /**
     * Returns false for every id, so the view model can only be supplied through setViewModel,
     * never through the generic variable path.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
        // Overwrites rather than ORs, because 0x800 already appears in every mask tested by
        // executeBindings, so any other pending bits add nothing.
        synchronized(this) {
                mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * updateRegistration moves observation in slot 0 to the new model, which may be null. Setting
     * bit 0x1 then forces every property except the click wiring to be read again on the next
     * rebind.
     */
    public void setViewModel(@Nullable EditCustomScheduleItemViewModel ViewModel) {
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Raises property id 25 on this binding so its own observers learn that the variable
        // changed, then asks for a rebind.
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((EditCustomScheduleItemViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Maps each view-model property id to one dirty bit; id 0 means all properties and sets 0x1,
     * which every mask includes. For example, id 24 sets 0x2, which only the title mask 0x803
     * tests, so only the name field is rewritten. Unknown ids return false and leave the flags
     * untouched.
     */
    private boolean onChangeViewModel(EditCustomScheduleItemViewModel ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 24) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 18) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 19) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 5) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The snapshot is taken and cleared under the lock, so a change arriving while views are
        // updated sets new bits and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Defaults stand when the view model is null: null text, false flags, zero selection, and
        // a null adapter and listeners.
        java.lang.String viewModelEndDate = null;
        java.lang.String viewModelDescription = null;
        java.lang.String viewModelInvitees = null;
        java.lang.String viewModelEndTime = null;
        java.lang.String viewModelSubmitButtonText = null;
        boolean viewModelIsNewScheduleItem = false;
        int viewModelShowAttendeesSectionViewVISIBLEViewGONE = 0;
        java.lang.String viewModelTitle = null;
        android.text.TextWatcher viewModelDescriptionWatcher = null;
        boolean viewModelShowAttendeesSection = false;
        android.widget.AdapterView.OnItemSelectedListener viewModelReminderListener = null;
        int viewModelReminderSelection = 0;
        android.widget.SpinnerAdapter viewModelReminderAdapter = null;
        android.text.TextWatcher viewModelLocationWatcher = null;
        java.lang.String viewModelStartDate = null;
        java.lang.String viewModelStartTime = null;
        java.lang.String viewModelLocation = null;
        android.text.TextWatcher viewModelTitleWatcher = null;
        // Read once so every getter and setter in this pass uses the same model even if
        // setViewModel runs meanwhile.
        EditCustomScheduleItemViewModel viewModel = mViewModel;

        // 0xfff covers bits 0 through 11, the full rebind plus every property bit.
        if ((dirtyFlags & 0xfffL) != 0) {


            // 0x821 is full rebind, whole model, or the endDate bit 0x20, which fieldId 5 sets.
            if ((dirtyFlags & 0x821L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.endDate
                        viewModelEndDate = viewModel.getEndDate();
                    }
            }
            // Description, the three text watchers, the reminder listener and the attendees flag
            // have no bit of their own, so they are read again only on a full rebind or a
            // whole-model change.
            if ((dirtyFlags & 0x801L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.description
                        viewModelDescription = viewModel.getDescription();
                        // read viewModel.descriptionWatcher
                        viewModelDescriptionWatcher = viewModel.getDescriptionWatcher();
                        // read viewModel.reminderListener
                        viewModelReminderListener = viewModel.getReminderListener();
                        // read viewModel.titleWatcher
                        viewModelTitleWatcher = viewModel.getTitleWatcher();
                        // read viewModel.locationWatcher
                        viewModelLocationWatcher = viewModel.getLocationWatcher();
                        // read viewModel.showAttendeesSection
                        viewModelShowAttendeesSection = viewModel.showAttendeesSection();
                    }
                // These branch bits are set only on the local copy and are never written back to
                // mDirtyFlags.
                if((dirtyFlags & 0x801L) != 0) {
                    if(viewModelShowAttendeesSection) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }
                    // read viewModel.showAttendeesSection ? View.VISIBLE : View.GONE
                    viewModelShowAttendeesSectionViewVISIBLEViewGONE = ((viewModelShowAttendeesSection) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // 0x809 adds the startDate bit 0x8, set by fieldId 18.
            if ((dirtyFlags & 0x809L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.startDate
                        viewModelStartDate = viewModel.getStartDate();
                    }
            }
            // 0x803 adds the title bit 0x2, set by fieldId 24.
            if ((dirtyFlags & 0x803L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.title
                        viewModelTitle = viewModel.getTitle();
                    }
            }
            // 0x881 adds the invitees bit 0x80, set by fieldId 9.
            if ((dirtyFlags & 0x881L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.invitees
                        viewModelInvitees = viewModel.getInvitees();
                    }
            }
            // 0x841 adds the endTime bit 0x40, set by fieldId 6.
            if ((dirtyFlags & 0x841L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.endTime
                        viewModelEndTime = viewModel.getEndTime();
                    }
            }
            // 0xa01 adds the reminderSelection bit 0x200, set by fieldId 17.
            if ((dirtyFlags & 0xa01L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.reminderSelection
                        viewModelReminderSelection = viewModel.getReminderSelection();
                    }
            }
            // 0xc01 adds the newScheduleItem bit 0x400, set by fieldId 14.
            if ((dirtyFlags & 0xc01L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.newScheduleItem
                        viewModelIsNewScheduleItem = viewModel.isNewScheduleItem();
                    }
                if((dirtyFlags & 0xc01L) != 0) {
                    if(viewModelIsNewScheduleItem) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }
                // With a null view model the flag stays false, so the button reads as save; only a
                // model reporting a new item gets the create label.
                if (viewModelIsNewScheduleItem) {
                        // The string is resolved through the button's own resources, so it follows
                        // the button's configuration.
                        viewModelSubmitButtonText = dialogMyScheduleCustomEventButtonSubmit.getResources().getString(com.pelnenix.bearing.R.string.universal_create);
                } else {
                        viewModelSubmitButtonText = dialogMyScheduleCustomEventButtonSubmit.getResources().getString(com.pelnenix.bearing.R.string.universal_save);
                }
            }
            // 0x805 adds the location bit 0x4, set by fieldId 13.
            if ((dirtyFlags & 0x805L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.location
                        viewModelLocation = viewModel.getLocation();
                    }
            }
            // 0x811 adds the startTime bit 0x10, set by fieldId 19.
            if ((dirtyFlags & 0x811L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.startTime
                        viewModelStartTime = viewModel.getStartTime();
                    }
            }
            // 0x901 adds the reminderAdapter bit 0x100, set by fieldId 16.
            if ((dirtyFlags & 0x901L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.reminderAdapter
                        viewModelReminderAdapter = viewModel.getReminderAdapter();
                    }
            }
        }
        // Bit 0x800 is set only by invalidateAll, so click listeners are attached on the first
        // pass and on any later full invalidation, never on ordinary property changes.
        if ((dirtyFlags & 0x800L) != 0) {

            this.dialogMyScheduleCustomEventButtonSubmit.setOnClickListener(mCallback15);
            this.mboundView5.setOnClickListener(mCallback11);
            this.mboundView9.setOnClickListener(mCallback13);
            this.myScheduleEndDateTimeAggregate.setOnClickListener(mCallback12);
            this.myScheduleEventAddInvitees.setOnClickListener(mCallback14);
            this.myScheduleEventStartDateLayout.setOnClickListener(mCallback10);
        }
        if ((dirtyFlags & 0xc01L) != 0) {

            // Runs both when the new-item flag changes and when the whole model changes, so the
            // label tracks a replaced view model.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleCustomEventButtonSubmit, viewModelSubmitButtonText);
        }
        if ((dirtyFlags & 0x801L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventDescription, viewModelDescription);
            // Each text field gets the watcher from the last pass as the old value and the freshly
            // read one as the new value; the stored old watchers are updated only after all three
            // calls.
            EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventDescription, mOldViewModelDescriptionWatcher, viewModelDescriptionWatcher);
            EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventLocation, mOldViewModelLocationWatcher, viewModelLocationWatcher);
            EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventName, mOldViewModelTitleWatcher, viewModelTitleWatcher);
            // GONE whenever the flag is false, which includes the case where no view model is set.
            this.myScheduleEventAddInviteesSection.setVisibility(viewModelShowAttendeesSectionViewVISIBLEViewGONE);
            // With a null view model the spinner's item-selected listener is set to null.
            this.myScheduleEventReminderTime.setOnItemSelectedListener(viewModelReminderListener);
        }
        if ((dirtyFlags & 0x805L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventLocation, viewModelLocation);
        }
        if ((dirtyFlags & 0x803L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventName, viewModelTitle);
        }
        if ((dirtyFlags & 0x821L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventEndDate, viewModelEndDate);
        }
        if ((dirtyFlags & 0x841L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventEndTime, viewModelEndTime);
        }
        if ((dirtyFlags & 0x881L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventInvitees, viewModelInvitees);
        }
        // The adapter block runs before the selection block, so when both bits are dirty the
        // selection index applies to the new adapter.
        if ((dirtyFlags & 0x901L) != 0) {

            this.myScheduleEventReminderTime.setAdapter(viewModelReminderAdapter);
        }
        if ((dirtyFlags & 0xa01L) != 0) {

            // Selection defaults to 0 when the view model is null; for example, after
            // setViewModel(null) the spinner gets a null adapter and then position 0.
            this.myScheduleEventReminderTime.setSelection(viewModelReminderSelection);
        }
        if ((dirtyFlags & 0x809L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventStartDate, viewModelStartDate);
        }
        if ((dirtyFlags & 0x811L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventStartTime, viewModelStartTime);
        }
        // Saved last, after the watchers were handed to setTextChangedListener, so the next pass
        // sees these as the old watchers to swap out.
        if ((dirtyFlags & 0x801L) != 0) {

            this.mOldViewModelDescriptionWatcher = viewModelDescriptionWatcher;
            this.mOldViewModelLocationWatcher = viewModelLocationWatcher;
            this.mOldViewModelTitleWatcher = viewModelTitleWatcher;
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Source ids match those given to the callbacks in the constructor; every branch reads
        // mViewModel at click time and does nothing if it is null.
        switch(sourceId) {
            case 1: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                EditCustomScheduleItemViewModel viewModel = mViewModel;



                // A click that arrives before setViewModel, or after the model was set to null, is
                // dropped here.
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    java.util.Date viewModelStartDateTime = null;
                    // read viewModel.startDateTime
                    viewModelStartDateTime = viewModel.getStartDateTime();

                    // The start date row passes DATE_START, the model's current start Date, and
                    // the clicked view, so the picker opens on the stored value; the time row in
                    // case 2 passes the same Date to the time picker.
                    viewModel.showDatePickerDialog(EditCustomScheduleItemViewModel.ScheduleDate.DATE_START, viewModelStartDateTime, callbackArg_0);
                }
                break;
            }
            case 2: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    java.util.Date viewModelStartDateTime = null;
                    // read viewModel.startDateTime
                    viewModelStartDateTime = viewModel.getStartDateTime();

                    // Same Date as the start date case, but it opens the time picker for
                    // DATE_START.
                    viewModel.showTimePickerDialog(EditCustomScheduleItemViewModel.ScheduleDate.DATE_START, viewModelStartDateTime, callbackArg_0);
                }
                break;
            }
            case 3: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    java.util.Date viewModelEndDateTime = null;
                    // read viewModel.endDateTime
                    viewModelEndDateTime = viewModel.getEndDateTime();

                    // The end-side cases read getEndDateTime and pass DATE_END, mirroring cases 1
                    // and 2.
                    viewModel.showDatePickerDialog(EditCustomScheduleItemViewModel.ScheduleDate.DATE_END, viewModelEndDateTime, callbackArg_0);
                }
                break;
            }
            case 4: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    java.util.Date viewModelEndDateTime = null;
                    // read viewModel.endDateTime
                    viewModelEndDateTime = viewModel.getEndDateTime();

                    // Same end Date as case 3, opened in the time picker.
                    viewModel.showTimePickerDialog(EditCustomScheduleItemViewModel.ScheduleDate.DATE_END, viewModelEndDateTime, callbackArg_0);
                }
                break;
            }
            case 5: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                // Source 5 comes from the add-invitees icon.
                if (viewModelJavaLangObjectNull) {


                    viewModel.onAddInvitees();
                }
                break;
            }
            case 6: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                EditCustomScheduleItemViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                // Source 6 comes from the submit button, whose label is create or save depending
                // on isNewScheduleItem.
                if (viewModelJavaLangObjectNull) {


                    viewModel.onSave();
                }
                break;
            }
        }
    }
    /**
     * Uses the default DataBindingComponent from DataBindingUtil.
     */
    @NonNull
    public static DialogEditCustomScheduleEventBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogEditCustomScheduleEventBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The cast holds because DataBindingUtil builds the binding registered for this layout
        // resource.
        return (DialogEditCustomScheduleEventBinding)android.databinding.DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.dialog_edit_custom_schedule_event, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static DialogEditCustomScheduleEventBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Only a view whose tag equals this layout's root tag string is accepted; any other view,
        // including one with a null tag, throws a RuntimeException that reports the tag it found.
        if (!"layout/dialog_edit_custom_schedule_event_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        // The constructor maps child views from this root and immediately schedules a full rebind.
        return new DialogEditCustomScheduleEventBinding(bindingComponent, view);
    }
}
