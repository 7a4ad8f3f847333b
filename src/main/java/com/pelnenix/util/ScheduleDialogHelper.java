/*
 * Maps scheduling dialog type strings to alert dialog builders holding title, message and button
 * text resources. Rule refusals first become type strings through
 * getDialogTypeFromAutomaticAdmissionRuleDialog, which buildDialogFromDialogType then matches
 * against its rule cases. Building the optional login dialog also saves a setting as a side
 * effect.
 */
package com.pelnenix.util;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;

public class ScheduleDialogHelper {

    /**
     * @return the dialog type of a session rule refusal, for {@link #buildDialogFromDialogType}
     */
    public String getDialogTypeFromAutomaticAdmissionRuleDialog(SessionRegistrationState.AUTOMATIC_ADMISSION_RULE_DIALOG dialog) {
        // The enum constant name is appended as is, e.g. REGISTERING_OUTSIDE_WINDOW gives
        // "sessionSchedulingDialog-rule-REGISTERING_OUTSIDE_WINDOW", one of the labels in
        // buildDialogFromDialogType; a constant with no matching label yields a builder with
        // nothing set.
        return "sessionSchedulingDialog-rule-" + dialog.name();
    }

    /**
     * From a given dialog type, returns the constructed builder.
     * This is used for types of schedule (un)registration modals.
     *
     * @param dialogType type of dialog to build
     * @return builder Builder for said dialog type
     */
    public DefaultAlertDialogFragment.Builder buildDialogFromDialogType(String dialogType) {
        // -1 marks a resource as unset; only IDs changed by a case reach the builder below.
        int titleId = -1;
        int messageId = -1;
        int positiveTextId = -1;
        int negativeTextId = -1;

        // Labels are compared exactly and case-sensitively, so a caller string must match
        // character for character; a null dialogType makes the switch throw NullPointerException,
        // and an unmatched string falls through to an empty builder rather than null.
        switch (dialogType) {
            // The only case that returns null instead of a builder, so callers must check for
            // null.
            case "sessionScheduleingDialog-none":
                return null;

            case "sessionSchedulingDialog-general-login-optional":
                // Stores "true" under loginToSyncSchedule each time this dialog is built, before
                // any button is pressed.
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "loginToSyncSchedule");
                titleId = R.string.optional_login_dialog_title;
                messageId = R.string.optional_login_dialog_body;
                positiveTextId = R.string.universal_login_action;
                negativeTextId = R.string.universal_continue;
                break;
            case "sessionSchedulingDialog-general-login-required":
                titleId = R.string.universal_must_be_logged_in;
                messageId = R.string.universal_log_in_to_continue;
                positiveTextId = R.string.universal_login_action;
                negativeTextId = R.string.universal_cancel;
                break;

            // Offline
            case "sessionSchedulingDialog-session-capacity-register-offline":
                // Offline notices set no negative text, so the builder gets only the OK button
                // text.
                titleId = R.string.universal_device_offline_header;
                messageId = R.string.session_capacity_offline_reserve_spot_body;
                positiveTextId = R.string.universal_ok;
                break;
            case "sessionSchedulingDialog-session-capacity-unregister-offline":
                titleId = R.string.universal_device_offline_header;
                messageId = R.string.session_capacity_offline_unreserve_spot_body;
                positiveTextId = R.string.universal_ok;
                break;

            // Limited and unlimited capacity login prompts share header and buttons and differ
            // only in body text.
            case "sessionSchedulingDialog-limited-capacity-login-required":
                titleId = R.string.session_capacity_login_modal_header;
                messageId = R.string.session_capacity_login_modal_body;
                positiveTextId = R.string.universal_login_action;
                negativeTextId = R.string.universal_cancel;
                break;
            case "sessionSchedulingDialog-umlimited-capacity-login-required":
                titleId = R.string.session_capacity_login_modal_header;
                messageId = R.string.session_capacity_login_modal_unlimited_capacity_body;
                positiveTextId = R.string.universal_login_action;
                negativeTextId = R.string.universal_cancel;
                break;
            case "sessionSchedulingDialog-session-capacity-register":
                titleId = R.string.session_capacity_reserve_modal_header;
                messageId = R.string.session_capacity_reserve_modal_body;
                positiveTextId = R.string.universal_reserve;
                negativeTextId = R.string.universal_cancel;
                break;
            case "sessionSchedulingDialog-session-capacity-unregister":
                titleId = R.string.session_capacity_unreserve_modal_header;
                messageId = R.string.session_capacity_unreserve_modal_body;
                positiveTextId = R.string.universal_remove;
                negativeTextId = R.string.universal_cancel;
                break;

            // Session rule refusals
            case "sessionSchedulingDialog-rule-REGISTERING_NOT_ALLOWED":
            // All three register refusals share one header and body, so the specific reason is not
            // shown.
            case "sessionSchedulingDialog-rule-REGISTERING_OUTSIDE_WINDOW":
            case "sessionSchedulingDialog-rule-REGISTERING_OVER_MAX_ALLOWED":
                titleId = R.string.session_rule_register_refused_header;
                messageId = R.string.session_rule_register_refused_body;
                positiveTextId = R.string.universal_ok;
                break;
            // Likewise the three unregister refusals collapse into one header and body with only
            // an OK button.
            case "sessionSchedulingDialog-rule-UNREGISTERING_NOT_REGISTERED":
            case "sessionSchedulingDialog-rule-UNREGISTERING_OUTSIDE_WINDOW":
            case "sessionSchedulingDialog-rule-UNREGISTERING_MINIMUM_REQUIRED":
                titleId = R.string.session_rule_unregister_refused_header;
                messageId = R.string.session_rule_unregister_refused_body;
                positiveTextId = R.string.universal_ok;
                break;
        }

        // Fields left at -1 skip their setter, so the builder keeps whatever default it has for
        // them.
        DefaultAlertDialogFragment.Builder builder = new DefaultAlertDialogFragment.Builder();

        if (titleId != -1) {
            builder.setTitle(titleId);
        }

        if (messageId != -1) {
            builder.setMessage(messageId);
        }

        if (positiveTextId != -1) {
            builder.setPositiveButtonText(positiveTextId);
        }

        if (negativeTextId != -1) {
            builder.setNegativeButtonText(negativeTextId);
        }
        return builder;
    }
}
