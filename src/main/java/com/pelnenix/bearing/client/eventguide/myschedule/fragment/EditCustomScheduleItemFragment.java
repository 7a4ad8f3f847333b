package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the form that edits a custom schedule item, which belongs to the custom schedule
 * items work: it lets the schedule screens that link to that form compile, and shows nothing.
 */
public class EditCustomScheduleItemFragment extends Fragment {
}
