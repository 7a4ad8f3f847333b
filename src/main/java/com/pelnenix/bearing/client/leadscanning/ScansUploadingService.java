package com.pelnenix.bearing.client.leadscanning;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Automatically uploads saved scans to the event cloud server in the background.
 */
public class ScansUploadingService extends IntentService {
    private static final String TAG = ScansUploadingService.class.getSimpleName();

    /**
     * Creates (but does not start) the service intent, associated with the given reason (for
     * logging).
     *
     * @param   reason              Reason for starting the service, e.g. 'alarm'.
     *
     * @return  The intent (does not start the service).
     */
    public static Intent getServiceIntent(Context context, String reason) {
        Intent intent = new Intent(context, ScansUploadingService.class);
        // The reason extra is only a label for logging.
        intent.putExtra("reason", reason);
        return intent;
    }

    /**
     * Starts the service using the given context.
     *
     * @param       reason          Reason for starting the service, e.g. 'alarm'.
     */
    public static void startService(Context context, String reason) {
        context.startService(getServiceIntent(context, reason));
    }

    public ScansUploadingService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //get a list of scans that have not been uploaded yet
        //for each scan, submit to server and update the local database
        //if exception occurs, do nothing
        //if upload(s) failed, schedule a timed alarm and exit
        final ScansDatabase db = new ScansDatabase(this);
        List<Scan> unsyncedScans = db.getUnsyncedScans();
        // Exits early with no follow-up alarm when nothing is pending.
        if (unsyncedScans.size() == 0) {
            db.close();
            return;
        }
        uploadPendingScans(db);

        //schedule an alarm for subsequent upload
        if (db.getUnsyncedScans().size() != 0) {
            // Request code 0 and flags 0 reuse one pending intent, so repeated runs replace the
            // same alarm rather than stacking new ones.
            PendingIntent intent1 = PendingIntent.getService(this, 0, getServiceIntent(this, "follow-up"), 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Retry after 1000 * 11 * 60 = 660000 ms, i.e. 11 minutes of elapsed time, waking the
            // device if needed.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 11 * 60, intent1);
        }
        db.close();
    }

    /**
     * Blocking method to upload scans that have not been uploaded yet.
     */
    protected void uploadPendingScans(ScansDatabase db) {
        List<Scan> pending = db.getUnsyncedScans();
        if (pending.size() == 0) {
            return;
        }
        for (Scan scan : pending) {
            // A scan without a submit URL is skipped without being marked, so it stays unsynced
            // and keeps triggering the retry alarm.
            if (scan.getSubmitUrl() == null) {
                CCLogger.error(TAG, "uploadPendingScans", "scan " + scan.getId() + " submit url is null");
                continue;
            }
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(scan.getSubmitUrl(), scan.getLeadRequestJson(), future, future);
            NetworkQueue.getInstance().getRequestQueue().add(request);

            try {
                // Blocks this worker thread for up to 10 seconds per scan while the shared Volley
                // queue sends the request.
                JSONObject response = future.get(10, TimeUnit.SECONDS);
                // Persisting first name, last name and organization from the server response to the device
                String firstName = parseReconciledData("first_name", response);
                if (firstName != null) {
                    scan.setFirstName(firstName);
                }
                String lastName = parseReconciledData("last_name", response);
                if (lastName != null) {
                    scan.setLastName(lastName);
                }
                String organizationName = parseReconciledData("organization_name", response);
                if (organizationName != null) {
                    scan.setOrganizationName(organizationName);
                }
            } catch (InterruptedException e) {
                // Any failure leaves the scan unmarked so it is retried on the next run.
                continue;
            } catch (ExecutionException e) {
                continue;
            } catch (TimeoutException e) {
                continue;
            }

            // Only a successful response reaches this point; the upload time is what removes the
            // scan from the unsynced list.
            scan.setUploadedAt(System.currentTimeMillis());
            db.updateScan(scan);
        }
    }

    /**
     * Get reconciledData value from JSON object using the given key.
     */
    String parseReconciledData(String jsonKey, JSONObject response) {
        JSONObject leadJson;
        JSONObject reconciledData;
        String parsedValue = null;

        try {
            if (response != null) {
                leadJson = response.getJSONObject("lead");
                if (leadJson != null) {
                    reconciledData = leadJson.getJSONObject("reconciled_data");
                    if (reconciledData != null) {
                        // Missing keys and JSON null both give null, so the caller keeps its
                        // existing value.
                        if (!reconciledData.isNull(jsonKey)) {
                            parsedValue = reconciledData.getString(jsonKey);
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
        return parsedValue;

    }
}
