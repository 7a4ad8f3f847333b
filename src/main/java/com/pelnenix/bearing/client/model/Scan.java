/*
 * Holds one scanned badge code through its life in scans.db. A new scan gets its scan time from
 * the clock. A stored scan is rebuilt with every column, including the row id and the upload time.
 * The upload code builds its request with getLeadRequestJson, which reads the access token when
 * called. After the upload it stores the upload time and the returned names through the setters.
 * isUploaded is derived from uploadedAt alone.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.util.CCLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A badge code scanned by a lead gatherer, kept in scans.db (ScansDatabase) until it is uploaded
 * to the lead gatherer's submit url. The upload answers with the names found for the code.
 */
public class Scan {

    private static final String TAG = Scan.class.getSimpleName();

    /** Row id in scans.db; -1 until stored. */
    private long id = -1L;
    private String rawCode;
    /** Epoch milliseconds; 0 when unknown. */
    private long scannedAt;
    /** Epoch milliseconds; 0 while not uploaded. */
    private long uploadedAt;
    private String eventOid;
    private String submitUrl;
    /** The scan's own oid (column "uuid"). */
    private String oid;
    private String firstName;
    private String lastName;
    private String organizationName;

    /**
     * A new scan, not stored yet.
     */
    public Scan(String rawCode, String eventOid, String submitUrl, String oid) {
        this.rawCode = rawCode;
        this.eventOid = eventOid;
        this.submitUrl = submitUrl;
        this.oid = oid;
        // The scan time is taken when the object is made. The stored-row constructor keeps the
        // value read from the database instead.
        this.scannedAt = System.currentTimeMillis();
    }

    /**
     * A scan read from scans.db, with the columns in table order.
     */
    public Scan(long id, String rawCode, long scannedAt, long uploadedAt, String eventOid, String submitUrl,
                String oid, String firstName, String lastName, String organizationName) {
        this.id = id;
        this.rawCode = rawCode;
        this.scannedAt = scannedAt;
        this.uploadedAt = uploadedAt;
        this.eventOid = eventOid;
        this.submitUrl = submitUrl;
        this.oid = oid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.organizationName = organizationName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRawCode() {
        return rawCode;
    }

    public long getScannedAt() {
        return scannedAt;
    }

    public long getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(long uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public boolean isUploaded() {
        // Any positive time counts as uploaded, so 0 (the default for a new scan) means still
        // pending.
        return uploadedAt > 0;
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }

    public String getOid() {
        return oid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    /**
     * @return the upload body: {"lead": {"uuid", "raw_data", "scanned_at" (ISO 8601 UTC),
     *         "event_oid"}, "access_token"} (the token only when signed in)
     */
    public JSONObject getLeadRequestJson() {
        JSONObject body = new JSONObject();
        try {
            JSONObject lead = new JSONObject();
            lead.put("uuid", oid);
            lead.put("raw_data", rawCode);
            // An unknown scan time (0) leaves scanned_at out of the body instead of sending an
            // epoch-zero time.
            if (scannedAt > 0) {
                // A new formatter is made on each call because SimpleDateFormat is not
                // thread-safe. Locale.US keeps the digits ASCII. The zone is UTC, so the trailing
                // 'Z' matches the time.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                lead.put("scanned_at", format.format(new Date(scannedAt)));
            }
            // JSONObject.put with a null value removes the key, so a null eventOid leaves
            // event_oid out.
            lead.put("event_oid", eventOid);
            body.put("lead", lead);
            // The token is read fresh for each body and never stored on the scan. Without a token
            // the body carries only "lead".
            String accessToken = AuthenticationHelper.getLocalAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                body.put("access_token", accessToken);
            }
        } catch (JSONException e) {
            // On failure the error is logged, and the body is returned as far as it was built,
            // which may lack "lead".
            CCLogger.error(TAG, "getLeadRequestJson", "failed to build the lead body for scan " + id, e);
        }
        return body;
    }

    @Override
    public String toString() {
        // Only the id, oid, raw code and upload time are shown; the names and the event are left
        // out.
        return "Scan id=" + id + " oid=" + oid + " rawCode=" + rawCode + " uploadedAt=" + uploadedAt;
    }
}
