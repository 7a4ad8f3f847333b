/*
 * Binds the photo picker of a social post to a SocialPostPhotoFragmentViewModel and forwards add
 * and remove clicks to a SocialPostPhotoFragment. The view model is observed in slot 0; property
 * notifications set bits in mDirtyFlags, and executeBindings re-reads only the visibilities and
 * thumbnail whose masks match. Bit 1 (a new or wholly changed view model) and bit 32 (a full
 * rebind) refresh every view, bit 2 for the handlers refreshes none, and the two click listeners
 * are attached only on a full rebind.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel;
import com.pelnenix.bearing.client.util.DataBindingAdapters;

public class SocialPostPhotoFragmentBinding extends ViewDataBinding implements OnClickListener.Listener {
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    public final LinearLayout addPhotoBox;
    /**
     * Bits: 1 view model, 2 handlers, 4 add-photo box visibility, 8 photo container visibility, 16
     * thumbnail, 32 full rebind.
     */
    private long mDirtyFlags;
    @Nullable
    private SocialPostPhotoFragment mHandlers;
    @Nullable
    private SocialPostPhotoFragmentViewModel mViewModel;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    private final ImageView mboundView4;
    @NonNull
    public final CardView photoContainer;
    @NonNull
    public final ImageView selectedPhoto;
    /**
     * mCallback5 (source 1) goes on addPhotoBox and mCallback6 (source 2) on mboundView4.
     */
    private final View.OnClickListener mCallback6;
    private final View.OnClickListener mCallback5;

    /**
     * Bit 2 is in no view mask, so nothing is redrawn; clicks read mHandlers at the moment they
     * happen.
     */
    public void setHandlers(@Nullable SocialPostPhotoFragment Handlers) {
        this.mHandlers = Handlers;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    public void setViewModel(@Nullable SocialPostPhotoFragmentViewModel ViewModel) {
        // Watches the new view model in slot 0 so its notifications reach onFieldChange.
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
                return onChangeViewModel((SocialPostPhotoFragmentViewModel) object, fieldId);
            default:
                return false;
        }
    }

    // Maps each observable view model field id to its dirty-flag bit
    private boolean onChangeViewModel(SocialPostPhotoFragmentViewModel ViewModel, int fieldId) {
        // Id 0 shares bit 1 with replacing the view model, so every property is re-read. Example:
        // id 8 sets bit 8, which passes only mask 41 and refreshes photoContainer's visibility;
        // ids other than 0, 8, 15 and 23 return false.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 15) {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        } else if (fieldId == 8) {
            synchronized (this) {
                this.mDirtyFlags |= 8;
            }
            return true;
        } else if (fieldId != 23) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
            return true;
        }
    }

    protected void executeBindings() {
        int viewModelPhotoBoxVisibility = 0;
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Bitmap viewModelThumbnail = null;
        int viewModelImageVisibility = 0;
        SocialPostPhotoFragment handlers = this.mHandlers;
        SocialPostPhotoFragmentViewModel viewModel = this.mViewModel;
        // 61 is every bit but 2. With a null view model both visibilities stay 0, which is
        // View.VISIBLE, and the thumbnail stays null.
        if ((61 & dirtyFlags) != 0) {
            if ((41 & dirtyFlags) != 0 && viewModel != null) {
                viewModelImageVisibility = viewModel.getImageVisibility();
            }
            if ((49 & dirtyFlags) != 0 && viewModel != null) {
                viewModelThumbnail = viewModel.getThumbnail();
            }
            if ((37 & dirtyFlags) != 0 && viewModel != null) {
                viewModelPhotoBoxVisibility = viewModel.getPhotoBoxVisibility();
            }
        }
        if ((37 & dirtyFlags) != 0) {
            this.addPhotoBox.setVisibility(viewModelPhotoBoxVisibility);
        }
        // Listeners are attached only on a full rebind (bit 32).
        if ((dirtyFlags & 32) != 0) {
            this.addPhotoBox.setOnClickListener(this.mCallback5);
            this.mboundView4.setOnClickListener(this.mCallback6);
        }
        if ((41 & dirtyFlags) != 0) {
            this.photoContainer.setVisibility(viewModelImageVisibility);
        }
        if ((49 & dirtyFlags) != 0) {
            DataBindingAdapters.setImageBitmap(this.selectedPhoto, viewModelThumbnail);
        }
    }

    /**
     * Source 1, the add-photo box, calls onAddPhotoClicked; source 2, mboundView4, calls
     * onRemovePhotoClicked. A null handler makes either click a no-op.
     */
    public final void _internalCallbackOnClick(int sourceId, View callbackArg) {
        boolean handlersNotNull = true;
        SocialPostPhotoFragment handlers;
        switch (sourceId) {
            case 1:
                handlers = this.mHandlers;
                if (handlers == null) {
                    handlersNotNull = false;
                }
                if (handlersNotNull) {
                    handlers.onAddPhotoClicked();
                    return;
                }
                return;
            case 2:
                handlers = this.mHandlers;
                if (handlers == null) {
                    handlersNotNull = false;
                }
                if (handlersNotNull) {
                    handlers.onRemovePhotoClicked();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @NonNull
    public static SocialPostPhotoFragmentBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Any root without this layout's tag is rejected with a RuntimeException.
        if ("layout/social_post_photo_fragment_0".equals(view.getTag())) {
            return new SocialPostPhotoFragmentBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    public void invalidateAll() {
        synchronized (this) {
            // Replaces pending bits with 32, which every mask in executeBindings includes.
            this.mDirtyFlags = 32;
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

    public SocialPostPhotoFragmentBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        // All bits are set while the views are mapped; invalidateAll replaces this with 32.
        this.mDirtyFlags = -1;
        // With no id table, all five views are found by tag, and every tag is cleared below.
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.addPhotoBox = (LinearLayout) bindings[1];
        this.addPhotoBox.setTag(null);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView4 = (ImageView) bindings[4];
        this.mboundView4.setTag(null);
        this.photoContainer = (CardView) bindings[2];
        this.photoContainer.setTag(null);
        this.selectedPhoto = (ImageView) bindings[3];
        this.selectedPhoto.setTag(null);
        setRootTag(root);
        // Both callbacks exist before invalidateAll queues the first full pass.
        this.mCallback6 = new OnClickListener(this, 2);
        this.mCallback5 = new OnClickListener(this, 1);
        invalidateAll();
    }
}
