/*
 * Routes an intent's data URI to one of several list fragments by its host, passing the URI query
 * parameters and the intent extras as fragment arguments. The current URI is kept in a static
 * field so that repeated intents can be detected. onCreate opens a fragment only on a fresh start.
 * onNewIntent opens one, added to the back stack, only when the URI differs from the stored one.
 * Opening a fragment and pressing back both recheck whether the banner belongs on screen, which it
 * does only on phones while a CustomListFragment is shown.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.DuplicateContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.view.fragment.MyContactsListFragment;
import com.pelnenix.bearing.client.eventguide.map.list.ItemsAtLocationFragment;
import com.pelnenix.bearing.client.eventguide.schedule.BaseScheduleListFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Hashtable;

/**
 * Activity for custom lists based off of JSON model:
 * 
 * Lists control: {@link com.pelnenix.bearing.client.eventguide.controller.CustomListFragment}
 */
public class CustomListActivity extends GuideActivity {

    /**
     * URI of the intent whose fragment is shown; isSameIntent compares against it and openFragment
     * uses its string as the fragment tag, so it must be set before openFragment runs. Being
     * static, it is shared by every instance of this activity.
     */
    private static Uri data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Open the CustomListFragment if not restoring the Activity state.
        if (savedInstanceState == null){
            data = this.getIntent().getData();
            openFragment(getIntent(), false);
        } else { // Restore the Activity state, such as data, in case it has been cleared by the system 
            // On restore the fragment manager recreates the fragments itself, so only the URI is
            // read back; it stays null when none was saved.
            data = savedInstanceState.getParcelable("saved_data");
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // keep a copy of data so we can recreate the activity properly
        if (data != null){
            outState.putParcelable("saved_data", data);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // make sure we change the activity.getIntent() result.
        setIntent(intent);

        // An intent carrying the stored URI opens nothing, so relaunching the shown list does not
        // stack a duplicate fragment.
        if (!isSameIntent(intent)) {
            data = intent.getData();
            openFragment(intent, true);
        }
    }
    
    @Override
    public void onBackPressed() {
        // The count is read before super.onBackPressed pops the back stack; a positive count means
        // a fragment was popped, so the banner is re-evaluated for whatever now sits in the
        // container.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        super.onBackPressed();
        if (count > 0) {
            checkShouldShowBannerFragment(getSupportFragmentManager().findFragmentById(R.id.container));
        }
        // Clearing the URI makes the next intent count as new even if it carries the same URI.
        data = null;
    }
    
    private boolean isSameIntent(Intent intent) {
        // A null stored URI always counts as a different intent.
        return data != null && data.compareTo(intent.getData()) == 0;
    }
    
    private void openFragment(Intent intent, boolean addToBackStack) {
        Fragment fragment = null;
        
        // Intents without a data URI open nothing and leave the banner as it is.
        if (intent.getData() != null) {
            String host = intent.getData().getHost();
            // Each host string resource maps to one fragment class, and both contacts hosts share
            // MyContactsListFragment. An unknown host leaves the fragment null, so nothing is
            // committed, but the banner check still runs and, on phones, removes any banner.
            if (host.equals(this.getString(com.pelnenix.bearing.R.string.cc_data_host_custom_list))) {
                fragment = new CustomListFragment();
            } else
            if (host.equals(this.getString(com.pelnenix.bearing.R.string.cc_data_host_contacts)) ||
                    host.equals(this.getString(com.pelnenix.bearing.R.string.cc_data_host_contacts_export))) {
                fragment = new MyContactsListFragment();
            } else
            if (host.equals(this.getString(com.pelnenix.bearing.R.string.cc_data_host_duplicate_contact_export))) {
                fragment = new DuplicateContactListExportFragment();
            } else
            if (host.equals(this.getString(com.pelnenix.bearing.R.string.cc_data_host_leads_list))) {
                fragment = new LeadScanningFragment();
            }
            // add support for attendee list
            else if (host.equals(this.getString(com.pelnenix.bearing.R.string.cc_data_host_attendees))) {
                fragment = new AttendeeListFragment();
            } else
            // add support for locations fragment
            if (host.equals(this.getString(com.pelnenix.bearing.R.string.cc_data_host_items_at_location))) {
                fragment = new ItemsAtLocationFragment();
            } else
            // add support for nested fragment
            if (host.equals(this.getString(com.pelnenix.bearing.R.string.cc_data_host_multi_level_list))) {
                fragment = new MultilevelListFragment();
            } else
            // add support for loading filtered schedule list
            if (host.equals(this.getString(com.pelnenix.bearing.R.string.cc_data_host_filtered_schedule_activities))) {
                fragment = new BaseScheduleListFragment();
            }
        
            if (fragment != null) {
                String uriData = intent.getDataString();
                // For example, a query of listName=a&title=b yields the string arguments listName
                // and title, which CustomListFragment reads.
                Hashtable<String, String> parameters = NavigatorUrl.parseQueryParameters(uriData);
        
                Bundle args = new Bundle();
                // read query parameters
                for (String key : parameters.keySet()) {
                    args.putString(key, parameters.get(key));
                }
                // get url parameters from intent.
                if (intent.getExtras() !=  null) { 
                    // Extras are nested under one key rather than merged, so they cannot overwrite
                    // query parameters of the same name.
                    args.putBundle("com.pelnenix.extraData", intent.getExtras());
                }
                
                fragment.setArguments(args);
                
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, fragment, data.toString());
        
                // The lookup runs before commit, so it only finds a fragment tagged with this URI
                // by an earlier transaction; when one exists, this replace is not added to the
                // back stack.
                Fragment listFragment = getSupportFragmentManager().findFragmentByTag(data.toString());
                // add to backstack when requested and no fragment with this tag exists yet
                if (addToBackStack && listFragment == null) {
                    ft.addToBackStack(null);
                }
                ft.commit();
            }
            checkShouldShowBannerFragment(fragment);
        }
    }
    
    /**
     * Helper method to determine whether or not to show the Banner Fragment
     */
    private void checkShouldShowBannerFragment(Fragment mainFragment) {
        // On tablets no banner is added or removed here.
        if (!ApplicationDelegate.isTablet()) { // only show banner fragment on phones
            if (mainFragment instanceof CustomListFragment) {
                exchangeFragmentByTag(new BannerFragment(), BannerFragment.BANNER_TAG, R.id.sm_layout_banner);
            } else {
                // Any other fragment, null included, removes a banner that is already shown.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG);
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        }
    }
}
