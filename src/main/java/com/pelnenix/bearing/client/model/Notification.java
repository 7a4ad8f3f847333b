/*
 * Models a synced notification record whose fields live in the column store inherited from
 * SyncObject, and tracks whether it has been read. fromBundle turns a push payload into a
 * Notification, reusing the stored row for that oid in the event's database or starting a new one.
 * setNotificationState(NotificationState) only flags one static observable as changed. Observers
 * run later, when saveWithUpdatedAt succeeds or forceNotifyObservers is called, so a state change
 * must be followed by a save to be announced.
 */
package com.pelnenix.bearing.client.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject
{   
	private static final String TAG = Notification.class.getSimpleName();
	
    public static enum NotificationState {
       
        READ("read"),
        UNREAD("unread"),
        UNKNOWN("unknown");
        
        private String state;
 
        private NotificationState(String state)
        {
            this.state = state;
        }
 
        @Override
        public String toString()
        {
            return state;
        }
        
        /**
         * Any string other than exactly "read" or "unread", including null, maps to UNKNOWN; the
         * comparison is case-sensitive.
         */
        public static NotificationState fromString(String state) {
            return (READ.toString().equals(state)) ? READ :
                	((UNREAD.toString().equals(state)) ? UNREAD : UNKNOWN);
        }
        
        /**
         * Loads every matching row and returns the list size. The state's text is spliced into the
         * criteria, so UNREAD queries notification_state='unread'. UNKNOWN matches only rows that
         * literally store "unknown", not rows holding null.
         */
        public int getCount() {
        	List<Notification> notifications = Notification.findByCriteria(
        			Notification.class, "notification_state='" + this + "'");
        	return notifications.size();
        }
    };
    
    /**
     * Exposes the protected setChanged so the static instance can be flagged from outside.
     * Observable.notifyObservers does nothing unless this flag is set, and it clears the flag
     * afterwards.
     */
    public static class NotificationStateChangedObservable extends Observable {
    	public void onStateChanged() {
    		setChanged();
    	}
    }
    
    /**
     * One instance is shared by every Notification, so a change on any notification flags the same
     * set of observers.
     */
    private static NotificationStateChangedObservable stateChangedObservable = new NotificationStateChangedObservable();
    
    public static void registerStateChangeObserver(Observer stateChangedObserver) {
    	stateChangedObservable.addObserver(stateChangedObserver);
    }
    
    public static void unregisterStateChangeObserver(Observer stateChangedObserver) {
    	stateChangedObservable.deleteObserver(stateChangedObserver);
    }
    
    /**
     * Returns null when oid or event_oid is missing or empty, so callers must check for null.
     * message and nx are copied as they are, even when null, and overwrite the values of an
     * existing row.
     */
    public static Notification fromBundle(Bundle pushBundle) {
        Notification notification = null;
        String message = pushBundle.getString("message");
        String oid = pushBundle.getString("oid");
        String eventOid = pushBundle.getString("event_oid");
        String nxUrl = pushBundle.getString("nx");
        if (TextUtils.isEmpty(oid)) {
            CCLogger.warn(TAG, "fromPushNotification", "oid is null. Ignoring notification");
        } else if (TextUtils.isEmpty(eventOid)) {
            CCLogger.warn(TAG, "fromPushNotification",String.format("event oid for notification %s is null. Ignoring notification", oid));
        } else {
            // Searches the per-event database named by the event oid, so the same oid stored under
            // another event is not found.
            notification = findFirstByOid(Notification.class, oid, new DBContext.EventDb(eventOid));
            if (null == notification) {
                CCLogger.warn(TAG, "fromPushNotification", String.format("Notification oid=%s, message=%s, has been pushed but has not yet been synched", oid, message));
                notification = new Notification();
                notification.setOid(oid);
            }
            // eventOid is a plain field, not a stored column, so it is set on both the found
            // instance and the new one.
            notification.setEventOid(eventOid);
            notification.setMessage(message);
            notification.setNxUrl(nxUrl);
        }
        return notification;
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("message", String.class);
        toReturn.put("published_at", Date.class);
        toReturn.put("nx_url", String.class);
        toReturn.put("notification_state", String.class);
        return toReturn;
    }
    
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return (Class<?>)propertyNamesAndTypes().get(columnName);
    }
    
    public String getMessage() {
        return getAsString("message");
    }
    
    public void setMessage(String message) {
        put("message", message);
    }
    
    public Date getPublishedAt() {
        return getAsUTCDate("published_at");
    }
    
    public void setPublishedAt(Date date) {
        putUTC("published_at", date);
    }
    
    public String getNxUrl() {
        return getAsString("nx_url");
    }
    
    public void setNxUrl(String nxUrl) {
        put("nx_url", nxUrl);
    }
    
    public NotificationState getNotificationState() {
        return NotificationState.fromString(getAsString("notification_state"));
    }
    
    /**
     * Compares before writing, so the observable is flagged only on a real change. For example,
     * UNREAD to READ flags it, while READ to READ does not.
     */
    public void setNotificationState(NotificationState notificationState) {
        NotificationState currentState = getNotificationState();
        if (currentState != notificationState){
            stateChangedObservable.onStateChanged();
        }
       put("notification_state", notificationState.toString());
    }
    
    /**
     * Writes the raw string without flagging observers, so a change made through this overload is
     * not announced by the next save.
     */
    public void setNotificationState(String notificationState) {
        put("notification_state", notificationState);
    }

	private String eventOid;
    
    public String getEventOid() {
		return eventOid;
	}
    
    public void setEventOid(String eventOid) {
    	this.eventOid = eventOid;
    }
    
    /**
     * Flags the observable first, because notifyObservers skips the observers while the flag is
     * unset.
     */
    public static void forceNotifyObservers() {
    	stateChangedObservable.onStateChanged();
    	stateChangedObservable.notifyObservers();    	
    }
    
    @Override
    public long saveWithUpdatedAt(Date updatedAtUTC) {
    	long result = super.saveWithUpdatedAt(updatedAtUTC);
        
        // A result of -1 means the save failed. In that case the flag stays set, and the next
        // successful save delivers the pending notification.
        if ( result != -1 ) {
            stateChangedObservable.notifyObservers();
        }
        
        return result;
    }
    
    @Override
    public String toString() {
    	return "Notification: oid=" + getOid() + " message=" + getMessage();        
    }

}
