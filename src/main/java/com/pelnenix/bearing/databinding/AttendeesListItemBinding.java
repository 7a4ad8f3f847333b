/*
 * Binds one attendee row: the name, job title, organization and avatar come from an
 * AttendeeListItemViewModel, and a tap on the row forwards that attendee to an
 * AttendeePickerViewModel. Each setter records a dirty bit and requests a rebind: bit 1 for the
 * click handler, bit 2 for the view model and bit 4 for a full invalidate. executeBindings then
 * snapshots the bits and rewrites only the views those bits cover. Clicks bypass executeBindings:
 * the listener reads both fields at tap time, so the current handler and model are used.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

public class AttendeesListItemBinding extends ViewDataBinding implements OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final RoundedLoadableImageView ccMyContactContactAvatar;
    public final TextView ccMyContactContactName;
    public final StyledTextView ccMyContactOrganization;
    public final TextView ccMyContactTitle;
    private final RelativeLayout boundRelativeLayout;
    private AttendeePickerViewModel mClickHandler;
    private AttendeeListItemViewModel mViewModel;
    private long mDirtyFlags;
    private final View.OnClickListener clickCallback;

    public AttendeesListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1L;
        // No id map is given, so all five views, root included, are found through their binding
        // tags.
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.ccMyContactContactAvatar = (RoundedLoadableImageView)bindings[1];
        this.ccMyContactContactAvatar.setTag((Object)null);
        this.ccMyContactContactName = (TextView)bindings[2];
        this.ccMyContactContactName.setTag((Object)null);
        this.ccMyContactOrganization = (StyledTextView)bindings[4];
        this.ccMyContactOrganization.setTag((Object)null);
        this.ccMyContactTitle = (TextView)bindings[3];
        this.ccMyContactTitle.setTag((Object)null);
        this.boundRelativeLayout = (RelativeLayout)bindings[0];
        this.boundRelativeLayout.setTag((Object)null);
        this.setRootTag(root);
        // Created before invalidateAll so it already exists when the first executeBindings
        // installs it under bit 4.
        this.clickCallback = new OnClickListener(this, 1);
        this.invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    public void invalidateAll() {
        synchronized(this) {
            // Bit 4 alone satisfies both masks in executeBindings (6 & 4 and 4 & 4 are nonzero),
            // so texts, visibilities, avatar and the click listener are all applied.
            this.mDirtyFlags = 4L;
        }

        this.requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    public void setClickHandler(AttendeePickerViewModel clickHandler) {
        this.mClickHandler = clickHandler;
        synchronized(this) {
            // Bit 1 lies outside both masks used in executeBindings (6 & 1 and 4 & 1 are zero), so
            // a new handler updates no views; it still takes effect because the click callback
            // reads mClickHandler on each tap.
            this.mDirtyFlags |= 1L;
        }

        this.notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void setViewModel(AttendeeListItemViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            // Bit 2 falls inside the 6 mask, so the row's texts, visibilities and avatar are
            // recomputed on the next pass.
            this.mDirtyFlags |= 2L;
        }

        this.notifyPropertyChanged(25);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        long dirtyFlags;
        // Reading and clearing under the lock means a setter running during this pass sets a fresh
        // bit and triggers another rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        String viewModelAttendeeJobTitle = null;
        int viewModelJobTitleViewModelGetTextViewVisiblityViewModelAttendeeJobTitleInt0 = 0;
        AttendeePickerViewModel mClickHandler = this.mClickHandler;
        String viewModelAttendeeAvatarUrl = null;
        String viewModelAttendeeOrganizationName = null;
        int viewModelNameViewModelGetTextViewVisiblityViewModelGetAttendeeNameInt0 = 0;
        Attendee viewModelAttendee = null;
        AttendeeListItemViewModel viewModel = this.mViewModel;
        String viewModelGetAttendeeName = null;
        int viewModelOrganizationNameViewModelGetTextViewVisiblityViewModelAttendeeOrganizationName = 0;
        if((6L & dirtyFlags) != 0L) {
            // With a null view model every string stays null and every visibility stays 0, which
            // is View.VISIBLE, so the row shows visible empty text fields and loadAvatarImage
            // receives a null URL.
            if(viewModel != null) {
                viewModelAttendee = viewModel.attendee;
                viewModelGetAttendeeName = viewModel.getAttendeeName();
            }

            // The attendee can be null even when the view model is not; then the name still comes
            // from getAttendeeName while title, organization and avatar URL stay null.
            if(viewModelAttendee != null) {
                viewModelAttendeeJobTitle = viewModelAttendee.getJobTitle();
                viewModelAttendeeAvatarUrl = viewModelAttendee.getAvatarUrl();
                viewModelAttendeeOrganizationName = viewModelAttendee.getOrganizationName();
            }

            if(viewModel != null) {
                viewModelNameViewModelGetTextViewVisiblityViewModelGetAttendeeNameInt0 = viewModel.getTextViewVisibility(viewModelGetAttendeeName);
            }

            if(viewModel != null) {
                viewModelJobTitleViewModelGetTextViewVisiblityViewModelAttendeeJobTitleInt0 = viewModel.getTextViewVisibility(viewModelAttendeeJobTitle);
                viewModelOrganizationNameViewModelGetTextViewVisiblityViewModelAttendeeOrganizationName = viewModel.getTextViewVisibility(viewModelAttendeeOrganizationName);
            }
        }

        if((6L & dirtyFlags) != 0L) {
            AttendeeListItemViewModel.loadAvatarImage(this.ccMyContactContactAvatar, viewModelAttendeeAvatarUrl);
            TextViewBindingAdapter.setText(this.ccMyContactContactName, viewModelGetAttendeeName);
            this.ccMyContactContactName.setVisibility(viewModelNameViewModelGetTextViewVisiblityViewModelGetAttendeeNameInt0);
            TextViewBindingAdapter.setText(this.ccMyContactOrganization, viewModelAttendeeOrganizationName);
            this.ccMyContactOrganization.setVisibility(viewModelOrganizationNameViewModelGetTextViewVisiblityViewModelAttendeeOrganizationName);
            TextViewBindingAdapter.setText(this.ccMyContactTitle, viewModelAttendeeJobTitle);
            this.ccMyContactTitle.setVisibility(viewModelJobTitleViewModelGetTextViewVisiblityViewModelAttendeeJobTitleInt0);
        }

        // Only a full invalidate sets bit 4, so the listener is attached once per invalidateAll
        // rather than on every model change.
        if((4L & dirtyFlags) != 0L) {
            this.boundRelativeLayout.setOnClickListener(this.clickCallback);
        }

    }

    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        AttendeePickerViewModel clickHandler = this.mClickHandler;
        AttendeeListItemViewModel viewModel = this.mViewModel;
        // Does nothing until both a handler and a view model are set; sourceId is not checked
        // because the only callback created uses id 1, and the attendee passed on may itself be
        // null.
        if(clickHandler != null) {
            boolean clickHandlerJavaLangObjectNull = true;
            if(clickHandlerJavaLangObjectNull) {
                boolean viewModelJavaLangObjectNull = viewModel != null;
                if(viewModelJavaLangObjectNull) {
                    Attendee viewModelAttendee = viewModel.attendee;
                    clickHandler.addAttendee(viewModelAttendee);
                }
            }
        }

    }

    public static AttendeesListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AttendeesListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (AttendeesListItemBinding)DataBindingUtil.inflate(inflater, R.layout.attendees_list_item, root, attachToRoot, bindingComponent);
    }

    public static AttendeesListItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // The tag check prevents building this binding over a view inflated from a different
        // layout.
        if(!"layout/attendees_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn\'t correct on view:" + view.getTag());
        } else {
            return new AttendeesListItemBinding(bindingComponent, view);
        }
    }

}
