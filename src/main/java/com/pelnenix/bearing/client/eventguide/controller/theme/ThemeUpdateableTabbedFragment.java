/*
 * Base for tabbed screens that find a FragmentTabHost and a notifications badge in their view.
 * updateTheme colors the tab widget using the action bar colors of the hosting AViewController. A
 * theme broadcast or view creation can trigger it. The badge is filled by running the subclass's
 * getNotificationsCount on a background thread and showing its result.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.TabManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
  * This is the base fragment for all Tabbed views.
  */
public abstract class ThemeUpdateableTabbedFragment extends ThemeUpdateableFragment{

     protected FragmentTabHost tabHost;
     /**
      * The selected tab index defaults to 0 and is replaced only by a saved "tab" value.
      */
     private int tab = 0; // Default selected tab
     protected TextView notificationsCountView;

     @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
          super.onViewCreated(view, savedInstanceState);

          notificationsCountView = (TextView)view.findViewById(R.id.notifications_badge_count);
          updateTheme();

          // The index is restored only when the saved bundle contains "tab". The tab host is then
          // switched to the stored or default tab.
          if (savedInstanceState != null && savedInstanceState.containsKey("tab")) {
               Object value = savedInstanceState.getInt("tab");
               this.tab = (Integer) value;
          }

          tabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
          tabHost.setCurrentTab(this.tab);
     }

     /**
       * Called when we need to make changes to color of view
       */
      @Override
      protected void updateTheme() {
          if (tabHost != null) {
               // Both colors are read from the hosting activity, so the activity must be an
               // AViewController. updateTheme does nothing while tabHost is null.
               int baseColor =  ((AViewController)getActivity()).getActionBarBackgroundColor();
               int titleColor = ((AViewController)getActivity()).getActionBarTitleColor();

               TabManager tabManager = new TabManager(baseColor, titleColor, getResources());

               TabWidget tabWidget = tabHost.getTabWidget();
               // Theming is skipped when the tab host has no tab widget.
               if( tabWidget != null ) {
                    tabManager.theme(tabWidget);
               }
          }
      }

     /**
       * Fetches and displays badge count for Notifications tab
       */
     public void updateNotificationsBadgeCount() {
          if (notificationsCountView != null) {
               // The count is fetched in doInBackground, off the main thread, and the badge view
               // is touched only in onPostExecute. Subclass implementations of
               // getNotificationsCount must therefore be safe to run on a background thread.
               AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                         return getNotificationsCount();
                    }

                    @Override
                    protected void onPostExecute(String notificationsCount) {
                         // A null count leaves the badge as it was, neither hidden nor cleared.
                         // Any non-null string, even "0", is shown and makes the badge visible.
                         if (notificationsCount != null) {
                              notificationsCountView.setText(notificationsCount);
                              notificationsCountView.setVisibility(View.VISIBLE);
                         }
                    }
               };
               AsyncTaskInstrumentation.execute(task, new Void[0]);
          }
     }

     protected abstract String getNotificationsCount();

}
