/*
 * Builds the optional invitation to join the selected event's attendee list and decides what each
 * button does. build gives no dialog when the opened event has login turned off; otherwise it asks
 * the overridden getOnClickDelegate for a fresh listener. A signed-in user who accepts is
 * registered through RegisterAttendeeHelper, and a signed-out user is sent to the login page.
 * Accepting while signed in, or declining, records that the user was asked. The caller's listener,
 * when given, receives the decline and neutral clicks, and the accept click only for signed-in
 * users.
 */
package com.pelnenix.bearing.client.navigation.access;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import static com.pelnenix.bearing.client.account.AuthenticationHelper.redirectToLoginPage;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CCLogger;

class OptionallyRegisterAsAttendeeBuilder extends AccessDialogBuilder {

    private static final String TAG = OptionallyRegisterAsAttendeeBuilder.class.getSimpleName();

    /**
     * Optional caller listener; when null, clicks are handled by this class alone.
     */
    private AlertDialogFragment.DialogOnClickListener externalDelegate;
    /**
     * When true, declining goes on to open the destination URL.
     */
    private boolean showNextActions;

    public OptionallyRegisterAsAttendeeBuilder(String nextUrl, boolean showNextActions, AlertDialogFragment.DialogOnClickListener externalDelegate, FinishAction action) {
        super(nextUrl, action);
        this.showNextActions = showNextActions;
        this.externalDelegate = externalDelegate;
    }

    @Override
    public AlertDialogFragment build() {
		OpenedEvent event = new OpenedEvent();
		// A null return here means there is no dialog to show.
		if (!event.isLoginEnabled()) return null;

        AlertDialogFragment.DialogOnClickListener delegate = getOnClickDelegate();
        return buildDialog(AccessDialogBuilder.Type.OPTIONALLY_REGISTER, delegate);
    }

    @Override
    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(final AlertDialogFragment dialog) {
                try {

                    // The asked flag is saved before registration starts, so it stays recorded
                    // even if registration then fails.
                    if (AuthenticationHelper.isAuthenticated()){
                        saveAskToJoinAttendeeListSetting();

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

                        //call external delegate method, if set
                        if (externalDelegate != null) {
                            externalDelegate.doPositiveClick(dialog);
                        }
                    } else { //user has not authenticated
                        if (getDestinationUrl().isEmpty()) {
                            setUrl("nx://home");
                        }
                        redirectToLoginPage(dialog.getActivity(), getDestinationUrl());
                    }
                } catch (Exception ex) {
                    // Any exception on the accept path is logged here and not rethrown.
                    CCLogger.error(TAG, "showJoinAttendeeListDialog", "Exception occurred while saving user as attendee", ex);
                }
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                saveAskToJoinAttendeeListSetting();

                //call external delegate method, if set
                if (externalDelegate != null) {
                    externalDelegate.doNegativeClick(dialog);
                }

                if (showNextActions) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    dialog.getActivity()
                            .startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(dialog.getActivity(), getDestinationUrl()));
                }
            }

            // The neutral button does nothing here beyond forwarding the click.
            @Override
            public void doNeutralClick(AlertDialogFragment dialog) {
                //call external delegate method, if set
                if (externalDelegate != null) {
                    externalDelegate.doNeutralClick(dialog);
                }
            }
        };
    }

    /**
     * Save setting to reflect that the user has been asked to join the attendee list
     */
    private void saveAskToJoinAttendeeListSetting() {
        EventSetting.saveSettingValueForName(Boolean.TRUE.toString(), "didAskUserToJoinAttendee", true);
    }
}
