/*
 * Hosts the live Q&A ask-question screen. It first lets ActiveEventHelper set up the active event
 * from the saved state or the launching intent. On a first launch it then places a
 * SessionLiveQAAskQuestionFragment into the container, passing the intent's extras on as the
 * fragment's arguments.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public class SessionLiveQAAskQuestionActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {

    private Event event;

    @Override
    protected int specifyContentViewId() {
        return R.layout.session_live_qa_ask_question_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and replacing it again would throw away its restored
        // state.
        if (savedInstanceState == null) {
            Fragment liveQAFragment = new SessionLiveQAAskQuestionFragment();
            liveQAFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, liveQAFragment)
                    .commit();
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
