/*
 * Runs an incremental sync of eight tasks on one background thread and can hand off to a full
 * database download in a bound service. sync() marks each task's class name as pending and queues
 * one message per task on that thread; each task reports back through messenger to
 * downsyncMgrHandler, which removes the name and, when none remain, either starts the big sync
 * requested meanwhile or finishes the round. finishSync reports state 0 to the SyncHandler,
 * broadcasts success and, after an incremental round, schedules the next sync 60 seconds later.
 * stop() disables the handler, drops queued work and quits the thread, so start() must be called
 * again before the next sync. Changed-table lists reaching sendMessage become content resolver
 * notifications for the selected event.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownsyncManager implements ISyncTaskCallback {

	private static final String TAG = DownsyncManager.class.getSimpleName();
	/**
	 * Flag shared with every task built in the constructor; a big sync request raises it and
	 * startBigSync lowers it again.
	 */
	private final AtomicBoolean killThread;
	/**
	 * Class simple names of tasks queued by sendTask and not yet reported done; isSyncing and the
	 * end-of-round check both read its size. Names are stored, so two tasks of one class would
	 * share a single entry.
	 */
	private final HashSet pendingTasks = new HashSet<>(8);
	/**
	 * Data of a big sync request received as message 1; held until the pending set empties, then
	 * consumed and cleared by startBigSync().
	 */
	private Bundle bigSyncBundle;
	private SyncHandlerThread down_sync_thread;
	/**
	 * Released once by onServiceConnected; the big sync thread waits on it before using the
	 * service messenger, and unbindBigSyncService replaces it so the next bind waits again.
	 */
	private CountDownLatch countDownLatch = new CountDownLatch(1);
	/**
	 * Table names that affect multi-level lists, built on first use by
	 * changesAffectMultiLevelLists.
	 */
	private List<String> mllTables;

	/**
	 * Built with the looper of the thread that constructs this manager, so the callback below runs
	 * on that thread.
	 */
	private final Handler downsyncMgrHandler = new Handler(new Handler.Callback() {
		// Gate set by message 2; while it is false, messages 0 and 1 are ignored and the callback
		// returns false.
		boolean shouldHandleMessage = true;
		@Override
		public boolean handleMessage(Message msg) {
			// Returned on the ignore paths and after starting a big sync; returning false lets
			// Handler fall back to its own handleMessage, which a plain Handler leaves empty.
			boolean result = false;
			int whatMessage = msg.what;
			// Every message's object is read as a String here; for message 0 it names the finished
			// task and for message 2 it holds the enable state.
			String msgObject = (String) msg.obj;

			switch (whatMessage) {
                // A big sync request: it raises the shared flag the tasks were built with and
                // keeps the bundle until every pending task has reported in.
                case 1:

                    if (shouldHandleMessage) {
                        killThread.set(true);

						// get the big sync data so we can start big sync
						bigSyncBundle = msg.getData();

                    } else {
                        return result;
                    }

                    break;

                // Sent at the front of the queue by sync() with "true" and by stop() with "false",
                // so it takes effect before any task report already queued.
                case 2:

                    // if the message didn't equal false, then allow message handling
                    shouldHandleMessage = !msgObject.equalsIgnoreCase(Boolean.toString(false));

                    break;

                // A task finished: its name leaves pendingTasks, and the report that empties the
                // set decides how the round ends. Example: after sync() queues all eight tasks,
                // the eighth report empties the set and enters the branch below.
                case 0:

                    if (shouldHandleMessage) {

                        pendingTasks.remove(msgObject);

                        if (pendingTasks.size() <= 0) {

                            // A pending big sync takes priority and finishSync is not called on
                            // this path; the big sync's own replies, handled by
                            // BigSyncMessageHandler, take over.
                            if (bigSyncBundle != null) {
                                startBigSync();
                                return result;
                            } else if (Attendee.AttendeeSortOrder.hasChanged()) {

                                // If the order of the attendees changed, update sort
                                // indexes on the database.
                                new SortIndexUpdateTask(Attendee.AttendeeSortOrder.get()) {
                                    // The round only finishes once the sort index task has
                                    // completed, so listeners hear of the finished sync after the
                                    // new indexes are in place.
                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);

                                        // Last sort order is the same as the current one.
                                        String sortOrder = EventSetting.settingValueForName("attendeeOrder");
                                        EventSetting.saveSettingValueForName(sortOrder, "last_attendee_sort_method");

                                        //Next call finishSync
                                        finishSync();
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                finishSync();
                            }
                        }
                    } else {
                        return result;
                    }
                    break;

				default:
					break;
			}
			// Handled messages, unknown what values included, return true so Handler does not call
			// its own handleMessage.
			return true;
		}
	});

	/**
	 * Given as replyTo on every task message, so task reports arrive at downsyncMgrHandler.
	 */
	Messenger messenger = new Messenger(downsyncMgrHandler);

    /**
     * Registered with the download service in onServiceConnected and unregistered in
     * unbindBigSyncService; the service's replies go to BigSyncMessageHandler.
     */
    private Messenger bigSyncMessenger = new Messenger(new BigSyncMessageHandler(this));
	Messenger eventDownloadServiceMessenger = null;
	boolean eventDownloadServiceBound;
	/**
	 * Receives state messages; sendMessage(int) does nothing while it is null.
	 */
	SyncHandler syncHandler;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {

			// Both fields are set before the latch is released, so the big sync thread sees the
			// messenger once its wait succeeds.
			eventDownloadServiceBound = true;
			eventDownloadServiceMessenger = new Messenger(iBinder);

			// send the messenger to listen for messages from the service
			try {
				// Message 1 registers bigSyncMessenger with the service; a failed send is ignored
				// and the latch is still released.
				Message message = Message.obtain(null, 1);
				message.replyTo = bigSyncMessenger;
				eventDownloadServiceMessenger.send(message);

			} catch (RemoteException e) { /* ignore exception */ }

			// count down so we can start using the service
			countDownLatch.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the references are cleared; the latch is reset in unbindBigSyncService, not
			// here.
			eventDownloadServiceMessenger = null;
			eventDownloadServiceBound = false;
		}
	};


    /**
     * Maps each task number sent by sendTask to its task; keys 0 to 7 are filled in the
     * constructor.
     */
    private SparseArray<ISyncTask> tasks = new SparseArray<>();

	public DownsyncManager(AtomicBoolean killThread) {

		super();
		// Shares the caller's flag with the tasks below, so setting this field reaches them.
		this.killThread = killThread;
        // The keys are the what values that sync() queues, and the down sync thread looks each
        // task up by msg.what.
        ThemeSync themeSync = new ThemeSync(killThread);
        tasks.put(0, themeSync);
	    UserSync userSync = new UserSync(killThread);
        tasks.put(1, userSync);
        AttendeeSync attendeeSync = new AttendeeSync(killThread);
        tasks.put(2, attendeeSync);
        ContactSync contactSync = new ContactSync(null, killThread);
        tasks.put(3, contactSync);
        UserAggregateSync userAggregateSync = new UserAggregateSync(killThread);
        tasks.put(4, userAggregateSync);
        DatabaseSync databaseSync = new DatabaseSync(this, killThread);
        tasks.put(5, databaseSync);
		EventSync eventSync = new EventSync(killThread);
		tasks.put(6, eventSync);
        NotificationSync notificationSync = new NotificationSync(null, killThread);
        tasks.put(7, notificationSync);
	}

	/**
	 * True from sendTask until the last task report empties pendingTasks, or until stop() clears
	 * it.
	 */
	public boolean isSyncing() {
		return (pendingTasks.size() > 0);
	}

    /**
     * Callback entry: a list is treated as changed table names and an Integer as a sync state; any
     * other object is dropped.
     */
    @Override
    public void sendMessage(Object message) {

        if (message instanceof ArrayList) {
            sendMessage(((ArrayList<?>) message));
        } else if (message instanceof Integer) {
            sendMessage(((Integer) message).intValue());
        }
    }

	/**
	 * Created lazily and built anew after stop() sets the field to null, since a finished Thread
	 * cannot be started again.
	 */
	protected SyncHandlerThread getDownSyncThread() {
		if (down_sync_thread == null) {
			down_sync_thread = new SyncHandlerThread("DownSyncThread") {
				@Override
				protected void handleMessage(Message msg) {

					// msg.what selects the task and msg.replyTo carries the messenger it reports
					// to; a number with no task is skipped.
					final int task = msg.what;
					final Messenger messenger = msg.replyTo;
					ISyncTask downsyncTask = tasks.get(task);

					if (downsyncTask != null) {
						try {
							downsyncTask.sync(messenger);
						} catch (InterruptedException | IllegalStateException e) {
							// Interrupted or illegal-state failures are reported through
							// SyncTaskHelper with 3 on the same messenger instead of propagating
							// out of the thread's handler.
							SyncTaskHelper.sendDoneMessage(downsyncTask, messenger, 3);
						}
					}

					if (pendingTasks.size() > 0) {

						// tasks are still pending, so report state 1 to the sync handler
						sendMessage(1);
					}
				}
			};
		}

		return down_sync_thread;
	}

	/**
	 * Starts the down sync thread if it is not already running.
	 */
	public DownsyncManager start() {

		// A second call sees a live thread and only returns this, which allows chaining
		// start().sync().
		if (!getDownSyncThread().isAlive()) {
			getDownSyncThread().start();
		}

		return this;
	}

	public void sync() {

		// Requires start() first; a thread that was built but never started is not alive, so the
		// call only logs.
		if (!this.getDownSyncThread().isAlive()) {
			CCLogger.warn(TAG, "sync: ", "called to sync but thread is not alive.  was it started?");
		} else if (!isSyncing()) {
			// The enable message jumps ahead of anything queued, so this round's task reports are
			// handled even after an earlier stop() disabled them.
			downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(true));
            // Queues all eight tasks, 0 to 7; each adds its class name to pendingTasks.
            sendTask(0, 1, 2, 3, 4, 5, 6, 7);
		} else {
			CCLogger.warn(TAG, "sync: ", "already syncing. Current sync tasks: %s" + pendingTasks.toString());
		}
	}

	/**
	 * End of an incremental round that succeeded, which also schedules the next round.
	 */
	private void finishSync() {
        finishSync(false, true);
	}

    /**
     * Records the finished sync, broadcasts success and reports state 0 to the sync handler.
     * @param bigSync whether the finished sync was a big sync; if not, the next sync is scheduled
     * @param syncSuccessful whether the sync succeeded
     */
    final void finishSync(boolean bigSync, boolean syncSuccessful) {
        
        // Count the sync only when it succeeded.
        if (bigSync && syncSuccessful) {
            AnalyticsEngine.incrementBigSyncCount();            
            CCSyncTimeStampStore.getInstance().saveBigSyncTimeStamp();
        } else if (syncSuccessful) {
            AnalyticsEngine.incrementDownSyncCount();            
        }

        // The finished broadcast goes out only on success, while state 0 below is reported either
        // way.
        if (syncSuccessful) {
            // We need to send out a broadcast event now that the sync has finished.
            Intent intent = new Intent("com.pelnenix.downsync.finished");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }

		// State 0 travels as a message with no object, which SyncHandler treats as a state update
		// with no tables.
		sendMessage(0);

        // Schedule sync to run again after 60 seconds.
        if (!bigSync) {
            // Clears every pending callback and message on this handler, an earlier scheduled
            // restart included, so a single restart remains. Example: a round finishing at time t
            // queues sync() for t plus 60000 ms.
            downsyncMgrHandler.removeCallbacksAndMessages((null));
            downsyncMgrHandler.postDelayed(getSyncStartRunnable(),
                    60000L);
        }
    }

	/**
	 * Builds the message 2 that downsyncMgrHandler reads as its enable flag; the boolean travels
	 * as the string "true" or "false".
	 */
	private Message getMesssageForHandleMessageState(boolean state) {
		final Message message = Message.obtain();
		message.what = 2;
		message.obj = Boolean.toString(state);
		return message;
	}

	/**
	 * Order matters: the disable message goes to the front so reports already queued are ignored,
	 * then task reports and the scheduled restart are removed, the thread's queue is emptied and
	 * pendingTasks is cleared so a later sync() can run.
	 */
	public void stop() {
		downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(false));
		// A null object matches every message 0, so all queued task reports are dropped.
		downsyncMgrHandler.removeMessages(0, null);
		downsyncMgrHandler.removeCallbacks(syncStartRunnable);
		final Handler handler = this.getDownSyncThread().getHandler();

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		pendingTasks.clear();

		final boolean result = this.getDownSyncThread().quitSafely();

		if (!result) {
			CCLogger.warn(TAG, "stop: ", "thread asked to quit but returned false.  was it running?");
		}
		// Listeners get state 0 even though the round was cut short.
		sendMessage(0);
		// drop the thread so the next start creates a new one
		down_sync_thread = null;
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; onServiceConnected then registers for
	 * replies and releases the latch.
	 */
	void bindBigSyncService() {

		ApplicationDelegate.getContext().bindService(new Intent(ApplicationDelegate.getContext(),
				EventDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds from the Event Download Service.
	 */
	void unbindBigSyncService() {

		// Acts only while bound, so a second call does nothing.
		if (eventDownloadServiceBound) {

			if (eventDownloadServiceMessenger != null) {
				try {
					// Message 2 unregisters bigSyncMessenger before the connection is dropped.
					Message message = Message.obtain(null, 2);
					message.replyTo = bigSyncMessenger;
					eventDownloadServiceMessenger.send(message);
				} catch (RemoteException e) { /* ignore exception */ }
			}

			ApplicationDelegate.getContext().unbindService(serviceConnection);
			// A fresh latch makes the next startBigSync wait for a new connection instead of
			// passing straight through on the spent one.
			countDownLatch = new CountDownLatch(1);
			eventDownloadServiceBound = false;
		}

	}

	private void startBigSync() {

		// The URL is read from the bundle before this returns, so clearing the stored request here
		// lets the next empty pending set finish the round normally.
		startBigSync(bigSyncBundle, false);
		bigSyncBundle = null;
	}

	private void startBigSync(final Bundle bundle, final boolean isUserInitiated) {

		// Binding begins first, and the shared flag is lowered so tasks can run in later rounds
		// after a big sync request raised it.
		bindBigSyncService();
		killThread.set(false);
		final String bigSyncUrl = bundle.getString("big_sync_url");

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Waits on a separate thread for up to 8000 ms for onServiceConnected; a
                    // timeout or an interrupt reports failure instead of sending the request.
                    boolean success = countDownLatch.await(8000, TimeUnit.MILLISECONDS);

                    if (!success) {

                        // failed to establish a connection with the service -- send failed message
                        sendBigsyncFailedMessage();

                    } else {

                        EventDownloadRequest.Builder requestBuilder = new EventDownloadRequest.Builder();

                        // The request carries the URL, task type 4, the user-initiated flag and
                        // the selected event's oid, and goes to the service as message 4.
                        requestBuilder.databaseUrl(bigSyncUrl).taskType(4)
                                .isUserInitiated(isUserInitiated).eventOid(Event.getSelectedEventOid());

                        Message message = Message.obtain(null, 4,
                                requestBuilder.build());
                        eventDownloadServiceMessenger.send(message);
                    }

                } catch (InterruptedException | RemoteException e) {
                    sendBigsyncFailedMessage();
                }
            }
        }).start();
    }

    private void sendBigsyncFailedMessage() {
        // Goes straight to syncHandler rather than through BigSyncMessageHandler.
        final Message message = Message.obtain(null, 5, Integer.valueOf(5));
        syncHandler.sendMessage(message);
    }

	/**
	 * Starts a user-initiated big sync for the given URL at once, without waiting for pending
	 * tasks or touching bigSyncBundle.
	 */
	protected void forceRedownloadEventDatabase(String databaseUrl) {

		final Bundle data = new Bundle();
		data.putString("big_sync_url", databaseUrl);
		startBigSync(data, true);
	}

	/**
     * Notifies the content resolver that the multi-level lists of the selected event changed.
     */
	final void notifyContentResolverForBigSync() {

		// Does nothing when the resolver or the selected event is null.
		final ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();

		if (cr != null) {
			Event event = Event.getSelectedEvent();

			if (event != null) {
				final Uri contentUri = EventContentProvider.buildEntityUri(event, "multi-level-lists").build();
				cr.notifyChange(contentUri, null);
			}
		}
	}

    protected void sendTask(int ...what) {
        // Nothing is queued or marked pending when the thread's handler is null.
        final Handler handler = this.getDownSyncThread().getHandler();

        if (handler != null) {
            Message message;
            for (int i : what) {
                // A fresh Message per task, since a Message that has been sent cannot be sent
                // again; replyTo routes the task's reports to downsyncMgrHandler.
                message = Message.obtain();
                message.what = i;
                message.replyTo = messenger;
                handler.sendMessage(message);
                // Each number must be a key in tasks; the name is added right after its message is
                // sent.
                pendingTasks.add(tasks.get(i).getClass().getSimpleName());
            }
        }
    }

    private Runnable syncStartRunnable;
    /**
     * One runnable instance is kept so that stop() can remove the restart that finishSync posted.
     */
    public Runnable getSyncStartRunnable() {

        if (syncStartRunnable == null) {
            syncStartRunnable = new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            };
        }
        return syncStartRunnable;
    }

    public void setSyncHandler(SyncHandler syncHandler) {
        this.syncHandler = syncHandler;
    }

    /**
     * Changed-table lists only produce content resolver notifications; nothing is sent to
     * syncHandler from here.
     */
    public void sendMessage(final ArrayList<?> obj) {
        notifyContentResolver(obj);
    }

    /**
     * The message has what set to the state and no object, which SyncHandler reads as a state
     * change and clears its tables.
     */
    public void sendMessage(int state) {
        if (syncHandler != null) {
            final Message message = Message.obtain();
            message.what = state;
            syncHandler.sendMessage(message);
        }
    }

    /**
     * Notifies the content resolver of changes in the tables updated by the down sync.
     */
    private void notifyContentResolver(ArrayList<?> tablesChanged) {

        // Example: a list holding "activities" notifies the activities entity URI, then
        // multi-level-lists and event-compass, then the activity-tracks list. A RuntimeException
        // from any step is logged, and the notifications after it are skipped.
        try {
            final Event event = Event.getSelectedEvent();

            if (event != null) {

                // The cached theme JSON is refreshed even when the resolver turns out to be null.
                if (tablesChanged.contains("themes")) {
                    Theme.refreshCachedThemeJson();
                }

                final ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();

                if (cr != null) {

                    if (tablesChanged.contains("custom_list_items")) {
                        cr.notifyChange(EventContentProvider.buildEntityUri(event, "custom-lists").build(), null);
                    }

                    if (tablesChanged.contains("maps")) {
                        final Uri contentUri = EventContentProvider.buildEntityUri(event, "maps").build();
                        cr.notifyChange(contentUri, null);
                    }

                    if (tablesChanged.contains("locations")) {
                        final Uri contentUri = EventContentProvider.buildEntityUri(event,
                                "locations").build();
                        cr.notifyChange(contentUri, null);
                    }

                    if (tablesChanged.contains("activities")) {
                        final Uri contentUri = EventContentProvider.buildEntityUri(event,
                                "activities").build();
                        cr.notifyChange(contentUri, null);
                    }

                    if (tablesChanged.contains("launch_items")) {
                        final Uri contentUri = EventContentProvider.buildEntityUri(event,
                                "launch-items").build();
                        cr.notifyChange(contentUri, null);
                    }

                    if (tablesChanged.contains("banners")) {
                        final Uri contentUri = EventContentProvider.buildEntityUri(event,
                                "banners").build();
                        cr.notifyChange(contentUri, null);
                    }

                    if (tablesChanged.contains("contacts")) {
                        final Uri contentUri = EventContentProvider.buildEntityUri(event,
                                "contacts").build();
                        cr.notifyChange(contentUri, null);
                    }

                    if (tablesChanged.contains("maps")) {
                        final Uri contentUri = EventContentProvider.buildEntityUri(event, "maps").build();
                        cr.notifyChange(contentUri, null);
                    }

                    // Surveys are announced by local broadcast rather than through a content URI.
                    if (tablesChanged.contains("surveys")) {
                        Intent surveyUpdate = new Intent("com.pelnenix.eventSurveyUpdated");
                        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(surveyUpdate);
                    }

                    if (tablesChanged.contains("beacon_triggers")) {
                        final Uri contentUri = EventContentProvider.buildEntityUri(event,
                                "beacon_triggers").build();
                        cr.notifyChange(contentUri, null);
                    }

                    if (tablesChanged.contains("group_restrictions")) {
                        final Uri rr = EventContentProvider.buildEntityUri(event,
                                "group-restrictions").build();
                        cr.notifyChange(rr, null);
                    }

                    if (tablesChanged.contains("translations")) {
                        final Uri rr = EventContentProvider.buildEntityUri(event,
                                "translations").build();
                        cr.notifyChange(rr, null);
                    }

                    if (tablesChanged.contains("entity_policies")) {
                        final Uri rr = EventContentProvider.buildEntityUri(event,
                                "entity-policies").build();
                        cr.notifyChange(rr, null);
                    }

                    if (tablesChanged.contains("entity_policy_memberships")) {
                        final Uri rr = EventContentProvider.buildEntityUri(event,
                                "entity-policy-memberships").build();
                        cr.notifyChange(rr, null);
                    }

                    // multi-level lists depend on these tables, so refresh them and the event compass list
                    if (changesAffectMultiLevelLists(tablesChanged)) {
                        final Uri mllUri = EventContentProvider.buildEntityUri(event,
                                "multi-level-lists").build();
                        cr.notifyChange(mllUri, null);

                        final Uri compassUri = EventContentProvider.buildListUri(event,
                                "event-compass").build();
                        cr.notifyChange(compassUri, null);
                    }

                    // Six tables feed the activity-tracks list, which is notified once however
                    // many of them changed.
                    if (tablesChanged.contains("activities")
                            || tablesChanged.contains("tracks")
                            || tablesChanged.contains("locations")
                            || tablesChanged.contains("schedule_items")
                            || tablesChanged.contains("group_restrictions")
                            || tablesChanged.contains("assets")) {

                        final Uri uri = EventContentProvider.buildListUri(event,
                                "activity-tracks").build();
                        cr.notifyChange(uri, null);
                    }
                }
            }
        } catch (RuntimeException runtime) {
            CCLogger.error(TAG, "notifyContentResolver", "Catching an exception that would normally crash the app.", runtime);
        }
    }

    /**
     * A method to determine if the data changed by the sync requires MultiLevelList to be
     * redrawn. If any data, which affects the order or presence of items in MultiLevelList
     * has been changed, notifications must be sent out, so that guide lists can also get updated
     * accordingly.
     * @param tablesChanged names of the tables changed by the sync
     * @return true if any of the changed tables affects multi-level lists
     */
    private boolean changesAffectMultiLevelLists(ArrayList<?> tablesChanged) {

        // Built on the first call and reused afterwards. Example: ["tags", "themes"] matches
        // "tags" and returns true, while ["themes"] returns false.
        if (mllTables == null) {
            // A list of tables that might affect MultiLevelLists
            mllTables = new ArrayList<>();
            mllTables.add("organizations");
            mllTables.add("activities");
            mllTables.add("people");
            mllTables.add("tags");
            mllTables.add("maps");
            mllTables.add("group_restrictions");
        }

        for (String tableName : mllTables) {
            if (tablesChanged.contains(tableName)) {
                return true;
            }
        }

        return false;
    }
}
