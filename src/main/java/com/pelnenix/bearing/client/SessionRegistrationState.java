package com.pelnenix.bearing.client;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.User;

public class SessionRegistrationState
{
   /** The rule dialogs a refused register or unregister request shows. */
   public enum AUTOMATIC_ADMISSION_RULE_DIALOG
   {
      REGISTERING_NOT_ALLOWED, REGISTERING_OUTSIDE_WINDOW, REGISTERING_OVER_MAX_ALLOWED,
      UNREGISTERING_NOT_REGISTERED, UNREGISTERING_OUTSIDE_WINDOW, UNREGISTERING_MINIMUM_REQUIRED
   }

   /** Where now lies against the period in which a session may be registered for or left. */
   public enum SESSION_ACTION_WINDOW_STATE
   {
      ACTION_WINDOW_BEFORE, ACTION_WINDOW_DURING, ACTION_WINDOW_AFTER
   }

   private final Session session;
   private final ScheduleItem scheduleItem;

   /**
    * @param session      the session, or null when it is not in the event database
    * @param scheduleItem the session's schedule item that is not deleted, or null
    */
   public SessionRegistrationState(Session session, ScheduleItem scheduleItem)
   {
      this.session = session;
      this.scheduleItem = scheduleItem;
   }

   /**
    * @return true when the signed-in user declined the invitation of the session's schedule item
    */
   public boolean hasDeclinedInvitation()
   {
      String ident = User.getInstance().getIdent();
      if (scheduleItem == null || TextUtils.isEmpty(ident))
      {
         return false;
      }
      ScheduleItemInvitee invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ident, scheduleItem.getOid());
      return invitee != null && ScheduleItemInvitee.State.DECLINED == invitee.getState();
   }

   /**
    * @return true when the session is on the user's schedule and not registered off or leaving
    */
   public boolean isReserved()
   {
      if (scheduleItem == null)
      {
         return false;
      }
      String registrationStatus = scheduleItem.getRegistrationStatus();
      return !ScheduleItem.RegistrationStatus.unregistered.name().equals(registrationStatus)
            && !ScheduleItem.RegistrationStatus.pending_unregistration.name().equals(registrationStatus);
   }

   /**
    * @return false for a session whose seats an outside system hands out while the event is not
    *         connected to it (activities.session_external_source, events.session_capacity_integration_enabled)
    */
   public boolean canSelfReserve()
   {
      Event event = Event.getSelectedEvent();
      return session == null || TextUtils.isEmpty(session.getSessionExternalSource())
            || (event != null && event.getSessionCapacityIntegrationEnabled());
   }

   public SESSION_ACTION_WINDOW_STATE getSessionActionWindowState(String eventOid, String sessionOid)
   {
      // No column or setting holds a registration window: no window restriction.
      return SESSION_ACTION_WINDOW_STATE.ACTION_WINDOW_DURING;
   }

   public int getMaxSessionRegistrations()
   {
      // No column or setting holds a maximum of registrations per session: 0, no maximum.
      return 0;
   }

   public static void sendBroadcast(String changeType, String changedOid)
   {
      // Nothing is broadcast for a null or empty oid.
      if (!TextUtils.isEmpty(changedOid))
      {
         Intent intent = new Intent("com.pelnenix.schedule.scheduleItemsChanged");
         intent.putExtra("changeType", changeType);
         intent.putExtra("changedOid", changedOid);
         LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
      }
   }

   /**
    * Chooses the change type "sessionsAdded" or "sessionsRemoved" from intendToAdd.
    */
   public static void sendAddRemoveBroadcast(boolean intendToAdd, String changedOid)
   {
      sendBroadcast(intendToAdd ? "sessionsAdded" : "sessionsRemoved", changedOid);
   }
}
