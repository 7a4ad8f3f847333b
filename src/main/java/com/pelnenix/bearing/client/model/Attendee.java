/*
 * Represents an event attendee stored in the attendees table. It parses attendees from server
 * JSON, builds display names and a sort index, and opens the attendee's detail screen. Both parse
 * paths fill content values and then call generateSortIndex with a sort order read from
 * EventSetting, so sort_index follows the current setting. The nested enums read the name-display
 * and sort settings. AttendeeSortOrder also keeps a static changed flag: hasChanged sets it, and
 * hasChangedSinceLastRequest consumes it, but only after allowHasChanged(true) has been called.
 */
package com.pelnenix.bearing.client.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName="attendees")
public class Attendee extends ContactablePerson implements Parcelable {

	private static final String TAG = Attendee.class.getSimpleName();

	public static final String[] COLUMNS = {
		"oid",
		"ident",
		"first_name",
		"last_name",
		"suffix",
		"job_title",
		"organization_oid",
		"organization_name",
		"state",
		"avatar_url",
		"updated_at",
		"is_public"
	};
	
	public Attendee() {
		super();
	}

	/**
	 * Delegates to the parent's parcel constructor; CREATOR calls it.
	 */
	public Attendee(Parcel source) {
		super(source);
	}

	/**
	 * Builds an attendee directly from prepared values through the inherited initialize. fromJSON
	 * uses it once an ident has been found.
	 */
	public Attendee(ContentValues contentValues) {
		initialize(contentValues);
	}

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// Adds the attendee-specific columns after those of the parent class, and propertyNames
		// and propertyType rebuild this map on every call.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("visible_on_attendee_list", Boolean.class);
		toReturn.put("sort_index", String.class);
		toReturn.put("ident", String.class);
		toReturn.put("contact_id", String.class);
		toReturn.put("messaging_id", String.class);
		toReturn.put("generation", String.class);
		toReturn.put("is_confirmed", String.class);
		toReturn.put("messaging_activated", String.class);
		
