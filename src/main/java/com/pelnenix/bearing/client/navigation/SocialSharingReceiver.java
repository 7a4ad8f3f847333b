/*
 * Handles the broadcast sent after the user picks a target in a share chooser. It reads the chosen
 * app's package name, plus the shared entity and action context from extras keyed by
 * TrackedParameterType names, then logs one social-share action through AnalyticsEngine. Nothing
 * is logged when the intent carries no chosen component.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.List;

public class SocialSharingReceiver extends BroadcastReceiver {
	
	
     @Override
     public void onReceive(Context context, Intent intent) {
          // The system chooser fills this extra when it reports the user's selection; a missing
          // extra yields null and skips logging.
          ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
          
          if (chosenComponent != null) {
              String chosenApp = chosenComponent.getPackageName();
              // The network parameter is passed as a one-element list holding the chosen package
              // name.
              List<String> network = new ArrayList<String>(1);
              network.add(chosenApp);
              
              // Any of these extras may be absent, in which case null is passed through unchanged
              // to the parameter map.
              String entityTableName = intent.getStringExtra(TrackedParameterType.ENTITY_TABLE_NAME.toString());
              
              String entityOid = intent.getStringExtra(TrackedParameterType.ENTITY_RECORD_OID.toString());
              
              String actionType = intent.getStringExtra(TrackedParameterType.ACTION_CONTEXT.toString());
              
              logSocialSharingMetrics(network, entityTableName, entityOid, actionType);
          }
     }
     
     /**
      * This method sends a social action event for this application. We log the type of action performed, 
      * what network was used as and what entity was shared if any.
      */
     private void logSocialSharingMetrics(List<String> network, String entityTableName, String entityOid, String actionType) {
         // Every parameter is put into the map even when its value is null.
         TrackedParameterMap parameterMap = new TrackedParameterMap();
         parameterMap.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
         parameterMap.put(TrackedParameterType.NETWORK, network);
         parameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, entityTableName);
         parameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, entityOid);
         parameterMap.put(TrackedParameterType.ACTION_CONTEXT, actionType);
         
         AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, parameterMap);         
     }
     
}
