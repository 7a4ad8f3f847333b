/*
 * Pages visible attendee rows from the event's attendee content provider into one growing merge
 * cursor, and maps each list position to a row, a section header, a search-state placeholder or
 * another object for the list adapter. loadWithMore pulls the next page through loadLocalData,
 * loadDataForQuery and findByOrder, which combine the SearchByCriteria filter with a sort built by
 * orderBy. initPositionTracker then records the headers and rows for that page. Paging works by
 * cloning: getNextPage clones the model with its offset moved on by 1000, while cleanDuplicate
 * makes a fresh copy with an empty cursor, tracker and headers that reloads from the start.
 * getItem turns tracked rows into JSON objects with display fields added and keeps recent ones in
 * a small cache.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.IndexedQueue;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeListModel extends CursorModel<JSONListAdapter>
	implements PagedListLoader.PagedModel, ISectionedModel, Cloneable {
	private static final String TAG = AttendeeListModel.class.getSimpleName();

	/** forces the total record count to be recomputed on the next load */
	private boolean updateTotalRecords;
	/**
	 * Start row of the next page to query; clone advances it by 1000 and closeCursor resets it to
	 * 0.
	 */
	private Offset offset = new Offset();
	/**
	 * Accumulates each loaded page's cursor; tracker data entries index rows in it, so closing it
	 * also requires clearing the tracker, as closeCursor does.
	 */
	protected MutableMergeCursor mergeCursor = new MutableMergeCursor(null);
	/**
	 * Cached count of visible attendees; -1 means not yet counted, and getTotalRecords queries
	 * again only then.
	 */
	private long total = -1;
	
	/** an item cache to reduce object creation */
	private IndexedQueue activeCache = new IndexedQueue(10);
	private AttendeeSync attendeeSync = null;
	/**
	 * Row limit for the next query of a duplicate that had already loaded 1000 or more rows; -1
	 * means use the normal page size.
	 */
	private long refetchNumbersOfRecord = -1;

	/**
	 * Search state for use by the list adapter controller:
	 * 0 = too many matches, 1 = still syncing with matches,
	 * 2 = still syncing without matches, 3 = no special state
	 */
	protected int searchMode = 3;

	/**
	 * Maps header regex patterns to the text shown in their place, applied by
	 * getReplacementHeader.
	 */
	private Map<String, String> replacementHeaderMap = new HashMap<String, String>();
	private SearchByCriteria searchByCriteria = new SearchByCriteria();
	/**
	 * Refreshed only when loadWithMore discards the loaded rows, so names and headers within one
	 * loaded set use the same order.
	 */
	private Attendee.AttendeeDisplayOrder displayOrder
		= Attendee.AttendeeDisplayOrder.get();

	/**
	 * @return cursor offset position
	 */
	public long getOffset() {
		return offset.value;
	}
	
	/**
	 * Counts attendees whose visible_on_attendee_list is '1', 't' or 'true', the same test the
	 * search clause appends; loadWithMore forces a recount by setting total to -1 first.
	 */
	protected long getTotalRecords() {
		if (total < 0) {
			total = SyncObject.getCount(
					Attendee.class, String.format("%1$s = '1' OR %1$s = 't' OR %1$s = 'true'", "visible_on_attendee_list"));
		}
		
		return total;
	}

	/**
	 * Sets the query for the attendee list. First and last names are matched
	 * together as one space separated string, along with organization, suffix,
	 * job title, city, state and (if enabled) custom fields.
	 *
	 * @param search any character string but usually the actual search query
	 */
	public void setQuery(String search) {
		// An empty query leaves the criteria with no conditions, so isSearching turns false and
		// only the visibility filter applies.
		if (StringUtility.isNullOrEmpty(search)) {
			searchByCriteria = new SearchByCriteria();
		}
		else {
			searchByCriteria = new SearchByCriteria(search);
			// First and last name are matched as one space-joined string, so a query such as "Ann
			// Lee" can match across both columns.
			String[] concatFields = {"first_name", "last_name"};
			searchByCriteria.addOrCoalescedFields(concatFields);
			searchByCriteria.addOrField("organization_name");
			if (ApplicationSettings.isFeatureEnabled(
					"custom_attendee_fields")) {
				// custom_fields_search_data, city and state are in PRIVATE_FIELDS, so addOrField
				// adds each of them twice, once per table alias.
				searchByCriteria.addOrField("custom_fields_search_data");
			}
			searchByCriteria.addOrField("suffix");
			searchByCriteria.addOrField("job_title");
			searchByCriteria.addOrField("city");
			searchByCriteria.addOrField("state");
		}
	}
	
	public boolean isSearching() {
		return searchByCriteria.isSearching();
	}
	
	/**
	 * @return 1 when the event setting restricts the list to search results
	 * only ("search_only"), otherwise 2 (view all attendees)
	 */
	public int getAttendeeListDisplayMode() {
		// Defaults to 2 when the setting is missing or empty; any value other than "search_only"
		// also gives 2.
		int resolvedAttendeeDisplayMode = 2;
		String viewMode
			= EventSetting.settingValueForName("attendee_list_display_mode");
		if (!TextUtils.isEmpty(viewMode)) {
			if (viewMode.equals("search_only")) {
				resolvedAttendeeDisplayMode = 1;
			}
			else {
				resolvedAttendeeDisplayMode = 2;
			}
		}
		return resolvedAttendeeDisplayMode;
	}
	
	public boolean isSearchViewOnly() {
		return (getAttendeeListDisplayMode() == 1);
	}

	public int getStatusCode() {
		// -1 when no sync object is set.
		return (attendeeSync != null ? attendeeSync.getStatusCode() : -1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadWithMore(boolean more) {
		// Reset on every call so a state from an earlier search does not carry over; the branches
		// below set it again only while searching.
		searchMode = 3;

		if (!isLoading()) {
			// Set on duplicates by cleanDuplicate, so the first load of a duplicate counts the
			// visible attendees again.
			if (updateTotalRecords) {
				total = -1;
				getTotalRecords();
				updateTotalRecords = false;
			}

			// A changed sort order, or a search-only view with an empty query, discards everything
			// loaded so far, because tracker positions and headers were built for the old order or
			// results.
			if (Attendee.AttendeeSortOrder.hasChangedSinceLastRequest() ||
					(isSearchViewOnly() && !isSearching())) {
				displayOrder = Attendee.AttendeeDisplayOrder.get();
				closeCursor();
			}

			// In search-only mode with no query nothing is loaded, leaving an empty list in the
			// loaded state.
			if (isSearchViewOnly() && !isSearching()) {
				setState(Model.ModelState.loaded);
			}
			else {
				// Read before the query runs; it tells whether a search with few or no matches may
				// still gain rows from sync.
				final boolean stillSyncing =
					(isSearching() && hasRemainingAttendeesToSync());
				
				Cursor cursor = loadLocalData();
				if (!mergeCursor.add(cursor)) {
				}
				if (isSearching()) {
					// The search limit is 501, so more than 500 rows means the result was cut; for
					// example 501 rows gives mode 0, and only the first 500 get tracked.
					if (cursor != null && cursor.getCount() > 500) {
						searchMode = 0;
					}
					else if (stillSyncing) {
						// A null cursor, from a reached limit or a failed query, counts as no
						// matches and gives mode 2; otherwise mode 1.
						if (cursor == null || cursor.getCount() == 0) {
							searchMode = 2;
						}
						else {
							searchMode = 1;
						}
					}
				}
				// Must follow the searchMode update, because the placeholder added for the first
				// page reads it.
				initPositionTracker(cursor);

				setState(Model.ModelState.loaded);
			}
		}
	}

	protected boolean hasRemainingAttendeesToSync() {
		// True only when the stored setting parses as a JSON array with at least one entry; a
		// missing setting or unparsable JSON gives false.
		boolean hasRemainingUrls = false;

		String remainingUrlsString =
			EventSetting.settingValueForName("attendeeRemainingUrls");
		if (remainingUrlsString != null) {
			try {
				 JSONArray urlsArray = JSONArrayInstrumentation.init(remainingUrlsString);
				 hasRemainingUrls = (urlsArray.length() != 0);
			} catch (JSONException e) {}
		}
		return hasRemainingUrls;
    }
	
	public int getSearchMode() {
		return searchMode;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see PagedListLoader.PagedModel#getNextPage()
	 */
	@Override
	public PagedListLoader.PagedModel getNextPage() {
		// Returns null when hasMore is false; the copy made through clone() carries the offset of
		// the next page.
		PagedListLoader.PagedModel model = null;
		if (hasMore()) {
			try {
				model = (PagedListLoader.PagedModel) clone();
			} catch (CloneNotSupportedException e) {
				CCLogger.error(TAG, "getNextPage", "this should never be reached for this class", e);
			}
		}

		return model;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see PagedListLoader.PagedModel#broadcastPageLoad()
	 */
	@Override
	public void broadcastPageLoad() {
		// Skips the broadcast while a load is running; otherwise it announces the event's attendee
		// list URI so a listener can fetch the next page.
		if (getState().equals(Model.ModelState.loading)) {
			CCLogger.warn(TAG, "broadcastPageLoad", "already loading.");
		}
		else {
			Intent intent = new Intent("com.pelnenix.listPageFired");
			intent.setData(getDetailListUri());
			LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see PagedListLoader.PagedModel#broadcastPageEnd()
	 */
	@Override
	public void broadcastPageEnd() {
		// Signals that the list is fully loaded unless a load is still in progress.
		if (!getState().equals(Model.ModelState.loading)) {
			LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(
					"com.pelnenix.listFullyLoaded"));
		}
	}
	
	/**
	 * @param attendee an {@link Attendee}.
	 * @return a string representation of the Attendee display name combined
	 * with a suffix as you might see it on a name tag.
	 */
	protected String getOrderedDisplayNameAndSuffix(Attendee attendee) {
		// The suffix follows a comma, so a display name "Lee Ann" with suffix "Jr." becomes "Lee
		// Ann, Jr."; names with no suffix are unchanged.
		final StringBuilder fullName = new StringBuilder();
		fullName.append(attendee.getOrderedDisplayName(this.displayOrder));
		String suffix = attendee.getSuffix();
		if (!TextUtils.isEmpty(suffix)) {
			fullName.append(", ");
			fullName.append(suffix);
		}
		return fullName.toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int pos) {
		Object item = null;

		// Positions beyond the tracker return null, as do data entries past the merge cursor's
		// record count.
		if (tracker != null && tracker.size() > pos) {
			// Holds the tracker mutex so initPositionTracker cannot add entries while the entry at
			// pos is read.
			synchronized (tracker.getMutex()) {
				// For data entries val is a row index in the merge cursor; for header entries it
				// is an index into the section header list.
				int val = tracker.get(pos);
				if (tracker.isData(pos)) {
					if (mergeCursor != null && getRecordCount() > val) {
						// The cache is keyed by list position; a hit skips moving the cursor and
						// building a new Attendee and JSON object.
						item = activeCache.get(pos);
						if (item == null) {
							if (mergeCursor.moveToPosition(val)) {
								Attendee attendee = SyncObject.newItem(Attendee.class, mergeCursor);
								item = attendee.toJSON();
								final JSONObject jsonItem = (JSONObject) item;
								try {
									// used by the list adapter
									jsonItem.put(
											"ordered_display_name",
											getOrderedDisplayNameAndSuffix(attendee));
									jsonItem.put(
											"job_title",
											attendee.getJobTitle());
									jsonItem.put(
											"organization_name",
											attendee.getOrganizationName());
									jsonItem.put(
											"is_linkedin_connection",
											attendee.isLinkedInConnection());
									// Caching happens only after all four keys are added; when a
									// put throws, the partly filled object is returned uncached
									// and rebuilt on the next call.
									activeCache.add(pos, jsonItem);
								}
								catch (JSONException e) {
									CCLogger.error(TAG, "getItem", "failed to insert display name key", e);
								}
							}
							else {
					         	CCLogger.error(TAG, "getItem", "failed to move to position " + pos + " count="
					         			+ getCount());
							}
						}
					}
				}
				else if (tracker.isObject(pos)) {
			        item = tracker.getObjectAt(pos);
			    }
				else if (tracker.isPlaceHolder(pos)) {
					item = tracker.getPlaceHolderEnumAt(pos);
				}
				else if (tracker.isHeader(pos)) {
					// A header index outside the header list yields null.
					if (getSectionHeaderCount() > val) {
						item = getSectionHeaders().get(val);
					}
				}
			}
		}

		return item;
	}

	@Override
	public Cursor getMergeCursor() {
		return mergeCursor;
	}

	@Override
	public boolean hasCursor() {
		// Counts rows across all added pages; an empty merge cursor also counts as closed in
		// isClosed.
		return (mergeCursor.getCount() > 0);
	}
	
	@Override
	public boolean isClosed() {
		return (!hasCursor() || mergeCursor.isClosed());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void closeCursor() {
		// Clears everything derived from loaded rows together (cursor, offset, headers, tracker
		// and cache), since each indexes into the others; the next loadWithMore then starts again
		// from offset 0.
		if (mergeCursor != null) {
			mergeCursor.close();
		}
		
		if (offset != null) {
		    offset.value = 0;
		}

		if (sectionHeaders != null) {
		    sectionHeaders.clear();
		}

		if (tracker != null) {
		    tracker.clear();
		}

		activeCache = new IndexedQueue(10);

		setState(Model.ModelState.needsReload);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Object cleanDuplicate() throws CloneNotSupportedException {
		// A list with 1000 or more loaded rows is refetched in one query; for example 2350 loaded
		// rows give the duplicate one query with limit 2350 from offset 0, while 600 rows fall
		// back to the normal page size.
		refetchNumbersOfRecord = getRecordCount();
		if (refetchNumbersOfRecord < 1000) {
			refetchNumbersOfRecord = -1;
		}
		
		AttendeeListModel duplicate = (AttendeeListModel) super.clone();
		// The duplicate gets its own cursor, criteria copy, offset holder, header list and cache,
		// so loading it does not change the model it was copied from.
		duplicate.mergeCursor = new MutableMergeCursor(null);
		duplicate.searchByCriteria = new SearchByCriteria(searchByCriteria);
		duplicate.setState(Model.ModelState.needsReload);
		duplicate.tracker = null;
		duplicate.offset = new Offset();
	    duplicate.sectionHeaders = new ArrayList<String>();
		duplicate.activeCache = new IndexedQueue(10);
		duplicate.updateTotalRecords = true;
		return duplicate;
	}

	@Override
	public Uri getContentUri() {
		return getDetailListUri();
	}

	@Override
	public Uri getDetailListUri() {
		return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();
	}

	/**
	 * Queries the next page of local data unless all records are loaded.
	 *
	 * @return new cursor with the query results, or null if the record limit
	 * was reached.
	 */
	protected Cursor loadLocalData() {
		Cursor cursor = null;
		// Returns null once the loaded rows reach the visible total, which loadWithMore treats as
		// a page with no rows.
		if (getRecordCount() >= getTotalRecords()) {
			CCLogger.warn(TAG, "loadLocalData", "record limit reached");
		}
		else {
			cursor = loadDataForQuery();
		}
		return cursor;
	}

	/**
	 * Queries for data based on the current search criteria and offset.
	 *
	 * @return new cursor with the query results.
	 */
	protected Cursor loadDataForQuery() {
		// Searches ask for 501 rows so that getting more than 500 reveals an oversized result;
		// browsing fetches pages of 1000, the same step used by clone and hasMore.
		long limit = (isSearching() ? 501 : 1000);
		
		// refetch more records if the user just changed the sort order and had
		// scrolled through many pages
		if (refetchNumbersOfRecord != -1) {
			// Used once and then cleared, so later pages go back to the default limit.
			limit = refetchNumbersOfRecord;
			refetchNumbersOfRecord = -1;
		}

		return findByOrder(searchByCriteria, getOffset(), limit);
	}

    /**
     * {@inheritDoc}
     *
     * Advances the offset by one page.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
    	// Holds the tracker mutex so the copy is not taken in the middle of a tracker update.
    	synchronized (getPositionTracker().getMutex()) {
    		AttendeeListModel model = (AttendeeListModel) super.clone();
    		// Adds one page; if that passes the visible total it is reverted, e.g. offset 2000
    		// with total 2500 would become 3000 and is set back to 2000. With a shallow clone the
    		// Offset holder is shared, so this also moves this model's offset.
    		model.offset.value += 1000;
    		if (model.getOffset() > getTotalRecords()) {
    			CCLogger.warn(TAG, "clone", "offset larger than permitted value");
    			model.offset.value -= 1000;
    		}
        	return model;
		}
    }

    /**
	 * Initializes the position tracker with position information. Only need to
	 * initialize with the information for the most recently loaded section of
	 * the datasource
	 */
	protected void initPositionTracker(Cursor cursor) {
		// A null cursor, from a reached limit or a failed query, adds nothing.
		if (cursor == null) {
			return;
		}

		synchronized (getPositionTracker().getMutex()) {
			List<String> sectionHeaders = getSectionHeaders();

			// New rows are numbered after those already tracked, so a second page of 1000 rows
			// gets data indexes 1000 to 1999 in the merge cursor.
			int dataCount = getPositionTracker().getDataCount();
			int dataIndex = 0;

			// the search state placeholder goes in front of the first section only
			int count = cursor.getCount();
			// The search-state placeholder is added only for the first page of a search with rows,
			// and only when searchMode is not 3.
			if (dataCount == 0 && isSearching() && count > 0) {
				if (getSearchMode() != 3) {
					getPositionTracker().addPlaceHolder(getSearchMode());
				}
			}

			if (cursor.moveToFirst()) {
				dataIndex = 0;
				do {
					// Rows past the first 500 of a search are not tracked; the 501st stays in the
					// cursor only to flag the too-many-matches state.
					if (isSearching() &&
						cursor.getPosition() >= 500) {
						break;
					}
					
					Attendee attendee = SyncObject.newItem(Attendee.class, cursor);
					final String sectionHeaderForAttendee =
						getSectionHeaderForAttendee(attendee);

					// Headers are checked against all headers seen so far, so each header text
					// gets one entry even if matching rows come back later, and its tracker entry
					// holds its index in the list.
					if (!sectionHeaders.contains(sectionHeaderForAttendee)) {
						getPositionTracker().addHeader(sectionHeaders.size());
						sectionHeaders.add(sectionHeaderForAttendee);
					}
					// dataIndex counts only the tracked rows of this cursor.
					getPositionTracker().addData(dataCount + dataIndex++);
				}
				while (cursor.moveToNext());
			}
		}
	}
	
	@Override
	public String getHeaderStringForPosition(int position) {
		String renderHeader = null;

		if (tracker != null) {
			// -1 means no header covers this position; an index beyond the header list also yields
			// null.
			int sectionPos = tracker.getHeaderPositionAt(position);
			if (sectionPos != -1) {
				List<String> order = getSectionHeaders();
				if (order.size() > sectionPos) {
					renderHeader = order.get(sectionPos);
				}
			}
		}

		return renderHeader;
	}
	
    @Override
    public boolean hasMore() {
    	boolean hasMore = false;
    	
		// The offset test runs only while the model is loading or awaiting reload without error,
		// or when browsing (no query, not search-only) with fewer rows loaded than the total; e.g.
		// offset 1000 and total 2500 give 2000 < 2500, true, while offset 2000 gives false.
		if ((
			getState() != Model.ModelState.error 
		    	&& ((getState() == Model.ModelState.loading) || (getState() == Model.ModelState.needsReload))
		) 
		|| (!isSearching() && !isSearchViewOnly() && (getRecordCount() < getTotalRecords()))) {
			// another page exists only if the next offset is still below the total
		    hasMore = ((getOffset() +
		        1000) < getTotalRecords());
		}
		
        return hasMore;
    }
    
	public void replaceHeader(String regex, String replacement) {
		replacementHeaderMap.put(regex, replacement);
	}
	
	protected String getSectionHeaderForAttendee(Attendee attendee) {
		String header = "";
		// Name sorts use the first character of the displayed name and suffix, uppercased in
		// Locale.US; state and company sorts use the whole value; other orders and empty values
		// give an empty header before replacement.
		switch (Attendee.AttendeeSortOrder.get()) {
		case LNAME:
		case FNAME:
			String name =
				getOrderedDisplayNameAndSuffix(attendee);
			if (TextUtils.isEmpty(name)) {
				header = "";
			}
			else {
				header = name.substring(0, 1).toUpperCase(Locale.US);
			}
			break;
			
		case STATE:
			if (TextUtils.isEmpty(attendee.getState())) {
				header = "";
			}
			else {
				header = attendee.getState();
			}
			break;

		case COMPANY:
			if (TextUtils.isEmpty(attendee.getOrganizationName())) {
				header = "";
			}
			else {
				header = attendee.getOrganizationName();
			}
			break;
			
		default:
			break;
		}

		return getReplacementHeader(header);
	}

	protected String getReplacementHeader(String oldHeader) {
		// Trims before matching; String.matches requires the whole header to match, and the first
		// matching key in HashMap iteration order wins, an order that is not defined when several
		// patterns match.
		oldHeader = oldHeader.trim();
		for (String rgex : replacementHeaderMap.keySet()) {
			if (oldHeader.matches(rgex)) {
				return replacementHeaderMap.get(rgex);
			}
		}

		return oldHeader;
	}
	
	/**
	 * @param pos the position of the required item 
	 * @return an Attendee from the merge cursor, or null if position invalid 
	 */
	public Attendee getAttendee(int pos) {
		Attendee attendee = null;
		// Builds a fresh Attendee on each call without the JSON cache; placeholder, header and
		// object positions give null.
		if (tracker != null && tracker.size() > pos) {
			int val = tracker.get(pos);
			if (tracker.isData(pos) && mergeCursor != null
					&& getRecordCount() > val) {
				if (mergeCursor.moveToPosition(val)) {
					attendee = SyncObject.newItem(Attendee.class, mergeCursor);
				}
			}
		}
		return attendee;
	}

	/**
	 * Get the visible attendee records matching the search criteria, sorted by
	 * the current sort order.
	 *
	 * @param searchBy the search criteria
	 * @param offset first record to return
	 * @param limit maximum number of records, or no limit if not positive
	 * @return Cursor for the matched attendees
	 */
	public static Cursor findByOrder(
		SearchByCriteria searchBy, long offset, long limit) {
		StringBuilder statement = new StringBuilder();;
		String[] projection = null;
		String orderBy = null;
		Uri uri;
		try {
			projection = Attendee.COLUMNS;
			Attendee.AttendeeSortOrder sortOrder = Attendee.AttendeeSortOrder.get();
			orderBy = orderBy(sortOrder);
			// A positive limit adds limit and offset parameters to the provider URI; with zero or
			// a negative limit the whole matching set is queried and offset is ignored.
			if (limit > 0) {
				uri = AttendeeContentProvider.getUri("attendees").buildUpon()
						.appendQueryParameter("limit", String.valueOf(limit))
						.appendQueryParameter("offset", String.valueOf(offset)).build();
			}
			else {
				uri = AttendeeContentProvider.getUri("attendees");
			}
			// getLikeWhereClause is evaluated before getLikeWhereValues in this argument list,
			// which matters because the clause call is what fills the values array.
			Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(uri,
					AttendeeContentProvider.getProjection(projection),
					searchBy.getLikeWhereClause(),
					searchBy.getLikeWhereValues(),
					orderBy);

			return cursor;
		}
		catch (DatabaseException e) {
			// A DatabaseException is logged and null is returned, which loadWithMore treats as a
			// page with no rows.
			CCLogger.error(TAG, "findByOrder",
					String.format("Statement = %s - SyncObject encountered error : %s", statement,
							e.getLocalizedMessage()), e);
		}

		return null;
	}

	protected static String orderBy(Attendee.AttendeeSortOrder sortOrder) {
		StringBuilder sort = new StringBuilder();
		// Rows are first grouped by the leading character of sort_index through getCustomOrder,
		// then sorted within each group.
		sort.append(getCustomOrder());
		String primarySort = sortOrder.getPrimarySort();
		if (TextUtils.isEmpty(primarySort)) {
			sort.append(String.format(", %s COLLATE NOCASE ASC", 
					"sort_index"));
		}
		else {
			String secondarySort = sortOrder.getSecondarySort();
			String tertiarySort = sortOrder.getTertiarySort();
			
			// Null or empty primary values are mapped to 'zzzzz', so those rows sort after most
			// filled values instead of first.
			sort.append(String.format(", IFNULL(NULLIF(a.%s, ''), 'zzzzz') COLLATE NOCASE ASC", primarySort));
			if (!TextUtils.isEmpty(secondarySort)) {
				sort.append(String.format(", a.%s COLLATE NOCASE ASC", secondarySort));
			}
			if (!TextUtils.isEmpty(tertiarySort)) {
				sort.append(String.format(", a.%s COLLATE NOCASE ASC", tertiarySort));
			}
		}
		
		return sort.toString();
	}

	private static String getCustomOrder() {
		// Group 1 is a sort_index whose lowercased first character is not a letter a to z, not
		// empty and not the escaped character listed; group 2 is any other non-empty value; group
		// 3 covers empty and null, since a null makes both tests unknown. E.g. "9lives" gives 1,
		// "Baker" 2, "" 3.
		return (String.format("CASE   WHEN lower(substr(%1$s,1,1)) NOT IN      " +
				"('','a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z','\u200e') THEN 1   WHEN %1$s<>'' THEN 2   ELSE 3 END",
			"sort_index"));
	}
	
	/**
	 * @param pos the position of the required item 
	 * @return is the requested table item to be displayed named only without
	 * 		   the accompanying organization name and job title?
	 */
	public boolean hasNameOnly(int pos) {
		boolean result = false;
		// Placeholders, headers and positions without an item are not JSON objects and give false.
		final Object object = getItem(pos);
		if (object instanceof JSONObject) {
			final JSONObject item = (JSONObject) object;
			final String organization =
				item.optString("organization_name");
			final String jobTitle =
				item.optString("job_title");
			// A null job title or organization removes that key when put into the JSON, and
			// optString reads a missing key as empty, so such rows count as name only.
			result = (TextUtils.isEmpty(organization) &&
					TextUtils.isEmpty(jobTitle));
		}
		return result;
	}
	
	/**
	 * Builds a WHERE clause of OR-joined conditions, each tested against the same search text,
	 * with the visibility test always appended.
	 */
	public static class SearchByCriteria {
		
		/** fields that are searched both in the custom table (c) and the attendee table (a) */
		private final static String[] PRIVATE_FIELDS =
			{"custom_fields_search_data", "city", "state"};
		private String search;
		/**
		 * Each entry is one condition, already prefixed with " OR " unless it was the first one
		 * added.
		 */
		List<String> whereConditions;
		/**
		 * Filled by getLikeWhereClause with one bound value per condition; null until that runs,
		 * including on copies.
		 */
		String[] whereValues;
		
		public SearchByCriteria() {
			init(null);
		}
		
		public SearchByCriteria(String search) {
			init(search);
		}

		public SearchByCriteria(SearchByCriteria searchByCriteria) {
			if (searchByCriteria == null) {
				init(null);
			}
			else {
				search = searchByCriteria.search;
				// Conditions go into a new list so adding fields to the copy leaves the source
				// unchanged; whereValues is rebuilt later by getLikeWhereClause.
				whereConditions = new ArrayList<String>(
					searchByCriteria.whereConditions);
			}
		}
		
		private void init(String search) {
			this.search = search;
			whereConditions = new ArrayList<String>();
		}
		
		public boolean isSearching() {
			return !TextUtils.isEmpty(this.search);
		}
		
		public void addOrCoalescedFields(String[] concatFields) {
			// An empty array adds nothing, a single field becomes a plain condition, and two or
			// more are joined with single spaces.
			if (concatFields.length >= 1) {
				if (concatFields.length == 1) {
					addOrField(concatFields[0]);
				}
				else {
					StringBuilder orCoalescedField = new StringBuilder();
					if (whereConditions.size() > 0) {
						orCoalescedField.append(" OR ");
					}
					
					// each field is coalesced to '' so a null or empty value
					// doesn't turn the whole concatenation into null
					orCoalescedField.append("coalesce(");
					// For first_name and last_name this gives
					// coalesce(coalesce(nullif(a.first_name,''),'') || ' ' ||
					// coalesce(nullif(a.last_name,''),''),'').
					for (int i = 0; i < concatFields.length; ++i) {
						orCoalescedField.append("coalesce(");
						orCoalescedField.append("nullif(a." +
							concatFields[i] + ",'')");
						orCoalescedField.append(",'')");
						if (i < concatFields.length - 1) {
							orCoalescedField.append(" || ' ' || ");
						}
					}
					orCoalescedField.append(",'')");
					whereConditions.add(orCoalescedField.toString());
				}
			}
		}
		
		public void addOrField(String field) {
			addOrField(field, true);
		}
		
		public void addOrField(String field, boolean handlePrivateFields) {
			StringBuilder orField = new StringBuilder();
			if (whereConditions.size() > 0) {
				orField.append(" OR ");
			}
			// A field in PRIVATE_FIELDS becomes two conditions, one on alias c and, through the
			// recursive call with handling turned off, one on alias a; e.g. city added after other
			// fields gives " OR c.city" and " OR a.city".
			if (handlePrivateFields &&
				ArrayUtils.contains(PRIVATE_FIELDS, field)) {
				orField.append("c." + field);
				whereConditions.add(orField.toString());
				addOrField(field, false);
			}
			else {
				orField.append("a." + field);
				whereConditions.add(orField.toString());
			}
		}
		
		public String getLikeWhereClause() {
			StringBuilder whereClause = new StringBuilder();
			// Recreated on each call, so the values line up with the conditions by index.
			this.whereValues = new String[this.whereConditions.size()];
			
			if (!this.whereConditions.isEmpty()) {
				whereClause.append("(");
				for (int i = 0; i < this.whereConditions.size(); ++i) {
					String whereCondition = this.whereConditions.get(i);
					whereClause.append(whereCondition);
					// Each condition gets the helper's bounded LIKE fragment and the same bounded
					// value built from the search text.
					whereClause.append(DatabaseQueryHelper.getBoundedLikeStatement());
					this.whereValues[i] =
						DatabaseQueryHelper.getBoundedLikeValue(this.search);
				}
				// With no conditions only the visibility test remains, so an empty search lists
				// every visible attendee and the values array is empty.
				whereClause.append(") AND ");
			}
			whereClause.append(String.format(
				"(%1$s = '1' or %1$s = 't' or %1$s = 'true')",
				"visible_on_attendee_list"));

			return whereClause.toString();
		}
		
		public String[] getLikeWhereValues() {
			return whereValues;
		}
		
	}

	/**
	 * Mutable offset holder, shared by shallow clones of the model
	 */
	class Offset {
		public long value;
	}

}
