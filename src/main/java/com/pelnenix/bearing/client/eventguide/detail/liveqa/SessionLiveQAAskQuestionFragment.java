/*
 * onCreate reads the session oid, the moderator flag and the posting URL from the arguments.
 * onCreateView wires the submit button to submitQuestion. That method trims the text, checks
 * connectivity, builds the JSON body, disables the button and posts the body with the access token
 * appended. A 2xx status leads to questionSubmitted, which logs an analytics action and finishes
 * the activity. Any other status, or a client error, leads to questionFailed, which enables the
 * button again and shows a toast.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user type a question for a session's live Q&A and posts it to the session's
 * "post_question_url"; once the server has taken it, the activity finishes with RESULT_OK so the
 * session detail can confirm it. The arguments are the extras of the questionSubmission link:
 * "session_oid", "isModerator" and "post_question_url".
 */
public class SessionLiveQAAskQuestionFragment extends Fragment {

    private static final String TAG = SessionLiveQAAskQuestionFragment.class.getSimpleName();

    private String sessionOid;
    /**
     * Parsed case-insensitively, so only the string "true" in any case gives true. A missing
     * argument or any other text gives false, which is logged as an attendee.
     */
    private boolean moderator;
    /**
     * Null when the arguments lack it, and then submitQuestion sends nothing.
     */
    private String postQuestionUrl;
    private EditText questionText;
    private Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            sessionOid = arguments.getString("session_oid");
            // Link parameters arrive as strings.
            moderator = Boolean.parseBoolean(arguments.getString("isModerator"));
            postQuestionUrl = arguments.getString("post_question_url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.session_live_qa_ask_question_fragment, container, false);
        questionText = (EditText) view.findViewById(R.id.live_qa_question_text);
        submitButton = (Button) view.findViewById(R.id.live_qa_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuestion();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(com.pelnenix.bearing.R.string.session_detail_live_q_a_submit_question);
    }

    /**
     * Posts the typed question; an empty question, or a session without a posting link, is not
     * sent.
     */
    private void submitQuestion() {
        // Trimmed, so a question of only spaces counts as empty. The trimmed text is what gets
        // sent.
        String question = questionText.getText().toString().trim();
        if (TextUtils.isEmpty(question) || TextUtils.isEmpty(postQuestionUrl)) {
            return;
        }
        // When offline, a connectivity dialog is shown and the typed text stays in the field to
        // try again.
        if (!NetworkAvailabilityCheck.isOnline()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
            return;
        }

        // For the question "Why?" the body becomes
        // {"data":{"type":"questions","attributes":{"body":"Why?"}}}.
        JSONObject body = new JSONObject();
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("body", question);
            JSONObject data = new JSONObject();
            data.put("type", "questions");
            data.put("attributes", attributes);
            body.put("data", data);
        } catch (JSONException e) {
            // The question is dropped with a log entry. The button is still enabled, because it is
            // disabled only after this point.
            CCLogger.error(TAG, "submitQuestion", "Unable to build the question", e);
            return;
        }

        // Kept off while the question is on its way, so a second tap does not send it twice.
        submitButton.setEnabled(false);
        // The access token is appended to the posting link given in the arguments.
        String url = new CompassUriBuilder(postQuestionUrl).appendAccessToken().toString();
        CompassHttpClient.getInstance().post(url, body, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() { }

            @Override
            public void didFinishRequest(int status, HttpHeaders headers, Object result) {
                // Only a 2xx status counts as taken. For example, 201 goes to questionSubmitted,
                // while 401 or 500 goes to questionFailed.
                if (status >= 200 && status < 300) {
                    questionSubmitted();
                } else {
                    questionFailed();
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                questionFailed();
            }
        });
    }

    private void questionSubmitted() {
        TrackedParameterMap dimensions = new TrackedParameterMap();
        dimensions.put(TrackedParameterType.LIVE_QA_USER_TYPE, moderator
                ? TrackedParameterValue.LIVE_QA_USER_TYPE_MODERATOR : TrackedParameterValue.LIVE_QA_USER_TYPE_ATTENDEE);
        dimensions.put(TrackedParameterType.ACTION, TrackedParameterValue.LIVE_QA_ACTION_SUBMITTED);
        // The session is logged as a record of the activities table.
        dimensions.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities");
        dimensions.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid);
        AnalyticsEngine.logAction(TrackedActionType.LIVE_QA_ACTION, dimensions);

        // getActivity is null if the fragment was detached while the post ran. Then no result is
        // set and nothing is finished.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    private void questionFailed() {
        // A fragment detached after the user left gets no toast and no button change.
        if (isAdded()) {
            submitButton.setEnabled(true);
            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.live_q_a_question_not_submitted, Toast.LENGTH_SHORT).show();
        }
    }
}
