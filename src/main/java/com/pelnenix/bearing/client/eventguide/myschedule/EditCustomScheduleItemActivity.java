/*
 * Hosts the screen for adding or editing a custom schedule item inside a toolbar layout. On first
 * creation it places the edit fragment in the container and hands it the launching intent's
 * extras. After recreation the fragment manager restores that fragment, so only the up button is
 * set again. The active event lives in a field that ActiveEventHelper reads and writes through the
 * context interface, and it is saved into the instance state.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * An Activity for adding new items to an Event's schedule.
 */
public class EditCustomScheduleItemActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {
    private Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means recreation, where the framework restores the earlier fragment;
        // replacing it here would throw away that restored fragment's state.
        if(savedInstanceState == null) {
            showMyScheduleAddFragment();
        } else {
            showUpButton();
        }
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_simple_toolbar;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    private void showMyScheduleAddFragment() {
        // Skips the transaction when the activity is already closing, since there would be no
        // screen to show it on.
        if(!isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment addMyScheduleFragment = new EditCustomScheduleItemFragment();
            // Passes the launching extras, such as the oid, startDateTime and title keys
            // EditScheduleItemIntentBuilder writes, straight to the fragment.
            addMyScheduleFragment.setArguments(getIntent().getExtras());

            fragmentTransaction.replace(R.id.container, addMyScheduleFragment);
            fragmentTransaction.commit();

            showUpButton();
        }
    }

    @Override
    public Event getActiveEvent() {
        return this.event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }
}
