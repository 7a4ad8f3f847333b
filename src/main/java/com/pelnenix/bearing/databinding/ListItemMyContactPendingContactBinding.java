/*
 * Binds a pending-contact row to a PendingContactItemViewModel through click handling only: the
 * grid root, the accept button and the ignore button each get a relay that calls the current
 * model. Bits in mDirtyFlags mark a model change (0x1) or a full refresh (0x2), but
 * executeBindings acts only on 0x2 and attaches the three listeners; no view content comes from
 * the model. Because the relays read mItemViewModel at click time, setItemViewModel takes effect
 * on the next click without re-attaching anything.
 */
package com.pelnenix.bearing.databinding;

public class ListItemMyContactPendingContactBinding extends android.databinding.ViewDataBinding  implements android.databinding.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No views with ids lack bound expressions, so mapBindings fills just the three tagged
        // views.
        sViewsWithIds = null;
    }
    // views
    public final com.pelnenix.view.StyledMaterialButton ccMyContactPendingContactAcceptButton;
    public final com.pelnenix.view.StyledMaterialButton ccMyContactPendingContactIgnoreButton;
    private final android.widget.GridLayout mboundView0;
    // variables
    private com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel mItemViewModel;
    // listeners
    private final android.view.View.OnClickListener mCallback19;
    private final android.view.View.OnClickListener mCallback20;
    private final android.view.View.OnClickListener mCallback18;
    // dirty flags
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ListItemMyContactPendingContactBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // No observable fields are watched, matching onFieldChange never reporting a change.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.ccMyContactPendingContactAcceptButton = (com.pelnenix.view.StyledMaterialButton) bindings[1];
        this.ccMyContactPendingContactAcceptButton.setTag(null);
        this.ccMyContactPendingContactIgnoreButton = (com.pelnenix.view.StyledMaterialButton) bindings[2];
        this.ccMyContactPendingContactIgnoreButton.setTag(null);
        this.mboundView0 = (android.widget.GridLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback19 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback20 = new android.databinding.generated.callback.OnClickListener(this, 3);
        mCallback18 = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is the full-refresh bit. The initial all-ones value also contains it, so
                // the first pass attaches the listeners.
                mDirtyFlags = 0x2L;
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
     * Stores the model and schedules a rebind. Bit 0x1 alone changes no views, since
     * executeBindings tests only 0x2.
     */
    public void setItemViewModel(com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel ItemViewModel) {
        this.mItemViewModel = ItemViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock so a refresh requested mid-pass is kept for the next
        // one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;


        if ((dirtyFlags & 0x2L) != 0) {

            this.ccMyContactPendingContactAcceptButton.setOnClickListener(mCallback19);
            this.ccMyContactPendingContactIgnoreButton.setOnClickListener(mCallback20);
            this.mboundView0.setOnClickListener(mCallback18);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Each branch reads mItemViewModel at click time and skips it when null. Only the row
        // click passes the clicked view on, to viewContactDetail.
        switch(sourceId) {
            case 1: {
                // itemViewModel != null
                boolean itemViewModelJavaLangObjectNull = false;
                // itemViewModel
                com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;


                itemViewModelJavaLangObjectNull = (itemViewModel) != (null);
                if (itemViewModelJavaLangObjectNull) {




                    itemViewModel.viewContactDetail(callbackArg_0);
                }
                break;
            }
            case 2: {
                // itemViewModel != null
                boolean itemViewModelJavaLangObjectNull = false;
                // itemViewModel
                com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;


                itemViewModelJavaLangObjectNull = (itemViewModel) != (null);
                if (itemViewModelJavaLangObjectNull) {




                    itemViewModel.acceptContact();
                }
                break;
            }
            case 3: {
                // itemViewModel != null
                boolean itemViewModelJavaLangObjectNull = false;
                // itemViewModel
                com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel itemViewModel = mItemViewModel;


                itemViewModelJavaLangObjectNull = (itemViewModel) != (null);
                if (itemViewModelJavaLangObjectNull) {




                    itemViewModel.ignoreContact();
                }
                break;
            }
        }
    }
    public static ListItemMyContactPendingContactBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Accepts only a view tagged as the root of list_item_my_contact_pending_contact; any
        // other tag, including null, throws before construction.
        if (!"layout/list_item_my_contact_pending_contact_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ListItemMyContactPendingContactBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): itemViewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
