package com.pelnenix.bearing.client;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

public class SessionRegistrationState
{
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
