/*
 * Read-only content provider that serves event data from the local event database, using content
 * URIs whose first path segment is an event oid and whose second names the content. The query
 * method matches the URI to an integer code and sends it to a helper. Most helpers pass a table or
 * view name to handleQuery, which runs the query only when the oid equals the oid of the stored
 * event database and otherwise returns null. The static builders produce the URIs that callers
 * query and observe, and the notify methods fire change notifications on those same URIs so
 * cursors registered through setNotificationUriForCursor reload.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides content for an event.  Event oid and content type are encoded in the path:
 *   <event_oid>/<content_type>
 * @see setNotificationUriForCursor and use the Cursor.setNotificationUri to get
 * updates from the ContentProvider.
 * Also, use notifyForUri to notify ContentObservers that the ContentProvider has changed.
 * 
 * Queried content types and their database tables:
 *   activities:         activities
 *   activity-tracks:    a_v_schedule_activity_tracks
 *   schedule_dates:     a_v_schedule_activity_tracks_outline
 *   schedule-items:     schedule_items
 *   my-schedule:        a_v_my_schedule_activity_tracks
 *   my_schedule_dates:  a_v_my_schedule_activity_tracks_outline
 *   notifications:      notifications
 *   socialwall_items:   socialwall_items
 *   contacts:           contacts
 *   compass-items:      compass_items
 *   invitations:        invitations table
 */
public class EventContentProvider extends ContentProvider {
	
	/**
	 * Log tag for the warning written when query gets a URI with no handler.
	 */
	private static final String TAG = EventContentProvider.class.getSimpleName();
	/**
	 * Content names whose changes should also refresh the activity-tracks list; notifyForUri looks
	 * up the matched content name in this array.
	 */
	public static final String[] activityTracksTypes = {"group-restrictions", "schedule-items", "activities"};
	//maps db table names to the list uris built on top of them
	private static Map<String, List<String>> tableNameToListNames= new HashMap<String, List<String>>();
	
	static{
		// Maps the schedule_items table to the my-schedule and activity-tracks lists built on it,
		// so notifyForTableDeletion can notify both. No other table is mapped, so for any other
		// table that method does nothing.
		List<String> scheduleListNames = new ArrayList<String>();
		scheduleListNames.add("my-schedule");
		scheduleListNames.add("activity-tracks");
		tableNameToListNames.put("schedule_items", scheduleListNames);
	}
	
	/**
	 * Must stay above the static block that fills uriMatcher: it is set by a method call, not a
	 * compile-time constant, so static fields are set in text order, and moving it below would
	 * register every pattern with a null authority.
	 */
	public static final String AUTHORITY = getAuthority();
	
	private static final UriMatcher uriMatcher;
	static {
		// Codes are shared where one handler serves both a list and its item path, as 400, 15 and
		// 600 do. A URI that matches nothing gives UriMatcher.NO_MATCH, which query sends to its
		// default warning branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "*/organizations", 1);
		uriMatcher.addURI(AUTHORITY, "*/activities", 3);
		uriMatcher.addURI(AUTHORITY, "*/people", 5);
		uriMatcher.addURI(AUTHORITY, "*/pages", 7);
		uriMatcher.addURI(AUTHORITY, "*/maps", 12);
		uriMatcher.addURI(AUTHORITY, "*/attendees", 14);
		uriMatcher.addURI(AUTHORITY, "*/group-restrictions", 16);
		uriMatcher.addURI(AUTHORITY, "*/translations", 17);
		uriMatcher.addURI(AUTHORITY, "*/entity-policies", 18);
		uriMatcher.addURI(AUTHORITY, "*/entity-policy-memberships", 19);
		uriMatcher.addURI(AUTHORITY, "*/notifications", 20);
		uriMatcher.addURI(AUTHORITY, "*/socialwall_items", 21);
		uriMatcher.addURI(AUTHORITY, "*/contacts", 22);
		uriMatcher.addURI(AUTHORITY, "*/compass-items", 23);
		uriMatcher.addURI(AUTHORITY, "*/organizations/*", 2);
		uriMatcher.addURI(AUTHORITY, "*/activities/*", 4);
		uriMatcher.addURI(AUTHORITY, "*/people/*", 6);
		uriMatcher.addURI(AUTHORITY, "*/pages/*", 8);
		uriMatcher.addURI(AUTHORITY, "*/maps/*", 11);
		uriMatcher.addURI(AUTHORITY, "*/locations/*", 10);
		uriMatcher.addURI(AUTHORITY, "*/attendees/*", 13);
		uriMatcher.addURI(AUTHORITY, "*/multi-level-lists", 200);
		uriMatcher.addURI(AUTHORITY, "*/activity-tracks", 400);
		uriMatcher.addURI(AUTHORITY, "*/activity-tracks/*", 400);
		uriMatcher.addURI(AUTHORITY, "*/schedule_dates", 500);
		uriMatcher.addURI(AUTHORITY, "*/schedule-items", 15);
		uriMatcher.addURI(AUTHORITY, "*/schedule-items/*", 15);
		uriMatcher.addURI(AUTHORITY, "*/my-schedule", 600);
		uriMatcher.addURI(AUTHORITY, "*/my-schedule/*", 600);
		uriMatcher.addURI(AUTHORITY, "*/my_schedule_dates", 700);
		uriMatcher.addURI(AUTHORITY, "*/custom-lists", 100);
		uriMatcher.addURI(AUTHORITY, "*/multi-level-lists/*", 200);
		uriMatcher.addURI(AUTHORITY, "*/custom-lists/*", 100);
		uriMatcher.addURI(AUTHORITY, "*/map*/locations*/", 300);
		uriMatcher.addURI(AUTHORITY, "*/", 1000);
		uriMatcher.addURI(AUTHORITY, "*/invitations", 24);
	}
	
