package com.pelnenix.bearing.client.eventguide.settings;

import android.os.Bundle;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Hosts the settings layout and holds the event handed to it by ActiveEventHelper, which reads it
 * from the saved state or the launching intent.
 */
public class SettingsActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {

    private Event event;

    @Override
    protected int specifyContentViewId() {
        return R.layout.settings_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        // Runs after super.onCreate so the toolbar exists; the helper fills the event through
        // setActiveEvent.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.game_settings_container, new GameSettingsFragment()).commit();
        }
    }

    @Override
    public Event getActiveEvent() {
        // Null until the helper has set an event.
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }
}
