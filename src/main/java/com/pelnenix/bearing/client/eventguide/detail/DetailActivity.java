/*
 * Reads the url's parameters from the launching intent's extras, copies them and routes on
 * tableName. Maps are forwarded to the map screen with the same intent. Known tables get their
 * detail fragment added to the container, with the copied extras as its arguments. Anything else
 * is logged and the screen closes.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.ContactablePersonDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.LocationDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.OrganizationDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.PageDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.PersonDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity;
import com.pelnenix.util.CCLogger;

/**
 * The screen of {@code nx://detail?tableName=…&oid=…}: the detail page of the record, chosen by its
 * table, with the url's parameters as its arguments; a map's ({@code tableName=maps}) opens the map
 * screen instead.
 */
public class DetailActivity extends com.pelnenix.bearing.widget.GuideActivity {
    private static final String TAG = DetailActivity.class.getSimpleName();
    static final String DETAIL_FRAGMENT_TAG = "detail_fragment_tag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the detail fragment itself, so adding
        // another one here would put a second page on the screen.
        if (savedInstanceState == null) {
            // The extras are copied so the fragment's arguments do not share the intent's bundle;
            // without extras the bundle is empty, tableName is null and the screen closes below.
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            if ("maps".equals(args.getString("tableName"))) {
                // A map's page is the map screen.
                startActivity(new Intent(getIntent()).setClass(this, MapDispatchActivity.class));
                finish();
                return;
            }
            Fragment fragment = fragmentForTable(args.getString("tableName"));
            if (fragment == null) {
                CCLogger.warn(TAG, "onCreate", "no detail page for " + getIntent().getData());
                finish();
                return;
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, DETAIL_FRAGMENT_TAG).commit();
        }
    }

    /**
     * Any table not listed, including a null tableName, yields null; attendees and contacts share
     * one page.
     */
    private static Fragment fragmentForTable(String tableName) {
        if ("activities".equals(tableName)) {
            return new SessionDetailFragment();
        } else if ("people".equals(tableName)) {
            return new PersonDetailFragment();
        } else if ("organizations".equals(tableName)) {
            return new OrganizationDetailFragment();
        } else if ("locations".equals(tableName)) {
            return new LocationDetailFragment();
        } else if ("pages".equals(tableName)) {
            return new PageDetailFragment();
        } else if ("schedule_items".equals(tableName)) {
            return new AppointmentDetailFragment();
        } else if ("attendees".equals(tableName) || "contacts".equals(tableName)) {
            return new ContactablePersonDetailFragment();
        }
        return null;
    }
}
