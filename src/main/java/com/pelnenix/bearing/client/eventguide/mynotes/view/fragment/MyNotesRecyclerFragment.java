/*
 * Shows the user's notes in a swipeable list whose rows are filled by MyNotesAsyncTaskLoader. The
 * list is reloaded on every resume, and, while the fragment is started, whenever a local broadcast
 * signals that the user's data was synced or updated. A deletion runs in two steps: the row's
 * position is recorded when the confirmation dialog opens, and that row is removed from the
 * adapter once the dialog reports the deletion. The export menu item emails all notes through the
 * view model and is shown only while the list is not empty.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNotesAsyncTaskLoader;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.mynotes.viewmodel.MyNotesViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.ItemTouchCallback;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.List;

public class MyNotesRecyclerFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<List<MyNote>>,
                                                                                 MyNoteDeletionConfirmDialog.OnDeletedListener {

    private static final String TAG = MyNotesRecyclerFragment.class.getSimpleName();
    private MyNotesViewModel viewModel;
    private BroadcastReceiver broadcastReceiver;
    private ItemTouchHelperExtension helper;
    private IMyNotesAction myNotesActionListener;
    /**
     * Position of the row awaiting deletion confirmation, or -1 for none. It is saved with the
     * instance state, so a dialog confirmed after a configuration change still removes the right
     * row.
     */
    private int adapterPositionDeleted = -1;
    private ItemTouchHelperExtension.Callback itemTouchHelperCallback;

    @Override
    protected int getContentId() {
        return R.layout.my_notes_layout;
    }

    @Override
    protected Uri getListUri() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The adapter and the view model share the single listener instance that
        // getMyNotesActionListener creates lazily.
        MyNotesRecyclerAdapter adapter = new MyNotesRecyclerAdapter(getMyNotesActionListener());
        viewModel = new MyNotesViewModel(adapter, getMyNotesActionListener());
        if (savedInstanceState != null) {
            adapterPositionDeleted = savedInstanceState.getInt("key_position_deleted", -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(com.pelnenix.bearing.R.string.my_notes_title));
        viewModel.logMyNotesMetrics(getString(com.pelnenix.bearing.R.string.my_notes_title), getArguments());
        // Registered in onStart and unregistered in onStop, so reloads are triggered by broadcasts
        // only while the fragment is visible.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting the loader on every resume discards the cached result, so changes made on the
        // edit page appear on return.
        reloadList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (helper != null) {
            // Collapses any row left swiped open, so the list is not shown with a revealed delete
            // button later.
            helper.closeOpenedPreItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Views are rebuilt after a configuration change, so the adapter and a new touch helper
        // are attached again each time; the callback object is reused.
        getRecyclerView().setAdapter(viewModel.getAdapter());
        helper = new ItemTouchHelperExtension(getItemTouchHelperCallback());
        helper.attachToRecyclerView(getRecyclerView());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.setEmptyListViewHolder(view);
        // Reattach the listener to a confirmation dialog restored after a configuration change
        MyNoteDeletionConfirmDialog dialog = (MyNoteDeletionConfirmDialog) getFragmentManager().findFragmentByTag(MyNoteDeletionConfirmDialog.TAG);
        if (dialog != null) {
            dialog.setOnDeletedListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reconnects to an existing loader after recreation instead of starting a new
        // one; onResume then restarts it anyway.
        getLoaderManager().initLoader(R.id.cc_my_notes_loader, null, this);
    }

    @Override
    public Loader<List<MyNote>> onCreateLoader(int id, Bundle args) {
        // The loading state set here is cleared in onLoadFinished.
        setLoading(true);
        return new MyNotesAsyncTaskLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<MyNote>> loader, List<MyNote> data) {
        setLoading(false);
        viewModel.swapData(data);
        viewModel.updateEmptyView();
        // Invalidating the menu makes onPrepareOptionsMenu run again, which updates the export
        // item's visibility for the new list.
        updateExportIcon();
    }

    @Override
    public void onLoaderReset(Loader<List<MyNote>> loader) {
        // Swapping in null drops the adapter's reference to the list owned by the reset loader and
        // shows zero rows.
        viewModel.swapData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_notes_recycler_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_export);
        // The export item is hidden when the adapter has no rows.
        item.setVisible(viewModel != null && !viewModel.getAdapter().isEmpty());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_export:
                // The cast requires this fragment to be hosted by MyNotesActivity; any other host
                // throws ClassCastException here.
                viewModel.shareNotesByEmail((MyNotesActivity) getActivity());
                viewModel.logNotesExportMetrics();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before the superclass call so the pending position is saved along with the rest
        // of the state.
        outState.putInt("key_position_deleted", adapterPositionDeleted);
        super.onSaveInstanceState(outState);
    }

    private void registerBroadcastReceiver() {
        // The null check prevents a second registration if onStart runs while a receiver is still
        // registered.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast can arrive while the fragment is detached, and the loader
                    // manager must not be used then.
                    if (isAdded()) {
                        reloadList();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelnenix.userAggregateSynced");
            filter.addAction("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, filter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            // Cleared so the next onStart registers a new receiver.
            broadcastReceiver = null;
        }
    }

    private void reloadList() {
        // Uses the same loader id as onActivityCreated, so the running loader is replaced rather
        // than a second one being added.
        getLoaderManager().restartLoader(R.id.cc_my_notes_loader, null, this);
    }

    private class MyNotesActionListener implements IMyNotesAction {

        @Override
        public void login() {
            try {
                AuthenticationHelper.redirectToLoginPage(getActivity(), "nx://notes");
            } catch (Exception e) {
                // Failures of the login redirect are logged, not thrown, so the fragment keeps
                // running.
                CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
            }
        }

        @Override
        public void showDeleteConfirmationDialog(CompassItem compassItem, int adapterPosition) {
            // The position is recorded before the dialog opens, because the dialog reports only
            // that a deletion happened, not which row it was.
            adapterPositionDeleted = adapterPosition;
            MyNoteDeletionConfirmDialog dialog = MyNoteDeletionConfirmDialog.newInstance(compassItem);
            // The fragment itself is the listener, which onViewCreated attaches again if the
            // dialog is restored.
            dialog.setOnDeletedListener(MyNotesRecyclerFragment.this);
            dialog.show(getFragmentManager(), MyNoteDeletionConfirmDialog.TAG);
        }
    }

    private IMyNotesAction getMyNotesActionListener() {
        if (myNotesActionListener == null) {
            myNotesActionListener = new MyNotesActionListener();
        }
        return myNotesActionListener;
    }

    private void updateExportIcon() {
        if (getActivity() != null) {
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    @Override
    public void onMyNoteDeleted() {
        if (adapterPositionDeleted >= 0) {
            // Only the local row is removed here, since the item was already deleted in the
            // dialog; the next reload reads the store again.
            viewModel.getAdapter().removeNote(adapterPositionDeleted);
            // Export visibility depends only on whether the list is empty, so the menu is
            // refreshed only when the last note is removed.
            if (viewModel.getAdapter().isEmpty()) {
                updateExportIcon();
            }
        }
    }

    private ItemTouchHelperExtension.Callback getItemTouchHelperCallback() {
        if (itemTouchHelperCallback == null) {
            // Created once and cached, so views recreated later reuse the same callback.
            itemTouchHelperCallback = new ItemTouchCallback(0, ItemTouchHelper.START);
        }
        return itemTouchHelperCallback;
    }
}
