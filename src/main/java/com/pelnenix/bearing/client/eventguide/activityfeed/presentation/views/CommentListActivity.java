/*
 * Shows one feed post as the list header, with its comments below and a box to add one. onCreate
 * reads the post from the intent, builds the header holder and the comment box, and starts the
 * first CommentsTask. The commentsTask field allows only one comment fetch at a time, and it also
 * decides whether the progress view stays visible. Fetched pages pass through onCommentsLoaded,
 * which sorts them and places the "view previous" row. postComment runs access, connectivity and
 * URL checks before CompassHubHandler.doCreate, whose callbacks lead to onCommentPosted or
 * onCommentFailed. Those paths change feedItem's removed flag and comment count, and finish hands
 * feedItem back as the result.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.CommentListModel;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.exception.CommentServerException;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post detail ({@code nx://commentList}): one feed post with its comments, and a box to add a
 * comment. ActivityFeedViewHolder starts it for result (request 4632) with the extras read by
 * {@link CommentValuesModel}: "feed_item" (the post), "feed_item_oid", "table_name" and
 * "comment_create_url".
 * <ul>
 * <li>The post is the list's header and behaves as on the feed (like, flag or options, photo,
 * author); its comment button moves to the comment box.</li>
 * <li>Comments come from the post's comments URL ({@link CommentListModel}), a page at a time, and
 * are listed oldest first. While the server has older ones, a "view previous" row on top loads
 * the next page above the others.</li>
 * <li>A comment is sent with POST to the comment create URL as
 * {@code {"data":{"type":"share_comments","attributes":{"body":text}}}}; the comment the server
 * answers with ({@code {"data":{...}}}) is added at the bottom and the post's comment count goes
 * up. Writing needs access to the event (AccessHandler) and a connection.</li>
 * <li>A post the server no longer has (404 on the comments, or ITEM_NOT_FOUND when posting) is
 * reported and the screen closes with the post marked removed.</li>
 * <li>Whenever the screen closes, the result is RESULT_OK with the post, its counts, likes and
 * flag as they are now, as the "feed_item" extra.</li>
 * </ul>
 */
public class CommentListActivity extends GuideActivity {

    private static final String TAG = CommentListActivity.class.getSimpleName();

    private CommentValuesModel valuesModel;
    private FeedItem feedItem;
    /**
     * Holds the comment paging state read through hasNext and getNext, and fetches each page.
     */
    private final CommentListModel model = new CommentListModel();

    private ListView listView;
    private View progress;
    private EditText input;
    private View postButton;
    private ActivityFeedViewHolder postHolder;
    private CommentListAdapter adapter;

    /**
     * The running comment fetch, or null. startCommentsTask starts nothing while it is set, and
     * setPosting reads it to keep the progress view visible.
     */
    private CommentsTask commentsTask;
    /**
     * True from the doCreate call until its callback, so a second tap cannot send the comment
     * twice.
     */
    private boolean posting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        valuesModel = new CommentValuesModel(getIntent());
        feedItem = valuesModel.getFeedItem();
        // A post is needed for everything below. finish then sets no result because feedItem is
        // null.
        if (feedItem == null) {
            CCLogger.warn(TAG, "onCreate", "no feed item to show");
            finish();
            return;
        }

        setTitle(com.pelnenix.bearing.R.string.activity_feed_comments_title);
        showUpButton();

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        getLayoutInflater().inflate(R.layout.comment_list_activity, container, true);
        listView = (ListView) findViewById(R.id.comment_list_view);
        progress = findViewById(R.id.comment_list_progress);
        input = (EditText) findViewById(R.id.comment_list_input);
        postButton = findViewById(R.id.comment_list_post_button);

        initPostHeader();
        initCommentBox();

