/*
 * Hosts the attendee picker fragment and returns the picked attendees to the caller.
 * buildAttendeePickerIntent packs the fixed and already-selected attendees into extras. onCreate
 * hands those same extras to the fragment as its arguments. On back press the fragment's current
 * selection goes back as a RESULT_OK result, and the activity then finishes with a slide-out
 * animation. The activity also holds the active event for ActiveEventHelper and saves it with the
 * instance state.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.ArrayList;

public class AttendeePickerActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {
	
	private Event event;

	/**
	 * The bundle keys come from AttendeePickerViewModel, which reads the same keys back through
	 * the fragment arguments.
	 */
	public static Intent buildAttendeePickerIntent(Context context, Attendee[] immutableAttendees, ArrayList<Attendee> selectedAttendees ) {
		Intent intent = new Intent( context, AttendeePickerActivity.class );
		Bundle bundle = new Bundle();
		bundle.putParcelableArray( AttendeePickerViewModel.IMMUTABLE_ATTENDEES, immutableAttendees );
		bundle.putParcelableArrayList( AttendeePickerViewModel.SELECTED_ATTENDEES, selectedAttendees );
		intent.putExtras( bundle );
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On recreation the FragmentManager restores the existing fragment itself, so replacing it
		// again would discard its restored state.
		if( savedInstanceState == null ) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	
			AttendeePickerFragment frag = new AttendeePickerFragment();
			frag.setArguments( getIntent().getExtras() );
	
			fragmentTransaction.replace( R.id.container, frag );
			fragmentTransaction.commit();
		}

		showUpButton();
	}
	
	@Override
	protected int specifyContentViewId() {
		return R.layout.view_simple_toolbar;
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		ActiveEventHelper.saveActiveEvent( outState, this );
	}
	
	@Override
	public Event getActiveEvent() {
		return event;
	}
	
	@Override
	public void setActiveEvent( Event event ) {
		this.event = event;
	}
	
	@Override
	public void onBackPressed() {
		// The cast holds because onCreate only ever places an AttendeePickerFragment in the
		// container.
		AttendeePickerFragment fragment = (AttendeePickerFragment)getSupportFragmentManager().findFragmentById( R.id.container );
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra( AttendeePickerViewModel.SELECTED_ATTENDEES, fragment.getSelectedAttendees() );

		// The result has to be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		setResult( Activity.RESULT_OK, intent );
		super.onBackPressed();
		// Called after the finish starts, so the custom exit animation replaces the default one.
		overridePendingTransition( R.anim.enter_from_left, R.anim.exit_to_right );
	}
}
