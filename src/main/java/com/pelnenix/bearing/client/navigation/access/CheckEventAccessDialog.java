/*
 * Collects the password of a locked directory event in an alert dialog, posts it to the hub, and
 * on success hands the event to EventDownloadingActivity. The event and the metric context travel
 * as fragment arguments set in newInstance and are read back in onCreate, so they come back when
 * the fragment is recreated. The Done key and the positive button both call submit, which checks
 * the input locally, sets the checking flag and sends a single request. AccessCheckCallback then
 * clears the flag and either shows an error inside the dialog or starts the download and dismisses
 * it.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the password of a locked (password protected) event of the directory before it is
 * downloaded. The password is checked by the hub:
 * POST {hub}/client/v3/events/{eventOid}/check_access with the body {"password": "..."}.
 * <ul>
 * <li>2xx: access is granted, unless the JSON body has a "status" other than "ok". The body's
 * "directory_info_url" (which may carry the event_secret) is the url the event is downloaded
 * from; without it the event's own directory_info_url is used. The download screen opens and
 * the dialog closes.</li>
 * <li>401 / 403, or a status other than "ok": the password is wrong; the dialog stays open for
 * another try.</li>
 * </ul>
 */
public class CheckEventAccessDialog extends DialogFragment {

    public static final String TAG = CheckEventAccessDialog.class.getSimpleName();

    private static final String ARG_EVENT = "lightWeightEvent";
    private static final String ARG_METRIC_CONTEXT = "metricContext";

    private LightWeightEvent event;
    private TrackedParameterContext metricContext;

    private EditText passwordField;
    private TextView errorText;
    private ProgressBar progressBar;
    /**
     * True while a request is running; submit returns early while it is set, so tapping twice
     * sends only one request.
     */
    private boolean checking;

    /**
     * @param event         the locked event
     * @param metricContext the directory list the event was chosen in, passed on to the download
     */
    public static CheckEventAccessDialog newInstance(LightWeightEvent event, TrackedParameterContext metricContext) {
        CheckEventAccessDialog dialog = new CheckEventAccessDialog();
        // Kept in the arguments bundle rather than in fields, so the system can rebuild the dialog
        // with the same event after recreation.
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, event);
        args.putSerializable(ARG_METRIC_CONTEXT, metricContext);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            event = args.getParcelable(ARG_EVENT);
            metricContext = (TrackedParameterContext) args.getSerializable(ARG_METRIC_CONTEXT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.check_event_access_dialog, null);
        passwordField = (EditText) view.findViewById(R.id.check_event_access_password);
        errorText = (TextView) view.findViewById(R.id.check_event_access_error);
        progressBar = (ProgressBar) view.findViewById(R.id.check_event_access_progress);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action submits; every other editor action returns false and keeps
                // its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(event != null ? event.getName() : null)
                .setView(view)
                // The listener is set once the dialog shows, so a tap does not close it before
                // the password has been checked.
                .setPositiveButton(R.string.check_event_access_submit, null)
                .setNegativeButton(R.string.universal_cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button after the dialog is shown, so the listener is
                // set here. updateButtons then disables the button if a check was already running
                // when the dialog was shown again.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit();
                    }
                });
                updateButtons();
            }
        });
        return dialog;
    }

    /**
     * Sends the password to the hub, unless it is empty or the device is offline.
     */
    void submit() {
        // A missing event argument turns submit into a no-op.
        if (checking || event == null) {
            return;
        }

        // The text is trimmed: "  " counts as empty, and the trimmed text is what is sent.
        String password = passwordField.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showError(getString(R.string.check_event_access_empty_password));
            return;
        }
        if (!NetworkAvailabilityCheck.isOnline()) {
            showError(getString(R.string.directory_offline_download_event_modal_message));
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("password", password);
        } catch (JSONException e) {
            CCLogger.error(TAG, "submit", "cannot build the request body", e);
            return;
        }

        // The flag is set before the post, so a second submit made before the answer arrives is
        // ignored.
        setChecking(true);
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_EVENT_ACCESS, event.getOid()).toString();
        CompassHttpClient.getInstance().post(url, body, new AccessCheckCallback());
    }

    private void onAccessGranted(String directoryInfoUrl) {
        Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(getActivity(), event.getOid(),
                directoryInfoUrl, event, metricContext);
        startActivity(intent);
        // Allows state loss because the answer can arrive after the activity has saved its state,
        // when a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void setChecking(boolean checking) {
        this.checking = checking;
        progressBar.setVisibility(checking ? View.VISIBLE : View.GONE);
        passwordField.setEnabled(!checking);
        // The error is hidden only when a check starts; it stays visible when the check ends, so
        // the new message from the result shows.
        if (checking) {
            errorText.setVisibility(View.GONE);
        }
        updateButtons();
    }

    private void updateButtons() {
        Dialog dialog = getDialog();
        // getDialog can be null, and getButton can return null before the dialog is shown; both
        // cases just skip the button.
        if (dialog instanceof AlertDialog) {
            Button positive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setEnabled(!checking);
            }
        }
    }

    /**
     * Reads the hub's answer; answers that come after the dialog has gone are dropped.
     */
    private class AccessCheckCallback implements HttpClientResultCallback<Object> {

        @Override
        public void didStartRequest() {
        }

        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            // Answers that arrive after the fragment has been removed touch no views.
            if (!isAdded()) {
                return;
            }
            setChecking(false);

            JSONObject response = null;
            if (result instanceof JSONObject) {
                response = (JSONObject) result;
            } else if (result != null && !TextUtils.isEmpty(result.toString().trim())) {
                try {
                    response = new JSONObject(result.toString());
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "didFinishRequest", "the access check answer is not JSON: " + result);
                }
            }

            // A missing body or a missing status defaults to "ok", so a 2xx with an empty body
            // grants access. The comparison ignores case: "OK" passes, while "denied" shows the
            // wrong-password error.
            String status = response != null ? response.optString("status", "ok") : "ok";
            if (!"ok".equalsIgnoreCase(status)) {
                showError(getString(R.string.check_event_access_wrong_password));
                return;
            }

            String directoryInfoUrl = response != null ? response.optString("directory_info_url", null) : null;
            // An empty or missing directory_info_url falls back to the event's own URL.
            if (TextUtils.isEmpty(directoryInfoUrl)) {
                directoryInfoUrl = event.getDirectoryInfoUrl();
            }
            onAccessGranted(directoryInfoUrl);
        }

        @Override
        public void didFinishWithError(HubError error) {
            if (!isAdded()) {
                return;
            }
            setChecking(false);

            // A null error gives a null code and so the generic server error message.
            HubError.HubErrorCode code = error != null ? error.getStatusCode() : null;
            // Both codes are shown as a wrong password, matching the 401/403 case above; the
            // dialog stays open for another try.
            if (code == HubError.HubErrorCode.UNAUTHORIZED_REQUEST || code == HubError.HubErrorCode.ERROR_PROCESSING_ITEM) {
                showError(getString(R.string.check_event_access_wrong_password));
            } else if (code == HubError.HubErrorCode.DEVICE_OFFLINE) {
                showError(getString(R.string.directory_offline_download_event_modal_message));
            } else {
                showError(getString(R.string.universal_server_request_error));
            }
        }
    }
}