	/**
	 * Does a notify for any table that has views on top of it.
	 * @param tableName
	 * @param contentResolver
	 */
	public static void notifyForTableDeletion(String tableName, String eventOid, ContentResolver contentResolver) {
		// Names without an entry are ignored. For "schedule_items", two notifications go out: one
		// for <eventOid>/my-schedule and one for <eventOid>/activity-tracks.
		if(tableNameToListNames.containsKey(tableName)){
			List<String> lists = tableNameToListNames.get(tableName);
			for(String list : lists){
				// An empty eventOid gives an empty builder, so the notification goes to a URI with
				// no authority.
				Uri uri = EventContentProvider.buildBasicList(eventOid, list).build();
				contentResolver.notifyChange(uri, null);
			}
		}
	}
	
	/**
	 * builds my schedule dates uri with filters
	 * @param event
	 * @return uri for my schedule dates
	 */
	public static Uri buildMyScheduleDatesUri(Event event){
		// A null event gives an empty builder, so the query parameters end up on a URI with no
		// authority.
		Uri.Builder uriBuilder = EventContentProvider.buildListUri(event, "my_schedule_dates");
		// handleScheduleDates reads user_ident and ignore_state, and uses the user filter only
		// when both are non-empty.
		uriBuilder.appendQueryParameter("user_ident", User.getInstance().getIdent());
		uriBuilder.appendQueryParameter("ignore_state", ScheduleItemInvitee.State.DECLINED.value());
		return uriBuilder.build();
	}
	
	private static String getAuthority(){
		return "com.pelnenix.appRlu4oSX2JZ.event.provider";
		}

