/*
 * Shows the dialog a user gets when the attendee directory is restricted, offering to join the
 * selected event's attendee list. The constructor installs the click delegate that build later
 * reads back through getOnClickDelegate, so the two act as a pair.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;

public class MustRegisterAsAttendeeBuilder extends AccessDialogBuilder {

	public MustRegisterAsAttendeeBuilder(String url, Context context, FinishAction action) {
		super(url, action);
		setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
			@Override
			public void doPositiveClick(AlertDialogFragment dialog) {
				// Registration reports back through the helper's hooks. A progress dialog runs
				// from start until finish or failure, and then the finish action is told of
				// success or given the HubError.
				new RegisterAttendeeHelper() {
					@Override
					public void didStart() {
						startProgressDialog();
					}

					@Override
					protected void didFinish() {
						stopProgressDialog();
						getFinishAction().finishedWithSuccess();
					}
					
					@Override
					protected void didFail(HubError error) {
						stopProgressDialog();
						getFinishAction().finishedWithFailure(error);
					}
				}.registerAttendee(true);								
			}
		});
	}
	
	@Override
	public AlertDialogFragment build() {
		AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
		return buildDialog(R.string.attendee_directory_restricted_access_dialog_title, 
				R.string.attendee_directory_restricted_access_dialog_message, 
				R.string.attendees_join_dialog_affirmative_button, 
				R.string.universal_no_thank_you, 
				delegate);
	}
}