        adapter = new CommentListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // The "view previous" row is a ShareComment with type "view_previous". The header
                // is added as not selectable, so taps on it do not reach this listener.
                if (item instanceof ShareComment && "view_previous".equals(((ShareComment) item).getType())) {
                    loadPreviousComments();
                }
            }
        });

        loadComments();
    }

    @Override
    protected void onDestroy() {
        if (commentsTask != null) {
            // After cancel, AsyncTask does not call onPostExecute, so a fetch still running cannot
            // touch the destroyed views.
            commentsTask.cancel(true);
            commentsTask = null;
        }
        super.onDestroy();
    }

    /**
     * Hands the post back, with what changed here, to the screen that opened this one.
     */
    @Override
    public void finish() {
        // Every way of closing passes through here (back, up, or an error dialog), so the feed
        // always receives the post as it is now.
        if (feedItem != null) {
            Intent data = new Intent();
            data.putExtra("feed_item", feedItem);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    private void initPostHeader() {
        View header = getLayoutInflater().inflate(R.layout.social_post_list_item, listView, false);
        // The false flag keeps the post header out of item clicks and selection.
        listView.addHeaderView(header, null, false);

        postHolder = new ActivityFeedViewHolder(this, header);
        postHolder.setValuesModel(valuesModel);
        postHolder.bindWidgets();
        // On this screen the post's comment button only focuses the box below instead of its feed
        // action.
        if (postHolder.feedCommentButton != null) {
            postHolder.feedCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusCommentBox();
                }
            });
        }
    }

    /**
     * The box is there only for a post that takes comments; its length is limited like a post's.
     */
    private void initCommentBox() {
        View inputBar = findViewById(R.id.comment_list_input_bar);
        // For a post that does not take comments, the whole input bar is hidden. The post button
        // then never gets a listener.
        if (!feedItem.isCommentable()) {
            inputBar.setVisibility(View.GONE);
            return;
        }
        // The LengthFilter caps typed and pasted text at the configured comment limit.
        input.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.social_sharing_comment_char_limit))
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });
    }

    private void focusCommentBox() {
        // isShown is false when the input bar is hidden, so the header's comment button then does
        // nothing.
        if (input != null && input.isShown()) {
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    //region Loading

    private String getCommentsUrl() {
        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        // Null when the post has no object, which loadComments treats as no comments to show.
        return feedItemObject != null ? feedItemObject.getCommentUrl() : null;
    }

    /**
     * The first page of comments. A post without comments URL has none to show.
     */
    private void loadComments() {
        String url = getCommentsUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        startCommentsTask(url, false);
    }

    /**
     * The next page, older comments, above the ones shown; ignored while a page is loading.
     */
    private void loadPreviousComments() {
        if (model.hasNext()) {
            // getNext is the URL of the older page. startCommentsTask ignores it while another
            // fetch runs.
            startCommentsTask(model.getNext(), true);
        }
    }

    private void startCommentsTask(String url, boolean previous) {
        // Only one fetch at a time, so repeated taps on "view previous" during a load are ignored.
        if (commentsTask != null) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        commentsTask = new CommentsTask(previous);
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void onCommentsLoaded(CommentsTask task, ArrayList<ShareComment> comments) {
        commentsTask = null;
        progress.setVisibility(View.GONE);

        // A CommentServerException carries the server's title, message and status. Any other
        // failure is a missing connection.
        if (task.failure instanceof CommentServerException) {
            showCommentServerError((CommentServerException) task.failure);
            return;
        } else if (task.failure != null) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
            return;
        }

        // Each page is sorted before it is added; sortOldestFirst orders one page only, not the
        // whole list.
        sortOldestFirst(comments);
        if (task.previous) {
            adapter.prependComments(comments);
        } else {
            adapter.addComments(comments);
        }
        // The row is taken out and put back on top, so it stays above the page just added.
        if (model.hasNext()) {
            adapter.showViewPrevious();
        } else {
            adapter.clearViewPrevious();
        }
        // Only the first page scrolls to the newest comment. Loading an older page does not move
        // the list.
        if (!task.previous) {
            scrollToLastComment();
        }
    }

    /**
     * A removed post (404) closes the screen once the user has read why; other errors only tell.
     */
    private void showCommentServerError(CommentServerException e) {
        // Only a 404 marks the post removed and closes the screen once the dialog's button is
        // pressed.
        final boolean removed = e.getStatusCode() == 404;
        if (removed) {
            feedItem.setRemoved(true);
        }
        AlertDialogFragment dialog = AlertDialogFragment.buildDialog(e.getTitle(), e.getMessage(),
                getString(com.pelnenix.bearing.R.string.universal_ok), null, new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        if (removed) {
                            finish();
                        }
                    }
                });
        showDialog(dialog);
    }

    private static void sortOldestFirst(ArrayList<ShareComment> comments) {
        Collections.sort(comments, new Comparator<ShareComment>() {
            @Override
            public int compare(ShareComment first, ShareComment second) {
                Date firstDate = DateUtility.stringToDate(first.getCreatedAt());
                Date secondDate = DateUtility.stringToDate(second.getCreatedAt());
                if (firstDate == null || secondDate == null) {
                    // Undated comments keep their place.
                    return 0;
                }
                // For example, comments created at 10:05 and 10:01 come out with 10:01 first.
                return firstDate.compareTo(secondDate);
            }
        });
    }

    private void scrollToLastComment() {
        if (adapter.getCount() > 0) {
            // Positions count the header. With one header and 3 adapter rows, the selection is 1 +
            // 3 - 1 = 3, the last row.
            listView.setSelection(listView.getHeaderViewsCount() + adapter.getCount() - 1);
        }
    }

    /**
     * One page of comments, fetched off the main thread.
     */
    private class CommentsTask extends AsyncTask<String, Void, ArrayList<ShareComment>> {
        final boolean previous;
        Exception failure;

        CommentsTask(boolean previous) {
            this.previous = previous;
        }

        @Override
        protected ArrayList<ShareComment> doInBackground(String... params) {
            try {
                // Either caught failure is kept on the task for onCommentsLoaded, and an empty
                // list is returned in its place.
                return model.fetchComments(params[0], valuesModel);
            } catch (CommentServerException e) {
                failure = e;
            } catch (NoConnectionError e) {
                failure = e;
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(ArrayList<ShareComment> comments) {
            // If the screen is closing, the page is dropped and commentsTask is left as it is.
            if (!isFinishing()) {
                onCommentsLoaded(this, comments);
            }
        }
    }

    //endregion

    //region Posting

    private void postComment() {
        // Surrounding spaces are trimmed, so a comment of only spaces is never sent.
        final String text = input.getText().toString().trim();
        if (posting || TextUtils.isEmpty(text)) {
            return;
        }

        AccessHandler accessHandler = getAccessHandler();
        // Writing a comment publishes to the feed like a post does.
        if (accessHandler != null && accessHandler.handleAccess(SyncableAction.SHARE_TO_COMPASS_ITEM, null, null)) {
            return;
        }
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialogForCommenting(this);
            return;
        }

        // When the intent gave no create URL, the comment is posted to the post's comments URL.
        String url = valuesModel.getCommentCreateUrl();
        if (TextUtils.isEmpty(url)) {
            url = getCommentsUrl();
        }
        if (TextUtils.isEmpty(url)) {
            CCLogger.warn(TAG, "postComment", "no url to post the comment to");
            return;
        }

        // For "hi", the body is {"data":{"type":"share_comments","attributes":{"body":"hi"}}}.
        JSONObject body = new JSONObject();
        try {
            JSONObject attributes = new JSONObject();
            attributes.put("body", text);
            JSONObject data = new JSONObject();
            data.put("type", "share_comments");
            data.put("attributes", attributes);
            body.put("data", data);
        } catch (JSONException e) {
            CCLogger.error(TAG, "postComment", "Unable to build the comment", e);
            return;
        }

        // The post button stays disabled until one of the callbacks below runs.
        setPosting(true);
        new CompassHubHandler().doCreate(url, body, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() { }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                setPosting(false);
                if (!isFinishing()) {
                    // A result that is not a String is passed as null, which onCommentPosted
                    // handles by reloading the comments.
                    onCommentPosted(result instanceof String ? (String) result : null);
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                setPosting(false);
                if (!isFinishing()) {
                    onCommentFailed(error);
                }
            }
        });
    }

    private void setPosting(boolean posting) {
        this.posting = posting;
        postButton.setEnabled(!posting);
        // Posting and fetching share one progress view. It hides only when neither is running.
        progress.setVisibility(posting || commentsTask != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The answer holds the new comment, which is added at the bottom. An answer holding an
     * "error" key is a failure; one without comment reloads the comments instead.
     */
    private void onCommentPosted(String result) {
        JSONObject json = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                json = JSONObjectInstrumentation.init(result);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "onCommentPosted", "Unable to read the answer: " + result);
            }
        }
        // A parsed answer with an "error" key is a failure even though the request finished, so
        // the text stays in the box.
        if (json != null && json.opt("error") != null) {
            onCommentFailed(null);
            return;
        }

        // The text is cleared only on success; the failure paths keep it for another try.
        input.setText("");
        AndroidUtility.dismissKeyboard(this);

        JSONObject data = json != null ? json.optJSONObject("data") : null;
        if (data != null) {
            ArrayList<ShareComment> posted = new ArrayList<>();
            posted.add(new ShareComment(data));
            adapter.addComments(posted);
            scrollToLastComment();
        } else if (commentsTask == null) {
            adapter = new CommentListAdapter(this);
            listView.setAdapter(adapter);
            loadComments();
        }

        // The count goes up in both cases, whether the comment was added from the answer or by
        // reloading.
        updateCommentCount();
    }

    /**
     * A post the server no longer has closes the screen, marked removed; other failures keep the
     * text in the box to send again.
     */
    private void onCommentFailed(HubError error) {
        // ITEM_NOT_FOUND means the post is gone. It is marked removed, and the dialog's button
        // closes the screen so the feed receives that flag.
        if (error != null && error.getStatusCode() == HubError.HubErrorCode.ITEM_NOT_FOUND) {
            feedItem.setRemoved(true);
            AlertDialogFragment dialog = AlertDialogFragment.buildDialog(com.pelnenix.bearing.R.string.activity_feed_comments_error_dialog_removed,
                    com.pelnenix.bearing.R.string.activity_feed_comments_error_dialog_cant_post, com.pelnenix.bearing.R.string.universal_ok,
                    new AlertDialogFragment.DialogOnClickListener() {
                        @Override
                        public void doPositiveClick(AlertDialogFragment dialog) {
                            finish();
                        }
                    });
            showDialog(dialog);
        } else if (error != null && error.getStatusCode() == HubError.HubErrorCode.DEVICE_OFFLINE) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialogForCommenting(this);
        } else {
            CCLogger.warn(TAG, "onCommentFailed", "Unable to post the comment: " + error);
            Toast.makeText(this, com.pelnenix.bearing.R.string.activity_feed_comments_post_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One more comment on the post, on the card and in the stored post.
     */
    private void updateCommentCount() {
        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        // The count is the post object's total plus one. For example, a total of 4 becomes 5.
        int count = (feedItemObject != null ? feedItemObject.getCommentsTotalCount() : 0) + 1;
        feedItem.setCommentsCount(count);
        if (postHolder.feedCommentButton != null) {
            postHolder.updateCommentCount(postHolder.feedCommentButton, count);
        }
        final FeedItem item = feedItem;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The database write runs off the main thread. It uses item, a final copy of the
                // reference, because the anonymous task needs one.
                item.save();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //endregion

    private void showDialog(AlertDialogFragment dialog) {
        try {
            dialog.show(getSupportFragmentManager());
        } catch (IllegalStateException e) {
            // The screen has saved its state; there is nothing left to tell.
            CCLogger.warn(TAG, "showDialog", "Unable to show the dialog: " + e.getMessage());
        }
    }
}
