/*
 * Drives the My Messages inbox list by linking a bound messaging service to a data model and a
 * recycler adapter. onAttach binds the service and must run before setupPubnub or onDetach, which
 * both use the connection it creates. setupPubnub clears all state and then shows an empty view or
 * registers on every channel and asks for the last message histories. InboxListener receives each
 * history, keeps those of filter type 2, and passes them to addHistory. addHistory builds the
 * inbox in a background task once every channel has reported. openSendMessageFragment resolves a
 * channel and hands it to the fragment callback.
 */
package com.pelnenix.bearing.client.eventguide.messaging.viewmodel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingErrorHandler;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.AttendeeList;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingChannelTable;
import com.pelnenix.bearing.client.eventguide.messaging.model.MyMessagesDataModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MyMessagesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMessagesViewModel {

    private static final String TAG = MyMessagesViewModel.class.getSimpleName();
    private EmptyListViewHolder emptyListViewHolder;
    /**
     * Created in onAttach; setupPubnub and onDetach dereference it, so they depend on onAttach
     * having run first.
     */
    private MessagingServiceConnection conn;
    /**
     * Keyed by each history's channel name and filled in handleFetchHistory.
     * openSendMessageFragment reads it from a worker thread, and clearModel empties it.
     */
    Map<String, MessagingChannel> channels = new HashMap<String, MessagingChannel>();
    MyMessagesRecyclerAdapter adapter;
    final MyMessagesDataModel model;
    /**
     * Fragment-side hooks used here for the loading indicator, the visibility check, login and the
     * hand-off of send-message data.
     */
    MyMessagesRecyclerFragment.IMyMessagesCallback myMessagesCallback;

    /**
     * Keep track of how much data we have so that when messages come in we add them to the end of
     * the list.
     */
    int retrievedCount = 0;

    /**
     * The adapter is given this view model, and the data model starts empty until setupPubnub
     * fills it.
     */
    public MyMessagesViewModel(MyMessagesRecyclerFragment.IMyMessagesCallback myMessagesCallback) {
        adapter = new MyMessagesRecyclerAdapter(this);
        model = new MyMessagesDataModel();
        this.myMessagesCallback = myMessagesCallback;
    }

    public MyMessagesRecyclerAdapter getAdapter() {
        return adapter;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not already running. A failed bind is only
     * logged, and conn is still assigned.
     */
    public void onAttach(Context context) {
        conn = new MessagingServiceConnection();
        Intent msgIntent = new Intent(context, MessagingService.class);
        if(!context.bindService(msgIntent, conn, Context.BIND_AUTO_CREATE)) {
            CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
        }
    }

    /**
     * Unregiser from all enrolled channels and unbind the messaging service
     * connection.
     *
     * @param fragmentActivity
     */
    public void onDetach(FragmentActivity fragmentActivity) {

        // Channels are unregistered before unbindService, while the connection is still bound.
        conn.unregisterClientAllChannels();
        fragmentActivity.unbindService(conn);

    }

    public EmptyListViewHolder getEmptyListViewHolder() {
        return emptyListViewHolder;
    }

    public void setEmptyListViewHolder(View view) {
        emptyListViewHolder = new EmptyListViewHolder(view);
    }

    /**
     * setEmptyListViewHolder must have run first, because emptyListViewHolder is null until then.
     * The icon is set in both cases, and the login state picks the remaining text and button
     * setup.
     */
    public void updateEmptyView() {
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_messages);

        if(AuthenticationHelper.isAuthenticated()) {
            setupAuthenticatedEmptyList();
        } else {
            setupNotAuthenticatedEmptyList();
        }
    }

    /**
     * A signed-in user with no conversations sees a title and body, and no action button.
     */
    private void setupAuthenticatedEmptyList() {

        Context applicationContext = ApplicationDelegate.getContext();
        emptyListViewHolder.setTitleText(applicationContext.getResources().getString(com.pelnenix.bearing.R.string.my_messages_empty_set_title));
        emptyListViewHolder.title.setVisibility(View.VISIBLE);
        emptyListViewHolder.setDescriptionText(applicationContext.getResources().getString(com.pelnenix.bearing.R.string.my_messages_empty_set_body));
        emptyListViewHolder.actionButton.setVisibility(View.GONE);

    }

    /**
     * A signed-out user sees no title, only a login prompt and a button whose click goes to the
     * callback's login.
     */
    private void setupNotAuthenticatedEmptyList() {
        Context applicationContext = ApplicationDelegate.getContext();

        emptyListViewHolder.title.setVisibility(View.GONE);

        emptyListViewHolder.setDescriptionText(applicationContext.getResources().getString(com.pelnenix.bearing.R.string.my_messages_log_in_prompt));
        emptyListViewHolder.setActionButtonText(applicationContext.getResources().getString(com.pelnenix.bearing.R.string.universal_login_action));

        emptyListViewHolder.actionButton.setVisibility(View.VISIBLE);
        emptyListViewHolder.setActionButtonOnClickListener(getLoginClickListener());
    }

    private View.OnClickListener getLoginClickListener() {
        return new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                myMessagesCallback.login();
            }
        };
    }

    /**
     * Each call starts by clearing the channels, the model and the counter, so a rerun from
     * handlePubnubStarted begins at zero. When the user is logged out or offline, loading stops
     * and the empty view is shown instead.
     */
    public void setupPubnub() {

        clearModel();

        if(!AuthenticationHelper.isAuthenticated() || !NetworkAvailabilityCheck.isNetworkAvailable()) {
            myMessagesCallback.setLoading(false);
            updateEmptyView();
        } else{

            Runnable runMessageProcess = new Runnable() {
                @Override
                public void run() {

                    // The listener is installed before registering and fetching, so the history
                    // replies reach InboxListener.
                    conn.setListener(getInboxListener());
                    // register client on all channels Grant for User restricted to all channels.
                    conn.registerClientAllChannels();
                    conn.fetchLastMessageHistories();

                }
            };

            // When the service is not yet connected, the work is handed to setDoAfterConnect
            // rather than run now. Otherwise it runs at once on the calling thread.
            if (!conn.isConnected()) {
                conn.setDoAfterConnect(runMessageProcess);
            } else {
                runMessageProcess.run();
            }
        }
    }

    /*****************************
     *  Messaging Handlers
     ****************************/
    private InboxListener inboxListener;

    /**
     * Created lazily and then reused, so waitingForPubnub carries over between setupPubnub calls.
     */
    private InboxListener getInboxListener() {
        if (inboxListener == null) {
            inboxListener = new InboxListener();
        }
        return inboxListener;
    }

    /**
     * Listen for the messaging service to handle receiving messages and to handle the history
     * fetches.
     * <p/>
     */
    class InboxListener implements MessagingServiceConnection.MessagingListener {

        /**
         * Set by handlePubnubNotReady. handlePubnubStarted reruns setupPubnub only when this is
         * set.
         */
        private boolean waitingForPubnub;

        private InboxListener() {
        }

        @Override
        public void handleReceiveMessage(final MessagingServiceConnection conn,
                                         final Message msg) {

        }

        @Override
        public void handleRegisterSuccess(final MessagingServiceConnection conn,
                                          final Message msg) {

        }
        /**
         * Loading stays on for users on the attendee list. All other users get the empty view
         * straight away.
         */
        @Override
        public void handlePubnubNotReady(MessagingServiceConnection connection) {
            waitingForPubnub = true;
            if(!NavigationAccessController.isUserOnAttendeeList()) {
                myMessagesCallback.setLoading(false);
                updateEmptyView();
            }
        }

        @Override
        public void handlePubnubStarted(MessagingServiceConnection connection) {
            if(waitingForPubnub) {
                setupPubnub();
            }
        }

        /**
         * Replies that arrive while the fragment is hidden are dropped. On success a
         * HistoryMessage is filtered and stored, any other payload ends loading and shows the
         * empty view, and on failure the error is handled off the main thread.
         */
        @Override
        public void handleFetchHistory(final boolean success,
                                       final MessagingServiceConnection conn,
                                       final Message msg) {

            if (!myMessagesCallback.isFragmentVisible()) {
                //ignore async messages.
                return;
            }

            if (success) {
                //messages from subscribe
                if (msg.obj instanceof HistoryMessage) {

                    HistoryMessage hm = (HistoryMessage) msg.obj;
                    // only histories of the filter type 2 are shown in the inbox
                    if (2 == hm.filterType) {
                        MessageHistory value = hm.history;
                        // Keeping the channel here lets openSendMessageFragment skip the content
                        // provider query for this channel later.
                        channels.put(value.getChannel(), hm.messageChannel);
                        // totalChannels is passed with each history so that addHistory can tell
                        // when every channel has reported.
                        addHistory(hm.totalChannels, value);
                    }

                } else {
                    myMessagesCallback.setLoading(false);
                    updateEmptyView();
                }
            } else {
                //do nothing just alert user of problem
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            MessagingErrorHandler.handleBackgroundMessagingError(conn, msg);
                            return null;
                        }

                    };
                AsyncTaskInstrumentation.execute(task);
            }
        }
    }

    /**
     * clear subscription channel map and data model.
     */
    private void clearModel() {

        // The counter reset matters: addHistory compares retrievedCount to the channel total, so a
        // stale count would build the inbox too early.
        channels.clear();
        model.clearData();
        retrievedCount = 0;

        //final notify of data change.
        adapter.notifyDataSetChanged();
    }

    /**
     * Load history and notify adapter
     * @param total total number of channels whose histories are being fetched
     * @param histories
     */
    private void addHistory(final int total, MessageHistory... histories) {


        if (!myMessagesCallback.isFragmentVisible()) {
            //ignore async messages.
            return;
        }

        AsyncTask<MessageHistory, Void, Boolean> task = new AsyncTask<MessageHistory, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(MessageHistory... params) {

                //add histories as unfiltered to allow everything in.  The filter was applied
                //by only passing in history filtered to what is of interest.
                for (MessageHistory history : params) {
                    model.addHistory(history);
                }
                // The counter grows by the number of histories in the task, not by the number of
                // calls.
                retrievedCount += params.length;
                // The inbox is built once the history of every channel is in.
                boolean added = retrievedCount >= total;
                if (added) {
                    model.loadInboxItems();
                }
                return added;
            }

            // Runs on the main thread, so the loading state and the adapter are changed there.
            protected void onPostExecute(Boolean added) {
                /**
                 * If a history has been added remove loading and update adapter.
                 */
                if (added) {
                    myMessagesCallback.setLoading(false);
                    adapter.swapData(model.getInboxItems());
                }
            }

        };
        // The varargs histories become the task's params.
        AsyncTaskInstrumentation.execute(task, histories);
    }

    /**
     * Records a list page view, with the title stored under VIEW_TITLE and the arguments bundle
     * passed through unchanged.
     */
    public void logMyMessagesMetrics(final String title, final Bundle arguments) {


        TrackedParameterMap parameterMap = new TrackedParameterMap();

        parameterMap.put(TrackedParameterType.VIEW_TITLE, title);

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                                   TrackedParameterType.VIEW_TYPE_LIST,
                                   /* TODO: Replace the 'null' with a string representation of the event oid
                                      in MyMessagesViewModel.logMyMessagesMetrics() or remove this TODO if
                                      the params for this method don't need one.
                                  */
                                   null,
                                   arguments,
                                   parameterMap);
    }

    /**
     * Resolves the messaging channel and hands the send message data to the callback.
     * @param attendeeOid
     * @param channelOid
     */
    public void openSendMessageFragment(final String attendeeOid, final String channelOid) {

        final Bundle history = new Bundle();
        //add extras to intent bundle
        history.putString("messaging_channel", channelOid);
        history.putString("messaging_user", attendeeOid);

        // The resolver is fetched on the calling thread before the task starts.
        final ContentResolver resolver = myMessagesCallback.getActivity().getContentResolver();

        AsyncTask<Void, Void, MessagingChannel> task = new AsyncTask<Void, Void, MessagingChannel>() {

            @Override
            protected MessagingChannel doInBackground(Void... params) {

                // check channels discovered during pubnub fetch for mapping
                MessagingChannel ml = channels.get(channelOid);

                if (ml == null) {
                    //get the channel associated with the selected message
                    Cursor c = resolver.query(MessagingChannelTable.buildUri(channelOid),
                            new String[]{
                                    MessagingChannelTable.CHANNEL_NAME,
                                    MessagingChannelTable.PUBNUB_KEY,
                                    MessagingChannelTable.ALLOWED_USERS
                            },
                            null, null, null
                    );
                    // Only the first row is read. With no row, ml stays null and null is passed
                    // on.
                    if (c != null && c.moveToFirst()) {
                        ml = new MessagingChannel();
                        ml.setChannelName(c.getString(c.getColumnIndex(MessagingChannelTable.CHANNEL_NAME)));
                        ml.setCustomPublishKey(c.getString(c.getColumnIndex(MessagingChannelTable.PUBNUB_KEY)));
                        // if the user is a sender on the channel they may send messages.
                        AttendeeList attendees = new AttendeeList(c.getString(c.getColumnIndex(MessagingChannelTable.ALLOWED_USERS)));
                        List<String> oids = attendees.getOids();
                        for (String oid: oids) {
                            ml.getAttendees().put(oid,null);
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    if (c != null) {
                        c.close();
                    }
                }
                return ml;
            }

            @Override
            protected void onPostExecute(MessagingChannel c) {
                // Runs on the main thread. The channel, or null, is added under its own key beside
                // the two string extras.
                history.putSerializable("messaging_channel_object", c);
                myMessagesCallback.sendMessage(history);
            }

        };
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
