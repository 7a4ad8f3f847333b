/*
 * Builds the list of diagnostic rows once, at construction, from the environment name, the
 * power-user flag and the current app state. Rows are added in display order as sections, dividers
 * and items. An item can carry an nx URL that names the screen it opens. Which groups appear
 * depends on the environment and power-user status. Each row works out its enabled state anew
 * every time it is asked, instead of storing it.
 */
package com.pelnenix.bearing.client.debug.list;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.Environment;

import java.util.ArrayList;

/**
 * Model for the List of DiagnosticToolsListItems rendered on the diagnostic screen.
 */
public class DiagnosticToolsListModel extends ArrayList<DiagnosticToolsListModel.DiagnosticToolsListItem> {

    public DiagnosticToolsListModel(Context context, boolean isPowerUser, String environment) {

        initializeData(context, isPowerUser, environment);
    }

    private void initializeData(Context context, boolean isPowerUser, String environment) {

        // Parsed once. isDevelopment and isQA are derived from it, then combined with isPowerUser
        // to decide which groups below are added.
        Environment env = Environment.fromString(environment);
        boolean isDevelopment = env == Environment.DEVELOPMENT;
        boolean isQA = env == Environment.QA;

        // App Info
        add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_app_info_section), null, null));
        // The release version is shown as this row's subtitle. The row has no nx URL.
        add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_app_info_version), context.getString(R.string.cc_release_version), null));

        // Event Info
        if(isDevelopment || (isPowerUser && env != Environment.PRODUCTION)) {

            add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_event_info_section), null, null));
            // Read once when the model is built, so the subtitle shows the content mode at that
            // moment.
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_event_info_content_mode), new OpenedEvent().getContentMode(), null));
        }

        // Crash Reporting
        if (CrashReporter.getInstance().crashReportExists()) {
            // Exactly one of the two crash rows is added. The title of the no-report row is what
            // isEnabled matches to disable it.
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_app_info_send_crash_report), null, null));
        }
        else {
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_app_info_no_available_crash_report), null, null));
        }

        // Admin Tools
        if (isPowerUser || isDevelopment) {

            add(new DiagnosticToolsListItem("divider", null, null, null));
            add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_admin_tools_section), null, null));
            // Has no nx URL. Its title is the one isEnabled checks while a big sync is running.
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_big_sync), null, null));
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_query_database), null, "nx://debugDatabase"));
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_push_notifications), null, "nx://debugPushNotifications"));

            if(env != Environment.PRODUCTION) {
                add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_feature_flags), null, "nx://debugFeatureFlags"));
            }
        }

        // Debug Additions
        if (isDevelopment || (isQA && isPowerUser)) {

            // Divider rows have no title. The adapter draws them with the divider layout, and
            // isEnabled always disables them.
            add(new DiagnosticToolsListItem("divider", null, null, null));

            add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_debug_additions_section), null, null));
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_sync), null, "nx://debugSync"));
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_crash_app), null, null));
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_manage_game_settings), null, "nx://debugGame"));
            // The only row in this group with a subtitle, which the adapter shows under the title.
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_additional_tools), context.getString(R.string.diagnostic_tools_debug_additions_additional_description), "nx://debugSmartNetworking"));

            // Other
            add(new DiagnosticToolsListItem("divider", null, null, null));
            add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_debug_other_section), null, null));
            add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_other_image_crop), null , "nx://imageCropperPrototype"));
        }
    }



    /**
     * Represents a row object(Item, Divider, Section) in the diagnostic fragment's list view.
     */
    public static class DiagnosticToolsListItem {

        private String type;
        private String title;
        private String subtitle;
        private String nxUrl;

        /**
         * Only type decides layout and enablement. Title, subtitle and nxUrl may be null, as they
         * are for dividers.
         */
        public DiagnosticToolsListItem(String type, String title, String subtitle, String nxUrl) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.nxUrl = nxUrl;
        }

        public String getType() {
            return this.type;
        }

        public String getTitle() {
            return this.title;
        }

        public String getSubtitle() {
            return this.subtitle;
        }

        /**
         * Null for rows that open no screen by URL.
         */
        public String getNxUrl() {
            return this.nxUrl;
        }

        /**
         * Determines wether or not this rows isEnabled.
         * @return true/false depending on whether or not this is enabled.
         */
        public boolean isEnabled(){
            boolean enabled = true;

            //Sections and dividers are always disabled. The big sync row is disabled while a big sync is in
            //progress, and the no available crash report row is always disabled.
            if("section".equals(type) || "divider".equals(type)) {
                enabled = false;
            } else {
                // The two special rows are recognised by comparing titles with the current string
                // resources. Any other item with the same title would be treated the same way.
                String forceBigSyncRowTitle = ApplicationDelegate.getContext().getString(R.string.diagnostic_tools_admin_tools_big_sync);
                String crashReportRowText = ApplicationDelegate.getContext().getString(R.string.diagnostic_tools_app_info_no_available_crash_report);

                // isBigSyncing is checked on each call, so the row is enabled again once syncing
                // stops and the list is redrawn.
                boolean bigSyncInProgress = forceBigSyncRowTitle.equals(title) && SynchronizationClient.getInstance().isBigSyncing();
                boolean crashReportNotAvailable = crashReportRowText.equals(title);

                enabled = !(bigSyncInProgress || crashReportNotAvailable);
            }

            return enabled;
        }

    }
}
