/*
 * Downloads an event's attendee attachments of kind traveldata on the IntentService worker thread
 * and mirrors them into the attachments content provider. fetchAttendeeAttachments packs the event
 * oid into an intent. onHandleIntent checks the oid, the login state and that the stored event has
 * an attendee-attachments URL. fetchAttachments then makes a blocking GET and turns each JSON
 * entry into a delete, when deleted_at is set, or an insert, applying them all in one batch.
 * IntentService handles queued intents one at a time.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.network;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.traveldata.model.Attachment;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeAttachmentService extends IntentService {

    private static final String EVENT_OID = "eventOid";

    private static final String TAG = AttendeeAttachmentService.class.getSimpleName();

    /**
     * Android needs a public no-argument constructor to create the service; the class's simple
     * name becomes the worker thread name.
     */
    public AttendeeAttachmentService() {
        this(TAG);
    }

    public AttendeeAttachmentService(String name) {
        super(name);
    }

    /**
     * Only starts the service; the fetch runs later on the worker thread, so callers get no result
     * and must watch the content provider for changes.
     */
    public static void fetchAttendeeAttachments(Context context, String eventOid) {
        Intent i = new Intent(context, AttendeeAttachmentService.class);
        i.putExtra(EVENT_OID, eventOid);
        context.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String eventOid = intent.getStringExtra(EVENT_OID);
        // Each guard drops the intent silently: no oid, no signed-in user, an unknown event or an
        // event without an attachments URL means nothing is fetched or logged.
        if (!TextUtils.isEmpty(eventOid) && AuthenticationHelper.isAuthenticated()) {
            Event event = Event.findFirstByOid(Event.class, eventOid);
            if (event != null) {
                String attendeeAttachmentsUrl = event.getAttendeeAttachmentsApi();
                if (!TextUtils.isEmpty(attendeeAttachmentsUrl)) {
                    fetchAttachments(eventOid, attendeeAttachmentsUrl);
                }
            }
        }
    }

    protected void fetchAttachments(String eventOid, String attendeeAttachmentsUrl) {
        // Keeps whatever query the stored URL already carries and appends inline, kind=traveldata
        // and deleted=included; the loop below handles entries that carry deleted_at.
        Uri.Builder builder = Uri.parse(attendeeAttachmentsUrl).buildUpon()
                .appendQueryParameter("inline", Integer.toString(Integer.MAX_VALUE))
                .appendQueryParameter("kind", "traveldata")
                .appendQueryParameter("deleted", "included");
        // Blocks the worker thread until the response arrives; a null result is treated the same
        // as an error.
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
        // if an error occurred don't process
        if (result != null && result.getError() == null) {
            // Taken once before the loop so every row inserted by this run gets the same last_sync
            // value, formatted in UTC with a colon offset such as +00:00.
            DateTime lastSyncTime = new DateTime(DateTimeZone.UTC);
            DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
            String lastSyncDateAsString = lastSyncTime.toString(df);

            // A successful response whose body is not a JSON array is skipped without any warning,
            // unlike a failed request.
            if (result.getResult() != null && result.getResult().getObject() instanceof JSONArray) {
                JSONArray attachments = (JSONArray) result.getResult().getObject();
                ContentValues data;
                boolean deleted;
                Uri attachmentsUri = AttachmentsContentProvider.getUri(eventOid).build();
                // Sized to the entry count, an upper bound, since null entries add no operation.
                ArrayList<ContentProviderOperation> operations = new ArrayList<>(attachments.length());
                String selection = "oid=? ";
                String[] selectionArgs = new String[]{""};
                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject attachment = attachments.optJSONObject(i);
                    if (attachment != null) {
                        // isNull is true for both a missing key and a JSON null, so only an entry
                        // with a real deleted_at value takes the delete branch.
                        deleted = !attachment.isNull("deleted_at");
                        if (deleted) {
                            selectionArgs[0] = attachment.optString("oid");
                            operations.add(ContentProviderOperation.newDelete(attachmentsUri)
                                    .withSelection(selection, selectionArgs)
                                    .build());
                        } else {
                            // Converts the JSON through the Attachment model, then stamps
                            // last_sync before queuing the insert on the event's attachments URI.
                            data = Attachment.buildAttachmentFromJSON(attachment).getContentValues();
                            data.put("last_sync", lastSyncDateAsString);
                            operations.add(ContentProviderOperation.newInsert(attachmentsUri)
                                    .withValues(data)
                                    .build());
                        }
                    }
                }

                // All operations go to the provider in one applyBatch call; any exception is
                // logged and swallowed, so the service still finishes normally.
                try {
                    getContentResolver().applyBatch("com.pelnenix.appRlu4oSX2JZ.attachments.provider", operations);
                } catch (Exception e) {
                    CCLogger.error(TAG, "fetchAttachments", e.toString(), e);
                }
            }
        } else {
            // Reached for a null result or one carrying an error; nothing is written to the
            // provider.
            CCLogger.warn(AttendeeAttachmentService.class, "fetchAttachments", "error getting result");
        }
    }
}
