/*
 * Shows travel-data detail rows in a recycler view. newInstance asks each ITravelData for its
 * detail items and joins them into one list in input order. It stores that list and the
 * last-updated time in the fragment arguments. onViewCreated reads the same two keys back and
 * passes them to a TravelDataAdapter. Because the rows travel through a Bundle, every item must be
 * Parcelable.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.view.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.traveldata.model.ITravelData;
import com.pelnenix.bearing.client.eventguide.traveldata.view.adapter.TravelDataAdapter;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TravelDataFragment extends RecyclerFragment {

    public static TravelDataFragment newInstance(List<? extends ITravelData> travelDataItems, Calendar lastUpdatedAt) {
        TravelDataFragment fragment = new TravelDataFragment();
        Bundle arguments = new Bundle();
        ArrayList detailContentList = new ArrayList<>();
        for (ITravelData travelDataModel : travelDataItems) {
            List<Object> contents = travelDataModel.generateDetailedListItem();
            // Models that return null add no rows, and the others are appended in the order of
            // travelDataItems. For example, models yielding 3 and 2 items give 5 rows.
            if (contents != null) {
                detailContentList.addAll(travelDataModel.generateDetailedListItem());
            }
        }

        // These keys must match the ones read in onViewCreated.
        arguments.putParcelableArrayList("object", detailContentList);
        arguments.putSerializable("lastUpdatedTime", lastUpdatedAt);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getContentId() {
        return R.layout.view_travel_data_fragment;
    }

    @Override
    protected Uri getListUri() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TravelDataAdapter calendarAdapter = new TravelDataAdapter();

        // With no stored list the adapter stays empty, and a stored timestamp is then ignored.
        if (getArguments() != null && getArguments().containsKey("object")) {
            List data = getArguments().getParcelableArrayList("object");
            calendarAdapter.swapData(data);

            if (getArguments().containsKey("lastUpdatedTime")) {
                Calendar calendar = (Calendar) getArguments().getSerializable("lastUpdatedTime");
                calendarAdapter.setLastUpdatedAt(calendar);
            }
        }

        getRecyclerView().setAdapter(calendarAdapter);
    }
}
