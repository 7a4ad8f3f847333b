/*
 * Activity with no layout of its own that runs a QR scan through zxing's IntentIntegrator and
 * offers an action for the result. On first creation it starts the scan and keeps the dialog
 * returned when no scanner app is installed; after recreation it restores the pending result.
 * onActivityResult stores the trimmed result, or finishes when there is neither a result nor an
 * install dialog. onResume then shows the post-scan dialog once. That dialog treats the text as a
 * MECARD contact or a link, logs the scan type with the active event, and shows
 * PostScanDialogFragment; unrecognised text gives a toast and the activity finishes.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.PostScanDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class QRScanController extends AViewController implements ActiveEventHelper.IActiveEventContext {

	private static final String TAG = QRScanController.class.getSimpleName();

    /**
     * Non-null while the install-scanner prompt is showing; that prevents finish() when a null
     * result comes back.
     */
    private AlertDialog installScannerAppDialog = null;

    /**
     * Pending scan text, set in onActivityResult and used and cleared by onResume.
     */
    private String scanResult;
    private Event event;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the active event from saved state or the intent through setActiveEvent;
        // logQRScanAction depends on it.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        // The scan starts only on first creation; a recreated activity reuses its saved result
        // instead of scanning again.
        if (savedInstanceState == null) {
            installScannerAppDialog = IntentIntegrator.initiateScan(this);
            scanResult = null;
        } else {
            scanResult = savedInstanceState.getString("scanResult");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("scanResult", scanResult);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    protected int specifyContentViewId() {
        // -1 means no content view is inflated for this screen.
        return -1;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // zxing 1.7's request code is wider than the 16 bits FragmentActivity takes.
        super.startActivityForResult(intent, requestCode & 0xffff);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The code that comes back is the masked one, so it is mapped back to the full
        // REQUEST_CODE for parseActivityResult to recognise; other codes pass through unchanged.
        final IntentResult scanningResult = IntentIntegrator.parseActivityResult(
                requestCode == (IntentIntegrator.REQUEST_CODE & 0xffff) ? IntentIntegrator.REQUEST_CODE : requestCode, resultCode, intent);
        if (scanningResult != null) {
            // A failed parse leaves any earlier result in place.
            scanResult = scanningResult.getContents();
        }

        if (scanResult == null) {
            // While the install prompt is up, the activity stays so the user can answer it.
            if (installScannerAppDialog == null) {
                finish();
            }
        } else {
            // Trimmed so the prefix checks below are not thrown off by leading spaces.
            scanResult = scanResult.trim();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume follows onActivityResult, so a new result is handled here. Clearing it keeps a
        // later resume from showing the dialog again.
        if (scanResult != null) {
            showPostScanDialog();
            scanResult = null;
        }
    }

    private void showPostScanDialog() {
        final boolean isMeCard = scanResult.startsWith("MECARD");
        final boolean isUrl = scanResult.toLowerCase().startsWith("http://") ||
                       scanResult.toLowerCase().startsWith("https://") ||
                       scanResult.toLowerCase().startsWith("nx://");

        final ArrayList<String> itemsList = new ArrayList<>();

        if (isMeCard) {
            itemsList.add("Add as Contact");

            logQRScanAction(TrackedParameterValue.QR_SCAN_TYPE_MECARD.toString());
        } else if (isUrl) {
            itemsList.add("Follow Link");

            String type = TrackedParameterValue.QR_SCAN_TYPE_WEB.toString();
            if (scanResult.toLowerCase().startsWith("nx://")) {
                type = TrackedParameterValue.QR_SCAN_TYPE_NXURL.toString();
            }

            logQRScanAction(type);
        }

        // No recognised type: a top toast offset 20 pixels down, an unrecognised-type log, then
        // the activity finishes.
        if (itemsList.size() == 0) {
            Toast toast = Toast.makeText(this, R.string.scanning_error_toast_message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 20);
            toast.show();
            logQRScanAction(TrackedParameterValue.QR_SCAN_TYPE_UNRECOGNIZED.toString());

            this.finish();
        } else {
            // Cancel is always the last choice.
            itemsList.add("Cancel");

            final String[] items = itemsList.toArray(new String[itemsList.size()]);

            final PostScanDialogFragment dialog = new PostScanDialogFragment();
            final Bundle bundle = new Bundle();
            bundle.putString("scanResult", scanResult);
            bundle.putStringArray("dialogItems", items);
            dialog.setArguments(bundle);
            // Not cancelable, so the user must pick one of the listed choices.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "postScanDialog");
        }
    }

    private void logQRScanAction(String type) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.TYPE,  type);
        // Expects event to have been set by initActiveEvent in onCreate.
        params.put(TrackedParameterType.EVENT_OID, event.getOid());
        params.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());

        AnalyticsEngine.logAction(TrackedActionType.QR_SCAN, params);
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
