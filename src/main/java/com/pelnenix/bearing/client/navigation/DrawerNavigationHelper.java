/*
 * Routes a url picked from the navigation drawer to its destination. A badge url opens a dialog.
 * Any other url is first rewritten against the active event, then either passed to the
 * AccessHandler fragment registered under "access_handler" or, for home urls, started directly as
 * an activity. openWithAccessHandler asks that handler for an AuthenticationAction and then either
 * clears the handler or stores the url and launch item in it. The returned flag tells the caller
 * whether the url was dealt with here.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class DrawerNavigationHelper {

    public static boolean open(String url, FragmentActivity context, LaunchItem fromItem) {
        boolean handled = true;
        // The handler fragment must already be added under this tag whenever a url reaches
        // openWithAccessHandler, because that method calls it without a null check.
        FragmentManager manager = context.getSupportFragmentManager();
        AccessHandler accessHandler = (AccessHandler) manager.findFragmentByTag("access_handler");

        if (url.startsWith("nx://myBadge") && context instanceof FragmentActivity) {
            FragmentActivity activity = context;
            MyBadgeDialogFragment badgeDialog = new MyBadgeDialogFragment();
            badgeDialog.show(activity.getSupportFragmentManager(), "myBadgeDialog");

        } else {
            // The rewrite runs before the prefix checks below, so those checks see the rewritten
            // url rather than the one passed in.
            url = NavigatorUrl.interceptScheduleRelatedUrl(url, ActiveEventHelper.getActiveEvent(context));
            if (url.startsWith("nx://activities")) {
                // Activities urls go through the access handler whatever the context type, and
                // only on this path does the handler's answer become the return value.
                handled = openWithAccessHandler(accessHandler, url, fromItem);
            } else if (context instanceof NavigationDrawerCallbacks) {
                // XXX: Set the pageview from menu flag since the menu
                // click isn't getting fired from this path
                AnalyticsEngine.setNextPageViewFromMenu(true);
                // When we open the home page directly, it's not going to
                // use the login behavior chain from the access handler
                if (!url.startsWith("nx://home")) {
                    // The handler's result is not used here, so open still returns true even when
                    // the handler does not recognise the url.
                    openWithAccessHandler(accessHandler, url, fromItem);
                } else {
                    IntentBuilder builder = new IntentBuilder();
                    Intent homeIntent = builder.buildBaseActivityIntentFromNxUrl(context, url);
                    // CLEAR_TOP finishes any activities above an existing instance of the target
                    // in the task instead of stacking a second copy on top.
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(homeIntent);
                }
            } else {
                // The context cannot take drawer callbacks, so the caller must handle the url
                // itself.
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Returns false only when the handler gives no action for the url; any non-null action counts
     * as handled.
     */
    private static boolean openWithAccessHandler(AccessHandler accessHandler, String url,
                                                 LaunchItem fromItem) {
        boolean openWasHandled = true;

        // Here is the magic logic that checks if we *can and should* navigate to the desired
        // activity

        NavigationAccessController.AuthenticationAction action =
                accessHandler.handleAccessToView(url, fromItem);
        if (action == null) {
            // The access handler does not recognize the destination url.
            openWasHandled = false;
        } else {
            // Only an authenticated user who may proceed empties the handler; every other action
            // keeps the url and launch item stored in it.
            if (AuthenticationHelper.isAuthenticated()
                    && NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT.equals(
                            action)) {
                accessHandler.clear();
            } else {
                accessHandler.saveLastItem(url, fromItem);
            }
        }
        return openWasHandled;
    }

    public interface NavigationDrawerActions {
        public void setDrawerClosedAction(Runnable drawerClosedAction);
    }

    /**
     * open checks for this interface to decide whether a non-activities url may be opened from the
     * current context.
     */
    public interface NavigationDrawerCallbacks extends NavigationDrawerActions {
        public void closeDrawer();
    }

}
