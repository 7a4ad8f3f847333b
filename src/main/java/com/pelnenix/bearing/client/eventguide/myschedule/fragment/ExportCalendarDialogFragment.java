/*
 * Shows a confirmation dialog for exporting the user's schedule to the device calendar. When the
 * user confirms, it asks the host activity's permission manager for WRITE_CALENDAR and passes a
 * WriteCalendarPermissionDelegate as the delegate for that request. The delegate is built from the
 * fragment's context and the host's action bar colour. Cancel only dismisses the dialog. onStart
 * and onStop report visibility changes to New Relic's ApplicationStateMonitor.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.export.WriteCalendarPermissionDelegate;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class ExportCalendarDialogFragment extends DialogFragment implements TraceFieldInterface
{
    public ExportCalendarDialogFragment()
    {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.schedule_my_schedule_export_title)
            .setMessage(R.string.schedule_my_schedule_export_confirmation)
            .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setPositiveButton(getString(R.string.schedule_my_schedule_export_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Both type checks guard the two casts below. A host that is not both a
                    // ManagedPermissionActivity and an AViewController makes the confirm button do
                    // nothing beyond the dialog's own close.
                    if(getActivity() instanceof ManagedPermissionActivity && getActivity() instanceof AViewController)
                    {
                        String writeCalendar = Manifest.permission.WRITE_CALENDAR;


                        // The action bar colour is read from the host and handed to the delegate
                        // together with the permission name.
                        int backGroundColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
                        WriteCalendarPermissionDelegate delegate = new WriteCalendarPermissionDelegate(getContext(), writeCalendar, backGroundColor);

                        ((ManagedPermissionActivity)getActivity()).getPermissionManager().requestPermission(35, writeCalendar, delegate, "");
                    }
                }
            });

        return builder.create();
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with activityStopped in onStop, so each start reported to the monitor is matched
        // by a stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
