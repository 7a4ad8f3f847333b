package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

/**
 * Writes the user's schedule into the device calendar off the main thread: the event's own
 * calendar (in the given color) is created or updated, then each schedule item is added or
 * updated in it. The user is told the outcome.
 */
public class ExportToCalendarAsync extends AsyncTask<Void, Void, Boolean> {

    private final CalendarExporter exporter;
    private final Integer backgroundColor;

    public ExportToCalendarAsync(Context context, Integer backgroundColor) {
        this.exporter = new CalendarExporter(context);
        this.backgroundColor = backgroundColor;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int color = backgroundColor != null ? backgroundColor : 0;
        return exporter.createCalendar("com.pelnenix." + Event.getSelectedEventOid(), color)
                && exporter.exportEvents();
    }

    @Override
    protected void onPostExecute(Boolean exported) {
        Context context = ApplicationDelegate.getContext();
        Toast.makeText(context, exported
                ? com.pelnenix.bearing.R.string.schedule_my_schedule_export_done
                : com.pelnenix.bearing.R.string.schedule_my_schedule_export_failed, Toast.LENGTH_SHORT).show();
    }
}
