/*
 * Shows the user's lead scans and lets them open a survey for one scan or start a new scan.
 * onCreate starts the loader, and its results replace the rows of the adapter made in
 * onViewCreated. Tapping a row starts the user's lead retrieval survey for that scan through
 * SurveyHelper, then opens the survey activity once the launch succeeds. The empty-list button and
 * the action-bar text item both call scanLead, which opens LeadScanController with the active
 * event attached.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.view.EmptyListViewHolder;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LeadScanningFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<List<Scan>> {
    /**
     * List adapter whose rows are Scan objects; it is created in onViewCreated, and the loader
     * callbacks clear and refill it.
     */
    ScansAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restarting loader 0 drops any earlier loader with that id and builds a fresh ScansLoader
        // through onCreateLoader, so the scans are read again each time the fragment is created.
        getLoaderManager().restartLoader(0, null, this);
        // Without this flag onCreateOptionsMenu is not called and the scan item never appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        adapter = new ScansAdapter(getActivity());

        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The cast holds because onLoadFinished fills the adapter only with Scan objects.
                final Scan scan = (Scan) getListAdapter().getItem(position);
                // Tags the survey response with the entity it belongs to: type "Lead" and the
                // tapped scan's oid.
                Map<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("entityType", "Lead");
                metadata.put("entityOid", scan.getOid());
                Survey survey = User.getInstance().getLeadRetrievalSimpleSurvey();

                // When the user has no lead retrieval survey, a tap does nothing.
                if(survey != null) {
                    // The context is built from the selected event, the survey id and the scan
                    // oid; the last two inputs are left null.
                    UUID surveyContext = Survey.generateSurveyContext(Event.getSelectedEventOid(), survey.getZenlavoSurveyId().toString(), scan.getOid(), null, null);
                    SurveyHelper.launchSurvey(survey, surveyContext, metadata, null, null, ActiveEventHelper.getActiveEvent(LeadScanningFragment.this), new LaunchStatus() {
                        @Override
                        public void call(LaunchStateEnum launchStateEnum) {
                            // The callback can arrive after the fragment has left its activity, so
                            // the survey screen opens only on SUCCESS while an activity is still
                            // attached.
                            if(launchStateEnum == LaunchStateEnum.SUCCESS && getActivity() != null) {
                                LeadScanningFragment.this.startActivityForResult(new Intent(LeadScanningFragment.this.getActivity(), PollingSDKActivity.class), 555);
                            }
                            // The preparing flag is cleared on every launch outcome, not only on
                            // success.
                            SurveyHelper.isPreparingToLaunchSurvey = false;
                        }
                    });
                }
            }
        });

        // The list's empty view is filled with the leads icon, texts and a button that starts a
        // scan.
        EmptyListViewHolder elvh = new EmptyListViewHolder(view.findViewById(android.R.id.empty));
        elvh.setIconDrawableRes(R.drawable.icon_leads);
        elvh.setTitleText(getString(com.pelnenix.bearing.R.string.lead_scanning_empty_set_title));
        elvh.setDescriptionText(getString(com.pelnenix.bearing.R.string.lead_scanning_empty_set_message));
        elvh.setActionButtonText(getString(com.pelnenix.bearing.R.string.lead_scanning_empty_set_button));
        elvh.setActionButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLead();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(com.pelnenix.bearing.R.string.lead_scanning_title));
    }

    @Override
    protected void setupDataSource(final Bundle intentExtras) {}

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_lead_scans_layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the scan item with id action_scan and order 0; the string also becomes the action
        // view's label below.
        MenuItem item = menu.add(Menu.CATEGORY_CONTAINER, R.id.action_scan, 0, com.pelnenix.bearing.R.string.lead_scanning_scan_button);

        // Null when the host is not an AViewController; the item then keeps its plain form and is
        // not forced into the action bar.
        TextView saveMenuActionView = buildScanMenuActionView();

        if (saveMenuActionView != null) {
            saveMenuActionView.setText(com.pelnenix.bearing.R.string.lead_scanning_scan_button);


            // Add this TextView to the MenuItem
            item.setActionView(saveMenuActionView);

            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu( menu, inflater );
    }

    /**
     * Builds the styled text view for the scan menu item from the host controller's title colour,
     * holo blue light and transparent, and makes a tap on it call scanLead; returns null if the
     * host activity is not an AViewController.
     */
    protected TextView buildScanMenuActionView() {
        TextView actionView = null;

        if (!(getActivity() instanceof AViewController)) {
            return actionView;
        }

        AViewController thisController = (AViewController) getActivity();
        actionView = ActionBarMenuItemStyler.getStyledTextActionView( thisController,
                thisController.getActionBarTitleColor(), android.R.color.holo_blue_light, android.R.color.transparent, new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        scanLead();
                    }
                });

        return actionView;
    }

    @Override
    public Loader<List<Scan>> onCreateLoader(final int i, final Bundle bundle) {
        // The id and bundle are ignored, because restartLoader in onCreate registers only one
        // loader.
        return new ScansLoader(getActivity());
    }

    @Override
    public void onLoadFinished(final Loader<List<Scan>> listLoader, final List<Scan> scans) {
        // Clearing first makes the loaded list replace the old rows instead of appending to them.
        adapter.clear();
        adapter.addAll(scans);
    }

    @Override
    public void onLoaderReset(final Loader<List<Scan>> listLoader) {
        adapter.clear();
    }

    /**
     * Does nothing while detached; otherwise ActiveEventHelper bundles the active event into the
     * extras, so LeadScanController opens for the same event.
     */
    private void scanLead() {
        if(getActivity() != null) {
            Bundle extras = new Bundle();
            extras = ActiveEventHelper.bundleActiveEvent(getActivity(), extras);
            Intent intent = new Intent(getActivity(), LeadScanController.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }
}
