/*
 * Reads the incoming filter URL and loads every track off the main thread, ordered by
 * sequence_number then name. It shows the tracks in a multiple-choice list, with the tracks in the
 * URL's track_oid already checked. On Apply it returns the URL with track_oid rebuilt from the
 * checked rows and all other parameters unchanged.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user choose the tracks the schedule shows. It is started for a result with the current
 * filter query string ("filterQueryString") and, on Apply, returns it with the chosen tracks in
 * its "track_oid" parameter; the other parameters (such as tags) are kept.
 */
public class ScheduleFilterActivity extends BaseToolbarActivity {

    private ListView list;
    private String filterQueryString;
    /**
     * This list runs parallel to the list positions: row i is tracks.get(i).
     * buildFilterQueryString relies on this to map checked positions back to oids.
     */
    private final List<Track> tracks = new ArrayList<Track>();

    @Override
    protected int specifyContentViewId() {
        return R.layout.activity_schedule_filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        setTitle(com.pelnenix.bearing.R.string.schedule_filter_title);

        filterQueryString = getIntent().getStringExtra("filterQueryString");
        if (TextUtils.isEmpty(filterQueryString)) {
            // Without an extra, the URL falls back to ScheduleFilter's default, so the later
            // Uri.parse calls always get a non-empty string.
            filterQueryString = new ScheduleFilter(null).getFilterQueryString();
        }

        list = (ListView) findViewById(R.id.schedule_filter_list);
        // If Apply is tapped before the tracks load, tracks is empty and the result carries no
        // track parameter.
        findViewById(R.id.schedule_filter_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("filterQueryString", buildFilterQueryString());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        new AsyncTask<Void, Void, List<Track>>() {
            @Override
            protected List<Track> doInBackground(Void... params) {
                return SyncObject.findByCriteria(Track.class, null, "sequence_number, name");
            }

            @Override
            protected void onPostExecute(List<Track> loaded) {
                showTracks(loaded);
            }
        }.execute();
    }

    private void showTracks(List<Track> loaded) {
        tracks.clear();
        // A null result shows an empty list.
        if (loaded != null) {
            tracks.addAll(loaded);
        }
        List<String> names = new ArrayList<String>();
        for (Track track : tracks) {
            names.add(track.getName());
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

        // The tracks of the current filter start checked.
        List<String> selected = selectedTrackOids(Uri.parse(filterQueryString));
        for (int i = 0; i < tracks.size(); i++) {
            list.setItemChecked(i, selected.contains(tracks.get(i).getOid()));
        }
    }

    private static List<String> selectedTrackOids(Uri uri) {
        List<String> oids = new ArrayList<String>();
        // The same opaque-URI guard as in ScheduleFilter. Each value is split on commas, so "a,b"
        // checks both track a and track b.
        if (uri.isHierarchical()) {
            for (String value : uri.getQueryParameters(ScheduleFilter.TRACK_PARAMETER)) {
                oids.addAll(Arrays.asList(value.split(",")));
            }
        }
        return oids;
    }

    /**
     * The incoming filter query string with its track parameter replaced by the checked tracks.
     */
    private String buildFilterQueryString() {
        // Only track_oid is replaced; tag_oid and any other parameters are copied back in by name.
        Uri base = Uri.parse(filterQueryString);
        Uri.Builder builder = base.buildUpon().clearQuery();
        for (String name : base.getQueryParameterNames()) {
            if (ScheduleFilter.TRACK_PARAMETER.equals(name)) {
                continue;
            }
            for (String value : base.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        List<String> checked = new ArrayList<String>();
        // getCheckedItemPositions returns null when the list has no choice mode, in which case
        // nothing counts as checked.
        SparseBooleanArray positions = list.getCheckedItemPositions();
        for (int i = 0; i < tracks.size(); i++) {
            if (positions != null && positions.get(i)) {
                checked.add(tracks.get(i).getOid());
            }
        }
        // With no row checked, the parameter is left out, so the returned filter has no track
        // restriction.
        if (!checked.isEmpty()) {
            builder.appendQueryParameter(ScheduleFilter.TRACK_PARAMETER, TextUtils.join(",", checked));
        }
        return builder.build().toString();
    }
}
