/*
 * Scans a barcode through ZXing's IntentIntegrator as soon as the screen is created. Each result
 * is stored as a lead in ScansDatabase, logged to analytics and queued for upload. The screen then
 * either restarts itself for the next scan or first launches the lead retrieval survey through the
 * polling SDK, which returns with request code 555. scanNext restarts the activity with the active
 * event bundled and finishes this one, so each scan runs in a fresh instance. The active event
 * reaches the event field through ActiveEventHelper, which also saves it across recreation.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.util.OidGenerator;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LeadScanController extends AViewController implements ActiveEventHelper.IActiveEventContext {
    /**
     * Set through setActiveEvent by initActiveEvent; onCreate reads its oid right after, so that
     * call must come first.
     */
    private Event event;
    /**
     * Non-null when initiateScan showed a dialog instead of starting a scan; it keeps the activity
     * open when no result comes back.
     */
    private AlertDialog installScannerAppDialog;
    /**
     * Saved across recreation, but cleared on each resume.
     */
    private String scanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiveEventHelper.initActiveEvent(savedInstanceState, this.getIntent(), this);

        if (savedInstanceState == null) {
            installScannerAppDialog = IntentIntegrator.initiateScan(this);
            scanResult = null;
        } else {
            scanResult = savedInstanceState.getString("scanResult");
        }
        SurveyPollingInitializer.getInstance().initializePollingSDK(event.getOid());
    }

    @Override
    protected int specifyContentViewId() {
        return -1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
        outState.putString("scanResult", scanResult);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // zxing 1.7's request code is wider than the 16 bits FragmentActivity takes.
        super.startActivityForResult(intent, requestCode & 0xffff);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Restores the full request code so parseActivityResult recognises a result from the
        // scanner.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(
                requestCode == (IntentIntegrator.REQUEST_CODE & 0xffff) ? IntentIntegrator.REQUEST_CODE : requestCode, resultCode, intent);
        if (scanningResult != null && scanningResult.getContents() != null) {//successful scanning
            scanResult = scanningResult.getContents();
            addAsLeadAndFillOutSurvey(scanResult, scanningResult.getFormatName());
        } else if (scanningResult == null && requestCode == 555) {
            //returned from polling sdk, scan next
            scanNext();
        }

        if (scanResult == null) {//the user didn't scan, either cancelled the scan, or pressed the back button in the scanner app.
            // finish unless the install scanner app dialog is showing
            if (this.installScannerAppDialog == null) {
                finish();
            }
        } else {
            scanResult = scanResult.trim();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so each result check in onActivityResult sees
        // only the scan from that result.
        scanResult = null;
    }

    /**
     * The new instance has no saved state, so its onCreate starts a fresh scan.
     */
    private void scanNext() {
        Bundle extras = new Bundle();
        extras = ActiveEventHelper.bundleActiveEvent(this, extras);
        Intent intent = new Intent(this, LeadScanController.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    /**
     * The lead is stored and logged before any survey, so it is kept even if the survey cannot
     * launch.
     */
    private void addAsLeadAndFillOutSurvey(final String scanResult, final String scanContentType) {
        final Scan scan = addAsLead(scanResult, this);
        //to get the right event context
        final Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        //get the org oid for logging the lead scan info
        AnalyticsEngine.logEventLeadAction(
                activeEvent,
                User.getInstance().getOrganizationOidForEvent(activeEvent.getOid()),
                scan.getOid(),
                scanContentType,
                User.getInstance().getOid()
        );

        //fill out survey data
        Survey leadRetrievalSurvey = User.getInstance().getLeadRetrievalSimpleSurvey();
        if(leadRetrievalSurvey == null) {
            scanNext();
        } else {
            Long zenlavoSurveyId = leadRetrievalSurvey.getZenlavoSurveyId();
            LaunchStatus launchStatusCallback = new LaunchStatus() {
                @Override
                public void call(LaunchStatus.LaunchStateEnum launchStateEnum) {
                    // SUCCESS opens PollingSDKActivity with request code 555, and its return leads
                    // to scanNext in onActivityResult. Any other state shows an alert whose button
                    // scans next.
                    switch (launchStateEnum) {
                        case SUCCESS:
                            Intent intent = new Intent(LeadScanController.this, PollingSDKActivity.class);
                            startActivityForResult(intent, 555);
                            break;
                        default:
                            SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(LeadScanController.this,
                                    R.string.survey_not_available_error_message,
                                    R.string.universal_ok,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    scanNext();
                                }
                            });
                            break;
                    }

                    // this is callback for survey helper, whether we launch activity successfully or not,
                    // isPreparingToLaunchSurvey should be set to false
                    SurveyHelper.isPreparingToLaunchSurvey = false;
                }
            };

            //build custom context
            UUID context = Survey.generateSurveyContext(Event.getSelectedEventOid(), zenlavoSurveyId.toString(), scan.getOid(), null, null);

            //set custom metadata
            Map<String, Object> metadata = new HashMap<String, Object>();
            // Ties the survey response to this lead through its scan oid.
            metadata.put("entityType", "Lead");
            metadata.put("entityOid", scan.getOid());

            SurveyHelper.launchSurvey(leadRetrievalSurvey, context, metadata, null, null, ActiveEventHelper.getActiveEvent(this), launchStatusCallback);
        }
    }

    /**
     * Add a scan record to the local database
     */
    private Scan addAsLead(String scanResult, Context context) {
        Scan scanItem = new Scan(scanResult, Event.getSelectedEventOid(), User.getInstance().getLeadSubmitUrl(), OidGenerator.generateOidString());
        ScansDatabase db = new ScansDatabase(context);
        db.addScan(scanItem);
        db.close();

        if (scanItem.getId() != -1L) {
            String toastMessage = getString(R.string.scanning_adding_lead_succeeds_message);
            showToast(toastMessage);
        } else {
            String toastMessage = getString(R.string.scanning_adding_lead_fails_message);
            showToast(toastMessage);
        }

        ScansUploadingService.startService(context, "new-lead");
        return scanItem;
    }

    public void showToast(String message) {
        // Empty or null messages show nothing; the toast sits at the top, offset 20 pixels down.
        if (!TextUtils.isEmpty(message)) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 20);
            toast.show();
        }
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }
}
