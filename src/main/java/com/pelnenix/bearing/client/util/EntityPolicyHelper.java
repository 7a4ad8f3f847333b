/*
 * Checks schedule rules for a session against policies stored in the local database, and shows the
 * matching error dialogs. The two check methods load the session's policies through
 * getEntityPolicies with entity type "activities". They do so only when both the app-level and the
 * event-level session-rules features are on, and return 0 when the action is allowed or a nonzero
 * code otherwise. showPolicyErrorDialog turns codes 1, 2 and 3 into a titled alert, so a caller
 * can pass a check result straight to it.
 */
package com.pelnenix.bearing.client.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.EntityPolicy;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class EntityPolicyHelper {

    private static final String TAG = EntityPolicyHelper.class.getSimpleName();

    /**
     * A null activity shows nothing, and so does any code other than 1, 2 or 3, including the
     * allowed code 0. An IllegalStateException thrown while showing the dialog is logged instead
     * of propagated.
     */
    public void showPolicyErrorDialog(final int policyErrorAction, FragmentActivity activity) {

        if (activity != null) {
            int dialogTitleStringRes;
            int dialogMessageStringRes;
            switch (policyErrorAction) {
                case 1:
                    dialogTitleStringRes = R.string.entity_policy_denied_action_required_session_remove_from_schedule_title;
                    dialogMessageStringRes = R.string.entity_policy_denied_action_required_session_remove_from_schedule_message;
                    break;
                case 2:
                    dialogTitleStringRes = R.string.entity_policy_denied_action_associated_session_remove_from_schedule_title;
                    dialogMessageStringRes = R.string.entity_policy_denied_action_associated_session_remove_from_schedule_message;
                    break;
                case 3:
                    dialogTitleStringRes = R.string.entity_policy_denied_action_associated_session_add_to_schedule_title;
                    dialogMessageStringRes = R.string.entity_policy_denied_action_associated_session_add_to_schedule_message;
                    break;
                default:
                    return;

            }
            try {
                AlertDialogFragment dialog = AlertDialogFragment.buildDialog(dialogTitleStringRes, dialogMessageStringRes, R.string.universal_ok, null);
                dialog.show(activity.getSupportFragmentManager());
            } catch (IllegalStateException e) {
                CCLogger.error(TAG, "showPolicyErrorDialog", "IllegalStateException", e);
            }
        }
    }

    /**
     * Returns 3 when any associated-session policy is already full, otherwise 0. For example,
     * maximum 2 with 2 schedule items applied gives 3, since the check uses >=. Required-session
     * policies are not consulted here, and an empty policy list yields 0.
     */
    public int isAddingSessionAllowed(String sessionOid) {

        int retCode = 0;

        if (ApplicationSettings.isFeatureEnabled("session_rules")
                && Event.isFeatureEnabled(Event.Feature.SESSION_RULES)) {

            List<EntityPolicy> entityPolicies = getEntityPolicies("activities", sessionOid);

            for (EntityPolicy policy : entityPolicies) {

                if (policy.isAssociatedSession() && (policy.getNumOfScheduleItemsApplied() >= policy.getMaximum())) {
                    retCode = 3;
                    break;
                }
            }
        }

        return retCode;
    }

    public int isRemovingFromScheduleAllowed(String sessionOid) {

        int retCode = 0;

        if (ApplicationSettings.isFeatureEnabled("session_rules")
                && Event.isFeatureEnabled(Event.Feature.SESSION_RULES)) {

            List<EntityPolicy> entityPolicies = getEntityPolicies("activities", sessionOid);

            // The first matching policy in query order decides, so a required session returns 1
            // even if a later policy would give 2. An associated policy blocks at or below its
            // minimum; for example, minimum 1 with 1 item applied gives 2.
            for (EntityPolicy policy : entityPolicies) {
                if (policy.isRequiredSession()) {
                    retCode = 1;
                    break;
                } else if (policy.isAssociatedSession() && (policy.getNumOfScheduleItemsApplied() <= policy.getMinimum())) {
                    retCode = 2;
                    break;
                }
            }
        }

        return retCode;
    }


    /**
     * Returns an empty list without querying when either argument is null or empty. Column names
     * are formatted into the SQL, while the two values are bound as query arguments.
     */
    protected List<EntityPolicy> getEntityPolicies(String entityType, String entityOid) {
        final String FORMAT_SQL_GET_ENTITY_POLICIES = "SELECT entity_policies.* " +
                "FROM entity_policies " +
                "JOIN entity_policy_memberships " +
                "ON entity_policies.oid = entity_policy_memberships.entity_policy_oid " +
                "WHERE %s = ? " +
                "AND %s = ?;";

        String query = String.format(FORMAT_SQL_GET_ENTITY_POLICIES, "entity_type", "entity_oid");

        Cursor cursor = null;
        List<EntityPolicy> entityPolicies = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(entityType) && !TextUtils.isEmpty(entityOid)) {
                cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, new String[]{entityType, entityOid});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        // Copies the current row's columns into fresh values, so each EntityPolicy
                        // is built from exactly one row.
                        DatabaseUtils.cursorRowToContentValues(cursor, values);

                        EntityPolicy person = new EntityPolicy(values);
                        entityPolicies.add(person);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            // Runs even if building a policy throws, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return entityPolicies;

    }
}
