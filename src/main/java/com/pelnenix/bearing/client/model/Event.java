/*
 * Event is a model for rows of the "events" table. propertyNamesAndTypes declares its columns and
 * their types, and the getters and setters read and write those columns through inherited put and
 * getAs methods. A static JSON snapshot holds the selected event, and each getSelectedEvent call
 * rebuilds an Event from it. The setSelectedEvent variants replace the snapshot and then call
 * selectedEventDidChange, which broadcasts the change and resets event-dependent state. toJSON and
 * fromJSON convert between columns and that snapshot using the declared types. Date helpers read
 * date columns in the event's own time zone, and static queries list stored events.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
public class Event extends SyncObject implements Parcelable
{
    public static final String TAG = Event.class.getSimpleName();

    /**
     * Shared by every Event. getDateFormatter overwrites its time zone on each call, so the zone
     * it carries is the one set by the most recent caller.
     */
    private static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * JSON snapshot of the selected event, or null when none is selected. setSelectedEvent and
     * updateSelectedEvent write it, and getSelectedEvent builds a fresh Event from it on each
     * call.
     */
    protected static JSONObject _selectedEvent = null;

    /**
     * Gates the verbose logging in the selection methods.
     */
    private static final Boolean DEBUG = false ;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("short_name", String.class);
        toReturn.put("event_description", String.class);
        toReturn.put("time_zone", String.class);
        toReturn.put("start_date", String.class);
        toReturn.put("end_date", String.class);
        toReturn.put("sync_url", String.class);
        toReturn.put("database_url", String.class);
        toReturn.put("database_size", String.class);
        toReturn.put("asset_packages", String.class);
        toReturn.put("event_directory_icon_url", String.class);
        toReturn.put("event_url", String.class);
        toReturn.put("api_url", String.class);
        toReturn.put("event_thumb_url", String.class);
        toReturn.put("features", String.class);
        toReturn.put("invite_only", Boolean.class);
        toReturn.put("locality", String.class);
        toReturn.put("venue", String.class);
        toReturn.put("published", Boolean.class);
        toReturn.put("is_private", Boolean.class);
        toReturn.put("is_hidden", Boolean.class);
        toReturn.put("cc_branding", Boolean.class);
        toReturn.put("checkin_disabled", Boolean.class);
        toReturn.put("rating_disabled", Boolean.class);
        toReturn.put("activity_scheduling_disabled", Boolean.class);
        toReturn.put("is_downloaded", Boolean.class);
        toReturn.put("event_secret", String.class);
        toReturn.put("feeds", String.class);
        toReturn.put("last_update", Date.class);
        toReturn.put("game_settings_url", String.class);
        toReturn.put("inactive_limit_seconds", Long.class);
        toReturn.put("default_home", String.class);
        toReturn.put("content_mode", String.class);
        toReturn.put("compliance", String.class);
        toReturn.put("attendee_attachments_api", String.class);
        toReturn.put("appointment_mode", String.class);
        toReturn.put("session_capacity_integration_enabled", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Comes from propertyNamesAndTypes, so a column is only known here once it is added there.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType( String columnName ) {
        // Returns null for a column that propertyNamesAndTypes does not declare.
        return propertyNamesAndTypes().get( columnName );
    }

    /**
     * Returns null when nothing is selected. Changing the returned Event does not change the
     * selection, because it is rebuilt from the snapshot. The lock is on the Event class, the same
     * lock getSelectedEventJSON takes.
     */
    public synchronized static Event getSelectedEvent() {
        return Event.fromJSON( getSelectedEventJSON() );
    }

    public synchronized static JSONObject getSelectedEventJSON() {
        // Returns the stored object itself, not a copy.
        return _selectedEvent;
    }

    /**
     * The URL comes through getAsUrl, the same as getEventThumbUrl.
     */
    public ListLoadable getEventIcon() {
        String url = this.getEventThumbUrl();

        ListLoadable eventIcon = new ListLoadable( url, DBContext.DBContextType.APP );

        return eventIcon;
    }

    @Deprecated
    public static void setSelectedEvent( JSONObject event ) {
        if (DEBUG) {
            CCLogger.log( TAG, "setSelectedEvent", String.format( "event = %s", event ) );
        }

      // Read before the snapshot is replaced, so listeners receive both the old and the new oid.
      String oldEventOid = Event.getSelectedEventOid() ;
      if ( event != null ) {
        // optString yields an empty string when the JSON has no "oid".
        String eventOid = event.optString( "oid" ) ;
        try {
          // The string round trip copies the object, so later changes to the caller's JSON don't
          // reach the snapshot.
          _selectedEvent = new JSONObject( event.toString() );
        } catch ( JSONException err ) {
          //not gonna happen
        }

        // Broadcasts even when the oid is the same as before.
        Event.selectedEventDidChange( false, oldEventOid, eventOid );
      } else if ( _selectedEvent != null ) {
        _selectedEvent = null ;
        Event.selectedEventDidChange( false, oldEventOid, null ) ;
      }
    }

    @Deprecated
    public static void setSelectedEvent(String eventOid) {
    	if (DEBUG) {
    		CCLogger.log( TAG, "setSelectedEvent", String.format( "selecting eventOid = %s", eventOid ) );
    	}

        // An empty oid returns early and does not clear the selection. Reselecting the current oid
        // is also skipped, so no broadcast is sent.
        if ( TextUtils.isEmpty( eventOid ) ||
                ( Event.getSelectedEventOid() != null && Event.getSelectedEventOid().equals(eventOid))) {
          return ;
        }

        Event event = Event.findFirstByOid( Event.class, eventOid ) ;
        // Only a stored event that is marked downloaded is selected. An unknown or undownloaded
        // oid leaves the selection unchanged.
        if ( event != null && event.isDownloaded() ) {
            Event.setSelectedEvent( event );
        }
    }

    @Deprecated
    public static boolean updateSelectedEvent( Event event ) {
    	boolean changed = false;

      if ( event != null ) {
        Event selectedEvent = Event.getSelectedEvent();
        if ( selectedEvent != null && event.sameAs( selectedEvent ) ) {
          _selectedEvent = event.toJSON();
        } else {
          Event.setSelectedEvent( event );
          changed = true;
        }
      }

      return changed;
    }

    @Deprecated
    public static void setSelectedEvent(Event event) {
    	if (DEBUG) {
    		CCLogger.log( TAG, "setSelectedEvent", String.format( "event = %s", event ) );
    	}

      String oldEventOid = Event.getSelectedEventOid() ;
      if ( event != null ) {
        _selectedEvent = event.toJSON() ;
      } else {
        _selectedEvent = null ;
      }
      if(event != null) {
          Event.selectedEventDidChange(true, oldEventOid, event.getOid());
      }
      else {
          Event.selectedEventDidChange(true, oldEventOid, null);
      }
    }

    public TimeZone timeZone() {
        // Returns null when no zone is stored. Other helpers here pass the stored ID straight to
        // TimeZone.getTimeZone, which falls back to GMT for an ID it doesn't recognize.
        return this.getTimeZone() != null ? TimeZone.getTimeZone( this.getTimeZone() ) : null ;
    }

    /**
     * Reads the features column through getAsList; the setters accept either a list or a raw
     * string.
     */
    public List<String> getFeatures(){ return getAsList("features"); }

    public void setFeatures(List<String> list){
        this.put("features", list);
    }

    public void setFeatures(String features){
        this.put("features", features);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        this.put("name", name);
    }

    public String getShortName() {
        return getAsString("short_name");
    }

    public void setShortName(String short_name) {
        this.put("short_name", short_name);
    }

    public String getEventDescription() {
        return getAsString("event_description");
    }

    public void setEventDescription(String event_description) {
        this.put("event_description", event_description);
    }

    public String getTimeZone() {
        return getAsString( "time_zone" );
    }

    public void setTimeZone( String time_zone ) {
        this.put( "time_zone", time_zone );
    }

    public SimpleDateFormat getDateFormatter() {
        // Points the shared yyyy-MM-dd formatter at the event's zone and returns it. A date-only
        // value then parses to midnight of that day in the event's zone.
        TimeZone tz = TimeZone.getTimeZone( this.getTimeZone() );
        EVENT_DATE_FORMAT.setTimeZone( tz );
        return EVENT_DATE_FORMAT ;
    }

    /**
     * Parses the column as a date-only string in the event's zone and wraps the result in a
     * Calendar in that same zone.
     */
    private Calendar getCalendar( String dateColumn ) {
        Date date = null ;
        try {
          date = Event.this.getDateFormatter().parse( Event.this.getAsString( dateColumn ) );
        } catch ( ParseException e ) {
          // On a parse failure the start date is used instead, so a malformed end_date makes
          // getEndCalendar give the start day.
          date = Event.this.getStartDate() ;
        }

        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( this.getTimeZone() ) );
        cal.setTime( date );

        return cal;
    }

    public Calendar getStartCalendar() {
        return getCalendar( "start_date" );
    }

    public Date getStartDate(){
      // Reads through the inherited getDate using the event's zone. getStartDateUtc reads the same
      // stored value in UTC instead.
      return getDate( "start_date", TimeZone.getTimeZone( this.getTimeZone() ));
    }

    public Date getStartDateUtc(){
      return getDate("start_date", TimeZone.getTimeZone("UTC"));
    }

    public void setStartDate( Date start_date ) {
        // The Date overload stores a string from the date helper. The String overload stores its
        // argument as given, so that argument must already be in a form the date readers parse.
        this.put( "start_date", getDateHelper().formatForDbDateOnly(start_date) );
    }

    public void setStartDate( String start_date ) {
        this.put( "start_date", start_date );
    }

    public Date getEndDate(){
      return getDate( "end_date", TimeZone.getTimeZone( this.getTimeZone() ));
    }

    public Date getEndDateUtc(){ return getDate( "end_date", TimeZone.getTimeZone("UTC")); }

    public Calendar getEndCalendar() {
        return getCalendar( "end_date" );
    }

    public void setEndDate( Date end_date ) {
        this.put( "end_date", getDateHelper().formatForDbDateOnly(end_date) );
    }

    public void setEndDate( String end_date ) {
        this.put( "end_date", end_date );
    }

    public String getSyncUrl() {
       // sync_url, event_url, api_url and event_thumb_url go through getAsUrl; the other string
       // columns are returned as stored.
       return getAsUrl("sync_url");
    }

    public void setSyncUrl(String sync_url) {
        this.put("sync_url", sync_url);
    }

    public String getDatabaseUrl() {
        return getAsString("database_url");
    }

    public void setDatabaseUrl(String database_url) {
        this.put("database_url", database_url);
    }

    public String getDatabaseSize() {
        return getAsString("database_size");
    }

    public void setDatabaseSize(String database_size) {
        this.put("database_size", database_size);
    }

    public String getAssetPackages() {
        return getAsString("asset_packages");
    }

    public void setAssetPackages(String asset_packages) {
        this.put("asset_packages", asset_packages);
    }

    public String getEventDirectoryIconUrl() {
        return getAsString("event_directory_icon_url");
    }

    public void setEventDirectoryIconUrl(String event_directory_icon_url) {
        this.put("event_directory_icon_url", event_directory_icon_url);
    }

    public String getEventUrl() {
        return getAsUrl("event_url");
    }

    public void setEventUrl(String event_url) {
        this.put("event_url", event_url);
    }

    public String getApiUrl() {
       return getAsUrl("api_url");
    }

    public void setApiUrl( String eventUrl ) {
       this.put( "api_url", eventUrl );
    }

    public String getEventThumbUrl() {
      return getAsUrl( "event_thumb_url" );
    }

    public void setEventThumbUrl( String eventThumbUrl ) {
        this.put( "event_thumb_url", eventThumbUrl );
    }

    public Boolean isInviteOnly() {
        return getAsBoolean("invite_only");
    }

    public void setInviteOnly(Boolean invite_only) {
        this.put("invite_only", invite_only);
    }

    public void setLocality( String locality ) {
        this.put( "locality", locality );
    }

    public String getLocality() {
        return getAsString("locality");
    }

    public String getVenue() {
        return getAsString("venue");
    }

    public void setVenue( String venue ) {
        this.put( "venue", venue );
    }

    public Boolean isPreview() {
       // Preview is the inverse of published; there is no separate preview column, and setPreview
       // writes published.
       return ! getPublished();
    }

    public void setPreview( Boolean isPreview ) {
        this.setPublished( ! isPreview );
    }

    public Boolean getPublished() {
        return getAsBoolean("published");
    }

    public void setPublished(Boolean published) {
        this.put("published", published);
    }

    public Boolean getIsPrivate() {
        return getAsBoolean("is_private");
    }

    public void setIsPrivate(Boolean is_private) {
        this.put("is_private", is_private);
    }

    public Boolean getCcBranding() {
        return getAsBoolean("cc_branding");
    }

    public void setCcBranding( Boolean isBranded ) {
        this.put( "cc_branding", isBranded );
    }

    public Boolean isCheckinEnabled() {
        // Check-in, rating and session scheduling are stored as "disabled" flags, and these
        // methods return the inverse.
        return ! getAsBoolean("checkin_disabled" );
    }

    public Boolean getCheckinDisabled()
    {
        return getAsBoolean("checkin_disabled" );
    }

    public void setCheckinDisabled( Boolean disabled ) {
        this.put( "checkin_disabled", disabled );
    }

    public Boolean isRatingEnabled() {
        return ! getAsBoolean("rating_disabled" );
    }

    public Boolean getRatingDisabled()
    {
        return getAsBoolean("rating_disabled" );
    }

    public void setRatingDisabled( Boolean isBranded ) {
        this.put( "rating_disabled", isBranded );
    }

    public Boolean isSessionSchedulingEnabled() {
        // Reads activity_scheduling_disabled, the same column that setActivitySchedulingDisabled
        // writes.
        return ! getAsBoolean( "activity_scheduling_disabled" );
    }

    public void setActivitySchedulingDisabled( Boolean disabled ) {
        this.put( "activity_scheduling_disabled", disabled );
    }

    public Boolean isDownloaded() {
        // isDownloaded and getIsDownloaded read the same column.
        return this.getAsBoolean("is_downloaded");
    }

    public Boolean getIsDownloaded() {
        return this.getAsBoolean("is_downloaded");
    }

    public void setIsDownloaded(Boolean is_downloaded) {
        this.put("is_downloaded", is_downloaded);
    }

    public Boolean getIsHidden() {
        return this.getAsBoolean("is_hidden");
    }

    public void setIsHidden( Boolean hidden ) {
        this.put( "is_hidden", hidden );
    }

    public void setEventSecret( String eventSecret ) {
        this.put( "event_secret", eventSecret );
    }

    public String getEventSecret() {
        return this.getAsString("event_secret");
    }

    public void setFeeds(String feeds){
        this.put("feeds", feeds);
    }

    public String getFeeds(){
        return getAsString("feeds");
    }

    public Date getLastUpdate(){
        // last_update goes through the UTC read and write helpers, unlike the date-only start and
        // end columns.
        return getAsUTCDate("last_update");
    }

    public void setLastUpdate(Date dt){
        putUTC("last_update", dt);
    }

    public String getGameSettingsUrl() {
      return getAsString("game_settings_url");
    }

    public void setGameSettingsUrl( String url ) {
      this.put("game_settings_url", url);
    }

    public void setInactiveLimitSeconds( Long inactiveLimitSeconds ) {
    	put( "inactive_limit_seconds", inactiveLimitSeconds );
    }

    public Long getInactiveLimitSeconds() {
      return getAsLong( "inactive_limit_seconds" );
    }

    public String getDefaultHome(){
        return getAsString("default_home");
    }

    public void setDefaultHome(String defaultHome){
        put("default_home", defaultHome);
    }

    public String getContentMode() {
      return getAsString("content_mode");
    }

    public void setContentMode( String contentMode ){
        put("content_mode", contentMode);
    }

    public void setCompliance (String compliance) {
      put("compliance", compliance);
    }

    public String getAttendeeAttachmentsApi() {
      return getAsString("attendee_attachments_api");
    }

    public String getAppointmentMode() {
      // Normalizes the stored value to one of native, external, other or none. An empty value
      // falls back to the feature list: native if ATTENDEE_APPOINTMENTS is enabled, otherwise
      // none. The switch is case-sensitive, so "external" gives external, while "Native" or any
      // unknown value gives none.
      String mode = getAsString( "appointment_mode" );
      String appointmentMode;
      if( TextUtils.isEmpty( mode )){
        appointmentMode = this.featureEnabled( Feature.ATTENDEE_APPOINTMENTS ) ? "native" : "none";
      } else {
        switch ( mode ) {
          case "native":
            appointmentMode = "native";
            break;
          case "external":
            appointmentMode = "external";
            break;
          case "other":
            appointmentMode = "other";
            break;
          default:
            appointmentMode = "none";
            break;
        }
      }
      return appointmentMode;
    }

    public void setAppointmentMode( String mode ) {
      put("appointment_mode", mode);
    }

    public boolean getSessionCapacityIntegrationEnabled() {
      // Declared as primitive boolean, so the Boolean from getAsBoolean is unboxed.
      return getAsBoolean( "session_capacity_integration_enabled" );
    }

    public void setSessionCapacityIntegrationEnabled( Boolean enabled ) {
      put( "session_capacity_integration_enabled", enabled );
    }


        public String getCompliance () {
          return getAsString("compliance");
        }
        /**
         * The compliance column holds a JSON object keyed by ComplianceFeature values. getBoolean
         * throws when the key is missing or not a boolean, and that path logs and returns false.
         * For example, {"checkin":true} gives true for CHECKIN, but MESSAGING is logged and
         * returns false. An empty column returns false without parsing.
         */
        public boolean isComplianceFeatureEnabled (ComplianceFeature compliance) {
            boolean isEnabled = false;
            String complianceJsonString = getCompliance ();
            if (!TextUtils.isEmpty(complianceJsonString)) {
                try {
                    JSONObject json = new JSONObject (complianceJsonString);
                    isEnabled = json.getBoolean (compliance.getValue());
                } catch (JSONException e) {
                    CCLogger.error(TAG, "isComplianceFeatureEnabled", "Unable to parse value - " + e.getMessage(), e);
                }
            }
            return isEnabled;
        }

    @Override
    public String toString() {
        // Only name, short_name, oid and time_zone appear, and hashCode and equals are built on
        // this string.
        return getFormattedValues( "name", "short_name", "oid", "time_zone" );
    }

    @Override
    public int hashCode() {
        // Follows toString, so columns other than those four do not affect the hash.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals( Object object ) {
        boolean equal = false ;
        if ( object != null ) {
            if ( object == this ) {
                return true ;
            } else if ( object instanceof Event ) {
                Event   event   = ( Event ) object ;
                // Two Events compare equal when their toString hashes match, whatever their other
                // columns hold.
                equal = ( hashCode() == event.hashCode() ) ;
            }
        }
        return equal ;
    }

  @Override
  protected boolean isIgnorableColumn( String colName ) {
    // Adds is_downloaded to the parent's ignorable columns.
    return super.isIgnorableColumn( colName ) || ( TextUtils.equals( colName, "is_downloaded" ) ) ;
  }

  @Override
    public long save() {
         long toReturn = super.save();

        if ( toReturn != -1 ) {
            String schema = (ApplicationDelegate.getContext()).getString(R.string.cc_intent_filter_default_scheme);
            String host = (ApplicationDelegate.getContext()).getString(R.string.cc_intent_filter_default_host);

            Indexable appIndexingObject = new Indexable.Builder()
                    .setName(getName())
                    .setUrl((new Uri.Builder()).scheme(schema).authority(host).path(getOid()).build().toString())
                    .setDescription(" ")
                    .setImage(BucketUtil.parseBucketFlag(getEventThumbUrl()))
                    .setMetadata(new Indexable.Metadata.Builder().setWorksOffline(true))
                    .build();
            // The index update runs asynchronously. A failure is only logged and does not change
            // the value save returns.
            FirebaseAppIndex.getInstance().update(new Indexable[]{appIndexingObject}).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    CCLogger.error(TAG, "Failed to add app indexing to local device, exception: "+e);
                }
            });
        }

        return toReturn;
    }

    @Deprecated
    private static void selectedEventDidChange( boolean local, String oldEventOid, String eventOid ) {
    	if (DEBUG) {
    		CCLogger.log( TAG, "selectedEventDidChange", String.format( "eventOid = %s, localEvent = %s", eventOid, local ) );
    	}

      Intent eventChangedIntent = new Intent( "com.pelnenix.eventDidChange" );
      // Element 0 is the previous oid and element 1 is the new one; either may be null.
      eventChangedIntent.putExtra( "oid", new CharSequence[] { oldEventOid, eventOid } );
      LocalBroadcastManager mgr = LocalBroadcastManager.getInstance( ApplicationDelegate.getContext() );
      mgr.sendBroadcast( eventChangedIntent );

      // Receives null when the selection is cleared.
      StorageManager.setEventDatabaseOid( eventOid );

      User.getInstance().reload();

      //reinit client, reload mapper, reload theme, and invalidate entity metadata
      CompassHttpClient.reinitialize();
      CompassUriBuilder.refreshEventSpecificUrlMapping();
      if ( local && eventOid != null ) {
        Theme.refreshCachedThemeJson();
        EntityMetadata.invalidateCache() ;
      }
    }

    public static void refresh() {
      // Reruns the change with the same oid as old and new, with local=true, to rebuild
      // event-dependent state without changing the selection. With nothing selected, both oids are
      // null, so the theme and metadata steps are skipped.
      String eventOid = Event.getSelectedEventOid() ;
      Event.selectedEventDidChange( true, eventOid, eventOid );
    }

    public JSONObject toJSON() {
        // Writes every declared column, keeping Boolean and Long values typed and writing all
        // others as strings. Putting a null value removes the key, so empty columns are absent
        // from the result. A column that throws JSONException is logged and skipped.
        Set<String> columnNames = propertyNames();
        JSONObject object = new JSONObject();
        for ( String colName : columnNames ) {
            try {
                Class<?> type = propertyType( colName );
                if ( type.equals( Boolean.class ) ) {
                    object.put( colName, this.getAsBoolean( colName ) );
                } else if (type.equals( Long.class ) ) {
                    object.put( colName, this.getAsLong( colName ) );
                } else {
                  object.put( colName, this.getAsString( colName ) );
                }
            } catch ( JSONException e ) {
                CCLogger.error( TAG, "toJSON failed to parse object into JSON " +  e.getMessage());
            }
        }
        return object;
    }

    public static Event fromJSON( JSONObject eventJSON ) {
        Event toReturn = null;
        // Returns null for a Java null or JSONObject.NULL.
        if ( eventJSON != null && ! JSONObject.NULL.equals(eventJSON)) {
            toReturn = new Event();
            Set<String> keys = toReturn.propertyNames();
            for (String propName : keys) {
                // Skips keys that are missing or empty as strings, so those columns stay unset.
                if (! TextUtils.isEmpty( eventJSON.optString( propName ))){
                    Class<?> type = toReturn.propertyType( propName );
                    if ( type != null ) {
                        if ( type.equals( Boolean.class ) ) {
                            // optBoolean and optLong coerce strings. For example, "true" becomes
                            // true and "900" becomes 900L, while a non-numeric Long value becomes
                            // 0.
                            toReturn.put(propName, eventJSON.optBoolean( propName ) );
                        } else if ( type.equals( Long.class ) ) {
                            toReturn.put(propName, eventJSON.optLong( propName ) );
                        } else {
                            toReturn.put(propName, eventJSON.optString( propName ) );
                        }
                    }
                }
            }
        }
        return toReturn;
    }

    public static String getSelectedEventOid() {
        // Builds a full Event from the snapshot just to read its oid; returns null when nothing is
        // selected.
        Event event = Event.getSelectedEvent();
        return event == null ? null : event.getOid() ;
    }

    public static TimeZone getSelectedEventTimeZone() {
        Event event = Event.getSelectedEvent();
        // Returns null when nothing is selected.
        return event == null ? null : TimeZone.getTimeZone( event.getTimeZone() );
    }

    public boolean hasEnded() {
        // The end date is moved to 23:59:59.999 of its day in the event's zone, so the event
        // counts as ended only from the last millisecond of that day onward.
        TimeZone tz = TimeZone.getTimeZone( this.getTimeZone() );
        Calendar endDate = Calendar.getInstance(tz);
        endDate.setTime( this.getEndDate() );
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 999);

        Calendar currentDate = Calendar.getInstance( tz );
        return currentDate.compareTo( endDate ) >= 0 ;
    }

    public boolean hasStarted() {
        // True on the start day itself, compared as calendar days in the event's zone, or on any
        // day after it.
        TimeZone tz = TimeZone.getTimeZone( this.getTimeZone() );

        Calendar todayCal = Calendar.getInstance( tz );
        Calendar startDateCal = Calendar.getInstance( tz );
        startDateCal.setTime( this.getStartDate() );

        return DateUtility.isSameDay(todayCal, startDateCal) || startDateCal.before( todayCal );
    }

    public boolean isTimeWithinEventWindow( long time, long millisMarginBeforeStart ) {
      // The window runs from start minus the margin to end plus one day minus 1 ms plus the
      // margin, so the margin widens both ends. For example, with a margin of 0, end + 86,399,999
      // ms is inside the window and end + 86,400,000 ms is outside it.
      return time >= this.getStartDate().getTime() - millisMarginBeforeStart && time <= this.getEndDate().getTime() + TimeUnit.DAYS.toMillis( 1 ) - 1 + millisMarginBeforeStart ;
    }

  @Override
  public int describeContents() {
    return 0;
  }

  public Event() {
  }

  /**
   * Event writes no parcel fields of its own; reading is handled entirely by the parent
   * constructor.
   */
  private Event( Parcel in ) {
    super( in ) ;
  }

  public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
    public Event createFromParcel( Parcel in ) {
      return new Event( in );
    }

    public Event[] newArray( int size ) {
      return new Event[size];
    }
  };

  /**
   * Builds the selection from two optional parts joined with AND. With filter "conf" and no
   * previews, the selection is "name LIKE ? AND ( published = '1' )" with argument "%conf%". With
   * no filter and previews included, the selection is null, which matches every row. A % or _ in
   * the filter acts as a LIKE wildcard.
   */
  public static List<Event> getEvents( String eventNameFilter, boolean includePreviewEvents ) {
    StringBuilder criteria = new StringBuilder() ;

    if ( !TextUtils.isEmpty( eventNameFilter ) ) {
      criteria.append( String.format("%s LIKE ?", "name") );
      if ( !includePreviewEvents ) {
        criteria.append( " AND " ) ;
      }
    }

    if ( ! includePreviewEvents ) {
      criteria.append( String.format("( %s = '1' )", "published") );
    }

    String selection = criteria.length() > 0 ? criteria.toString() : null ;

    String[] selectionArgs = null ;
    if ( !TextUtils.isEmpty( eventNameFilter ) ) {
      selectionArgs = new String[] { "%" + eventNameFilter + "%" } ;
    }

    return Event.findByCriteria( Event.class, selection, selectionArgs );
  }

  public static List<Event> getDownloadedEvents() {
    // Matches rows whose is_downloaded column equals "1".
    String downloadedCriteria = String.format( "%s = ?", "is_downloaded" );
    return Event.findByCriteria( Event.class, downloadedCriteria, new String[] { "1" } );
  }

  public static List<String> getDownloadedEventOids( Context context ) {
    // Queries the content provider for the oid column only, without building Event objects.
    // Returns an empty list when the cursor is null or has no rows.
    List<String> oids = new ArrayList<String>() ;
    Cursor cursor = null ;
    try {
      cursor = context.getContentResolver().query(
              AppContentProvider.getEventsUri(),
              new String[] { "oid" },
              "is_downloaded = ?",
              new String[] { "1" },
              null );

      if ( cursor != null && cursor.moveToFirst() ) {
        int colIndex = cursor.getColumnIndex("oid");
        do {
          oids.add( cursor.getString(colIndex) ) ;
        } while ( cursor.moveToNext() ) ;
      }
    } finally {
      // Runs in finally, so the cursor is closed even when reading throws.
      if ( cursor != null ) {
        cursor.close();
      }
    }
    return oids ;
  }

  /**
   * Each value string is matched against the entries of the event's features column.
   */
  public enum Feature {
    GIF("gif"),
    EXTERNAL_SHARING("external_sharing"),
    INTERNAL_SHARING("internal_sharing"),
    SOCIAL_FEED("social_feed"),
    SURVEY("surveys"),
    POLL("polls"),
    MESSAGING("attendee_messaging"),
    LEAD_SCANNING("lead_retrieval"),
    ATTENDEE_LIST_VISIBILITY("attendee_list_visibility"),
    BEACON_TRIGGERS("beacon_triggers"),
    ATTENDEE_APPOINTMENTS("attendee_appointments"),
    UPDATED_SCHEDULE_FORMAT("updated_schedule_format"),
    GAME("game"),
    SOCIAL_WALL("social_wall"),
    SESSION_RULES("session_rules"),
    HIDE_EVENT_SCHEDULE("hidden_event_schedule"),
    ATTENDEE_PROFILE_SETUP("attendee_profile_setup");

    String name;
    
    Feature(String feature)
    {
        this.name = feature;
    }

    public String value() { return name; }
  }


  public boolean featureEnabled(Feature feature) {
    // A null feature returns false.
    List<String> eventFeatures = getFeatures();
    return feature != null && eventFeatures.contains(feature.value());
  }

  public static boolean isFeatureEnabled(Feature feature){
    // Returns false when no event is selected.
    Event event = getSelectedEvent();
    return event != null && event.featureEnabled(feature);
  }

  public boolean isLite() {
    // Lite needs both the application-wide "limited_content_client_apps" setting and content_mode
    // "limited". My Schedule and My Stuff are turned off in lite mode.
    return ApplicationSettings.isFeatureEnabled( "limited_content_client_apps" ) &&
    "limited".equals(getContentMode());
  }

  public boolean isMyScheduleEnabled() {
    return !isLite();
  }

  public boolean isMyStuffEnabled() {
    return !isLite();
  }

  /**
   * Whether My Schedule offers the export to the device calendar: the event turns it on with its
   * event setting "allowScheduleExport" ("1" or "true"). Event settings are read from the selected
   * event's database, so any other event answers false.
   */
  public boolean isAllowScheduleExport() {
    return getOid() != null && getOid().equals(getSelectedEventOid())
            && EventSetting.settingEnabledForKey("allowScheduleExport");
  }

    /**
     * Each value is a key in the compliance JSON object read by isComplianceFeatureEnabled.
     */
    public enum ComplianceFeature {
        CHECKIN("checkin"),
        MESSAGING("messaging");

        String value;

        ComplianceFeature(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
