package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.MixpanelSharedTracker;
import com.pelnenix.util.analytics.SharedTracker;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class for App analytics
 */
public class AnalyticsEngine extends Service {
	public static final String TAG = AnalyticsEngine.class.getSimpleName();

	/**
	 * To avoid binding errors, we make this a singleton. Use getInstance to get the instantiated singleton
	 */
	private static AnalyticsEngine instance = null;

	/**
	 * Tracking library
	 */
	private SharedTracker sharedTracker = null;

	/**
	 * The unique identifier for this device
	 */
	private static String metricId;

	/**
	 * Tie the version of the app, referenced via a string resource
	 */
	private static String releaseVersion;

	/**
	 * Timestamp when the app calls startAnalytics (when the app is opened or brought to the foreground)
	 */
	private Date appStartDate = null;

	/**
	 * Timestamp when an entry is set to flag the start of an event. An event "starts" when a user opens the first page of an event.
	 * An event does not necessarily "end" (this a non-issue since we are attempting pseudo-metrics)
	 */
	private Date eventStartDate = null;

	/**
	 * currently opened event
	 */
	private Event activeEvent;

	/**
	 * flag indicating whether there is an active event
	 */
	private boolean eventStarted;

	/**
	 * set to true, if we have an error on startup (e.g. cannot instantiate mixpanel library)
	 */
	private boolean errorOnStartup = false;

	/**
	 * Tracks the number of times certain parameters have been set (sent)
	 */
	private final Map<TrackedParameterType, Integer> trackedParamCount = new Hashtable<TrackedParameterType, Integer>();

	/**
	 * The title of the page we will be viewing
	 */
	private String currentPageTitle = null;

	/**
	 * The metric associated with the current page view
	 */
	private TrackedActionType currentPageViewMetricAction = null;

	/**
	 * Mapping of TrackedActionTypes to times. Used to bind duration parameters to EVENT_PAGE_VIEW events.
	 */
	private HashMap<TrackedActionType, Date> eventPageDuration = new HashMap<TrackedActionType, Date>();

	/**
	 * Holds the pageView tracked parameter map until we have determined how long it lasted
	 */
	private TrackedParameterMap bufferedPageViewParameterMap;

	/**
	 * Contains all the values of the bufferedPageViewParameterMap so we can test future page views as duplicates.
	 * In certain cases we receive duplicate page views forms controllers
	 */
	private HashMap<String, Object> bufferedPageViewParams = new HashMap<String, Object>();

	/**
	 * BroadcastReceiver to catch when the user has been notified of a user update so we can grab a new metric id off of them
	 */
	private BroadcastReceiver receiver;

	/**
	 * The amount of unread GCM messages that have been received while in the app
	 */
	private int totalUnreadNotifications;

	/**
	 * The amount of unread GCM messages that have been tapped while in the app
	 */
	private int tappedUnreadNotifications;

	private ArrayList<String> bannersForCurrentPage;

	/**
	 * Boolean flag set to indicate when a user opens tablet extras through the menu
	 */
	public AtomicBoolean nextPageViewFromMenu = new AtomicBoolean(false);

	/**
	 * Contains the durations of each down sync while the app was open
	 */
	private ArrayList<Long> downSyncDurations = new ArrayList<Long>();

	/**
	 * Tracks the total amount of rows updated/inserted during down syncs while the app was open
	 */
	private int downSyncRowChangesCount = 0;

	/**
	 * Tracks the total number of failures during down syncs while the app was open
	 */
	private int downSyncFailureCount = 0;

	/**
	 * Tracks the total number of down syncs that happened while the app was open
	 */
	private int downSyncCount = 0;

	/**
	 * Getter for the analytics service
	 *
	 * @return AnalyticsEngine instance
	 */
	public static AnalyticsEngine getInstance() {
		return instance;
	}