		return toReturn;
	}
	
	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}
	
	@Override
	public Class<?> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}
	
	public boolean isVisibleOnAttendeeList () {
		return getAsBoolean("visible_on_attendee_list");
	}
	
	public void setVisibleOnAttendeeList (boolean visible) {
		put("visible_on_attendee_list", visible);
	}
	
	public String getSortIndex() {
		return getAsString("sort_index");
	}
	
	public void setSortIndex (String sortIndex) {
		put("sort_index", sortIndex);
	}
	
	public String getIdent () {
		return getAsString("ident");
	}
	
	public void setIdent (String ident) {
		put("ident",ident);
	}
	
	public String getContactId () {
		return getAsString("contact_id");
	}
	
	public void setContactId (String contactId) {
		put("contact_id", contactId);
	}
	
	/**
	 * The attendee with the given messaging id in the database of the selected event, which
	 * eventOid names; null when there is none.
	 */
	public static Attendee getAttendee(String messagingId, String eventOid) {
		// A null messaging id returns null without a query.
		return messagingId == null ? null : SyncObject.findFirstByField(Attendee.class, "messaging_id", messagingId);
	}

	public String getMessagingId () {
		return getAsString("messaging_id");
	}
	
	public void setMessagingId (String messagingId) {
		put("messaging_id",messagingId);
	}
	
	public int getGeneration () {
		return getAsInteger("generation");
	}
	
	public void setGeneration (int generation) {
		put("generation", generation);
	}
	
	public boolean isConfirmed () {
		return getAsBoolean("is_confirmed");
	}
	public void setIsConfirmed (boolean isConfirmed) {
		put("is_confirmed",isConfirmed);
	}
	
	public boolean getMessagingActivated () {
		return getAsBoolean("messaging_activated");
	}
	
	public void setMessagingActivated (boolean messagingActivated) {
		put("messaging_activated",messagingActivated);
	}
	
	public String getSortKey() {
		return getAsString("sort_key");
	}
	
	public void setSortKey(String sortKey) {
		put("sort_key", sortKey);
	}
	
	/**
	 * attendeeOrder must be non-null, because a switch on a null enum throws NullPointerException.
	 * fnln builds FullName from the first and last name, and so does the default branch; lnfn
	 * passes the extra argument 201.
	 */
	public String getOrderedDisplayName(AttendeeDisplayOrder attendeeOrder) {
		String firstName = getFirstName();
		String lastName  = getLastName();
		String name = "";
		FullName fullName;
		
		switch (attendeeOrder) {
		
		//first name, last name
		case fnln:
			fullName = new FullName(firstName, lastName);
			name = fullName.toString();
			break;			
		
		//last name, first name
		case lnfn:
			fullName = new FullName(firstName, lastName, 201);
			name = fullName.toString();
			break;
			
		default:
			fullName = new FullName(firstName, lastName);
			name = fullName.toString();
			break;
		}
		
		return name;
	}

	@Override
	public String toString()
	{
		return " oid=" + this.getOid()
		+ " firstName=" + this.getFirstName()
		+ " lastName=" + this.getLastName(); 		
	}
	
	/**
	 * True when no stored attendee has this oid, or when the stored one has a lower generation.
	 * For example, stored 3 against this 4 gives true, while stored 4 against this 4 gives false.
	 * A NullPointerException during the comparison leaves the result true.
	 */
	public boolean isMostRecent() {
		boolean result = true;
		Attendee otherAttendee = findFirstByOid(Attendee.class, this.getOid());
		if (otherAttendee != null) {
			try {
				if (otherAttendee.getGeneration() >= this.getGeneration()) {
					result = false;
				}
			} catch (NullPointerException npe) {
				//ignore.
			}
		}
		return result;
	}
	
	/**
	 * A Java null or JSONObject.NULL returns null, since JSONObject.NULL.equals(null) is true.
	 * Otherwise attendee and contentValues must be non-null. The values are filled with opt
	 * defaults: an empty string, 0 or false for absent keys. The server's "visible" key feeds
	 * visible_on_attendee_list. The profile object is passed to savePublicAttributesContentValues.
	 * Finally the attendee takes these values and a fresh sort index based on the stored sort
	 * order.
	 */
	public static Attendee parseAttendee(JSONObject attendeeJSONObject, Attendee attendee, ContentValues contentValues) {
		if(JSONObject.NULL.equals(attendeeJSONObject)) {
			attendee = null;
		} else {
			contentValues.put("contact_id",attendeeJSONObject.optString("contact_id"));
			contentValues.put("generation", attendeeJSONObject.optInt("generation"));
			contentValues.put("ident", attendeeJSONObject.optString("ident"));
			contentValues.put("is_confirmed", attendeeJSONObject.optBoolean("is_confirmed"));
			contentValues.put("is_public", attendeeJSONObject.optBoolean("is_public"));
			contentValues.put("messaging_activated", attendeeJSONObject.optBoolean("messaging_activated"));
			contentValues.put("messaging_id", attendeeJSONObject.optString("messaging_id"));
			contentValues.put("oid", attendeeJSONObject.optString("oid"));
			contentValues.put("visible_on_attendee_list", attendeeJSONObject.optBoolean("visible"));
			contentValues.put("sort_key", attendeeJSONObject.optString("sort_key"));
		
			JSONObject profile = attendeeJSONObject.optJSONObject("profile");
			savePublicAttributesContentValues(contentValues, profile);
			
			attendee.setContentValues(contentValues);
			AttendeeSortOrder attendeeSortOrder = AttendeeSortOrder.get();
			attendee.generateSortIndex(attendeeSortOrder);
		}
		
		return attendee;
	}
	
	/**
	 * Accepts either a bare attendee object or one wrapped under "attendee"; a wrapped value that
	 * is not an object throws JSONException. When fromJSON rejects the object, it returns null
	 * without building a sort index.
	 */
	public static Attendee parseAttendee(JSONObject rawAttendee, AttendeeSortOrder attendeeSortOrder) throws JSONException {
		//if its a full fledged attendee json, get the attendee part of it.
		if (rawAttendee.has("attendee")) {
			rawAttendee = rawAttendee.getJSONObject("attendee");
		}
		
		Attendee attendee = Attendee.fromJSON(rawAttendee);
		if(attendee != null) {
			attendee.generateSortIndex(attendeeSortOrder);
		}
		return attendee;
	}
	
	public static Attendee fromJSON(JSONObject attJSON) {
		Attendee att = null;
		
		// Protect against invalid JSON object
		if( attJSON != null && !JSONObject.NULL.equals(attJSON) ){
			// A missing or non-boolean visible_on_attendee_list becomes true, and a missing or
			// non-boolean is_confirmed becomes false. Both overwrite whatever jsonToContentValues
			// put under those keys. A missing ident logs an error and returns null before any
			// attendee is built.
			ContentValues cv = jsonToContentValues(attJSON);
			
			try { 
				boolean isVisible = attJSON.getBoolean("visible_on_attendee_list");
				cv.put("visible_on_attendee_list", isVisible);
			} 
			catch (JSONException e) {
				cv.put("visible_on_attendee_list", true);
			}

			try { 
				boolean isConfirmed = attJSON.getBoolean("is_confirmed");
				cv.put("is_confirmed", isConfirmed);
			} 
			catch (JSONException e) {
				cv.put("is_confirmed", false);
			}

			try {
				cv.put("ident", attJSON.getString("ident"));
			}
			catch (JSONException e) {
				// attendee without ident is pretty useless
				CCLogger.error(TAG, "fromJSON: ", "an attendee without an ident is invalid.");
				return att;
			}

			att = new Attendee(cv);
		}
		
		return att;
		
	}
	
	/**
	 * The sortIndex is a concatenation of the primary, secondary and tertiary sort values,
	 * separated by spaces. If the primary sort value is empty it is replaced by a
	 * left-to-right mark.
	 * @param attendeeSortOrder
	 * @return sortIndex
	 */
	public String generateSortIndex(AttendeeSortOrder attendeeSortOrder){
		// Reads the three columns named by the sort order from this attendee's own values. With
		// FNAME, first name "Ana" and last name "Li" give "Ana Li". An empty first name gives the
		// left-to-right mark followed by " Li"; without the mark the index would begin with a
		// space.
		StringBuilder sortIndex = new StringBuilder();
		String primary = getAsString(attendeeSortOrder.getPrimarySort());
		String secondary =  getAsString(attendeeSortOrder.getSecondarySort());
		String tertiary = getAsString(attendeeSortOrder.getTertiarySort());
		
		if(TextUtils.isEmpty(primary)) {
			primary = "\u200E";
		}
		
		sortIndex.append(primary);
	
		if(!TextUtils.isEmpty(secondary)) {
			sortIndex.append(" ").append(secondary);
		}
		
		if(!TextUtils.isEmpty(tertiary)) {
			sortIndex.append(" ").append(tertiary);
		}
		// Stores the index as sort_index and also returns it.
		setSortIndex(sortIndex.toString());
		return sortIndex.toString();
		
	}
	

	/**
	 * Looks an attendee of the selected event up by ident, else by oid: feed posts and comments
	 * name their author by ident. Null for an empty key or an attendee not on the device.
	 */
	public static Attendee fetchAttendee(String identOrOid) {
		if (TextUtils.isEmpty(identOrOid)) {
			return null;
		}
		Attendee attendee = findFirstByCriteria(Attendee.class, "ident = ?", identOrOid);
		if (attendee == null) {
			attendee = findFirstByOid(Attendee.class, identOrOid);
		}
		return attendee;
	}

	/**
	 * Opens this attendee's profile, the detail screen of the attendees table. Nothing happens
	 * for an attendee without an oid.
	 */
	public void navigate(Context context) {
		if (context == null || TextUtils.isEmpty(getOid())) {
			return;
		}
		CompassUriBuilder builder = new CompassUriBuilder();
		builder.encodedPath("nx://detail");
		builder.appendQueryParameter("tableName", "attendees");
		builder.appendQueryParameter("oid", getOid());
		Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, builder.toString());
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
		// Activity, such as the application context; otherwise startActivity fails.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The name to show for this attendee, first name first with any suffix; an attendee hidden
	 * from the attendee list shows as hidden (see getUserFriendlyReadableName).
	 */
	public String getName() {
		return getUserFriendlyReadableName(200);
	}

	/**
	 * If the attendee is not visible on the attendee list, we must set the name to reflect this.
	 * @param displayOrder
	 * @return 
	 */
	public String getUserFriendlyReadableName(int displayOrder) {
		
		// respect the visible on attendee list display setting and don't return a name if restricted
		if (this.isVisibleOnAttendeeList()) {
			// Passes null for the third name part and the caller's display order, which is 200
			// when called from getName.
			FullName name = new FullName(this.getFirstName(), this.getLastName(), null, this.getSuffix(), displayOrder);
			return name.toString();
		} 
		// if the oid is empty, the attendee is unavailable 
		else if (!TextUtils.isEmpty(this.getOid())) {
				return ApplicationDelegate.getContext().getString(R.string.attendee_name_hidden);
		} else {
				return ApplicationDelegate.getContext().getString(R.string.attendee_name_unavailable);
		}
	}
	
	/**
	 * Name order chosen by the attendeeDisplay event setting. get falls back to fnln when that
	 * setting is null or empty.
	 */
	public enum AttendeeDisplayOrder {
		fnln ("fnln"),
		lnfn ("lnfn");
		
		private String value;

		private static final String TAG = AttendeeDisplayOrder.class.getSimpleName();

		private AttendeeDisplayOrder(String value) {
			this.value = value;
		}
		
		public static AttendeeDisplayOrder get() {
			String attendeeOrder = EventSetting.settingValueForName("attendeeDisplay");
			// valueOf needs an exact constant name such as "lnfn"; any other stored value throws
			// IllegalArgumentException.
			return (TextUtils.isEmpty(attendeeOrder)) ? AttendeeDisplayOrder.fnln : valueOf(attendeeOrder);
		}
		
	}

	/**
	 * Each constant holds its setting value and the column names compared first, second and third.
	 * LNAME and FNAME use the three-argument constructor, so their tertiarySort is null.
	 */
	public enum AttendeeSortOrder {
		LNAME	("lname","last_name", "first_name"),
		FNAME	("fname","first_name", "last_name"),
		STATE	("state","state","last_name", "first_name"),
		COMPANY	("company","organization_name", "last_name", "first_name");
		
		private String value;
		private String primarySort;
		private String secondarySort;
		private String tertiarySort;
		/**
		 * Result of the last hasChanged comparison. It is cleared when hasChangedSinceLastRequest
		 * reads it while reporting is allowed.
		 */
		private static AtomicBoolean hasChanged = new AtomicBoolean(false);
		/**
		 * Static variable that determines whether 
		 * we test for sort changes since the last 
		 * attendee request.
		 */
		private static boolean allowHasChanged = false; 
		
		private AttendeeSortOrder(String value, String primarySort, String secondarySort) {
			this.value=value;
			this.primarySort = primarySort;
			this.secondarySort = secondarySort;
		}
		
		private AttendeeSortOrder(String value, String primarySort, String secondarySort, String tertiarySort) {
			this.value=value;
			this.primarySort = primarySort;
			this.secondarySort = secondarySort;
			this.tertiarySort = tertiarySort;
		}
		
		public String getPrimarySort() {
			return primarySort;
		}
		
		public String getSecondarySort() {
			return secondarySort;
		}
		
		public String getTertiarySort() {
			return tertiarySort;
		}
		
		public static AttendeeSortOrder get () {
			String attendeeSortOrder = EventSetting.settingValueForName("attendeeOrder");
			// Upper-cases the stored setting, so "company" maps to COMPANY. A null or empty
			// setting gives FNAME, and an unknown name throws IllegalArgumentException.
			return (TextUtils.isEmpty(attendeeSortOrder)) ? AttendeeSortOrder.FNAME : valueOf(attendeeSortOrder.toUpperCase());
		}

		/**
		 * Gets the saved sort option and compares it to the last one that was saved.
		 * If there are no settings stored this will return false.
		 * @return boolean
		 */
		public static boolean hasChanged() {
			// Turns reporting off first, so a caller must call allowHasChanged(true) after this
			// before hasChangedSinceLastRequest can return the new flag.
			allowHasChanged(false);
			String settingSortOrder = EventSetting.settingValueForName("last_attendee_sort_method");
			String newSortOrder = EventSetting.settingValueForName("attendeeOrder");
			
			if(settingSortOrder == null && newSortOrder == null) {
				hasChanged.set(false);
			} else {
				// Counts as changed when no last method is stored but a new one is, or when the
				// two differ; for example, "lname" against "fname" gives true.
				boolean resultFromCompare = (settingSortOrder == null || !settingSortOrder.equals(newSortOrder)); 
				hasChanged.set(resultFromCompare);
			}
			return hasChanged.get();
		}
		
		public static void allowHasChanged (boolean allow) {
			allowHasChanged = allow;
		}
		
		public static boolean hasChangedSinceLastRequest() {
			// Returns and clears the flag only while reporting is allowed. Otherwise it returns
			// false and leaves the flag as it was.
			return (allowHasChanged) ? hasChanged.getAndSet(false) : false;
		}
	
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
		public Attendee createFromParcel(Parcel source) {
			return new Attendee(source);
		}
		
		public Attendee[] newArray(int size) {
			return new Attendee[size];
		}
	};
	
	@Override
	public String getSocialDataEntityTableName() {
		// Same name as the table in this class's DatabaseTable annotation.
		return "attendees";
	}
	
	@Override
	public String getSocialDataEntityOid() {
		return this.getOid();
	}
}
