/*
 * Binds the social post screen to a SocialPostActivityViewModel and to a SocialPostActivity that
 * handles the share click. The binding observes the view model in slot 0; each property
 * notification sets its own bit in mDirtyFlags, and executeBindings re-reads and applies only the
 * properties whose mask includes a set bit. Bit 1 (a new or wholly changed view model) and bit 128
 * (a full rebind) are in every mask, so either one refreshes all views, while bit 2 for the
 * handlers touches no view. The share listener is attached only on a full rebind.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel;
import com.pelnenix.bearing.client.util.DataBindingAdapters;
import com.pelnenix.view.StyledMaterialButton;

public class SocialPostActivityBinding extends ViewDataBinding implements OnClickListener.Listener {
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final LinearLayout characterCountBar;
    /**
     * Bits: 1 view model, 2 handlers, 4 char count text, 8 char count color, 16 button text color,
     * 32 button background, 64 button enabled, 128 full rebind.
     */
    private long mDirtyFlags;
    @Nullable
    private SocialPostActivity mHandlers;
    @Nullable
    private SocialPostActivityViewModel mViewModel;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final TextView socialPostCharacterCount;
    @NonNull
    public final EditText socialPostEditBox;
    @NonNull
    public final StyledMaterialButton socialPostShareButton;
    private final View.OnClickListener mCallback1;

    /**
     * Sets only bit 2, which no view mask includes, so no view changes; the share click reads
     * mHandlers at the moment it happens.
     */
    public void setHandlers(@Nullable SocialPostActivity Handlers) {
        this.mHandlers = Handlers;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    public void setViewModel(@Nullable SocialPostActivityViewModel ViewModel) {
        // Registers the new object in observable slot 0 so its property notifications reach
        // onFieldChange, then flags bit 1 so every property is re-read.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeViewModel((SocialPostActivityViewModel) object, fieldId);
            default:
                return false;
        }
    }

    // Maps each observable view model field id to its dirty-flag bit
    private boolean onChangeViewModel(SocialPostActivityViewModel ViewModel, int fieldId) {
        // Field id 0 sets bit 1, the same bit as replacing the view model, so every property is
        // re-read; unknown ids return false and set nothing. Example: id 22 sets bit 16, which
        // passes only mask 145, so just the button text color is refreshed.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 2) {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        } else if (fieldId == 3) {
            synchronized (this) {
                this.mDirtyFlags |= 8;
            }
            return true;
        } else if (fieldId == 22) {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
            return true;
        } else if (fieldId == 20) {
            synchronized (this) {
                this.mDirtyFlags |= 32;
            }
            return true;
        } else if (fieldId != 21) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 64;
            }
            return true;
        }
    }

    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        int viewModelCharCountTextColor = 0;
        boolean viewModelIsSubmitButtonEnabled = false;
        int viewModelSubmitButtonTextColor = 0;
        SocialPostActivity handlers = this.mHandlers;
        String viewModelCharCountText = null;
        int viewModelSubmitButtonBackgroundColor = 0;
        String viewModelText = null;
        SocialPostActivityViewModel viewModel = this.mViewModel;
        // 253 is every bit except 2, so a handlers-only change skips all getters. With a null view
        // model the defaults stay: colors 0, button disabled, texts null.
        if ((253 & dirtyFlags) != 0) {
            if ((137 & dirtyFlags) != 0 && viewModel != null) {
                viewModelCharCountTextColor = viewModel.getCharCountTextColor();
            }
            if ((193 & dirtyFlags) != 0 && viewModel != null) {
                viewModelIsSubmitButtonEnabled = viewModel.isSubmitButtonEnabled();
            }
            if ((145 & dirtyFlags) != 0 && viewModel != null) {
                viewModelSubmitButtonTextColor = viewModel.getSubmitButtonTextColor();
            }
            if ((133 & dirtyFlags) != 0 && viewModel != null) {
                viewModelCharCountText = viewModel.getCharCountText();
            }
            if ((161 & dirtyFlags) != 0 && viewModel != null) {
                viewModelSubmitButtonBackgroundColor = viewModel.getSubmitButtonBackgroundColor();
            }
            if ((129 & dirtyFlags) != 0 && viewModel != null) {
                viewModelText = viewModel.getText();
            }
        }
        if ((133 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.socialPostCharacterCount, viewModelCharCountText);
        }
        if ((137 & dirtyFlags) != 0) {
            DataBindingAdapters.setTextViewTextColor(this.socialPostCharacterCount, viewModelCharCountTextColor);
        }
        // Mask 129 means the edit box text is pushed only on a new view model or a full rebind,
        // never on a single property notification.
        if ((dirtyFlags & 129) != 0) {
            TextViewBindingAdapter.setText(this.socialPostEditBox, viewModelText);
        }
        // Bit 128 alone: the listener is attached once per full rebind.
        if ((dirtyFlags & 128) != 0) {
            this.socialPostShareButton.setOnClickListener(this.mCallback1);
        }
        if ((dirtyFlags & 145) != 0) {
            DataBindingAdapters.setTextViewTextColor(this.socialPostShareButton, viewModelSubmitButtonTextColor);
        }
        if ((161 & dirtyFlags) != 0) {
            DataBindingAdapters.setTextViewBackgroundColor(this.socialPostShareButton, viewModelSubmitButtonBackgroundColor);
        }
        if ((dirtyFlags & 193) != 0) {
            DataBindingAdapters.setButtonEnabled(this.socialPostShareButton, viewModelIsSubmitButtonEnabled);
        }
    }

    /**
     * sourceId is not checked because mCallback1, with id 1, is the only callback; a null handler
     * makes the click a no-op.
     */
    public final void _internalCallbackOnClick(int sourceId, View callbackArg) {
        boolean handlersNotNull = true;
        SocialPostActivity handlers = this.mHandlers;
        if (handlers == null) {
            handlersNotNull = false;
        }
        if (handlersNotNull) {
            handlers.onShareButtonClicked();
        }
    }

    @NonNull
    public static SocialPostActivityBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Throws unless the root carries this layout's tag.
        if ("layout/social_post_activity_0".equals(view.getTag())) {
            return new SocialPostActivityBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    static {
        sViewsWithIds = new SparseIntArray();
        // characterCountBar is found by id and stored at index 4; executeBindings sets nothing on
        // it.
        sViewsWithIds.put(R.id.character_count_bar, 4);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags with 128, which every mask in executeBindings includes.
            this.mDirtyFlags = 128;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        boolean z;
        synchronized (this) {
            z = this.mDirtyFlags != 0;
        }
        return z;
    }

    public SocialPostActivityBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // One observable slot, used by updateRegistration(0, ...) in setViewModel.
        super(bindingComponent, root, 1);
        this.mDirtyFlags = -1;
        // Five views: indices 0 to 3 are found by tag and have their tags cleared below, and
        // characterCountBar sits at index 4 by id.
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.characterCountBar = (LinearLayout) bindings[4];
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.socialPostCharacterCount = (TextView) bindings[1];
        this.socialPostCharacterCount.setTag(null);
        this.socialPostEditBox = (EditText) bindings[3];
        this.socialPostEditBox.setTag(null);
        this.socialPostShareButton = (StyledMaterialButton) bindings[2];
        this.socialPostShareButton.setTag(null);
        setRootTag(root);
        this.mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }
}
