/*
 * Debug screen that starts one of three sync types by name. The click listener reads the spinner
 * position at click time and maps it through a fixed array of CalabashHelper names. It then runs
 * SynchronizationClient.sync on AsyncTask's thread pool, and when the call returns a toast says
 * whether the sync started.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.util.testing.CalabashHelper;

/**
 * Debug sync screen (nx://debugSync): picks a sync type in the spinner and starts it
 * (SyncStartClickListener).
 */
public class DebugSyncFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_debug_sync, container, false);
        // The listener keeps the fragment rather than the view, and looks the spinner up again on
        // each click.
        view.findViewById(R.id.debug_sync_start).setOnClickListener(new SyncStartClickListener(this));
        return view;
    }

    /**
     * Click handler that starts the sync type chosen in the spinner on a background thread.
     */
    static class SyncStartClickListener implements View.OnClickListener {
        /**
         * Used to reach the spinner through getView and the toast's context through getActivity.
         */
        final DebugSyncFragment fragment;
        SyncStartClickListener(final DebugSyncFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void onClick(final View view) {
            final Spinner spinner = (Spinner) this.fragment.getView().findViewById(R.id.sync_type_spinner);
            // Must stay in the same order as the spinner entries, since the selected position indexes
            // this array.
            final CharSequence[] options = {
                    CalabashHelper.SYNC_AGGREGATE, CalabashHelper.SYNC_ATTENDEE, CalabashHelper.SYNC_USER_AGGREGATE
            };
            // Position 0 picks SYNC_AGGREGATE, 1 picks SYNC_ATTENDEE and 2 picks
            // SYNC_USER_AGGREGATE.
            final int position = spinner.getSelectedItemPosition();
            String syncType;
            // A position past the array, or -1 when nothing is selected, must not index it. Note that
            // -1 passes this check and would throw.
            if (options.length > position) {
                syncType = options[position].toString();
            } else {
                // Past the end of the array no sync type is chosen.
                syncType = null;
            }
            // isEmpty is true for null, so an out-of-range position starts nothing.
            if (!TextUtils.isEmpty(syncType)) {
                // A new task for each click, so clicks in a row start several syncs side by side
                // on the thread pool.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... nothing) {
                        // Passes Integer.MAX_VALUE, widened to long, as the timeout.
                        return SynchronizationClient.getInstance().sync(syncType, Integer.MAX_VALUE, true);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // result is the Boolean that sync returned; true means the sync was
                        // started.
                        final String msg = result ? "Sync started" : "Sync not started";
                        // If the fragment is detached by then, getActivity() returns null.
                        Toast.makeText((Context)SyncStartClickListener.this.fragment.getActivity(), (CharSequence)msg, Toast.LENGTH_LONG).show();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }
}
