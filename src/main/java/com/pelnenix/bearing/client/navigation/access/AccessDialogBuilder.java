/*
 * Builds the dialogs that gate access to event content, such as login, registration, revoked
 * access and connection failure. The abstract builder holds a destination URL, a finish action and
 * a click listener. Each subclass's build() picks a Type and passes it, with the current listener,
 * to the static buildDialog. That method maps the Type to string resources and tags the resulting
 * dialog with it. The builder can also send app-local broadcasts marking a network action as
 * started or finished.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment.DialogOnClickListener;
import com.pelnenix.bearing.client.model.AppSetting;

/**
 * A factory for building dialogs that control access to event resources.<br>
 *
 * For {@link AccessDialogBuilder.Simple}, pass a {@link Type}. You may then call
 * {@link #setOnClickDelegate(DialogOnClickListener)} to assign a listener, and call {@link #build()} to retrieve the
 * {@link AlertDialogFragment}.
 */
public abstract class AccessDialogBuilder
{
	public interface SyncableActionHandler
	{
		boolean onPositiveButtonClick();
	}

	/**
	 * Not final because setUrl can replace it after construction; it stays null for Simple.
	 */
	private String destinationUrl;
	private final FinishAction finishAction;
	private DialogOnClickListener listener;

	public AccessDialogBuilder(String urlString, FinishAction finishAction)
	{
		this(urlString, finishAction, null);
	}

	/**
	 * A null listener is not stored, so the field stays null until setOnClickDelegate supplies
	 * one.
	 */
	public AccessDialogBuilder(String urlString, final FinishAction finishAction, DialogOnClickListener listener)
	{
		this.destinationUrl = urlString;
		this.finishAction = finishAction;

		if(listener != null)
		{
			setOnClickDelegate(listener);
		}
	}

	/**
	 * Used by {@link Simple}, which has no destination or finish action.
	 */
	private AccessDialogBuilder()
	{
		// finishAction is final, so every constructor must assign it; here the destination URL and
		// listener are left null.
		finishAction = null;
	}

	FinishAction getFinishAction()
	{
		return finishAction;
	}

	String getDestinationUrl()
	{
		return destinationUrl;
	}

	protected void setUrl(String urlString)
	{
		this.destinationUrl = urlString;
	}

	/**
	 * Sends the intent through LocalBroadcastManager, so only receivers registered with that
	 * in-process manager get it; stopProgressDialog sends the matching finished action.
	 */
	void startProgressDialog()
	{
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
		Intent intent = new Intent("com.pelnenix.networkActionStarted");
		manager.sendBroadcast(intent);
	}

	void stopProgressDialog()
	{
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
		Intent intent = new Intent("com.pelnenix.networkActionFinished");
		manager.sendBroadcast(intent);
	}

	/**
	 * Unlike the static overload, this takes raw resource ids, returns a plain AlertDialogFragment
	 * and sets no Type; the delegate is set before the arguments.
	 */
	protected AlertDialogFragment buildDialog(int title, int message, int affirmativeButtonTitle, int cancelButtonTitle,
			DialogOnClickListener delegate)
	{
		AlertDialogFragment dialog = AlertDialogFragment.newInstance();
		dialog.setDelegate(delegate);
		dialog.setArguments(title, message, affirmativeButtonTitle, cancelButtonTitle);
		return dialog;
	}

