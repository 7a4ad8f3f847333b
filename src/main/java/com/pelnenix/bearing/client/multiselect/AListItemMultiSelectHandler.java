/*
 * Keeps the set of selected list items for multi-select screens, with add, remove and toggle
 * operations that ignore null. The selection can be written to a Parcel and restored from it.
 * Subclasses supply the Parcelable CREATOR and may notify the optional ListSelectionCallback,
 * which is held through a weak reference so the handler does not keep it alive.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

abstract public class AListItemMultiSelectHandler<E extends Parcelable> implements Parcelable
{
    @SuppressWarnings("unused")
    private static final String TAG = AListItemMultiSelectHandler.class.getSimpleName();

    /**
     * getCallback returns null before setCallback is called and after the listener has been
     * garbage collected.
     */
    private WeakReference<ListSelectionCallback> callback;
    /**
     * Selection relies on the item type's equals and hashCode, and adding an item that is already
     * selected has no effect.
     */
    private final HashSet<E> selectedItems = new HashSet<E>();


    public interface ListSelectionCallback
    {
        public void onToggleSelection();

        public void onConfirmAction();
    }

    public AListItemMultiSelectHandler()
    {
    }

    public AListItemMultiSelectHandler(Parcel in)
    {
        readFromParcel(in);
    }

    public Collection<E> getSelectedItems()
    {
        // Returns the live set, so changes made through it alter the selection directly.
        return selectedItems;
    }

    public void setCallback(ListSelectionCallback callback)
    {
        this.callback = new WeakReference<ListSelectionCallback>(callback);
    }

    public ListSelectionCallback getCallback()
    {
        return callback != null ? callback.get() : null;
    }


    // Collection-like interface

    public boolean containsItem(E item)
    {
        return (item == null) ? false : selectedItems.contains(item);
    }

    public void add(E item)
    {
        if (item != null)
            selectedItems.add(item);
    }

    public void remove(E item)
    {
        if (item != null)
            selectedItems.remove(item);
    }

    public void clear()
    {
        selectedItems.clear();
    }

    public int size() { return selectedItems.size(); }

    public boolean isEmpty() { return selectedItems.size() == 0; }

    /**
     * Returns the new state, which is true when the item became selected. A null item is never
     * contained and is never added, yet the method still returns true for it.
     */
    public boolean toggleSelection(E item)
    {
        boolean selected;

        if (containsItem(item))
        {
            remove(item);
            selected = false;
        }
        else
        {
            add(item);
            selected = true;
        }

        return selected;
    }


    // Parcelable methods

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Copies the set into a list because writeList takes a List. The items are written in the
        // set's iteration order.
        List<E> list = new ArrayList<E>(this.selectedItems);
        dest.writeList(list);
    }

    void readFromParcel(Parcel in)
    {
        List<E> list = new ArrayList<E>();
        // Items are read with this class's class loader and added to any existing selection
        // without replacing it.
        in.readList(list, AListItemMultiSelectHandler.class.getClassLoader());
        this.selectedItems.addAll(list);
    }

}
