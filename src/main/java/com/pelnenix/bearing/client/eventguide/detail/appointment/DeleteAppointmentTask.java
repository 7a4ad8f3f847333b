/*
 * Runs one schedule removal as an AsyncTask. onPreExecute raises the view model's loading flag.
 * doInBackground passes the first oid given to execute to MyScheduleHandler. onPostExecute, on the
 * main thread, lowers the flag and acts on the result code.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;

/**
 * Removes the schedule item of the appointment (given as the task's oid) from the schedule, locally
 * and on the server, off the main thread; the detail screen closes once it is gone.
 */
class DeleteAppointmentTask extends AsyncTask<String, Void, Integer> {

    private final AppointmentViewModel viewModel;
    private final Activity activity;

    DeleteAppointmentTask(AppointmentViewModel viewModel, Activity activity) {
        this.viewModel = viewModel;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        viewModel.dataLoading.set(true);
    }

    @Override
    protected Integer doInBackground(String... oids) {
        // Only the first oid is used, and execute must be given at least one, or oids[0] throws.
        return MyScheduleHandler.removeFromSchedule("schedule_items", oids[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        viewModel.dataLoading.set(false);
        // 0 is a removal; anything else (4: the item is not on the device) leaves the screen open.
        if (result != null && result == 0) {
            // Recorded in the MyScheduleUpdateStatus singleton, which outlives this activity.
            MyScheduleUpdateStatus.getInstance().setUpdated(true);
            // The user may already have left while the removal ran, so finish is called only on an
            // activity that is not closing.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
