/*
 * Shows a dialog for choosing a reminder interval for one remindable item. The title names the
 * current reminder's offset, the items come from the reminder_intervals array, and item taps go to
 * ReminderIntervalClickListener, which reads this fragment's remindable field when it runs.
 * setRemindable must be called before the dialog is first shown. The remindable is saved in the
 * instance state under "REMINDABLE", so a recreated fragment still has it. onStart and onStop
 * report to ApplicationStateMonitor.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class SessionDetailReminderDialogFrag extends DialogFragment implements TraceFieldInterface {


    IRemindable remindable;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] intervals = getResources().getStringArray(R.array.reminder_intervals);

        // On first creation the bundle is null and the field keeps the value from setRemindable.
        // After recreation, the saved value replaces it.
        if (savedInstanceState != null) {
            remindable = savedInstanceState.getParcelable("REMINDABLE");
        }

        Reminder reminder = Reminder.reminderForRemindable(remindable);

        StringBuilder titleText = new StringBuilder();
        titleText.append(getText(com.pelnenix.bearing.R.string.reminder_set_reminder)).append(" - ");

        if (reminder != null) {
            // Only the exact values 60, 30, 15 or 5 add a label. Any other offset, such as 45,
            // leaves the title ending with " - ".
            int offSetInMinutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
            if (offSetInMinutes == 60) {
                titleText.append(getString(com.pelnenix.bearing.R.string.reminder_1_hour_before));
            } else if (offSetInMinutes == 30) {
                titleText.append(getString(com.pelnenix.bearing.R.string.reminder_30_minutes_before));
            } else if (offSetInMinutes == 15) {
                titleText.append(getString(com.pelnenix.bearing.R.string.reminder_15_minutes_before));
            } else if (offSetInMinutes == 5) {
                titleText.append(getString(com.pelnenix.bearing.R.string.reminder_5_minutes_before));
            }
        } else {
            // With no reminder, the title uses the first interval entry. ReminderManager treats
            // index 0 of these same items as removing the reminder.
            String reminderArray[] = getResources().getStringArray(R.array.reminder_intervals);
            titleText.append(reminderArray[0]);
        }

        final SessionDetailReminderDialogFrag frag = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both listener arguments are this fragment, so a tap uses the remindable held at click
        // time and dismisses this dialog.
        builder.setTitle(titleText.toString()).setItems(intervals, new ReminderIntervalClickListener(this, this))
                .setNegativeButton(com.pelnenix.bearing.R.string.universal_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        frag.dismiss();
                    }
                });
        return builder.create();
    }

    public void setRemindable(IRemindable remindable) {
        this.remindable = remindable;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putParcelable takes a Parcelable, so the remindable must be one for this call to
        // compile.
        outState.putParcelable("REMINDABLE", remindable);
    }

    /**
     * Shows a short failure toast. A null context shows nothing.
     */
    static void showFailureToastInContext(Context context) {
        if (context != null) {
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, com.pelnenix.bearing.R.string.my_schedule_event_reminder_fail_toast_text, duration);
            toast.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with activityStopped in onStop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