	@Override
	public boolean onCreate() {
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {		
		// The first path segment is the event oid that each helper checks against the stored event
		// database before it queries.
		List<String> pathSegments = uri.getPathSegments();
		Cursor ret = null;
		String oid = pathSegments.get(0);
		switch (uriMatcher.match(uri)) {
			case 3:
				// activities
				ret = handleActivity(oid, projection, selection, selectionArgs, sortOrder);
				break;
			// groupBy "oid" in handleTracks gives one row per track oid. The cursor is registered
			// on the request URI, so notifyForUri and notifyForTableDeletion can make it reload.
			case 400:
				String type = "a_v_schedule_activity_tracks";
				ret = handleTracks(oid, type, projection, selection, selectionArgs, sortOrder);
				setNotificationUriForCursor(ret, uri);
				break;
			case 15:
				ret = handleScheduleItems(oid, projection, selection, selectionArgs, sortOrder);
				break;
			// Schedule-dates queries ignore the caller's projection, selection and sort order, and
			// take only the two date arguments from selectionArgs.
			case 500:
				type = "a_v_schedule_activity_tracks_outline";
				ret = handleScheduleDates(type, uri, oid, selectionArgs);
				break;
			case 600:
				ret = handleMySchedule(oid, projection, selection, selectionArgs, sortOrder);
				break;
			case 700:
				type = "a_v_my_schedule_activity_tracks_outline";
				ret = handleScheduleDates(type, uri, oid, selectionArgs);
				break;
			case 20:
				ret = queryNotifications(uri, oid, projection, selection, selectionArgs, sortOrder);
				break;
			case 21:
				ret = querySocialWallItems(uri, oid, projection, selection, selectionArgs, sortOrder);
				break;
			case 22:
				ret = queryContacts(uri, oid, projection, selection, selectionArgs, sortOrder);
				break;
			case 23:
				ret = queryCompassItems(uri, oid, projection, selection, selectionArgs, sortOrder);
				break;
			case 24:
				ret = queryInvitations(uri, oid, projection, selection, selectionArgs, sortOrder);
				break;
			default:
				CCLogger.warn(TAG, "query: ", "implementation not defined and will be ignored.  uri=" + uri);
		}
		// Null when the code has no handler or the oid is not the stored event database.
		return ret;
	}

	private Cursor handleQuery(String oid, String type, 
			String[] projection, String selection, String[] selectionArgs, String groupBy, 
			String having, String sortOrder, String limit){
		Cursor ret = null;
		// Only one event database is stored. A request for another event's oid gives a null cursor
		// rather than an empty one.
		if (oid.equals(StorageManager.getEventDatabaseOid())) {
			SQLiteQueryBuilderHolder queryBuilder;
			// The shared query builder is reconfigured on each call: setTables replaces the table
			// or view chosen by the previous query.
			queryBuilder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
			queryBuilder.setTables(type);
			ret = queryBuilder.query(projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
		}
		return ret;

	}

	private Cursor handleActivity(String oid, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		String type = "activities";
		Cursor ret = handleQuery(oid, type, projection, selection, selectionArgs, null, null, sortOrder, null);
		return ret;
	}
	
	private Cursor handleTracks(String oid, String type, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		String groupBy = "oid";
		Cursor ret = handleQuery(oid, type, projection, selection, selectionArgs, groupBy, null, sortOrder, null);
		return ret;
	}
	
	private Cursor handleScheduleItems(String oid, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		String type = "schedule_items";
		//Don't show external schedule items
		final boolean hideExternalAppointments = !ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline");
		if(hideExternalAppointments){
			// The caller's clause is wrapped in parentheses so its own OR terms cannot bind to the
			// added condition. For example, selection "a = ?" with args ["x"] becomes "(a = ?) AND
			// ( appointment_type IS NULL OR appointment_type!= ? )" with args ["x", "external"].
			selection = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ") + "( appointment_type IS NULL OR appointment_type!= ? )";
			if(selectionArgs != null){
				List<String> mutableSelectionArgs = new ArrayList<String>(Arrays.asList(selectionArgs));
				mutableSelectionArgs.add("external");
				// The list is one longer than selectionArgs, so toArray allocates a new array and
				// the caller's array is left unchanged.
				selectionArgs = mutableSelectionArgs.toArray(selectionArgs);
			}else{
				selectionArgs = new String[]{"external"};
			}
		}
		Cursor ret = handleQuery(oid, type, projection, selection, selectionArgs, null, null, sortOrder, null);
		return ret;
	}
	
	private Cursor handleMySchedule(String oid, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		Cursor ret = null;
		// The oid is checked here before the selection is built, and again in handleQuery.
		if (oid.equals(StorageManager.getEventDatabaseOid())) {
			
			//Don't show external schedule items
			final boolean hideExternalAppointments = !ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline");
			if(hideExternalAppointments){
				// ifnull turns a null appointment_type into '' so those rows still pass "!=
				// external". A plain != would drop them, because a comparison with NULL is never
				// true in SQL.
				selection = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ") + "ifnull(appointment_type, '') != ? ";
				if(selectionArgs != null){
					List<String> mutableSelectionArgs = new ArrayList<String>(Arrays.asList(selectionArgs));
					mutableSelectionArgs.add("external");
					selectionArgs = mutableSelectionArgs.toArray(selectionArgs);
				}else{
					selectionArgs = new String[]{"external"};
				}
			}
			
			String type = "a_v_my_schedule_activity_tracks";
			ret = handleQuery(oid, type, projection, selection, selectionArgs, null, null, sortOrder, null);
		}
		
		return ret;
	}
	
	private Cursor handleScheduleDates(String type, Uri uri, String oid, String[] selectionArgs){
		Cursor ret = null;
		// Callers must pass exactly two selection arguments, the start and end of the event, or
		// the result is null.
		if(!oid.equals(StorageManager.getEventDatabaseOid())
				||selectionArgs == null || selectionArgs.length != 2) {
			return ret;
		}
		
		//Don't show external schedule items
		final boolean hideExternalAppointments = type.equals("a_v_my_schedule_activity_tracks_outline") && !ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline");
		
		String eventStartDate = selectionArgs[0];
		String eventEndDate = selectionArgs[1];
		
		if(TextUtils.isEmpty(eventStartDate) || TextUtils.isEmpty(eventEndDate)){
			return ret;
		}
		
		// the dates are written into the sql literal, so quotes are escaped
		String escapedStartDate = eventStartDate.replace("'", "''");
		String escapedEndDate = eventEndDate.replace("'", "''");
		
		SQLiteQueryBuilderHolder queryBuilder;
		queryBuilder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
		
		Map<String, String> projection = new HashMap<String, String>();
		String escapedBefore = ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_before_event).replace("'", "''");
		String escapedAfter = ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_after_event).replace("'", "''");
		// Each row is labelled "before" if it starts before the event start, "after" if it starts
		// after the event end, and otherwise by its start in strftime format "%Y %m %d %w":
		// zero-padded year, month and day, then the weekday digit.
		projection.put("display_text", 
				"CASE "
				+ " WHEN " + "start_datetime" + " < '" + escapedStartDate + "' THEN '" + escapedBefore + "' "
				+ "WHEN " + "start_datetime" + " > '" + escapedEndDate + "' THEN '" + escapedAfter + "' "
				+ "ELSE strftime('%Y %m %d %w', " + "start_datetime" + ") END AS " + "display_text");
		// Grouping by display_text (see the query below) gives one row per day. MIN(rowid) gives
		// each group a stable id for the _id column that cursor adapters require.
		projection.put("_id", "MIN(rowid) AS " + "_id");
		
		if(hideExternalAppointments){
			projection.put("appointment_type", "appointment_type AS appointment_type");
		}
		
		queryBuilder.setProjectionMap(projection);
		queryBuilder.setTables(type);
		// The before row sorts first, the day rows next and the after row last. Within the days,
		// the zero-padded year-month-day prefix makes the text order match the date order.
		String sort = "CASE WHEN display_text = '" + escapedBefore + "' THEN 0 WHEN display_text = '" + escapedAfter + "' THEN 2 ELSE 1 END, " + "display_text" + " asc";

		String selection = null;
		String[] mutableSelectionArgs = null;
		String userFilter = uri.getQueryParameter("user_ident");
		String declinedIgnoreState = uri.getQueryParameter("ignore_state");
		if(!TextUtils.isEmpty(userFilter) && !TextUtils.isEmpty(declinedIgnoreState)){
			// The argument order must follow the placeholder order: the user filter's argument
			// comes first, then the declined state, then "external" when it is appended.
			selection = "((" + ScheduleCriteriaHelper.getUserFilterCriteria() + ") AND ifnull(my_invitation_state, '') != ?)";
			mutableSelectionArgs = new String[]{userFilter, declinedIgnoreState};
			
			if(hideExternalAppointments){
				selection += " AND (appointment_type IS NULL OR appointment_type!= ?)";
				List<String> mutableAppointmentSelectionArgs = new ArrayList<String>(Arrays.asList(mutableSelectionArgs));
				mutableAppointmentSelectionArgs.add("external");
				// A new array is allocated here because the list holds three items and
				// selectionArgs holds two.
				mutableSelectionArgs = mutableAppointmentSelectionArgs.toArray(selectionArgs);
			}
		}else{
			if(hideExternalAppointments){
				// Without the user filter, this is the only condition, so it needs no parentheses.
				selection = "appointment_type IS NULL OR appointment_type!= ?";
				mutableSelectionArgs = new String[]{"external"};
			}
		}
		// Grouping by display_text collapses all items of one day, and the before and after
		// buckets, into one row each.
		ret = queryBuilder.query(null, selection, mutableSelectionArgs, "display_text", null, sort);
		return ret;

	}