	/**
	 * Each case passes a title, message, positive label, negative label, the listener and a flag;
	 * the flag is false only for ACCESS_REVOKED and ACCESS_REVOKED_PREVIEW. The three
	 * revoked-access cases and NETWORK_CONNECTION_FAILURE pass -1 instead of a negative-label
	 * resource. A null type throws NullPointerException at the switch.
	 */
	protected static AccessDialog buildDialog(Type type, DialogOnClickListener listener)
	{
		AccessDialog dialog;

		switch (type)
		{
			case LOGIN:
				dialog = AccessDialog.buildDialog(R.string.universal_must_be_logged_in, R.string.universal_log_in_to_continue,
						R.string.universal_login_action, R.string.universal_close, listener, true);

				break;

			case LOGIN_TO_SYNC:
				dialog = AccessDialog.buildDialog(R.string.optional_login_dialog_title, R.string.optional_login_dialog_body,
						R.string.universal_login_action, R.string.universal_continue, listener, true);

				break;

			case WAS_INVITED_OR_REQUEST_ACCESS:
				dialog = AccessDialog.buildDialog(R.string.not_registered_for_event_dialog_title,
						R.string.not_registered_for_event_dialog_message,
						R.string.not_registered_for_event_dialog_positive_button,
						R.string.not_registered_for_event_dialog_negative_button, listener, true);
				break;

			case SIGN_UP_OR_LOGIN_WITH_CC_USER:
				dialog = AccessDialog.buildDialog(R.string.login_or_signup_dialog_title, R.string.login_or_signup_dialog_message,
						R.string.login_or_signup_dialog_positive_button, R.string.universal_login_action, listener,
						true);

				break;

			case ACCESS_REVOKED_RESTRICTED_ACCESS:
				dialog = AccessDialog.buildDialog(R.string.restricted_access_dialog_title, R.string.access_removed_contact_planner_dialog_message,
						R.string.universal_close, -1, listener, true);
				break;
			case ACCESS_REVOKED:
				dialog = AccessDialog.buildDialog(R.string.notify_user_update_title, R.string.notify_user_update_for_published_event,
						R.string.universal_continue, -1, listener, false);

				break;

			case ACCESS_REVOKED_PREVIEW:
				dialog = AccessDialog.buildDialog(R.string.notify_user_update_title, R.string.notify_user_update_for_preview_event,
						R.string.universal_continue, -1, listener, false);

				break;

			case OPTIONALLY_REGISTER:
				dialog = AccessDialog.buildDialog(R.string.attendees_join_dialog_title, R.string.attendees_join_dialog_message,
						R.string.attendees_join_dialog_affirmative_button, R.string.universal_no_thank_you, listener, true);

				break;

			case NETWORK_CONNECTION_FAILURE:
				dialog = AccessDialog.buildDialog(R.string.universal_connection_failure, R.string.universal_check_connectivity,
						R.string.universal_ok, -1, listener, true);
				break;

			// All nine current constants have a case, so this is reached only by a constant added
			// without one, and callers then get null.
			default:
				return null;
		}

		
		if(dialog != null)
		{
			// Records which Type produced the dialog on the dialog itself.
			dialog.setType(type);
		}

		return dialog;
	}

	@Deprecated
	public static class LoginToSync extends AccessDialogBuilder
	{
		private String syncKey;

		public LoginToSync(String syncKey, String urlString, DialogOnClickListener listener)
		{
			super(urlString, null, listener);
			this.syncKey = syncKey;
		}

		@Override
		public AlertDialogFragment build()
		{
			AlertDialogFragment dialogFragment = null;

			// Only ask once per sync key
			boolean alreadyAsked = AppSetting.settingEnabledForKey(syncKey);
			// The flag is saved before the dialog is built, so a second build() with the same key
			// returns null even if the first dialog was never shown.
			if (!alreadyAsked)
			{
				AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), syncKey);
				DialogOnClickListener listener = getOnClickDelegate();
				dialogFragment = AccessDialogBuilder.buildDialog(Type.LOGIN_TO_SYNC, listener);
			}

			return dialogFragment;
		}
	}

	/**
	 * Passes no finish action; build() always yields the LOGIN dialog with whatever listener is
	 * set when it runs.
	 */
	public static class Login extends AccessDialogBuilder
	{
		public Login(String destinationUrl)
		{
			super(destinationUrl, null);
		}

		@Override
		public AlertDialogFragment build()
		{
			DialogOnClickListener listener = getOnClickDelegate();
			return AccessDialogBuilder.buildDialog(Type.LOGIN, listener);
		}
	}

	/**
	 * Uses the private constructor, so there is no destination or finish action, and build()
	 * depends only on the Type given here.
	 */
	public static class Simple extends AccessDialogBuilder
	{
		private final Type type;

		public Simple(Type type)
		{
			super();
			this.type = type;
		}

		@Override
		public AlertDialogFragment build()
		{
			DialogOnClickListener listener = getOnClickDelegate();
			return AccessDialogBuilder.buildDialog(type, listener);
		}
	}

	/**
	 * Every build() reads the listener at call time, so setOnClickDelegate must come before
	 * build() to take effect.
	 */
	public DialogOnClickListener getOnClickDelegate()
	{
		return listener;
	}

	public void setOnClickDelegate(DialogOnClickListener listener)
	{
		this.listener = listener;
	}

	public abstract AlertDialogFragment build();

	/**
	 * The switch in buildDialog matches by constant, so reordering these does not change which
	 * dialog is built.
	 */
	public enum Type
	{
		LOGIN,
		LOGIN_TO_SYNC,
		WAS_INVITED_OR_REQUEST_ACCESS, // Popup-->Login/Request access
		SIGN_UP_OR_LOGIN_WITH_CC_USER,
		OPTIONALLY_REGISTER,
		ACCESS_REVOKED_PREVIEW,
		ACCESS_REVOKED_RESTRICTED_ACCESS,
		ACCESS_REVOKED,
		NETWORK_CONNECTION_FAILURE
	}
}
