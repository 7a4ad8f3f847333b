package com.pelnenix.bearing.client.util.db;

/**
 * Base class for holding contextual data about database helper classes
 */
public abstract class DBContext {

	/**
	 * Carries the event oid so callers can tell which event database a helper belongs to.
	 */
	public static class EventDb extends DBContext {
		String eventOid;
		
		public EventDb(String activeEventOid) {
			super();
			
			eventOid = activeEventOid;
		}
		public String getEventOid() {
			return eventOid;
		}
	}
	
	public static class AppDb extends DBContext {
		
	}
	
	/**
	 * If this is an event db helper, returns the event's oid. Otherwise it should return null.
	 */
	public String getEventOid() {
		// The base and AppDb return null; only EventDb returns an oid.
		return null;
	}
}
