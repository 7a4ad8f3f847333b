/*
 * Gives typed access to the views of the attendee picker layout and holds no bindable variables.
 * The constructor pulls seven views out of the inflated hierarchy through mapBindings and stores
 * them in final fields. sViewsWithIds locates five of those views by resource id. Because no
 * variable is ever set, executeBindings only clears the dirty flag that invalidateAll sets.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.view.FlowLayout;
import com.pelnenix.view.EmptyRecyclerView;
import com.pelnenix.view.StyledImageView;

public class AttendeePickerLayoutBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view resource id to its slot in the bindings array; slots 0 and 1 are absent, so
     * those two views are found through their binding tags rather than by id.
     */
    private static final SparseIntArray sViewsWithIds;
    public final FlowLayout attendeesField;
    private final LinearLayout boundLinearLayout;
    private final RelativeLayout boundRelativeLayout;
    public final ProgressBar progressIndicator;
    public final EmptyRecyclerView recyclerList;
    public final EditText searchField;
    public final StyledImageView searchIcon;
    /**
     * Nonzero means a rebind is pending; this layout only ever sets bit 1, through invalidateAll.
     */
    private long mDirtyFlags;

    public AttendeePickerLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1L;
        // Seven slots: 0 is the root linear layout, 1 the inner relative layout, and 2 to 6 the
        // id-mapped views listed in the static block.
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.attendeesField = (FlowLayout) bindings[3];
        this.boundLinearLayout = (LinearLayout) bindings[0];
        this.boundLinearLayout.setTag(null);
        this.boundRelativeLayout = (RelativeLayout) bindings[1];
        this.boundRelativeLayout.setTag(null);
        this.progressIndicator = (ProgressBar) bindings[6];
        this.recyclerList = (EmptyRecyclerView) bindings[5];
        this.searchField = (EditText) bindings[4];
        this.searchIcon = (StyledImageView) bindings[2];
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts no variables, so every id is reported as unhandled.
        return false;
    }

    public void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 1L;
        }

        this.requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        synchronized(this) {
            long dirtyFlags = this.mDirtyFlags;
            // The snapshot is unused because there are no expressions to evaluate; the reset is
            // what makes hasPendingBindings return false afterwards.
            this.mDirtyFlags = 0L;
        }
    }

    public static AttendeePickerLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any view whose tag does not match this layout, so a binding is never built over
        // the wrong hierarchy.
        if(!"layout/attendee_picker_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn\'t correct on view:" + view.getTag());
        } else {
            return new AttendeePickerLayoutBinding(bindingComponent, view);
        }
    }

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.search_icon, 2);
        sViewsWithIds.put(R.id.attendees_field, 3);
        sViewsWithIds.put(R.id.search_field, 4);
        sViewsWithIds.put(R.id.recycler_list, 5);
        sViewsWithIds.put(R.id.progress_indicator, 6);
    }
}
