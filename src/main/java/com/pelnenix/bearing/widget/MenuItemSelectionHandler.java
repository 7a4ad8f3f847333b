package com.pelnenix.bearing.widget;

import com.pelnenix.appRlu4oSX2JZ.R;

import java.lang.ref.WeakReference;

/**
 * Helper for action mapping from menu selection.
 */
public class MenuItemSelectionHandler {
    /**
     * Held weakly so this handler does not keep the actions owner alive; once that owner is
     * collected nothing is handled.
     */
    private WeakReference<MenuItemSelectionActions> actionsRef;

    public MenuItemSelectionHandler(MenuItemSelectionActions actions) {
        actionsRef = new WeakReference<>(actions);
    }

    /**
     * Returns false for unknown ids or a collected owner, so the caller can pass the selection on;
     * backToAllEvents is never reached from here.
     */
    public boolean handleMenuItemSelection(int menuId) {
        boolean handled = true;
        MenuItemSelectionActions actions = actionsRef.get();
        if (actions != null) {
            switch (menuId) {
                case R.id.action_signin:
                    actions.logIn();
                    break;
                case R.id.action_signout:
                    actions.logOut();
                    break;
                case R.id.action_profile_setting:
                    actions.showProfileSettings();
                    break;
                case R.id.action_account_setting:
                    actions.showAccountSettings();
                    break;
                case R.id.action_settings:
                    actions.showSettings();
                    break;
                case R.id.action_edit_profile_photo:
                    actions.editProfilePhoto();
                    break;
                case R.id.action_my_badge:
                    actions.showMyBadge();
                    break;
                case R.id.action_diagnostic_tools:
                    actions.showDiagnosticTool();
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    public interface MenuItemSelectionActions {
        void logIn();

        void logOut();

        void showProfileSettings();

        void showAccountSettings();

        void showSettings();

        void editProfilePhoto();

        void showMyBadge();

        void showDiagnosticTool();

        void backToAllEvents();
    }
}
