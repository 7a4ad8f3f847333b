/*
 * Contract between a loading list model and its listeners: readers use getItem, getCount and
 * isEmpty, loadWithMore starts a load, and delegates added with addDelegate hear when it starts,
 * ends or is cancelled.
 */
package com.pelnenix.bearing.client.global.model.list;

/**
 * A list model that loads its items and tells its delegates (IModelDelegate) when a load starts,
 * finishes or is cancelled. {@link Model} is the base implementation.
 */
public interface IModel {

    Object getItem(int position);

    int getCount();

    /**
     * @return true when the model holds no items
     */
    boolean isEmpty();

    /**
     * Starts a load; with more set, the next page is added to what is loaded already.
     */
    void loadWithMore(boolean more);

    void addDelegate(IModelDelegate delegate);

    void removeDelegate(IModelDelegate delegate);
}
