/*
 * Turns a tap on one of the reminder dialog's interval items into a reminder change, off the main
 * thread. The tapped index is captured, ReminderManager applies it to the fragment's remindable on
 * a background thread, and the owning fragment is then dismissed on the main thread. The
 * remindable is read again at each stage, so both stages act on whatever the fragment holds at
 * that moment.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.concurrent.Executor;

class ReminderIntervalClickListener implements DialogInterface.OnClickListener {
    final SessionDetailReminderDialogFrag owner;
    final SessionDetailReminderDialogFrag dialogFragment;

    /**
     * In the shown caller, both arguments are the same fragment.
     */
    ReminderIntervalClickListener(SessionDetailReminderDialogFrag owner, SessionDetailReminderDialogFrag dialogFragment) {
        this.owner = owner;
        this.dialogFragment = dialogFragment;
    }

    public void onClick(DialogInterface dialog, final int which) {
        AsyncTask<Integer, Void, Void> reminderTask = new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... integers) {
                // A null remindable skips the work, and onPostExecute then leaves the dialog open.
                if (dialogFragment.remindable != null) {
                    ReminderManager reminderAdapter = new ReminderManager(ApplicationDelegate.getContext());
                    // Index 0 removes any existing reminder; any other index is mapped to a minute
                    // offset. The boolean result is ignored here.
                    reminderAdapter.dialogSelectedOptionAtIndexWithRemindable(which, dialogFragment.remindable, TrackedParameterContext.CONTEXT_SINGLE_SESSION_DETAIL);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The dialog is dismissed, on the main thread, only when there is a remindable;
                // otherwise it stays open.
                if (dialogFragment.remindable != null) {
                    owner.dismiss();
                }
            }
        };
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Integer[] integers = {which};
        // reminderTask is declared as an AsyncTask, so this test is false and the task always
        // starts through AsyncTaskInstrumentation on the shared thread pool.
        if (!(reminderTask instanceof AsyncTask)) {
            reminderTask.executeOnExecutor(executor, integers);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor(reminderTask, executor, integers);
        }
    }
}
