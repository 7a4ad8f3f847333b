/*
 * Binds a chip for one attendee in the attendee picker: a label with the attendee's readable name,
 * and a remove button that shows only when the chip is removable. The setters record dirty bits
 * and request a rebind, and executeBindings applies only the parts that changed. A tap on the
 * remove button reaches _internalCallbackOnClick, which asks the picker view model to remove this
 * attendee, reading both values at the moment of the tap.
 */
package com.pelnenix.bearing.databinding;

public class AttendeeChipLayoutBinding extends android.databinding.ViewDataBinding  implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Null because every view in this layout is bound and reached through its binding tag.
     */
    private static final android.util.SparseIntArray sViewsWithIds = null;

    private com.pelnenix.bearing.client.model.Attendee mAttendee;

    private boolean mIsRemovable;

    private com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel mViewModel;

    /**
     * Dirty bits: 0x1 means the attendee, 0x2 the removable flag, 0x4 the view model, and 0x8 a
     * full invalidation. The starting value of -1 marks everything pending.
     */
    private long mDirtyFlags = -1;

    public final android.widget.LinearLayout chipContainer;

    public final android.widget.TextView chipLabel;

    public final com.pelnenix.view.StyledImageView removeChipButton;

    private final android.view.View.OnClickListener mCallback9;

    public AttendeeChipLayoutBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // The 0 means no observable fields are tracked, so onFieldChange has nothing to handle and
        // always returns false.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.chipContainer = (android.widget.LinearLayout) bindings[0];
        this.chipContainer.setTag(null);
        this.chipLabel = (android.widget.TextView) bindings[1];
        this.chipLabel.setTag(null);
        this.removeChipButton = (com.pelnenix.view.StyledImageView) bindings[2];
        this.removeChipButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback9 = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    public void invalidateAll() {
        synchronized(this) {
                // Since 0x8 is in every mask below, a full invalidation redoes the label, the
                // button visibility and the click listener.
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

    public void setAttendee(com.pelnenix.bearing.client.model.Attendee Attendee) {
        this.mAttendee = Attendee;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setIsRemovable(boolean IsRemovable) {
        this.mIsRemovable = IsRemovable;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    /**
     * No view reads the view model during binding, so its bit updates no view; the click handler
     * picks up the new value when the button is tapped.
     */
    public void setViewModel(com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.model.Attendee attendee = mAttendee;
        java.lang.String attendeeGetUserFriendlyReadableName = null;
        int isRemovableViewVISIBLEViewGONE = 0;
        boolean isRemovable = mIsRemovable;
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel viewModel = mViewModel;

        // Mask 0x9 covers a changed attendee or a full invalidation. A null attendee leaves the
        // label text null.
        if ((dirtyFlags & 0x9L) != 0) {

                if (attendee != null) {
                    // read attendee.getUserFriendlyReadableName(200)
                    attendeeGetUserFriendlyReadableName = attendee.getUserFriendlyReadableName(200);
                }
        }
        // Mask 0xa covers the removable flag or a full invalidation. A value of false makes the
        // button GONE, so it takes no space in the chip.
        if ((dirtyFlags & 0xaL) != 0) {

                if((dirtyFlags & 0xaL) != 0) {
                    if(isRemovable) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }
                // read isRemovable ? View.VISIBLE : View.GONE
                isRemovableViewVISIBLEViewGONE = ((isRemovable) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x9L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.chipLabel, attendeeGetUserFriendlyReadableName);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            this.removeChipButton.setVisibility(isRemovableViewVISIBLEViewGONE);
        }
        // Only a full invalidation sets the listener, including the one the constructor requests,
        // because the callback object never changes.
        if ((dirtyFlags & 0x8L) != 0) {

            this.removeChipButton.setOnClickListener(mCallback9);
        }
    }
    // Listener Stub Implementations

    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // attendee
        com.pelnenix.bearing.client.model.Attendee attendee = mAttendee;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel viewModel = mViewModel;


        // With no view model, the tap is ignored. Otherwise the container view and the attendee
        // current at tap time are passed on, and a null attendee is passed as it is.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {

            viewModel.removeAttendee(chipContainer, attendee);
        }
    }
    public static AttendeeChipLayoutBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static AttendeeChipLayoutBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<AttendeeChipLayoutBinding>inflate(inflater, com.pelnenix.appRlu4oSX2JZ.R.layout.attendee_chip_layout, root, attachToRoot, bindingComponent);
    }
    public static AttendeeChipLayoutBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The inflated layout puts this tag on its root. A view from any other layout fails here
        // rather than being bound with wrong casts.
        if (!"layout/attendee_chip_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AttendeeChipLayoutBinding(bindingComponent, view);
    }
}
