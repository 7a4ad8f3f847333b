/*
 * Shows the scanned text as a list of choices and acts on whichever the user taps. onCreateDialog
 * reads the scanned text and the option labels from the fragment arguments. Its click listener
 * chooses by label: it opens the text as a link, saves it as a contact through addAsContact, or
 * relaunches the QR scan screen, and then finishes the host activity. addAsContact parses MECARD
 * text, reuses a stored contact with the same display email or saves a new one, and opens the
 * event guide with a contact URL. showToast reports each outcome, and onStart and onStop report
 * visibility to the application state monitor.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.controller.QRScanController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Dialog shown after a scan.
 * It gives the user some options for how to handle the content, depending on what content was scanned
 */

@Instrumented
public class PostScanDialogFragment extends DialogFragment implements TraceFieldInterface {
    private static final String TAG = PostScanDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment must be created with arguments holding "scanResult" and "dialogItems",
        // because getArguments() is not checked for null here.
        final String scanResult = getArguments().getString("scanResult");
        // items may be null if the key is missing, so the listener guards every index into it.
        final String[] items = (String[])getArguments().get("dialogItems");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the position of the tapped row, so it indexes the same array that was
                // passed to setItems.
                if (items != null) {
                    String selection = items[which];
                    // Labels are matched by their exact English text, so the labels in the
                    // arguments must be spelled the same way. Any other label reaches default and
                    // only closes the activity.
                    switch (selection) {
                        case "Follow Link":
                            if (!TextUtils.isEmpty(scanResult)) {
                                IntentBuilder intentBuilder = new IntentBuilder();
                                // Only http and https text goes through buildIntentFromUrl.
                                // Everything else is handed to the in-app nx URL builder. If a
                                // NullIntentException is thrown, no activity starts, but the toast
                                // below is still shown.
                                if (URLUtil.isHttpUrl(scanResult) || URLUtil.isHttpsUrl(scanResult)) {
                                    try {
                                        startActivity(intentBuilder.buildIntentFromUrl(getActivity(), scanResult));
                                    } catch (NullIntentException e) {
                                        // do nothing
                                    }
                                }
                                else {
                                    startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), scanResult));
                                }
                                // The toast appears after both branches, including when the link
                                // intent could not be built.
                                showToast("Details: '" + scanResult + "'");
                            }
                            break;
                        case "Add as Contact":
                            addAsContact(scanResult, getActivity());
                            break;
                        case "Cancel":
                            // Cancel restarts the scanner for the same event by passing the active
                            // event as a parcelable extra and starting it in a new task.
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("com.pelnenix.activeEvent", ActiveEventHelper.getActiveEvent(getActivity()));
                            Intent qrActivityIntent = new Intent(getActivity(), QRScanController.class);
                            qrActivityIntent.putExtras(bundle);
                            qrActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(qrActivityIntent);
                            break;
                        default:
                            break;
                    }
                }
                // Runs after every selection, default included, so the host activity always closes
                // once a row is tapped.
                getActivity().finish();
            }
        });

        return builder.create();
    }

    /**
     * Only text starting with "MECARD" is handled. Any other text goes straight to the fallback
     * toast. scanResult must be non-null here, because startsWith is called without a check.
     */
    private void addAsContact(String scanResult, Context context) {
        boolean didIt = false;
        if (scanResult.startsWith("MECARD")) {
            Contact contact = Contact.fromMecard(scanResult);
            // A MECARD that fails to parse returns early, so no toast or navigation follows.
            if (contact == null) {
                // this can happen if fromMecard encounters a problem while trying to parse the MECARD.
                return;
            }


            String criteria = "";

            String displayEmail = contact.getDisplayEmail();
            if (displayEmail != null) {
                criteria += " display_email = " + DatabaseUtils.sqlEscapeString(displayEmail);
            }

            Contact existingContact = null;
            // Without a display email no lookup runs, so the contact is always saved as new.
            if (!TextUtils.isEmpty(criteria)) {
                try {
                    // If the query fails, the error is logged and existingContact stays null, so
                    // the contact is saved as new.
                    existingContact = Contact.findFirstByCriteria(Contact.class, criteria);
                } catch (SQLException e) {
                    CCLogger.error(TAG, "there was an error while trying to query for contacts. This might be due to a malformed SQL query.");
                }
            }

            String addedContactString = contact.fullNameWithSuffix();
            String contactsAddedMessage;

            // If save throws, the error is logged and no toast appears. The flow still continues
            // below with this contact's oid.
            if (existingContact == null) { //if the contact hasn't already been saved, save it.
                try {
                    contact.save();
                    contactsAddedMessage = getResources().getString(R.string.contacts_my_contacts_added, addedContactString);
                    showToast(contactsAddedMessage);
                } catch (Exception e) {
                    CCLogger.error(TAG, "onActivityResult", "An error occured while saving contact information.", e);
                }
            } else {
                contactsAddedMessage = getResources().getString(R.string.contacts_my_contacts_exists, addedContactString);
                showToast(contactsAddedMessage);
                // Switching to the stored record makes the URL below point at the contact that
                // already exists, not at the unsaved copy.
                contact = existingContact;
            }

            ContactSharingHandler contactSharingHandler = new ContactSharingHandler();
            String contactOid = contact.getOid();
            // didIt becomes true only when the handler returns a non-empty URL for this oid.
            String nxUrlForFullscreenContact = contactSharingHandler.getNxUrlForContact(contactOid);
            if (!TextUtils.isEmpty(nxUrlForFullscreenContact)) {
                didIt = true;
            }

            IntentBuilder intentBuilder = new IntentBuilder();
            // The event guide is started even when the URL is empty. In that case the fallback
            // toast below is shown as well.
            Intent intent = intentBuilder.buildEventGuideReturnIntent(getContext());
            intent.putExtra("nx_url_to_open_next", nxUrlForFullscreenContact);
            startActivity(intent);
        }

        // show a fallback toast if no contact URL could be found
        if (!didIt) {
            showToast("Details: '" + scanResult + "'");
        }
    }

    /**
     * Null or empty text is ignored. Otherwise a long toast is shown near the top of the screen,
     * 20 pixels down.
     */
    public void showToast(String text) {
        if (!TextUtils.isEmpty(text)) {
            Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0 , 20);
            toast.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the stopped call in onStop, so each start the monitor sees is matched by a
        // stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