	/**
	 * Handle events being delegated from the caller
	 *
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// getSharedTracker creates the tracker on first use. A null result marks startup as
		// failed, and track and onStopAnalytics then do nothing.
		if (getSharedTracker() == null) {
			CCLogger.error(TAG, "onStartCommand: ", "error initializing metrics");
			errorOnStartup = true;
		}

		// The metric id is static and is resolved once. Later changes arrive through task 5 or the
		// userUpdated broadcast.
		if (metricId == null) {
			onResetMetricId();
		}
		// instance is set before the intent is handled. Static log methods called while the task
		// runs then go directly to this instance instead of sending another intent.
		instance = this;

		if (intent != null) {
			parseIntent(intent);
		}

		/*
			If we haven't established a receiver to enable the reset of the metric id, add one now
		 */
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onResetMetricId();
				}
			};

			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
		}

		// START_STICKY asks the system to restart the service after it is killed. onStartCommand
		// may then receive a null intent, which is why the intent is checked above.
		return Service.START_STICKY;
	}

	private void parseIntent(Intent intent) {
		// The task codes are 1 for start, 2 for stop, 3 for orientation, 5 for metric id reset, 6
		// for log action and 7 for event session start. The key must match the one written by
		// sendIntent. Any other value, including the default 0, does nothing.
		int task = intent.getIntExtra("com.crowdcopmass.analytics.task", 0);

		switch (task) {
			case 1:
				onStartAnalytics();
				break;
			case 2:
				onStopAnalytics();
				break;
			case 3:
				int orientationType = intent.getIntExtra("properties", Configuration.ORIENTATION_PORTRAIT);
				onUpdateOrientation(orientationType);
				break;
			case 5:
				onResetMetricId();
				break;
			case 6:
				// Actions and event sessions that arrive before any start request first start the
				// app session, so APP_SESSION_STARTED comes before them.
				if (!hasStarted) {
					// if we haven't started yet, start the analytics
					onStartAnalytics();
				}
				TrackedActionType actionType = (TrackedActionType) intent.getSerializableExtra("com.pelnenix.analytics.actionType");
				TrackedParameterMap params = new TrackedParameterMap();

				@SuppressWarnings({"unchecked"})
				HashMap<TrackedParameterType, Object> paramsFromExtra = (HashMap<TrackedParameterType, Object>) intent.getSerializableExtra("com.pelnenix.trackedParameterMap");

				// A missing parameter extra still logs the action. onLogAction then supplies
				// event, auth, layout and version values.
				if (paramsFromExtra != null) {
					params.putAll(paramsFromExtra);
				}

				onLogAction(actionType, params);
				break;
			case 7:
				if (!hasStarted) {
					// if we haven't started yet, start the analytics
					onStartAnalytics();
				}
				Event activeEvent = (Event) intent.getParcelableExtra("com.crowdcopmass.analytics.msg");
				onLogEventSessionStarted(activeEvent);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean stopService(Intent name) {
		if (hasStarted) {
			onStopAnalytics();
		}
		// The receiver is unregistered and set to null so that a later onStartCommand registers a
		// fresh one.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
		return super.stopService(name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported. The service is used only through startService intents.
		throw new NotImplementedException("not implemented!");
	}

	/**
	 * Used when the this device's associated 'user' object changes
	 */
	public static void resetMetricId() {
		sendIntent(5);
	}

	/**
	 * Common interface for sending and starting the service
	 *
	 * @param task
	 */
	protected static void sendIntent(int task) {
		Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
		intent.putExtra("com.crowdcopmass.analytics.task", task);
		ApplicationDelegate.getContext().startService(intent);
	}

	/**
	 * Common interface for sending and starting the service
	 * (adding support for Parcelable objects)
	 *
	 * @param task
	 * @param msg
	 */
	public static void sendIntent(int task, Parcelable msg) {
		Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
		intent.putExtra("com.crowdcopmass.analytics.task", task);
		if (msg != null) {
			intent.putExtra("com.crowdcopmass.analytics.msg", msg);
		}
		ApplicationDelegate.getContext().startService(intent);
	}

	/**
	 * Common interface for sending and starting the service
	 *
	 * @param task
	 * @param actionType
	 * @param params
	 */
	private static void sendIntent(int task, TrackedActionType actionType, TrackedParameterMap params) {
		Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
		intent.putExtra("com.crowdcopmass.analytics.task", task);
		intent.putExtra("com.pelnenix.analytics.actionType", actionType);
		intent.putExtra("com.pelnenix.trackedParameterMap", params);

		ApplicationDelegate.getContext().startService(intent);
	}

	/**
	 * Common interface for sending and starting the service, adding the event's identifiers to the parameters
	 *
	 * @param task
	 * @param actionType
	 * @param params
	 * @param event      will be parsed and broken into parts (id and short name) before being included in message
	 */
	public static void sendIntent(int task, TrackedActionType actionType, TrackedParameterMap params, Event event) {
		// The event identifiers are added to the caller's map itself, which is created when null.
		// They overwrite any EVENT_OID or EVENT_SHORTNAME already present.
		if (event != null) {
			if (params == null) {
				params = new TrackedParameterMap();
			}
			params.put(TrackedParameterType.EVENT_OID, event.getOid());
			params.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());
		}

		Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
		intent.putExtra("com.crowdcopmass.analytics.task", task);
		intent.putExtra("com.pelnenix.analytics.actionType", actionType);
		intent.putExtra("com.pelnenix.trackedParameterMap", params);
		ApplicationDelegate.getContext().startService(intent);
	}

	public TrackedParameterMap getBufferedPageViewParameterMap() {
		if (bufferedPageViewParameterMap == null) {
			bufferedPageViewParameterMap = new TrackedParameterMap();
		}
		return bufferedPageViewParameterMap;
	}

	/**
	 * Resolves the version of the app to a string
	 *
	 * @return The release version string
	 */
	private static String getReleaseVersion() {
		// The version is read from resources once and cached in a static field.
		// resetReleaseVersion forces it to be read again.
		if (TextUtils.isEmpty(releaseVersion)) {
			releaseVersion = ApplicationDelegate.getContext().getString(R.string.cc_release_version);
		}
		return releaseVersion;
	}

	public static void resetReleaseVersion() {
		releaseVersion = null;
		getReleaseVersion();
	}

	/**
	 * Updates the metricId being used. This is tied to a specific user's activity.
	 */
	protected void onResetMetricId() {
		// The id is cleared first. If the user lookup is skipped or returns empty, the device id
		// is used as a fallback.
		metricId = null;

		// check to see if a copy of the database is needed, if so do not initialize the User in the Singleton and retrieving an old metric id from cached data will occur
		if (!DataMigrationManager.getInstance().databaseRecopyNeeded()) {
			metricId = User.getInstance().getMetricId();
		}

		// The tracker identity is set to the user's metric id, or to the device id fallback.
		if (TextUtils.isEmpty(metricId)) {
			//if we do not have a metric id, then we will try to use the device id instead (although this will not sync with the app on other devices)
			metricId = PreferencesHelper.getDeviceId();
		}
		if (getSharedTracker() != null) {
			getSharedTracker().identify(metricId);
			getSharedTracker().identifyPeople(metricId);
		}
	}

	/**
	 * Method to build and log the app opens. Called multiple times during a session if the app is sent to the background and brought back to the foreground
	 *
	 * @param actionType
	 * @param isFirstTime
	 */
	protected void logAppSessionStartedFirstTime(TrackedActionType actionType, boolean isFirstTime) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.FIRST_TIME, isFirstTime);
		logAction(actionType, params);
	}

	/**
	 * Logs analytics for all aspects of LoginActivity (interface only). For auth metrics outside the LoginActivity, see param version for logEvent.
	 *
	 * @param action
	 */
	public static void logAuthMetrics(TrackedParameterValue action) {
		logAuthMetrics(null, action, null);
	}

	/**
	 * Logs analytics for all aspects of LoginActivity including external app auth
	 *
	 * @param value
	 * @param event
	 * @param authProvider (CC, FB, TW, etc auth provider for a particular request)
	 */
	public static void logAuthMetrics(Event event, TrackedParameterValue value, String authProvider) {
		TrackedActionType action = TrackedActionType.ACCOUNT_AUTH;
		TrackedParameterMap params = buildBaseTrackedEventParameters(event);

		params.put(TrackedParameterType.AUTH_ACTION, value);

		// when viewing login page from a non-login page, log the source title as the pageview
		if (AnalyticsEngine.getInstance() != null && value != TrackedParameterValue.AUTH_ACTION_LOGOUT) {
			params.put(TrackedParameterType.AUTH_SOURCE, AnalyticsEngine.getInstance().currentPageTitle);
		}
		// log which auth provider was selected (sign in screen ONLY)
		if (value == TrackedParameterValue.AUTH_ACTION_SIGN_IN) {
			params.put(TrackedParameterType.AUTH_PROVIDER, authProvider);
		}

		logAction(action, params);
	}

	/**
	 * Logs analytics for event directory. Just a param version of logAction
	 *
	 * @param context
	 * @param metricName
	 * @param eventOid
	 */
	public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType metricName, String eventOid) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogEventDirectoryMetrics(context, metricName, eventOid);
		}
	}

	/**
	 * Logs analytics for event directory using a LightWeightEvent
	 *
	 * @param context
	 * @param metricName
	 * @param lightWeightEvent
	 * @param action
	 */
	public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType metricName, LightWeightEvent lightWeightEvent, TrackedParameterValue action) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogEventDirectoryMetrics(context, metricName, lightWeightEvent, action);
		}
	}

	/**
	 * Finds the Event model from its oid and tracks the EVENT_OID and EVENT_SHORT_NAME values
	 *
	 * @param context       where did the person see the event
	 * @param metricName    what they did with the event
	 * @param eventOid
	 */
	protected void onLogEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType metricName, String eventOid) {
		// An oid with no stored Event logs nothing.
		Event selectedEvent = Event.findFirstByOid(Event.class, eventOid);

		if (selectedEvent != null) {
			TrackedParameterMap params = new TrackedParameterMap();
			params.put(TrackedParameterType.EVENT_OID, selectedEvent.getOid());
			params.put(TrackedParameterType.EVENT_SHORTNAME, selectedEvent.getShortName());


			// add context
			if (context != null) {
				params.put(TrackedParameterType.ACTION_CONTEXT, context);
			}

			onLogAction(metricName, params);
		}

	}

	/**
	 * Logs analytics for event directory using a LightWeightEvent
	 *
	 * @param context
	 * @param metricName
	 * @param lightWeightEvent
	 * @param action
	 */
	protected void onLogEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType metricName, LightWeightEvent lightWeightEvent, TrackedParameterValue action) {
		// get tracking parameters (if possible)
		TrackedParameterMap params = new TrackedParameterMap();

		// add event core identifiers
		if (lightWeightEvent != null) {
			params.put(TrackedParameterType.EVENT_OID, lightWeightEvent.getOid());
			params.put(TrackedParameterType.PRIVACY_LEVEL, lightWeightEvent.getPrivacyLevelForMetric());
			// PREVIEW is stored as a TRUE or FALSE value, not a boolean.
			params.put(TrackedParameterType.PREVIEW, lightWeightEvent.getIsPreview() ? TrackedParameterValue.TRUE : TrackedParameterValue.FALSE);
		}

		// add context
		if (context != null) {
			params.put(TrackedParameterType.ACTION_CONTEXT, context);
		}

		// add action (e.g. for actions like event selection)
		if (action != null) {
			params.put(TrackedParameterType.ACTION, action);
		}

		onLogAction(metricName, params);
	}

	/**
	 * Helper method to extract current event data and attach it to a TrackedParameterMap
	 *
	 * @return a TrackedParameterMap populated with event keys
	 */
	protected TrackedParameterMap buildBaseTrackedEventParameters() {
		TrackedParameterMap params = new TrackedParameterMap();

		if (activeEvent != null) {
			params.put(TrackedParameterType.EVENT_OID, activeEvent.getOid());
			params.put(TrackedParameterType.EVENT_SHORTNAME, activeEvent.getShortName());
		}

		return params;
	}

	/**
	 * Helper method to extract current event data and attach it to a TrackedParameterMap
	 *
	 * @param selectedEvent
	 *
	 * @return a TrackedParameterMap populated with event keys
	 */
	private static TrackedParameterMap buildBaseTrackedEventParameters(Event selectedEvent) {
		TrackedParameterMap params = new TrackedParameterMap();

		if (selectedEvent != null) {
			params.put(TrackedParameterType.EVENT_OID, selectedEvent.getOid());
			params.put(TrackedParameterType.EVENT_SHORTNAME, selectedEvent.getShortName());
		}

		return params;
	}

	/**
	 * Helper method to build a standardized base set of analytic parameters
	 *
	 * @return a TrackedParameterMap populated with event keys
	 */
	protected static TrackedParameterMap buildBaseTrackedParameters(TrackedParameterContext context) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.ACTION_CONTEXT, context);
		return params;
	}

	/**
	 * Logic called when an event is entered by the user; this provides context to the events
	 *
	 * @param selectedEvent
	 */
	public static void logEventSessionStarted(Event selectedEvent) {
		// Without a running instance, the event is sent as a Parcelable with task 7. The service
		// starts analytics before opening the session.
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogEventSessionStarted(selectedEvent);
		} else {
			sendIntent(7, selectedEvent);
		}
	}

	protected void onLogEventSessionStarted(Event selectedEvent) {
		if (selectedEvent != null) {
			// A session for a different event ends the current one first. If the same oid is
			// selected again, or the current oid is empty, the running session continues.
			if (activeEvent != null && !TextUtils.isEmpty(activeEvent.getOid()) && !activeEvent.getOid().equals(selectedEvent.getOid())) {
				//end previous session
				logEventSessionEnded();
			}
			// activeEvent is replaced even when a session is already running. Later event
			// parameters then come from the most recent selection.
			activeEvent = selectedEvent;

			if (!eventStarted) {
				//add metric for start of event session
				eventStarted = true;
				TrackedParameterMap params = new TrackedParameterMap();

				eventStartDate = new Date();
				// The push counters count per event session. They are reset here at the start and
				// are sent when the session ends.
				totalUnreadNotifications = 0;
				tappedUnreadNotifications = 0;

				// The params are empty. onLogAction fills EVENT_OID and EVENT_SHORTNAME from
				// OpenedEvent, not from activeEvent.
				onLogAction(TrackedActionType.EVENT_SESSION_STARTED, params);
			}
		}
	}


	/**
	 * Cleanup method, called when an event session "ends." We update the duration this took
	 */
	public static void logEventSessionEnded() {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogEventSessionEnded();
		}
	}

	protected void onLogEventSessionEnded() {
		// Ending is idempotent. Without a started session nothing is logged, and the flag is still
		// forced to false.
		if (eventStarted) {
			TrackedParameterMap params = buildBaseTrackedEventParameters();

			//add duration for event session
			if (eventStartDate != null) {
				params.put(TrackedParameterType.DURATION, DateUtility.getElapsedTimeInSecondsSinceCreation(eventStartDate, true));
				// Clearing the start date means a second end cannot report a stale duration.
				eventStartDate = null;
			}

			// Push notification metrics
			{
				params.put(TrackedParameterType.TOTAL_UNREAD_NOTIFICATIONS, Integer.valueOf(totalUnreadNotifications));
				params.put(TrackedParameterType.TAPPED_UNREAD_NOTIFICATIONS, Integer.valueOf(tappedUnreadNotifications));
			}

			//Down sync metrics
			{
				// The list is sorted so that the first and last elements are the minimum and
				// maximum durations. For example, [300, 120, 900] gives a minimum of 120, a
				// maximum of 900 and a total of 1320.
				Collections.sort(downSyncDurations);
				int count = downSyncDurations.size();

				long totalTime = 0;
				for (Long duration : downSyncDurations) {
					totalTime += duration;
				}

				params.put(TrackedParameterType.SYNC_TOTAL_TIME, Long.valueOf(totalTime));
				params.put(TrackedParameterType.SYNC_COUNT, Integer.valueOf(downSyncCount));
				params.put(TrackedParameterType.SYNC_TOTAL_RECORDS, Integer.valueOf(downSyncRowChangesCount));
				params.put(TrackedParameterType.SYNC_TOTAL_FAILURES, Integer.valueOf(downSyncFailureCount));

				// The min and max are left out when no sync durations were recorded, since there
				// would be no element to read.
				if (count > 0) {
					params.put(TrackedParameterType.SYNC_MIN_TIME, downSyncDurations.get(0));
					params.put(TrackedParameterType.SYNC_MAX_TIME, downSyncDurations.get(count - 1));
				}

				params.put(TrackedParameterType.SYNC_TOTAL_BIG_SYNCS, Integer.valueOf(bigSyncCount));
			}

			logAction(TrackedActionType.EVENT_SESSION_ENDED, params);

			// The sync figures cover one event session. They are cleared only after they have been
			// logged.
			resetDownSyncLogs();

			// activeEvent is cleared after buildBaseTrackedEventParameters has read it for this
			// metric.
			activeEvent = null;
		}
		eventStarted = false;
	}

	private void resetDownSyncLogs() {
		downSyncDurations.clear();
		downSyncRowChangesCount = 0;
		downSyncFailureCount = 0;
		downSyncCount = 0;
		bigSyncCount = 0;
	}


	/**
	 * Cleanup method, called on every page view event. It logs any buffered parameters from the last page view event.
	 */
	private void logBufferedPageViewed() {
		if (!getBufferedPageViewParameterMap().isEmpty()) {
			// remove() both reads the start time and drops it, so the same page cannot get a
			// duration twice. The map is keyed by action type, so a new page view with the same
			// action type replaces the start time of the previous one.
			Date pageStart = eventPageDuration.remove(currentPageViewMetricAction);
			if (pageStart != null) {
				getBufferedPageViewParameterMap().put(TrackedParameterType.DURATION, DateUtility.getElapsedTimeInSecondsSinceCreation(pageStart, true));
			}

			//on tablet devices, the extras drawer logs it's own page view and in this case we do not want to capture the event page view as well
			if (currentPageTitle != null && !currentPageTitle.equals("event_extras")) {
				String bannerOids = null;
				if (!getBannersForCurrentPage().isEmpty()) {
					String arrayListToString = getBannersForCurrentPage().toString();
					// List.toString gives "[a, b]". The first and last characters are cut off,
					// leaving "a, b". An empty list is skipped above, so null is sent instead of
					// an empty string.
					bannerOids = arrayListToString.substring(1, arrayListToString.length() - 1);    // removes brackets [] from beginning and end of string
				}

				getBufferedPageViewParameterMap().put(TrackedParameterType.BANNER_OIDS_VIEWED, bannerOids);
				// Impressions are counted by the number of banner oids collected. addBannerOid
				// caps this at 20 per page.
				incrementTrackedParameterCount(TrackedParameterType.BANNER_IMPRESSION_COUNT, getBannersForCurrentPage().size());
				onLogAction(currentPageViewMetricAction, getBufferedPageViewParameterMap());
				// The banners are cleared only after logging, so the oids collected while this
				// page was shown go with this page's metric and not the next one.
				getBannersForCurrentPage().clear();
			}
		}
	}


	/**
	 * Log metrics for when a page has been viewed. PageViewed metrics aggregate all created views & their appropriate data
	 * (e.g. for detail views, their oid value) into a single analytic.
	 * <p/>
	 * <b>NOTE: To avoid "jamming" the UI thread, we run this call (and thus the onPageViewed call)
	 * asynchronously which will switch the order of log methods</b><br></br>
	 * <b>Ex. Call onPageViewed(), logBannerOid(), onPageViewed(), on UI thread:</b><br></br>
	 * Desired table order: 1. onPageViewed, 2. bannerOids, 3. onPageViewed<br></br>
	 * Actual table order: 1. onPageViewed, 2. onPageViewed, 3. bannerOids
	 *
	 * @param actionType
	 * @param type         the sub-category of the view (e.g. the type of detail view: Speaker, ScheduleItem, etc.)
	 * @param tableName
	 * @param arguments
	 * @param stringValues
	 */
	public static void pageViewed(TrackedActionType actionType, TrackedParameterType type, String tableName, Bundle arguments, TrackedParameterMap stringValues) {
		if (AnalyticsEngine.getInstance() != null) {
			// The page view is processed on a background thread. Calls made in a row on the UI
			// thread may therefore reach onPageViewed after a later logBannerOid, as the method
			// comment describes.
			AsyncTask<Void, Void, Void> pageViewedTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// getInstance is read again inside the task, when it runs, rather than the
					// value checked above.
					AnalyticsEngine.getInstance().onPageViewed(actionType, type, tableName, arguments, stringValues);
					return null;
				}
			};
			AsyncTaskInstrumentation.execute(pageViewedTask, new Void[0]);
		}
	}

	/**
	 * To construct an Event Page View metric, three call are required.
	 * <p/>
	 * Call #1: onPageView ()
	 * <ul>
	 * <li>Provides the metric name, page view title (e.g. title of the ListItem that was opened), list title (e.g. title of list the ListItem came from)</li>
	 * <li>A base set of to be tracked metrics is loaded</li>
	 * </ul>
	 * Call #2: 1..n calls to logBannerOid()
	 * <ul>
	 * <li>Collects up to 20 banner oids that are visible during this page view session</li>
	 * <li>See logBannerOid() for more details</li>
	 * </ul>
	 * Call #3: another call to onPageViewed
	 * <ul>
	 * <li>Count tracked page view count (after the fact so as to not interfere with banner_oid call)</li>
	 * <li>Counts banners the user viewed</li>
	 * <li>Set the duration of the last page viewed, it's ended now</li>
	 * <li>Flags the new page view as current</li>
	 * </ul>
	 *
	 * @param actionType
	 * @param type         the sub-category of the view (e.g. the type of detail view: Speaker, ScheduleItem, etc.)
	 * @param tableName
	 * @param arguments
	 * @param stringValues
	 */
	protected void onPageViewed(TrackedActionType actionType, TrackedParameterType type, String tableName, Bundle arguments, TrackedParameterMap stringValues) {
		HashMap<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("actionType", actionType);
		tmp.put("type", type);
		tmp.put("tableName", tableName);
		tmp.put("arguments", arguments);
		tmp.put("stringValues", stringValues);

		// we inspect to see if the new page view is a duplicate or not
		if (bufferedPageViewParams == null || bufferedPageViewParams.isEmpty() ||
				!bufferedPageViewParams.equals(tmp)) {

			// The previous page is flushed before its buffer is overwritten. Reversing these two
			// steps would lose the previous page view.
			logBufferedPageViewed();

			bufferedPageViewParameterMap = setTrackedParameterMapForPageViewed(type, tableName, arguments, stringValues);

			//check if next page view is to be from menu
			if (nextPageViewFromMenu.get()) {
				if (ApplicationDelegate.isTablet()) {
					//for tablet if page view is from menu
					bufferedPageViewParameterMap.put(TrackedParameterType.FROM_MENU, true);
				} else {
					currentPageTitle = "event_extras";
				}

				//reset variable
				nextPageViewFromMenu.set(false);
			}

			bufferedPageViewParams = tmp;
			// ACTION_CONTEXT takes the title of the previous page, or "event_extras" set just
			// above. This records where the user came from before currentPageTitle is replaced
			// with this view's own title.
			if (currentPageTitle != null) {
				// assign the action context the value of the current page title so we can differentiate page views
				bufferedPageViewParameterMap.put(TrackedParameterType.ACTION_CONTEXT, currentPageTitle);
			}
			// This becomes null when the new map has no VIEW_TITLE. In that case
			// logBufferedPageViewed will not send this view later.
			currentPageTitle = (String) bufferedPageViewParameterMap.get(TrackedParameterType.VIEW_TITLE);
			currentPageViewMetricAction = actionType;

			// The start time is keyed by action type. logBufferedPageViewed reads it back with
			// currentPageViewMetricAction to compute DURATION in seconds.
			eventPageDuration.put(currentPageViewMetricAction, new Date());
		}

	}

	private TrackedParameterMap setTrackedParameterMapForPageViewed(TrackedParameterType type, String tableName, Bundle arguments, TrackedParameterMap stringValues) {

		TrackedParameterMap params = new TrackedParameterMap();

		// check to see how we are defining the table name
		String tableNameValue = buildTableNameValue(tableName, arguments);

		if (tableNameValue != null) {
			// we were able to retrieve the table name
			params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableNameValue);
		} else {
			// we were not able to retrieve the table name
			putParam(TrackedParameterType.ENTITY_TABLE_NAME, "tableName", params, arguments);
		}

		putParam(TrackedParameterType.ENTITY_RECORD_OID, "oid", params, arguments);

		// special set of parameters (suppose to be used when multiple required)
		if (stringValues != null) {
			Iterator<TrackedParameterType> keys = stringValues.keySet().iterator();
			while (keys.hasNext()) {
				TrackedParameterType currentKey = keys.next();
				params.put(currentKey, stringValues.get(currentKey));
			}
		}

		// check to see if we are counting a page type too
		if (type != null) {
			params.put(TrackedParameterType.TYPE, type);
		}

		return params;
	}

	private String buildTableNameValue(String tableName, Bundle arguments) {
		String tableNameValue = null;
		if (!TextUtils.isEmpty(tableName)) {
			tableNameValue = EntityMetadata.baseTableNameFor(tableName);
		} else if (arguments != null) {
			String listName = arguments.getString("listName");
			String listLevel = arguments.getString("listLevel");
			if (!TextUtils.isEmpty(listName) && !TextUtils.isEmpty(listLevel)) {
				tableNameValue = String.format("%s-%s", listName, listLevel);
			}
		}
		return tableNameValue;
	}

	private void putParam(TrackedParameterType paramType, String param, TrackedParameterMap params, Bundle arguments) {

		if (arguments != null) {
			String value = arguments.getString(param);
			if (value != null) {
				params.put(paramType, value);
			}
		}
	}

	/**
	 * Log metrics for when the extras drawer is opened on the tablet
	 */
	public static void logEventDrawerOpened() {
		// The drawer-opened metric is logged only after a page view has buffered a map. Its
		// context is the TYPE of that page view.
		if (AnalyticsEngine.getInstance() != null && AnalyticsEngine.getInstance().bufferedPageViewParameterMap != null) {

			TrackedParameterMap params = new TrackedParameterMap();
			params.put(TrackedParameterType.ACTION_CONTEXT, AnalyticsEngine.getInstance().getBufferedPageViewParameterMap().get(TrackedParameterType.TYPE));
			logAction(TrackedActionType.EVENT_EXTRAS_OPENED, params);
		}
	}

	/**
	 * Tracks the user's navigation to a web page outside of the app's normal scope
	 *
	 * @param metricContext
	 * @param url
	 */
	public static void logExternalWebPageMetrics(TrackedParameterContext metricContext, String url) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogExternalWebPageMetrics(metricContext, url);
		}
	}

	public static void logExternalLinkViewed(TrackedParameterContext context, String targetUrl, String url) {
		// An explicit target URL takes precedence. Otherwise only http or https URLs are logged,
		// and other schemes are ignored.
		if (!TextUtils.isEmpty(targetUrl)) {
			logExternalWebPageMetrics(context, targetUrl);
		} else if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
			logExternalWebPageMetrics(context, url);
		}

	}

	/**
	 * Tracks the user's navigation to a web page outside of the app's normal scope
	 *
	 * @param metricContext
	 * @param url
	 */
	protected void onLogExternalWebPageMetrics(TrackedParameterContext metricContext, String url) {
		TrackedParameterMap params = buildBaseTrackedParameters(metricContext);
		params.put(TrackedParameterType.LINK_URL, url);

		logAction(TrackedActionType.EVENT_EXTERNAL_LINK_VIEWED, params);
	}

	/**
	 * Logs the transfer of a contact
	 *
	 * @param actionType     action taken to transfer one contact to another
	 * @param fromContactOid the oid of the contact's associated partial who requested the contact be shared, accepted or ignored
	 * @param toContactOid   the oid of the contact being sent
	 */
	public static void logContactShare(TrackedActionType actionType, String fromContactOid, String toContactOid) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogContactShare(actionType, fromContactOid, toContactOid);
		}
	}

	protected void onLogContactShare(TrackedActionType actionType, String fromContactOid, String toContactOid) {
		TrackedParameterMap params = new TrackedParameterMap();

		// Every action type is still logged. Types other than the three share types carry no oids.
		switch (actionType) {
			case EVENT_CONTACT_SHARED:
				params.put(TrackedParameterType.SHARER_OID, fromContactOid);
				params.put(TrackedParameterType.CONTACT_OID, toContactOid);
				break;
			case EVENT_CONTACT_ACCEPTED:
				params.put(TrackedParameterType.SHARER_OID, fromContactOid);
				params.put(TrackedParameterType.ACCEPTER_OID, toContactOid);
				break;
			case EVENT_CONTACT_IGNORED:
				params.put(TrackedParameterType.SHARER_OID, fromContactOid);
				params.put(TrackedParameterType.IGNORER_OID, toContactOid);
				break;
			default:
				break;
		}

		logAction(actionType, params);
	}


	/**
	 * Logs data comprising the contact export
	 *
	 * @param metricContext
	 * @param numberOfContacts
	 */
	public static void logContactExport(TrackedParameterContext metricContext, int numberOfContacts) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogContactExport(metricContext, numberOfContacts);
		}
	}

	protected void onLogContactExport(TrackedParameterContext metricContext, int numberOfContacts) {
		logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CONTACTS, metricContext, numberOfContacts);
	}

	/**
	 * Sends the number of exported notes to be logged.
	 *
	 * @param numberOfNotes
	 */
	public static void logNoteExport(int numberOfNotes) {
		logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_NOTES, TrackedParameterContext.ACTION_CONTEXT_MY_NOTES, numberOfNotes);
	}

	/**
	 * Sends the number of exported calendar items to be logged.
	 *
	 * @param numberOfItems
	 */
	public static void logCalendarExport(int numberOfItems) {
		logDataExport(TrackedParameterValue.EVENT_DATA_EXPORT_TYPE_CALENDAR, TrackedParameterContext.ACTION_CONTEXT_MY_SCHEDULE, numberOfItems);
	}


	/**
	 * Logs the type of information being exported through our application
	 *
	 * @param metricType
	 * @param numberOfItems
	 */
	private static void logDataExport(TrackedParameterValue metricType, TrackedParameterContext metricContext, int numberOfItems) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogDataExport(metricType, metricContext, numberOfItems);
		}
	}

	private void onLogDataExport(TrackedParameterValue metricType, TrackedParameterContext metricContext, int numberOfItems) {
		TrackedActionType actionType = TrackedActionType.EVENT_DATA_EXPORT;
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.TYPE, metricType);
		params.put(TrackedParameterType.ACTION_CONTEXT, metricContext);
		params.put(TrackedParameterType.EXPORT_COUNT, numberOfItems);

		// Add current MetricId
		params.put(TrackedParameterType.METRIC_ID, getMetricId());

		logAction(actionType, params);
	}

	/**
	 * Logs the moment when a user clicks on a launch item
	 *
	 * @param launchItem the selected launch item; its display name is logged
	 */
	public static void logEventLaunchItemSelectedMetrics(LaunchItem launchItem) {
		if (launchItem != null) {
			TrackedParameterMap params = new TrackedParameterMap();
			params.put(TrackedParameterType.ENTITY_TITLE, launchItem.getDisplayName());
			logAction(TrackedActionType.EVENT_ITEM_SELECTED, params);
		}
	}


	protected static TrackedParameterMap buildBaseTrackedParametersDetailPage(String entityTableName, String entityRecordOid) {
		TrackedParameterMap params = buildBaseTrackedParameters(TrackedParameterContext.ACTION_CONTEXT_DETAIL);
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);

		// These repeat the puts above, so ENTITY_TABLE_NAME and ENTITY_RECORD_OID end up set
		// whether or not they are empty.
		if (!TextUtils.isEmpty(entityTableName)) {
			params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
		}

		if (!TextUtils.isEmpty(entityRecordOid)) {
			params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
		}
		return params;
	}

	/**
	 * Logs the information available within a detail page
	 *
	 * @param actionType
	 * @param entityTableName
	 * @param entityRecordOid
	 */
	public static void logDetailPageMetrics(TrackedActionType actionType, String entityTableName, String entityRecordOid) {
		logDetailPageMetrics(actionType, entityTableName, entityRecordOid, null);
	}

	/**
	 * Logs the information available within a detail page
	 *
	 * @param actionType
	 * @param entityTableName
	 * @param entityRecordOid
	 * @param value
	 */
	public static TrackedParameterMap logDetailPageMetrics(TrackedActionType actionType, String entityTableName, String entityRecordOid, String value) {

		TrackedParameterMap params = buildBaseTrackedParametersDetailPage(entityTableName, entityRecordOid);

		// A rating action stores the value as RATING_VALUE. Every other action stores it as
		// ENTITY_VALUE.
		switch (actionType) {
			case EVENT_RATING_TAPPED:
				params.put(TrackedParameterType.RATING_VALUE, value);
				break;
			default:
				params.put(TrackedParameterType.ENTITY_VALUE, value);
				break;
		}
		logAction(actionType, params);
		return params;
	}

	/**
	 * Logs the viewing of an attachment associated with a detail page of type entityTableName
	 *
	 * @param entityTableName
	 * @param entityRecordOid
	 */
	public static void logDetailPageAttachmentViewedMetrics(String entityTableName, String entityRecordOid, Asset attachment) {
		TrackedParameterMap params = buildBaseTrackedParametersDetailPage(entityTableName, entityRecordOid);

		TrackedActionType actionType = TrackedActionType.EVENT_ATTACHMENT_VIEWED;

		if (attachment != null) {
			params.put(TrackedParameterType.ASSET_OID, attachment.getOid());
		}
		logAction(actionType, params);
	}

	public static void logNoteTakingMetrics(TrackedParameterContext metricContext, String entityTableName, String entityRecordOid, String message) {
		TrackedParameterMap params = buildBaseTrackedParameters(metricContext);
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
		int wordcount = StringUtility.getWordCount(message);
		params.put(TrackedParameterType.WORD_COUNT, wordcount);
		logAction(TrackedActionType.EVENT_NOTE_TAKEN, params);
	}

	/**
	 * Creates a JSON object with the correct parameters, specifically the EntityTableName and EntityRecordOid,
	 * and then calls logAction
	 *
	 * @param action
	 * @param context
	 * @param entityTableName
	 * @param entityRecordOid
	 */
	public static void logBookmarkMetrics(TrackedActionType action, TrackedParameterContext context, String entityTableName, String entityRecordOid) {
		// The table name is reduced to its base name before logging. A null name is passed through
		// unchanged.
		if (entityTableName != null) {
			entityTableName = EntityMetadata.baseTableNameFor(entityTableName);
		}
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogBookmarkMetrics(action, context, entityTableName, entityRecordOid);
		}
	}

	protected JSONObject onLogBookmarkMetrics(TrackedActionType actionType, TrackedParameterContext metricContext, String entityTableName, String entityRecordOid) {
		JSONObject metricObject = null;
		TrackedParameterMap params = buildBaseTrackedParameters(metricContext);

		//store content information so we know what type of attachment was bookmarked.
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);

		metricObject = onLogAction(actionType, params);

		return metricObject;
	}

	/**
	 * Log a banner tap metric.
	 *
	 * @param action
	 * @param oid
	 */
	public static void logBannerTap(TrackedActionType action, String oid) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.BANNER_OID, oid);
		logAction(action, params);
	}

	/**
	 * Log a event reminder set metric.
	 */
	public static void logEventReminderSet(TrackedParameterContext actionContext, TrackedParameterValue actionType, String duration, String tableName, String oid) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.ACTION_CONTEXT, actionContext);
		params.put(TrackedParameterType.ACTION, actionType);
		params.put(TrackedParameterType.REMINDER_TIME_OFFSET, duration);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
		logAction(TrackedActionType.EVENT_REMINDER_SET, params);
	}

	/**
	 * Logs a metric for when a push message is received
	 * <p/>
	 * Scenarios
	 * - App was opened by tapping on a push message (app was closed before)
	 * - App was opened than received push message
	 *
	 * @param url
	 * @param eventId
	 * @param shortName
	 */
	public static void logPushEvent(String url, String eventId, String shortName) {

		boolean hasURL = !TextUtils.isEmpty(url);

		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.PUSH_NOTIFICATION_HAS_URL, hasURL ? TrackedParameterValue.TRUE : TrackedParameterValue.FALSE);
		if (hasURL) {
			params.put(TrackedParameterType.PUSH_NOTIFICATION_URL, url);
		}

		//one of these will likely be null because the retrieval of the event oid is not constant
		params.put(TrackedParameterType.EVENT_OID, eventId);
		params.put(TrackedParameterType.EVENT_SHORTNAME, shortName);
		logAction(TrackedActionType.EVENT_PUSH_NOTIFICATION_VIEWED, params);
	}

	/**
	 * Create metric to specify when a user navigates the map
	 *
	 * @param mapType
	 * @param locationOid
	 * @param locationName
	 */
	public static void logEventLocationNavigated(String mapType, String locationOid, String locationName) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.MAP_TYPE, mapType);
		params.put(TrackedParameterType.LOCATION_OID, locationOid);
		params.put(TrackedParameterType.LOCATION_NAME, locationName);
		logAction(TrackedActionType.EVENT_LOCATION_NAVIGATED, params);
	}

	/**
	 * Log appointment metric for a ScheduleItem object.
	 *
	 * @param scheduleItem
	 * @param actionMetricContext
	 */
	public static void logAppointment(final ScheduleItem scheduleItem, final TrackedParameterContext actionMetricContext) {
		logAppointment(scheduleItem, null, null, actionMetricContext);
	}

	/**
	 * Log appointment metric. Takes a ScheduleItemInvitee object and attempts to find its first associated ScheduleItem
	 * to send additional data
	 *
	 * @param invitee             - do not trust for up to date date - created/modified etc.
	 * @param actionMetricContext
	 */
	public static void logAppointment(final ScheduleItemInvitee invitee, final TrackedParameterContext actionMetricContext) {
		logAppointment(invitee, null, actionMetricContext);
	}

	/**
	 * Log appointment metric. Takes a ScheduleItemInvitee object and attempts to find its first associated ScheduleItem
	 * to send additional data
	 *
	 * @param invitee             - do not trust for up to date date - created/modified etc.
	 * @param callback            will be called after the metric was logged
	 * @param actionMetricContext
	 */
	public static void logAppointment(final ScheduleItemInvitee invitee, final LogActionCallback callback, final TrackedParameterContext actionMetricContext) {
		// A null invitee still calls the callback, with null, so callers always get a completion.
		if (invitee == null) {
			if (callback != null) {
				callback.onCallback(null);
			}
		} else {
			invitee.getAssociatedScheduleItem(new ScheduleItemInvitee.AssociatedScheduleItemCallback() {
				@Override
				public void onCallback(ScheduleItem scheduleItem) {
					logAppointment(scheduleItem, invitee, callback, actionMetricContext);
				}
			});
		}
	}

	/**
	 * @param scheduleItem
	 * @param callback
	 * @param actionMetricContext
	 * @param invitee             - do not trust for up to date date - created/modified etc.
	 */
	private static void logAppointment(final ScheduleItem scheduleItem, final ScheduleItemInvitee invitee, final LogActionCallback callback, final TrackedParameterContext actionMetricContext) {
		if (scheduleItem == null) {
			if (callback != null) {
				callback.onCallback(null);
			}
		} else {
			scheduleItem.getInviteeCount(new ScheduleItem.InviteeCountCallback() {
				@Override
				public void onCallback(int count) {
					TrackedParameterMap parameterMap = null;

					TrackedParameterValue metricAppointmentItemType = TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT;
					//if there are no invitees, consider it a "personal" item
					if (count <= 0) {
						metricAppointmentItemType = TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_PERSONAL;
					}

					// Deletion takes precedence over invitee responses, so a deleted item always
					// logs CANCELED.
					if (ScheduleItem.Status.deleted.name().equals(scheduleItem.getStatus())) {
						// the item has been deleted
						parameterMap = logEventScheduleItem(actionMetricContext, metricAppointmentItemType, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, count, scheduleItem);
					} else {
						if (count > 0 && invitee != null) {
							// the item has at least 1 invitee so the user may have responded to the notification
							switch (invitee.getState()) {
								case ACCEPTED:
									parameterMap = logEventScheduleItem(actionMetricContext, metricAppointmentItemType, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED, count, scheduleItem);
									break;
								case DECLINED:
									parameterMap = logEventScheduleItem(actionMetricContext, metricAppointmentItemType, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_DECLINED, count, scheduleItem);
									break;
							}
						} else {
							// the schedule item was created
							parameterMap = logEventScheduleItem(actionMetricContext, metricAppointmentItemType, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, count, scheduleItem);
						}
					}

					if (callback != null) {
						callback.onCallback(parameterMap);
					}
				}
			});
		}
	}

	public static TrackedParameterMap logEventScheduleItem(TrackedParameterContext metricContext, TrackedParameterValue itemType, TrackedParameterValue action, int numOfInvitees, ScheduleItem scheduleItem) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.ACTION_CONTEXT, metricContext);
		params.put(TrackedParameterType.TYPE, itemType);
		params.put(TrackedParameterType.ACTION, action);
		params.put(TrackedParameterType.INVITEES, numOfInvitees);

		// Entity identifiers are added only for entity-type items that have a table name.
		if (itemType == TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY && !TextUtils.isEmpty(scheduleItem.getEntityTableName())) {
			params.put(TrackedParameterType.ENTITY_TABLE_NAME, scheduleItem.getEntityTableName());
			params.put(TrackedParameterType.ENTITY_RECORD_OID, scheduleItem.getEntityRecordOid());
		}

		logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, params);
		return params;
	}


	/**
	 * Log session enrollment action
	 *
	 * @param context
	 * @param action
	 * @param modifier
	 * @param oid
	 */
	public static void logSessionEnrollmentAction(TrackedParameterContext context, String action, String modifier, String oid) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.TYPE, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY);
		params.put(TrackedParameterType.ACTION_CONTEXT, context);

		// Any action other than "register" is logged as CANCELED.
		if ("register".equals(action)) {
			params.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED);
		} else {
			params.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED);
		}

		params.put(TrackedParameterType.MODIFIER, modifier);
		params.put(TrackedParameterType.INVITEES, 0);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities");

		AnalyticsEngine.logAction(TrackedActionType.EVENT_SCHEDULE_ITEM, params);
	}

	public static void logSessionEnrollmentRequestError(String result, String action, String capacity, String sessionOid) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.ACTION, action);
		params.put(TrackedParameterType.CAPACITY, capacity);
		params.put(TrackedParameterType.REASON, result);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid);
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities");
		logAction(TrackedActionType.SESSION_RESERVATION_ERROR, params);
	}


	/**
	 * Log a event filter applied metric.
	 *
	 * @param entityTableName
	 * @param isBookmarked
	 * @param speakerCount
	 * @param trackCount
	 * @param tagCount
	 */
	public static void logEventFilterApplied(String entityTableName, boolean isBookmarked, int speakerCount, int trackCount, int tagCount) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
		params.put(TrackedParameterType.BOOKMARKED, isBookmarked);
		params.put(TrackedParameterType.SPEAKER_COUNT, speakerCount);
		params.put(TrackedParameterType.TRACK_COUNT, trackCount);
		params.put(TrackedParameterType.TAG_COUNT, tagCount);

		// Only the filters that are actually active are listed. For example, bookmarked with 2
		// speakers gives BOOKMARKED and SPEAKER.
		JSONArray filtersApplied = new JSONArray();
		if (isBookmarked) {
			filtersApplied.put(TrackedParameterValue.EVENT_FILTER_APPLIED_BOOKMARKED);
		}

		if (speakerCount > 0) {
			filtersApplied.put(TrackedParameterValue.EVENT_FILTER_APPLIED_SPEAKER);
		}

		if (trackCount > 0) {
			filtersApplied.put(TrackedParameterValue.EVENT_FILTER_APPLIED_TRACK);
		}

		if (tagCount > 0) {
			filtersApplied.put(TrackedParameterValue.EVENT_FILTER_APPLIED_TAG);
		}

		params.put(TrackedParameterType.APPLIED_FILTERS, filtersApplied);
		logAction(TrackedActionType.EVENT_FILTER_APPLIED, params);
	}

	/**
	 * Log whenever user clicks to view full size photo
	 *
	 * @param entityTableName
	 * @param entityRecordOid
	 */
	public static void logEventPhotoViewed(String entityTableName, String entityRecordOid, String assetOid) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
		params.put(TrackedParameterType.ASSET_OID, assetOid);
		logAction(TrackedActionType.EVENT_PHOTO_VIEWED, params);
	}

	/**
	 * Log whenever an event message is sent (reporting total number of messages sent in event session)
	 *
	 * @param messagesSentCount
	 */
	public static void logEventMessageSent(int messagesSentCount) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.MESSAGES_SENT, messagesSentCount);
		logAction(TrackedActionType.EVENT_MESSAGE_END, params);
	}

	/**
	 * Log a survey metric.
	 *
	 * @param activeEvent
	 * @param survey
	 */
	public static void logEventSurveyAction(Event activeEvent, Survey survey, String id, String table) {
		TrackedParameterMap params = buildBaseTrackedEventParameters(activeEvent);
		// survey must not be null. Its fields are read without a check.
		params.put(TrackedParameterType.TYPE, survey.getSurveyType());
		params.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SURVEY_ACTION_OPEN);
		params.put(TrackedParameterType.CORE_SURVEY_ID, survey.getZenlavoSurveyId());
		params.put(TrackedParameterType.SURVEY_OID, survey.getOid());
		params.put(TrackedParameterType.ENTITY_RECORD_OID, id);
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, table);
		logAction(TrackedActionType.EVENT_SURVEY_ACTION, params);
	}

	/**
	 * Log a lead retrieval metric
	 *
	 * @param activeEvent
	 * @param organizationId - Organization Id of the exhibitor
	 * @param attendeeId  - Id of the scanned attendee
	 * @param scanType       - How did the exhibitor capture the information?
	 * @param userId         - Id of the user
	 */
	public static void logEventLeadAction(Event activeEvent, String organizationId, String attendeeId, String scanType, String userId) {
		TrackedParameterMap params = buildBaseTrackedEventParameters(activeEvent);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, organizationId);
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, "organizations");
		params.put(TrackedParameterType.ACTION, TrackedParameterValue.LEAD_ACTION_SCANNED);
		params.put(TrackedParameterType.LEAD_OID, attendeeId);
		params.put(TrackedParameterType.LEAD_SCAN_CODE_TYPE, scanType);
		params.put(TrackedParameterType.USER_OID, userId);
		logAction(TrackedActionType.EVENT_LEAD_ACTION, params);
	}

	/**
	 * Log a event tag tapped action.
	 *
	 * @param context
	 * @param tag
	 * @param entityTableName
	 * @param entityRecordOid
	 */
	public static void logEventTagTappedAction(TrackedParameterContext context, String tag, String entityTableName, String entityRecordOid) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.ACTION_CONTEXT, context);
		params.put(TrackedParameterType.TAG_NAME, tag);
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
		logAction(TrackedActionType.EVENT_TAG_TAPPED, params);
	}

	/**
	 * Log a alert acton metric.
	 *
	 * @param type
	 * @param action
	 * @param entityRecordOid
	 * @param entityTableName
	 */
	public static void logEventAlertAction(TrackedParameterValue type, TrackedParameterValue action, String entityRecordOid, String entityTableName) {
		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.ALERT_TYPE, type);
		params.put(TrackedParameterType.ACTION, action);
		params.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
		params.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
		logAction(TrackedActionType.EVENT_ALERT_ACTION, params);
	}

	/**
	 * Logs an action metric. This where an action is based on a source (e.g. pressed star, clicked pin) and a destination (e.g. bookmark list, contact)
	 *
	 * @param metricType
	 * @param params
	 */
	public static void logAction(TrackedActionType metricType, TrackedParameterMap params) {
		// Without a running service instance the action is sent as an intent with task 6. This
		// starts the service, which starts analytics first if needed.
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onLogAction(metricType, params);
		} else {
			sendIntent(6, metricType, params);
		}
	}

	/**
	 * TrackedActionType is the metric we are sending to the log,
	 * the params map contain the parameters associated with it.
	 * <p/>
	 * Expected keys:
	 * - source (e.g. list that the user tapped from, bookmark, etc.
	 * - destination? (e.g. details page, contact, etc.)
	 *
	 * @param metricType
	 * @param params
	 */
	protected JSONObject onLogAction(TrackedActionType metricType, TrackedParameterMap params) {
		if (params == null) {
			params = new TrackedParameterMap();
		}

		// Explicit event identifiers from the caller win. Only missing ones are filled from
		// OpenedEvent. A key present with a null value counts as present and is not replaced.
		if (!params.containsKey(TrackedParameterType.EVENT_OID)) {
			params.put(TrackedParameterType.EVENT_OID, new OpenedEvent().getOid());
		}

		if (!params.containsKey(TrackedParameterType.EVENT_SHORTNAME)) {
			params.put(TrackedParameterType.EVENT_SHORTNAME, new OpenedEvent().getShortName());
		}

		// add authentication status to event
		params.put(TrackedParameterType.AUTHENTICATION_STATUS, AuthenticationHelper.isAuthenticated());

		// Add chrome (e.g. tablet vs profile) to metric
		if (ApplicationDelegate.isTablet()) {
			params.put(TrackedParameterType.LAYOUT, TrackedParameterValue.LAYOUT_TABLET);
		} else {
			params.put(TrackedParameterType.LAYOUT, TrackedParameterValue.LAYOUT_MOBILE);
		}

		// Add release version of the app to metric
		params.put(TrackedParameterType.RELEASE_VERSION, getReleaseVersion());

		// The returned JSON is what was tracked. It is null when tracking is disabled or the
		// tracker is unavailable.
		JSONObject metricObject = track(metricType, params.toJSON());

		return metricObject;
	}

	/**
	 * Delegate the metrics logging out to the library
	 *
	 * @param metricType
	 * @param params
	 */
	protected JSONObject track(TrackedActionType metricType, JSONObject params) {
		// A startup failure disables all tracking. Callers get null and no counters are
		// incremented.
		if (errorOnStartup == true) {
			return null;
		}

		//in case there is no app session started we want to start once
		if (appStartDate == null) {
			setAppStartDate(new Date());
		}

		if (getSharedTracker() != null) {
			// The per-session counter is incremented only when the metric is actually handed to
			// the tracker.
			incrementTrackedParameterCount(metricType);
			getSharedTracker().track(metricType.toString(), params);
			return params;
		}

		return null;
	}

	/**
	 * Asks the service to start the app session:
	 * - Tracks the point in time that we started the app. Using this information when the app is closed we log the difference this as the "duration" they had used the app
	 * - Tracks if it is the first time the user has opened the app
	 */
	public static void startAnalytics() {
		sendIntent(1);
	}

	/**
	 * Marks when the app has begun using metrics. Used as a lock so only one app start metric will fire
	 */
	private boolean hasStarted;

	protected synchronized void onStartAnalytics() {

		setAppStartDate(new Date());

		// we must have the metric id before we fire any other analytics
		if (metricId != null && getSharedTracker() != null) {
			if (!hasStarted) {
				// hasStarted makes repeated start requests log a single session start until
				// onStopAnalytics clears it.
				hasStarted = true;
				if (PreferencesHelper.getIsFirstLoad()) {
					logAppSessionStartedFirstTime(TrackedActionType.APP_SESSION_STARTED, true);
				} else {
					logAppSessionStartedFirstTime(TrackedActionType.APP_SESSION_STARTED, false);
				}
			}
		}
	}

	/**
	 * Sends cached data to metrics when the app session ends
	 */
	public static void stopAnalytics() {
		sendIntent(2);
	}

	protected void onStopAnalytics() {
		// make sure the same app session can be started again (important when there was an error)
		hasStarted = false;

		if (errorOnStartup == true) {
			return;
		}

		// The app uptime is logged before the event session ends. Both are logged before flush, so
		// both reach the tracker in this stop.
		logAppUpTime();

		if (activeEvent != null) {
			onLogEventSessionEnded();
		}

		if (getSharedTracker() != null) {
			// flush hands the queued metrics to the tracking library when the app session stops.
			getSharedTracker().flush();
		}
	}

	/**
	 * On each system, we have different environments we would like to log. This
	 * method attempts to keep the "which" environment in one place.
	 * @return a string (token) representing the opt-in ID of the given environment
	 */
	protected String tokenForCurrentEnvironment() {
		// default value (reference mixpanel)
		String token = ApplicationDelegate.getContext().getString(R.string.metrics_token);

		return token;
	}

	/**
	 * Set the timestamp when the app started (when user navigates to app versus while it is running in the background)
	 *
	 * @param startDate
	 */
	protected void setAppStartDate(Date startDate) {
		appStartDate = startDate;
	}

	/**
	 * Logs the end of the app session: the number of seconds since appStartDate and the counts of the
	 * tracked parameters collected during the session. Afterwards the app is no longer marked as first load.
	 */
	void logAppUpTime() {
		// Any page view still buffered is logged first, so its duration and banners are counted
		// before the session totals are read. Its PAGE_VIEWS_COUNT increment lands in
		// trackedParamCount before the reads below.
		logBufferedPageViewed();
		// This clears the buffer after it has been flushed, so the next session cannot log the old
		// page or treat a repeat of it as a duplicate.
		clearAllPageViewedVariables();

		Integer pageViewCount = trackedParamCount.get(TrackedParameterType.PAGE_VIEWS_COUNT);
		Integer contactSharedCount = trackedParamCount.get(TrackedParameterType.CONTACT_SHARED_COUNT);
		Integer notesTakenCount = trackedParamCount.get(TrackedParameterType.NOTES_TAKEN_COUNT);
		Integer scheduledItemCount = trackedParamCount.get(TrackedParameterType.SCHEDULED_ITEM_COUNT);
		Integer bookmarkCount = trackedParamCount.get(TrackedParameterType.BOOKMARK_COUNT);
		Integer reminderCount = trackedParamCount.get(TrackedParameterType.REMINDER_COUNT);
		Integer bannerImpressionCount = trackedParamCount.get(TrackedParameterType.BANNER_IMPRESSION_COUNT);

		TrackedParameterMap params = new TrackedParameterMap();
		params.put(TrackedParameterType.FIRST_TIME, PreferencesHelper.getIsFirstLoad());
		if (appStartDate != null) {
			params.put(TrackedParameterType.DURATION, DateUtility.getElapsedTimeInSecondsSinceCreation(appStartDate, true));
		}
		params.put(TrackedParameterType.PAGE_VIEWS_COUNT, pageViewCount == null ? 0 : pageViewCount);
		params.put(TrackedParameterType.CONTACT_SHARED_COUNT, contactSharedCount == null ? 0 : contactSharedCount);
		params.put(TrackedParameterType.NOTES_TAKEN_COUNT, notesTakenCount == null ? 0 : notesTakenCount);
		params.put(TrackedParameterType.SCHEDULED_ITEM_COUNT, scheduledItemCount == null ? 0 : scheduledItemCount);
		params.put(TrackedParameterType.BOOKMARK_COUNT, bookmarkCount == null ? 0 : bookmarkCount);
		params.put(TrackedParameterType.REMINDER_COUNT, reminderCount == null ? 0 : reminderCount);
		params.put(TrackedParameterType.BANNER_IMPRESSION_COUNT, bannerImpressionCount == null ? 0 : bannerImpressionCount);

		// This is written after FIRST_TIME was read into params, so the session-ended metric still
		// reports the first load. Every later session reports false.
		PreferencesHelper.setIsFirstLoad(false);
		//reset output params
		setTrackedParameterCounts(params);

		// Going through logAction and track increments the counter for this action type only if
		// getTrackedParam maps it. APP_SESSION_ENDED is not mapped, so it does not add to the
		// counts that were just cleared.
		logAction(TrackedActionType.APP_SESSION_ENDED, params);
	}

	/**
	 * New user sessions need to clear out all tracking parameters always
	 */
	private void clearAllPageViewedVariables() {
		bufferedPageViewParameterMap = null;
		bufferedPageViewParams.clear();
		currentPageTitle = null;
		currentPageViewMetricAction = null;
		eventPageDuration.clear();
	}

	/**
	 * Gets the tracked parameter type associated with the tracked action type.
	 *
	 * @param metricType
	 * @return
	 */
	protected TrackedParameterType getTrackedParam(TrackedActionType metricType) {
		TrackedParameterType metricParam = null;

		if (metricType == null) {
			return metricParam;
		}

		switch (metricType) {
			case APP_PAGE_VIEWED:
			case EVENT_PAGE_VIEWED:
				metricParam = TrackedParameterType.PAGE_VIEWS_COUNT;
				break;
			case EVENT_CONTACT_SHARED:
			case EVENT_CONTACT_ACCEPTED:
			case EVENT_CONTACT_IGNORED:
			case EVENT_CONTACT_REMOVED:
				metricParam = TrackedParameterType.CONTACT_SHARED_COUNT;
				break;
			case EVENT_SCHEDULE_ITEM:
				metricParam = TrackedParameterType.SCHEDULED_ITEM_COUNT;
				break;
			case EVENT_NOTE_TAKEN:
				metricParam = TrackedParameterType.NOTES_TAKEN_COUNT;
				break;
			case EVENT_BOOKMARK_CREATED:
				metricParam = TrackedParameterType.BOOKMARK_COUNT;
				break;
			case EVENT_REMINDER_SET:
				metricParam = TrackedParameterType.REMINDER_COUNT;
				break;
			default:
				break;
		}

		return metricParam;
	}

	/**
	 * Used to increment the metric count associated with different interactions (reading a note, new colunmn req, etc)
	 *
	 * @param metricType a specific metric type being interacted with
	 */
	private void incrementTrackedParameterCount(TrackedActionType metricType) {
		TrackedParameterType metricParam = getTrackedParam(metricType);

		if (metricParam != null) {
			incrementTrackedParameterCount(metricParam, 1);
		}
	}

	/**
	 * Increments metric parameter count by the value of incrementBy
	 *
	 * @param metricParam A specific metric parameter
	 * @param incrementBy The value we would like to add to the parameter count
	 */
	private void incrementTrackedParameterCount(TrackedParameterType metricParam, int incrementBy) {
		// If the parameter has no count yet, the count starts at incrementBy. For example, with no
		// count stored and incrementBy 3, the stored value becomes 3. With 5 already stored, it
		// becomes 8.
		Integer metricCount = trackedParamCount.get(metricParam) != null ? incrementBy + trackedParamCount.get(metricParam) : incrementBy;
		trackedParamCount.put(metricParam, metricCount);
	}

	/**
	 * Updates the parameter map values for the metrics that come to us at the end of each app session, including pageView, schedule item, etc
	 *
	 * @param params
	 */
	private void setTrackedParameterCounts(TrackedParameterMap params) {
		// The key set is copied first because each loop pass removes its entry from
		// trackedParamCount. Iterating the live key set while removing from it would invalidate
		// the iteration.
		Set<TrackedParameterType> trackedParams = new HashSet<TrackedParameterType>(trackedParamCount.keySet());

		for (TrackedParameterType metricParam : trackedParams) {
			// Removing while copying does two things. It overwrites the zero defaults in params
			// with the real counts. It also empties trackedParamCount, so the next app session
			// counts from nothing.
			params.put(metricParam, trackedParamCount.remove(metricParam));
		}
	}

	/**
	 * Getter to protect against using the library when not initialized
	 *
	 * @return the metric library if ready
	 */
	protected synchronized SharedTracker getSharedTracker() {

		// The tracker is created lazily, once per service instance. This method is synchronized so
		// that concurrent first calls do not create two trackers.
		if (sharedTracker == null) {
			String token = tokenForCurrentEnvironment();
			sharedTracker = new MixpanelSharedTracker(MixpanelAPI.getInstance(this, token));

			//register default super properties (once we have the tracker instantiated)
			registerSuperProperties();
		}

		return sharedTracker;
	}

	/**
	 * Register default super properties (once we have the tracker instantiated).
	 * A super property allows to relate one event to another.
	 * Current supers properties set:
	 * - App Oid
	 * - App Short Name
	 * - Smallest Screen Width DP
	 * - Language
	 */
	protected void registerSuperProperties() {
		//super property: appOid
		String appOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
		//super property: appShortName
		String appShortName = ApplicationDelegate.getContext().getString(R.string.app_display_name);

		try {
			JSONObject buckets = new JSONObject();
			buckets.put("app_oid", appOid);
			buckets.put("app_short_name", appShortName);
			Context appContext = ApplicationDelegate.getContext();
			buckets.put("Smallest Screen Width DP", appContext.getResources().getConfiguration().smallestScreenWidthDp);
			buckets.put("Language", getLanguageProperty());

			getSharedTracker().registerSuperProperties(buckets);
		} catch (JSONException e) {
			// If the super properties cannot be built, all tracking is disabled through
			// errorOnStartup. The tracker itself stays assigned.
			errorOnStartup = true;
			CCLogger.error(TAG, "registerSuperProperties", String.format("Error registering super properties. appOid = %s, appShortName = %s. Error message = %s", appOid, appShortName, e.getLocalizedMessage()), e);
		}
	}

	protected String getLanguageProperty() {
		String result;

		// get current language from device
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();

		if (!TextUtils.isEmpty(language)) {
			String languageString = language;
			if (!TextUtils.isEmpty(country)) {
				// The language and country are joined with a hyphen and lowercased using Locale.US
				// so the result does not depend on the device locale. For example, "en" and "US"
				// become "en-us". With no language, the value is "unknown".
				languageString += "-" + country;
			}

			// make lowercase
			result = languageString.toLowerCase(Locale.US);
		} else {
			result = "unknown";
		}

		return result;
	}

	/**
	 * Static method to forward Configuration changes to the service
	 *
	 * @param config
	 */
	public static void updateOrientation(Configuration config) {
		int orientation = config.orientation;
		Intent intent = new Intent(ApplicationDelegate.getContext(), AnalyticsEngine.class);
		intent.putExtra("com.crowdcopmass.analytics.task", 3);
		intent.putExtra("properties", orientation);
		ApplicationDelegate.getContext().startService(intent);
	}

	/**
	 * Updates the appropriate super property when the device orientation changes
	 *
	 * @param orientation
	 */
	protected void onUpdateOrientation(int orientation) {

		String orientationString = null;

		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				orientationString = "Portrait";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				orientationString = "Landscape";
				break;
			default:
				break;
		}

		registerOrientationSuperProperty(orientationString);
	}

	/**
	 * Register the orientation type "Orientation" up to the super property for this user
	 *
	 * @param orientationString
	 */
	private void registerOrientationSuperProperty(String orientationString) {
		// Executes only if tracker exists
		if (getSharedTracker() != null) {
			// An unknown orientation, such as a square screen or an undefined value, removes the
			// "Orientation" property instead of keeping a stale one.
			if (TextUtils.isEmpty(orientationString)) {
				// unregister super property when there is no orientation returned
				getSharedTracker().unregisterSuperProperty("Orientation");
			} else {
				JSONObject buckets = new JSONObject();
				try {
					buckets.put("Orientation", orientationString);
				} catch (JSONException e) {
					CCLogger.error(TAG, "registerOrientationSuperProperty: ", "failed to register variable properties", e);
				}

				// This is reached even if put failed. In that case the object is registered
				// without the "Orientation" key.
				getSharedTracker().registerSuperProperties(buckets);
			}
		}

	}

	/**
	 * Getter method for metric id
	 *
	 * @return the metric id (user's id) for this device. Will be null before initialization
	 */
	public static String getMetricId() {
		// A null id triggers resetMetricId, which only sends an intent. The id is filled in
		// asynchronously by the service, so this call can still return null.
		if (metricId == null) {
			resetMetricId();
		}
		return metricId;
	}

	public static void logBannerOid(String oid) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().addBannerOid(oid);
		}
	}

	/**
	 * @return a List containing the oids of banners the user has viewed on this page
	 */
	protected ArrayList<String> getBannersForCurrentPage() {
		if (bannersForCurrentPage == null) {
			bannersForCurrentPage = new ArrayList<String>();
		}
		return bannersForCurrentPage;
	}

	/**
	 * Logs the oid of banners. This is intended to be called from the banner adapter so that we have when each banner was 'viewed.'
	 *
	 * @param bannerOid
	 */
	protected synchronized void addBannerOid(String bannerOid) {
		// Banners beyond the 20th on one page are dropped. The method is synchronized because
		// banners are added from the caller's thread.
		if (getBannersForCurrentPage().size() < 20) {
			// limited to 20 banners per page
			getBannersForCurrentPage().add(bannerOid);
		}
	}


	public interface LogActionCallback {
		public void onCallback(TrackedParameterMap params);
	}

	/**
	 * Increments metric count every time a push notification is received while the app is open.
	 */
	public static void incrementTotalUnreadNotifications() {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onIncrementTotalUnreadNotifications();
		}
	}

	protected void onIncrementTotalUnreadNotifications() {
		totalUnreadNotifications ++;
	}


	/**
	 * Increments metric count every time an unread push notification is tapped while the app is open.
	 */
	public static void incrementTappedUnreadNotifications() {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().onIncrementTappedUnreadNotifications();
		}
	}

	public void onIncrementTappedUnreadNotifications() {
		tappedUnreadNotifications ++;
	}


	public static void incrementDownSyncCount() {
		if (AnalyticsEngine.getInstance() != null) {
			// Sync counters change only while a service instance exists. Updates made before the
			// service starts are dropped.
			AnalyticsEngine.getInstance().downSyncCount ++;
		}
	}

	public static void incrementDownSyncFailureCount() {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().downSyncFailureCount ++;
		}
	}

	public static void logSyncRowChanges(int changeCount) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().downSyncRowChangesCount += changeCount;
		}
	}

	public static void logDownSyncDuration(long duration) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().downSyncDurations.add(duration);
		}
	}

	/**
	 * The big-sync count is reset with the other down-sync figures in resetDownSyncLogs.
	 */
	private int bigSyncCount = 0;
	public static void incrementBigSyncCount() {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().bigSyncCount++;
		}
	}

	public static void setNextPageViewFromMenu(boolean fromMenu) {
		if (AnalyticsEngine.getInstance() != null) {
			AnalyticsEngine.getInstance().nextPageViewFromMenu.set(fromMenu);
		}
	}

	public static AtomicBoolean getNextPageViewFromMenu() {
		if (AnalyticsEngine.getInstance() != null) {
			return AnalyticsEngine.getInstance().nextPageViewFromMenu;
		}

		// Without an instance, a new unshared flag is returned, so setting it has no effect on the
		// service.
		return new AtomicBoolean(false);
	}
}
