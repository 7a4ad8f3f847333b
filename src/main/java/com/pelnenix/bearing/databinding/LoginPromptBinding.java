/*
 * Binds a login prompt layout to a LoginPromptViewModel, showing the event title and icon and
 * forwarding login and close clicks to the view model. Setters and invalidateAll set bits in
 * mDirtyFlags and request a rebind; executeBindings then takes and clears those bits under the
 * instance lock and updates only the matching views. Bit 1 marks a replaced view model and bit 2 a
 * full rebind, which is the only time click listeners are attached. Clicks read the current view
 * model when they happen, so replacing it needs no listener change.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.account.LoginPromptViewModel;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;

public class LoginPromptBinding extends ViewDataBinding implements OnClickListener.Listener {
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    /**
     * Pending work: bit 1 for a replaced view model, bit 2 for a full rebind.
     */
    private long mDirtyFlags;
    @Nullable
    private LoginPromptViewModel mViewModel;
    @NonNull
    public final StyledImageView closeButton;
    @NonNull
    public final ImageView eventLogoImage;
    @NonNull
    public final StyledMaterialButton loginButton;
    @NonNull
    public final TextView loginPromptText;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final TextView welcomeText;
    private final View.OnClickListener mCallback16;
    private final View.OnClickListener mCallback17;

    /**
     * Stores the view model before flagging bit 1, so the next pass reads the new object;
     * listeners stay attached because clicks look the view model up themselves.
     */
    public void setViewModel(@Nullable LoginPromptViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    /**
     * The super constructor gets zero observable slots, so no field change is ever reported here;
     * the view model is re-read only when set again or invalidated.
     */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing the flags in one locked step means a bit set after this point starts
        // another pass rather than being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        String viewModelEventTitle = null;
        String viewModelEventIconUrl = null;
        LoginPromptViewModel viewModel = this.mViewModel;
        // Mask 3 means a new view model or a full rebind. Example: flags 1 gives 1 & 3 = 1, so
        // values are read, but 1 & 2 = 0 leaves the listeners alone. With a null view model both
        // values stay null and are still pushed to the views below.
        if (!((dirtyFlags & 3) == 0 || viewModel == null)) {
            viewModelEventTitle = viewModel.eventTitle(this.welcomeText.getResources().getString(com.pelnenix.bearing.R.string.profile_wizard_login_prompt_welcome_header));
            viewModelEventIconUrl = viewModel.getEventIconUrl();
        }
        // Click listeners are only set on a full rebind
        if ((2 & dirtyFlags) != 0) {
            this.closeButton.setOnClickListener(this.mCallback17);
            this.loginButton.setOnClickListener(this.mCallback16);
        }
        if ((dirtyFlags & 3) != 0) {
            LoginPromptViewModel.loadEventIcon(this.eventLogoImage, viewModelEventIconUrl);
            TextViewBindingAdapter.setText(this.welcomeText, viewModelEventTitle);
        }
    }

    /**
     * Source id 1 is the login button and 2 the close button, as set in the constructor. A null
     * view model makes the click a no-op; otherwise an EventGuideController is fetched from the
     * root view's context on each click and passed to onLogin or close.
     */
    public final void _internalCallbackOnClick(int sourceId, View callbackArg) {
        boolean viewModelNotNull = true;
        LoginPromptViewModel viewModel;
        switch (sourceId) {
            case 1:
                viewModel = this.mViewModel;
                if (viewModel == null) {
                    viewModelNotNull = false;
                }
                if (viewModelNotNull) {
                    EventGuideController EventGuideControllerInstance = viewModel.getEventGuideController(this.getRoot().getContext());
                    viewModel.onLogin(EventGuideControllerInstance);
                    return;
                }
                return;
            case 2:
                viewModel = this.mViewModel;
                if (viewModel == null) {
                    viewModelNotNull = false;
                }
                if (viewModelNotNull) {
                    EventGuideController EventGuideControllerInstance2 = viewModel.getEventGuideController(this.getRoot().getContext());
                    viewModel.close(EventGuideControllerInstance2);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @NonNull
    public static LoginPromptBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static LoginPromptBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (LoginPromptBinding) DataBindingUtil.inflate(inflater, R.layout.login_prompt, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static LoginPromptBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root tagged for this layout is accepted; any other tag, or none at all, throws.
        if ("layout/login_prompt_0".equals(view.getTag())) {
            return new LoginPromptBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    static {
        // loginPromptText is found by id rather than by tag and lands at index 5.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.loginPromptText, 5);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs: bit 2 alone passes mask 3 in executeBindings, so a pending
            // bit 1 is covered by the full pass.
            this.mDirtyFlags = 2;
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

    public LoginPromptBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // All bits are set while the views are mapped; invalidateAll at the end replaces this with
        // 2.
        this.mDirtyFlags = -1;
        Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.closeButton = (StyledImageView) bindings[4];
        // Each mapped view's tag is cleared; loginPromptText, found by id, is left untouched.
        this.closeButton.setTag(null);
        this.eventLogoImage = (ImageView) bindings[1];
        this.eventLogoImage.setTag(null);
        this.loginButton = (StyledMaterialButton) bindings[3];
        this.loginButton.setTag(null);
        this.loginPromptText = (TextView) bindings[5];
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.welcomeText = (TextView) bindings[2];
        this.welcomeText.setTag(null);
        setRootTag(root);
        // The callbacks exist before invalidateAll, so the first full pass has listeners to
        // attach.
        this.mCallback16 = new OnClickListener(this, 1);
        this.mCallback17 = new OnClickListener(this, 2);
        invalidateAll();
    }
}
