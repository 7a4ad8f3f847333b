/*
 * Decides which AuthenticationAction applies when the user opens a url in the current event.
 * getAuthenticationAction gathers six boolean factors, packs them into an AccessMask and looks
 * that mask up in the static accessConditionMap. The static initializer fills the map once per
 * class load, and any combination missing from it proceeds to the content. A MUST_REGISTER result
 * becomes REMOVED_FROM_EVENT when the user is blocked from the selected event. The static helpers
 * read state from Event.getSelectedEvent, User.getInstance and AuthenticationHelper rather than
 * from fields.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Context;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Map;

public class NavigationAccessController {
	
	final static private String TAG = NavigationAccessController.class.getSimpleName();
		
	public enum AuthenticationAction {
		PROCEED_TO_CONTENT,
		MUST_LOGIN_TO_PROCEED,
		MUST_REGISTER_TO_PROCEED,
		OPTIONALLY_REGISTER_TO_PROCEED,
		MUST_BE_INVITED_TO_PROCEED,
		SIGN_UP_TO_PROCEED,
        REMOVED_FROM_EVENT
	};

	/**
	 * Keys are compared by their packed int, so a freshly built AccessMask with the same flags
	 * finds the stored entry.
	 */
	private static Map<AccessMask, AuthenticationAction> accessConditionMap = new HashMap<AccessMask, AuthenticationAction>();

	static {
		// initAccessConditions is also public; calling it again puts the same keys with the same
		// values, which leaves the map unchanged.
		initAccessConditions();
	}
	
	private AuthenticationFactors authenticationFactors = new AuthenticationFactors();
	
	public NavigationAccessController() {

	}
	
	private class AuthenticationFactors {
		public AuthenticationAction getAuthenticationAction(
				boolean inviteOnlyEvent,
				boolean isLockedContent,
				boolean isAuthenticated,
				boolean isOnAttendeeList,
				boolean isOrganizerOrAdmin,
				String  urlString) {
			   AuthenticationAction result = AuthenticationAction.PROCEED_TO_CONTENT;
			   boolean isLockRoomUrl = urlString != null && urlString.startsWith("nx://attendees");
			   // The arguments are reordered to match the AccessMask constructor, which takes the
			   // logged-in flag first. For example, an authenticated user opening locked content
			   // in an open event, not on the list and not an attendees url, gives 0x100000 |
			   // 0x1000 = 0x101000.
			   AccessMask currentConditions = new AccessMask(isAuthenticated, inviteOnlyEvent, isLockedContent, isOnAttendeeList, isOrganizerOrAdmin, isLockRoomUrl);
			   result = accessConditionMap.get(currentConditions);
			   // Combinations not in the matrix default to proceeding; for example, an
			   // authenticated attendee opening locked content (0x101100) has no entry and gets
			   // PROCEED_TO_CONTENT.
			   if (result == null) {
				   result = AuthenticationAction.PROCEED_TO_CONTENT;
			   }
			   
			   return result;
		}
	}
	
	public final AuthenticationAction getAuthenticationAction(String urlString, Context theContext, LaunchItem launchItem) {
		AuthenticationAction result = AuthenticationAction.PROCEED_TO_CONTENT;
		Event event = ActiveEventHelper.getActiveEvent(theContext);
		
		// With no active event, no checks run and the result stays PROCEED_TO_CONTENT.
		if (event != null) {
			boolean inviteOnlyEvent = isEventInviteOnly();
			boolean lockedContent = false;
			if (launchItem == null) {
				// context is stripped out of the url to prevent invalid lookups in the database
				String urlStringToFind = NavigatorUrl.strip(urlString, "context");
				
				// Ask the locked content verifier when the context provides one,
				// otherwise fall back to the database lookup
				if (theContext instanceof LockedContentService.LockedContentVerifier) {
					try {
						// A successful verifier answer leaves launchItem null, so this value is
						// kept. If the verifier throws InitializationError, the database lookup
						// runs instead, and the item found there, if any, supplies the lock flag.
						lockedContent = ((LockedContentService.LockedContentVerifier) theContext).isLocked(urlStringToFind);
					} catch (LockedContentService.InitializationError e) {
						CCLogger.warn(TAG, "getAuthenticationAction", "Unable to verify locked content from the LockedContentService, falling back to database access - " + e.getMessage());
						launchItem = getLaunchItem(urlStringToFind);
					}
				} else {
					launchItem = getLaunchItem(urlStringToFind);
				}
			}
			if (launchItem != null) {
				// A launch item that was passed in or found in the database decides the lock flag;
				// if no item is found, the content counts as unlocked.
				lockedContent = launchItem.isLocked();
			}
			boolean authenticated = AuthenticationHelper.isAuthenticated();
			boolean onAttendeeList = isUserOnAttendeeList();
			// Always false on this path, so the organizer bit is never set in the lookup, and none
			// of the matrix entries set it either.
			boolean organizerOrAdmin = false;
			boolean isEventBlocked = false;

			isEventBlocked = User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
			
			// The original urlString is passed, not the stripped one, so the attendees-url check
			// sees the url as the caller gave it.
			result = authenticationFactors.getAuthenticationAction(inviteOnlyEvent, lockedContent, authenticated, onAttendeeList, organizerOrAdmin, urlString);
			// MUST_REGISTER_TO_PROCEED is the only result that is remapped; every other action is
			// returned as the lookup gave it.
			switch (result) {
			case MUST_REGISTER_TO_PROCEED:
				if (isEventBlocked) {
					result = AuthenticationAction.REMOVED_FROM_EVENT;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the first launch item whose url field equals the given string, or null when there is
	 * none.
	 */
	private LaunchItem getLaunchItem(String urlStringToFind) {
		return LaunchItem.findFirstByField(LaunchItem.class, "url", urlStringToFind);
	}

	/**
	 * Reads the selected event, not the context's active event, and returns false when none is
	 * selected.
	 */
	public static boolean isEventInviteOnly() {
		Event event = Event.getSelectedEvent();
		if ( event == null ) {
			return false;
		} else {
			return event.isInviteOnly();
		}
	}

	/**
	 * Returns true only when an event is selected, it is not invite-only, and the user is not
	 * already on its attendee list. Because isUserOnAttendeeList is false when not authenticated,
	 * an unauthenticated user can still join a non-invite-only event.
	 */
	public static boolean canUserJoinAttendeeList() {
		boolean joinAttendees = false;
		Event event = Event.getSelectedEvent();
		if (event == null) {
			return false;
		}
		
		if(!AuthenticationHelper.isAuthenticated() && Event.getSelectedEvent().isInviteOnly()) {
			joinAttendees = false;
		} else if(isUserOnAttendeeList() || Event.getSelectedEvent().isInviteOnly()) {
			joinAttendees = false;
		} else {
			joinAttendees = true;
		}
		return joinAttendees;
	}

	/**
	 * True only when an event is selected, a user instance exists, the user is authenticated and
	 * the user is associated with that event's oid.
	 */
	public static boolean isUserOnAttendeeList() {
		boolean assoc = false;
    Event event = Event.getSelectedEvent();
		if (event != null) {
	        User user = User.getInstance();
			if (user != null) {
				if (AuthenticationHelper.isAuthenticated()) {
					assoc = user.isAssociatedWithEvent(event.getOid());
				} else {
					assoc = false;
				}
				
			} 
		}
		return assoc;
	}

	/**
	 * Packs the six access conditions into one int, one hex digit per flag, so the int alone
	 * serves as the hash code and the equality test.
	 */
	private static class AccessMask {
		private int mask;
		public AccessMask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee, boolean isOrganizer, boolean isAttendeeList) {
			mask = generateBitmask(isLoggedIn, isInviteOnly, isLocked, isAttendee, isOrganizer, isAttendeeList);
		}
		
		protected int getMask() {
			return mask;
		}

		public int hashCode() {
			return mask;
		}
		
		@Override 
		public boolean equals(Object otherObject) {
			if (otherObject instanceof AccessMask) {
				AccessMask otherMask = (AccessMask)otherObject;
				return otherMask.getMask() == this.getMask();
			} else {
				// Object equality is identity, and an object that is not an AccessMask cannot be
				// this instance, so this branch gives false.
				return super.equals(otherObject);
			}	
		}
		
		public String toString() {
			return maskToString(mask);
		}
		
		/**
		 * Each flag sets a separate hex digit, from 0x100000 for logged in down to 0x1 for the
		 * attendees url. For example, logged in, invite-only and locked gives 0x111000.
		 */
		private Integer generateBitmask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isAttendee, boolean isOrganizer, boolean isAttendeeList) {
			int digit = 0;
			
			if (isLoggedIn) {
				digit |= 0x100000;
			}
			if (isInviteOnly) {
				digit |= 0x10000;
			}
			if (isLocked) {
				digit |= 0x1000;
			}
			if (isAttendee) {
				digit |= 0x100;
			}
			if (isOrganizer) {
				digit |= 0x10;
			}
			if (isAttendeeList) {
				digit |= 0x1;
			}
			return digit;
		}
		/**
		 * Decodes the mask back into readable flags for logging.
		 */
		private String maskToString(int bitmask) {
			return "isLoggedIn=" + isLoggedIn(bitmask) + " isInviteOnly=" + isInviteOnly(bitmask) +  " isLocked=" + isLocked(bitmask) + 
					" isAttendee=" + isAttendee(bitmask) + " isOrganizer=" + isOrganizer(bitmask) + " isAttendeeList=" + isAttendeeList(bitmask);
		}
		private boolean isLoggedIn(int bitmask) {
			return (bitmask & 0x100000) == 0x100000;
		}
		private boolean isInviteOnly(int bitmask) {
			return (bitmask & 0x10000) == 0x10000;
		}
		private boolean isLocked(int bitmask) {
			return (bitmask & 0x1000) == 0x1000;
		}
		private boolean isAttendee(int bitmask) {
			return (bitmask & 0x100) == 0x100;
		}
		private boolean isOrganizer(int bitmask) {
			return (bitmask & 0x10) == 0x10;
		}
		private boolean isAttendeeList(int bitmask) {
			return (bitmask & 0x1) == 0x1;
		}
		
	}
	
	/**
	 * The two groups never share a key, because their logged-in flags differ, so their order does
	 * not matter.
	 */
	public static void initAccessConditions() {
		initAuthenticated();
		initUnauthenticated();
	}

	/*
	 * Access matrix: each combination of conditions maps to the action to take.
	 * Combinations that are not listed proceed to the content.
	 */
	
	private static void initUnauthenticated() {
		// Every unauthenticated row has the attendee flag clear, since isUserOnAttendeeList is
		// false without authentication. Locked content always requires a login, an attendees url
		// in an open event offers optional registration, and everything else proceeds.
		accessConditionMap.put(new AccessMask(false, false, false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);//      0x000000
		accessConditionMap.put(new AccessMask(false, false, false, false, false, true), AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);
		accessConditionMap.put(new AccessMask(false, false, true, false, false, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);//      0x001000
		accessConditionMap.put(new AccessMask(false, false, true, false, false, true), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
		accessConditionMap.put(new AccessMask(false, true, false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);//      0x010000
		accessConditionMap.put(new AccessMask(false, true, false, false, false, true), AuthenticationAction.PROCEED_TO_CONTENT);
		accessConditionMap.put(new AccessMask(false, true, true, false, false, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);//      0x011000
		accessConditionMap.put(new AccessMask(false, true, true, false, false, true), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
	}
	private static void initAuthenticated() {
		// For a signed-in non-attendee, locked content requires registration in an open event and
		// an invitation in an invite-only one. An attendees url in an open event offers optional
		// registration, and attendees proceed; locked content for attendees has no entry and so
		// proceeds by default.
		accessConditionMap.put(new AccessMask(true, false, false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);//      0x100000
		accessConditionMap.put(new AccessMask(true, false, false, false, false, true), AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);
		accessConditionMap.put(new AccessMask(true, false, false, true, false, false), AuthenticationAction.PROCEED_TO_CONTENT);//      0x100100
		accessConditionMap.put(new AccessMask(true, false, false, true, false, true), AuthenticationAction.PROCEED_TO_CONTENT);
		accessConditionMap.put(new AccessMask(true, false, true, false, false, false), AuthenticationAction.MUST_REGISTER_TO_PROCEED); //      0x101000
		accessConditionMap.put(new AccessMask(true, false, true, false, false, true), AuthenticationAction.MUST_REGISTER_TO_PROCEED);
		accessConditionMap.put(new AccessMask(true, true, false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);//      0x110000
		accessConditionMap.put(new AccessMask(true, true, false, false, false, true), AuthenticationAction.PROCEED_TO_CONTENT);
		accessConditionMap.put(new AccessMask(true, true, true, false, false, false), AuthenticationAction.MUST_BE_INVITED_TO_PROCEED);//     0x111000
		accessConditionMap.put(new AccessMask(true, true, true, false, false, true), AuthenticationAction.MUST_BE_INVITED_TO_PROCEED);

	}
}
