/*
 * A hard-coded list of side-navigation settings entries that rebuilds itself in reload, based on
 * sign-in status. The entries also depend on the selected event's features, two application
 * feature flags, the game state and a diagnostic-tool flag. Each entry pairs a menu action id with
 * a title string that is resolved when the entry is created. The constructor calls reload once,
 * and callers call it again whenever the conditions change.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.GameState;

import java.util.ArrayList;

/**
 * This will house all of our side nav settings menu items. 
 * This is mostly hard-coded, but reload will tune up 
 * what options should show or hide depending on what our 
 * logged-in status is.
 */
public class SideNavSettingsModel extends ArrayList<SideNavSettingsModel.SideNavSetting>
{

    /**
     * Read only during reload, so changing it through the setter has no visible effect until
     * reload runs again.
     */
    private boolean revealDiagnosticTool;

    public static class SideNavSetting
    {
        private int action;
        private String title;

        /**
         * The title is looked up from the application context's resources at construction, so it
         * keeps the text of the locale that was active then.
         */
        public SideNavSetting(int action, int titleId)
        {
            this.action = action;
            title = ApplicationDelegate.getContext()
                                       .getResources()
                                       .getString(titleId);
        }

        public int getAction()
        {
            return action;
        }

        public String getTitle()
        {
            return title;
        }
    }

    public SideNavSettingsModel(boolean shouldShowDiagnosticTool)
    {
        super();

        revealDiagnosticTool = shouldShowDiagnosticTool;
        // Fills the list straight away, so a new model is never empty.
        reload();
    }

    public void reload()
    {
        // Clearing first keeps repeated reloads from adding duplicate entries.
        clear();

        final Event selectedEvent = Event.getSelectedEvent();
        GameState gameState = new GameState();
        // Signed out, with the diagnostic flag and the game both on, gives three entries in this
        // order: sign in, diagnostic tools, settings.
        if (!AuthenticationHelper.isAuthenticated())
        {                      
            add(new SideNavSetting(R.id.action_signin, com.pelnenix.bearing.R.string.settings_menu_log_in));
            
            // Diagnostic tool is shown only when revealed
            if (getRevealDiagnosticTool()){
                add(new SideNavSetting(R.id.action_diagnostic_tools, com.pelnenix.bearing.R.string.settings_menu_diagnostic_tools));
            }

            if (gameState.isGameEnabled()) {
                add(new SideNavSetting(R.id.action_settings, com.pelnenix.bearing.R.string.settings_menu_settings));
            }
        }
        else
        {
            // My badge needs both a selected event and lead scanning enabled on that event.
            if (selectedEvent != null)
            {
                if (selectedEvent.featureEnabled(Event.Feature.LEAD_SCANNING))
                {
                    add(new SideNavSetting(R.id.action_my_badge, com.pelnenix.bearing.R.string.settings_menu_my_badge));
                }

            }

            add(new SideNavSetting(R.id.action_profile_setting, com.pelnenix.bearing.R.string.settings_menu_edit_profile));
            // The account settings entry is hidden while the "login_update" feature is on.
            if(!ApplicationSettings.isFeatureEnabled("login_update")){
                add(new SideNavSetting(R.id.action_account_setting, com.pelnenix.bearing.R.string.directory_side_nav_account_settings));
            }

            // The profile photo entry is hidden while the "attendee_profile" feature is on.
            if (!ApplicationSettings.isFeatureEnabled("attendee_profile"))
            {
                add(new SideNavSetting(R.id.action_edit_profile_photo, com.pelnenix.bearing.R.string.settings_menu_edit_profile_photo));
            }

            // Take an example of a signed-in user with no selected event, both features off, the
            // diagnostic flag off and the game off. That user gets edit profile, account settings,
            // edit photo and sign out, which is four entries.
            add(new SideNavSetting(R.id.action_signout, com.pelnenix.bearing.R.string.settings_menu_log_out));

            // Diagnostic tool is shown only when revealed
            if (getRevealDiagnosticTool())
            {
                add(new SideNavSetting(R.id.action_diagnostic_tools, com.pelnenix.bearing.R.string.settings_menu_diagnostic_tools));
            }

            if (gameState.isGameEnabled())
            {
                add(new SideNavSetting(R.id.action_settings, com.pelnenix.bearing.R.string.settings_menu_settings));
            }
        }

    }

    protected void setRevealDiagnosticTool(boolean revealDiagnosticTool) {
        this.revealDiagnosticTool = revealDiagnosticTool;
    }

    protected boolean getRevealDiagnosticTool() {
        return this.revealDiagnosticTool;
    }
}
