/*
 * Hosts the schedule screens and picks one of three fragments from the host of the opening
 * intent's data URI, setting the matching title. On first creation the fragment comes from the
 * launch intent. A new intent replaces the fragment only when its URI points at a different tab,
 * judged by scheduleNxUrlCompare and getTabKeyFromNxUrl. Intent extras are passed on to the chosen
 * fragment as arguments.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleTabsController;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.NestedMyScheduleTabsController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

public class ScheduleActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //if first creation of activity, display the correct fragment and set title
        if(savedInstanceState == null){
            openFragment(getIntent());
        }
    }

    /**
     * Handle opening up nested schedule fragment directly from another activity using Intent,
     * where this method handle the new intent that is linking to another schedule screen
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // If both URIs resolve to the same tab, the current intent and fragment are kept, so
        // relaunching the screen does not rebuild it.
        if(!scheduleNxUrlCompare(this.getIntent().getData(), newIntent.getData())){
            setIntent(newIntent);
            openFragment(newIntent);
        }
    }


    /**
     * Create the correct fragment based on NX url, and set the title for the screen
     */
    private void openFragment(Intent intent){
        // The intent must carry a data URI. An unrecognized host leaves frag null, so nothing is
        // replaced and the title is unchanged.
        String type = intent.getData().getHost();
        Fragment frag = null;
        Bundle bundle = new Bundle();

        if(type.equals(getString(R.string.cc_data_host_schedule_activities))){
            setTitle(getString(R.string.schedule_schedule_tab_title));
            frag = new ScheduleTabsFragment();


            String tabIdString = intent.getData().getQueryParameter("tab");
            if(tabIdString != null){
                // A non-numeric "tab" value is ignored and adds no extra.
                try {
                    int tabId = Integer.parseInt(tabIdString);
                    // The parsed tab id is put on the intent, not into the bundle; it reaches the
                    // fragment through the extras copied further down.
                    intent.putExtra("tab", tabId);
                } catch (NumberFormatException e) {
                    // keep the fragment's default tab
                }
            }
            bundle.putString("filterQueryString", this.getIntent().getDataString());
        } else if(type.equals(getString(R.string.cc_data_host_schedule_myschedule))){
            setTitle(getString(R.string.schedule_my_schedule_tab_title));

            // The nested controller is used only when both the app-level flag and the event's
            // feature are enabled.
            if (ApplicationSettings.isFeatureEnabled("attendee_appointments")
                    && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS) ) {

                frag = new NestedMyScheduleTabsController();
            } else {
                frag = new MyScheduleTabsController();
            }

            bundle.putString("tab", getString(R.string.schedule_my_schedule_tab_title));
        }else if(type.equals(getString(R.string.cc_data_host_invitations))){
            setTitle(getString(R.string.schedule_invitations_tab_title));
            frag = new ScheduleTabsFragment();
            bundle.putInt("tab", com.pelnenix.appRlu4oSX2JZ.R.id.invitations_tab);
        }

        if (frag != null) {
            if(intent.getExtras()!= null){
                // Extras are copied after the branch-specific values, so an extra with the same
                // key, such as "tab", overrides them.
                bundle.putAll(intent.getExtras());
            }

            frag.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The fragment is tagged with the current intent's data URI string; onNewIntent calls
            // setIntent before this runs, so that is the new URI.
            ft.replace(com.pelnenix.appRlu4oSX2JZ.R.id.container, frag,
                    this.getIntent().getData().toString());
            ft.commit();
        }
    }

    public boolean scheduleNxUrlCompare(Uri oldUrl , Uri newUrl){
        // Two missing URIs count as the same screen, and exactly one missing counts as different.
        if(oldUrl == null && newUrl == null){
            return true;
        }
        else {
            if(oldUrl == null || newUrl == null){
                return false;
            }
            if(oldUrl != null){
               if( oldUrl.equals(newUrl)){
                   return true;
               }else{
                    // URIs that differ, for example by extra query parameters, still match when
                    // they name the same tab.
                    return getTabKeyFromNxUrl(oldUrl).equals(getTabKeyFromNxUrl(newUrl));
               }
            }
        }
        return false;
    }

    public String getTabKeyFromNxUrl(Uri uri){
        if(uri == null){
            return null;
        }else {
            if(uri.getQueryParameter("tab") != null){
                return uri.getQueryParameter("tab").toLowerCase().replaceAll("\\s+","");
            }else if(uri.toString().toLowerCase().contains("://"+getResources().getString(R.string.cc_data_host_invitations).toLowerCase())){
                return getResources().getString(R.string.cc_data_host_invitations).toLowerCase();
            }else if(uri.toString().toLowerCase().contains("://"+getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase())){
                return getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase();
            }else {
                return getResources().getString(R.string.cc_data_host_schedule_activities).toLowerCase();
            }
        }
    }

}
