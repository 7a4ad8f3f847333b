/*
 * Base for fragments that show one RecyclerView. onCreateView inflates the subclass's layout and
 * finds the list. It gives the list the layout manager from setupLayoutManager and, when the list
 * is an EmptyRecyclerView and the layout has an empty view, links the two. The list is kept in a
 * field that getRecyclerView and setLoading read, so those only do something after onCreateView
 * has run and found the list.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.view.EmptyRecyclerView;

/**
 * Base fragment for screens built around one RecyclerView. The subclass names its layout in
 * {@link #getContentId()}; that layout holds the list as {@code @id/recycler_list} and may hold
 * an empty-state view as {@code @android:id/empty}, which an EmptyRecyclerView shows while its
 * adapter has no rows. onCreateView returns the inflated layout root, with the layout manager of
 * {@link #setupLayoutManager(Context)} already set, so subclasses set their adapter right after
 * calling super.
 */
public abstract class RecyclerFragment extends Fragment {

    /**
     * Set again in every onCreateView and stays null when the layout has no recycler_list;
     * setLoading's instanceof test also covers the null case.
     */
    private RecyclerView recyclerView;

    /**
     * @return the layout resource of this screen
     */
    protected abstract int getContentId();

    /**
     * @return the content uri of the rows shown, for the subclass's own loader or observer; null
     * when the rows do not come from a content uri
     */
    protected abstract Uri getListUri();

    /**
     * @return the layout manager for the list; a vertical list unless overridden
     */
    protected RecyclerView.LayoutManager setupLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    /**
     * @return the list of the current view; null before onCreateView
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Keeps the empty-state view hidden while rows are being loaded, so it does not show before
     * they arrive; once loading ends it shows again if the adapter has no rows.
     */
    protected void setLoading(boolean isLoading) {
        // Does nothing without an adapter, since emptiness is judged only from its item count.
        if (recyclerView instanceof EmptyRecyclerView && recyclerView.getAdapter() != null) {
            View emptyView = ((EmptyRecyclerView) recyclerView).getEmptyView();
            if (emptyView != null) {
                boolean empty = recyclerView.getAdapter().getItemCount() == 0;
                // For example, loading with 0 rows hides the view (GONE); once loading ends, 0
                // rows show it and 5 rows keep it hidden.
                emptyView.setVisibility(!isLoading && empty ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getContentId(), container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list);
        if (recyclerView != null) {
            // getActivity() supplies the context; the fragment is attached while onCreateView
            // runs, so it is available here.
            recyclerView.setLayoutManager(setupLayoutManager(getActivity()));

            View emptyView = view.findViewById(android.R.id.empty);
            if (emptyView != null && recyclerView instanceof EmptyRecyclerView) {
                ((EmptyRecyclerView) recyclerView).setEmptyView(emptyView);
            }
        }

        return view;
    }
}