    private Cursor queryInvitations(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		if (oid.equals(StorageManager.getEventDatabaseOid())) {
			SQLiteQueryBuilderHolder queryBuilder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
			queryBuilder.setTables(Invitation.INVITATIONS_TABLE);
			// The invitations projection map maps the column names a caller may request onto the
			// columns the builder selects.
			queryBuilder.setProjectionMap(Invitation.invitationsProjectionMap);
			c =  queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);
		}
		// Runs even when the oid did not match. setNotificationUriForCursor skips a null cursor.
		setNotificationUriForCursor(c, uri);
		return c;
	}
	
	private void setNotificationUriForCursor(Cursor ret, Uri uri) {
		// A null cursor is skipped, which is what handleQuery returns when the oid does not match.
		if (ret != null) {
			ContentResolver cr = getContext().getContentResolver();
			if (cr != null) {
				ret.setNotificationUri(cr, uri);
			}
		}
	}

	private Cursor querySocialWallItems(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String type = "socialwall_items";
		Cursor ret = handleQuery(oid, type, projection, selection, selectionArgs, null, null, sortOrder, null);
		setNotificationUriForCursor(ret, uri);
		return ret;
	}

	private Cursor queryContacts(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String type = "contacts";
		Cursor ret = handleQuery(oid, type, projection, selection, selectionArgs, null, null, sortOrder, null);
		setNotificationUriForCursor(ret, uri);
		return ret;
	}

	private Cursor queryNotifications(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String type = "notifications";	
		Cursor ret = handleQuery(oid, type, projection, selection, selectionArgs, null, null, sortOrder, null);
		setNotificationUriForCursor(ret, uri);
		return ret;
	}

	private Cursor queryCompassItems(Uri uri, String oid, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String type = "compass_items";	
		Cursor ret = handleQuery(oid, type, projection, selection, selectionArgs, null, null, sortOrder, null);
		setNotificationUriForCursor(ret, uri);
		return ret;
	}
	
	@Override
	public String getType(Uri uri) {
		// Paths have the form <oid>/<name>[/...]. Paths shorter than two segments, and names not
		// handled below, give a null type.
		List<String> pathSegments = uri.getPathSegments();
		String ret = null;
		if (pathSegments != null) {
			if (pathSegments.size() >= 2) {
				Object objectName = pathSegments.get(1);
				String authority = getAuthority();
				if ("custom-lists".equals(objectName)) {
					ret = "vnd.android.cursor.dir/" + authority + ".custom-lists";
				} else if ("locations".equals(objectName)) {
					ret = "vnd.android.cursor.dir/" + authority + ".locations";
				} else if ("maps".equals(objectName)) {
					// A maps path with "locations" as its fifth segment, for example
					// <oid>/maps/<id>/<x>/locations, is typed as a locations list rather than a
					// maps list.
					if (pathSegments.size() >= 5 && "locations".equals(pathSegments.get(4))) {
						ret = "vnd.android.cursor.dir/" + authority + ".locations";
					} else {
						ret = "vnd.android.cursor.dir/" + authority + ".maps";
					}
				}
			}
		}
		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri newUri = null;
		return newUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = 0;
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int ret = 0;
		return ret;
	}

	private static Uri.Builder getBaseAuthority(String oid) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority(getAuthority());
		builder.appendPath(oid);
		return builder;
	}	

	/**
	 * Builds the uri of a list for the event.
	 *
	 * @param event The event to query.
	 * @param listName The list name to query.
	 * @return Uri builder, empty when there is no event
	 */
	public static Uri.Builder buildListUri(Event event, String listName) {
		// A null event or empty oid gives an empty builder with no scheme or authority.
		return buildBasicList(event, listName);
	}

	public static Uri.Builder buildEntityUri(Event event, String entityName) {
		// A null event becomes a null oid, and buildBasicList then returns an empty builder.
		String oid = event != null ? event.getOid() : null;
		return buildEntityUri(oid, entityName);
	}

	public static Uri.Builder buildEntityUri(String oid, String entityName) {
		return buildBasicList(oid, entityName);
	}

	private static Uri.Builder buildBasicList(Event event, String listName) {
		return event == null ? new Uri.Builder() : buildBasicList(event.getOid(), listName);
	}

	private static Uri.Builder buildBasicList(String oid, String listName) {
		Uri.Builder ret;
		// An empty or null oid gives a bare builder rather than a URI with an empty segment, so
		// callers need no null checks before calling build().
		if (TextUtils.isEmpty(oid)) {
			ret = new Uri.Builder();
		} else {
			ret = getBaseAuthority(oid);
			ret.appendPath(listName);
		}
		return ret;
	}
	
	/** 
	 * Notifies observers of the uri, and of the activity tracks list when the uri affects it.
	 * @param uri
	 * @param activeEvent
	 * @param contentResolver
	 */
	public static void notifyForUri(Uri uri, Event activeEvent, ContentResolver contentResolver){
		// The URI itself is always notified. The extra tracks notification below depends on what
		// the URI matches.
		contentResolver.notifyChange(uri, null);
		int uriType = uriMatcher.match(uri);
		String tableName = null;
		// Only code 16, the group-restrictions list, sets a name. For any other URI, tableName
		// stays null, contains(null) is false, and the tracks list is not notified.
		switch (uriType) {
			case 16:
				tableName = "group-restrictions";
				break;
		}
		List<String> includedTypes = Lists.newArrayList(activityTracksTypes);
		if(includedTypes.contains(tableName)) {
			// A null activeEvent gives an empty builder, so this notification goes to a URI with
			// no authority.
			Uri tracksUri = buildListUri(activeEvent, "activity-tracks").build();
			contentResolver.notifyChange(tracksUri, null);
		}
	}
}
