/*
 * The static buildDialog methods create the fragment, set the delegate and store the texts as
 * arguments. onCreateDialog later reads each text back through getText. It inflates the content
 * layout and any title layout, then adds only the buttons that have text. Both buttons share one
 * listener that routes to onButtonClick, and a cancel goes through onCancel. The two layout
 * choices live in fields rather than arguments, so they go through saved instance state.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * Alert dialog with a title, a message and up to two buttons. The texts are given either as
 * string resource ids (-1 or 0 leaves a part out) or as strings (null or empty leaves a part out),
 * and they are kept in the fragment arguments so the dialog survives recreation. Button taps go
 * to the DialogOnClickListener set with {@link #setDelegate}; a dialog restored after a
 * configuration change has lost its listener, so its owner looks it up by tag and sets a new one.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Used by show(FragmentManager) and buildAndShowDialog, so it is the tag owners search for
     * when reattaching a listener.
     */
    public static final String TAG = AlertDialogFragment.class.getSimpleName();

    /**
     * Argument keys. Each value is an int resource id or a String, depending on which setArguments
     * overload ran.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE_BUTTON = "positive_button";
    private static final String KEY_NEGATIVE_BUTTON = "negative_button";
    /**
     * Saved-state keys for the two layout fields.
     */
    private static final String KEY_CUSTOM_TITLE_VIEW = "custom_title_view";
    private static final String KEY_CONTENT_VIEW = "content_view";

    /**
     * The content view of the dialog, set in onCreateDialog; subclasses look up extra views in it.
     */
    protected View rootView;

    /**
     * Not saved with the fragment. Until setDelegate runs again after recreation, button taps and
     * cancels are ignored.
     */
    private DialogOnClickListener delegate;

    /**
     * Layout used as the dialog's title view, or 0 for the standard title.
     */
    private int customTitleViewRes = 0;
    /**
     * Defaults to the library layout. A layout set with setContentView replaces it and is restored
     * in onCreate after recreation.
     */
    private int contentViewRes = R.layout.alert_dialog_fragment;

    /**
     * Receives the button taps of an AlertDialogFragment. Every method does nothing by default, so
     * a listener overrides only the buttons it cares about. doNeutralClick is called when the
     * dialog is cancelled (back key or a tap outside) rather than answered.
     */
    public static class DialogOnClickListener {

        public void doPositiveClick(AlertDialogFragment dialog) {
        }

        public void doNegativeClick(AlertDialogFragment dialog) {
        }

        public void doNeutralClick(AlertDialogFragment dialog) {
        }
    }

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    /**
     * A dialog with one button.
     */
    public static AlertDialogFragment buildDialog(int titleId, int messageId, int buttonTextId, DialogOnClickListener delegate) {
        // -1 as the negative id means the dialog has no second button.
        return buildDialog(titleId, messageId, buttonTextId, -1, delegate);
    }

    public static AlertDialogFragment buildDialog(int titleId, int messageId, int positiveButtonTextId, int negativeButtonTextId,
                                                  DialogOnClickListener delegate) {
        AlertDialogFragment dialog = newInstance();
        dialog.setDelegate(delegate);
        dialog.setArguments(titleId, messageId, positiveButtonTextId, negativeButtonTextId);
        return dialog;
    }

    public static AlertDialogFragment buildDialog(String title, String message, String positiveButtonText, String negativeButtonText,
                                                  DialogOnClickListener delegate) {
        AlertDialogFragment dialog = newInstance();
        dialog.setDelegate(delegate);
        dialog.setArguments(title, message, positiveButtonText, negativeButtonText);
        return dialog;
    }

    /**
     * Builds a one-button dialog and shows it over the activity.
     *
     * @return the dialog shown, or null when the activity is gone or finishing
     */
    public static AlertDialogFragment buildAndShowDialog(int titleId, int messageId, int buttonTextId, FragmentActivity activity,
                                                         DialogOnClickListener delegate) {
        AlertDialogFragment dialog = null;
        if (activity != null && !activity.isFinishing()) {
            dialog = buildDialog(titleId, messageId, buttonTextId, delegate);
            dialog.show(activity.getSupportFragmentManager(), TAG);
        }
        return dialog;
    }

    public void setDelegate(DialogOnClickListener delegate) {
        this.delegate = delegate;
    }

    public DialogOnClickListener getDelegate() {
        return delegate;
    }

    /**
     * Sets the texts as string resource ids; -1 or 0 leaves that part out.
     */
    public void setArguments(int titleId, int messageId, int positiveButtonTextId, int negativeButtonTextId) {
        // Every call builds a fresh Bundle, so all four texts are replaced together. When int and
        // String calls are mixed, only the texts of the last call remain.
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TITLE, titleId);
        arguments.putInt(KEY_MESSAGE, messageId);
        arguments.putInt(KEY_POSITIVE_BUTTON, positiveButtonTextId);
        arguments.putInt(KEY_NEGATIVE_BUTTON, negativeButtonTextId);
        setArguments(arguments);
    }

    /**
     * Sets the texts of a one-button dialog; null or empty texts are left out.
     */
    public void setArguments(String title, String message, String positiveButtonText) {
        // A null negative text leaves out the second button.
        setArguments(title, message, positiveButtonText, null);
    }

    /**
     * Sets the texts; null or empty texts are left out.
     */
    public void setArguments(String title, String message, String positiveButtonText, String negativeButtonText) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_MESSAGE, message);
        arguments.putString(KEY_POSITIVE_BUTTON, positiveButtonText);
        arguments.putString(KEY_NEGATIVE_BUTTON, negativeButtonText);
        setArguments(arguments);
    }

    /**
     * Uses the layout as the title view; its root, or its android.R.id.title child, shows the
     * title text. 0 goes back to the standard title.
     */
    public void setCustomTitleView(int layoutRes) {
        this.customTitleViewRes = layoutRes;
    }

    /**
     * Uses the layout as the dialog's content; an {@code alert_dialog_fragment_message} text view in
     * it shows the message.
     */
    public void setContentView(int layoutRes) {
        this.contentViewRes = layoutRes;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state. The current field values act as fallbacks
        // when a key is absent.
        if (savedInstanceState != null) {
            customTitleViewRes = savedInstanceState.getInt(KEY_CUSTOM_TITLE_VIEW, customTitleViewRes);
            contentViewRes = savedInstanceState.getInt(KEY_CONTENT_VIEW, contentViewRes);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without saving these, a recreated dialog would fall back to the default content layout
        // and the standard title.
        outState.putInt(KEY_CUSTOM_TITLE_VIEW, customTitleViewRes);
        outState.putInt(KEY_CONTENT_VIEW, contentViewRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // A dialog without arguments shows no title, no message and no buttons, only the content
        // layout.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        String title = getText(arguments, KEY_TITLE);
        String message = getText(arguments, KEY_MESSAGE);
        String positiveButtonText = getText(arguments, KEY_POSITIVE_BUTTON);
        String negativeButtonText = getText(arguments, KEY_NEGATIVE_BUTTON);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Kept in rootView for subclasses. With a null parent, the layout root's own layout params
        // are not applied.
        rootView = inflater.inflate(contentViewRes, null);
        TextView messageView = (TextView) rootView.findViewById(R.id.alert_dialog_fragment_message);
        // A content layout without the message view simply shows no message.
        if (messageView != null) {
            if (TextUtils.isEmpty(message)) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setText(message);
            }
        }
        builder.setView(rootView);

        // With a custom title layout, the title view is used even when the title is null.
        if (customTitleViewRes != 0) {
            View titleView = inflater.inflate(customTitleViewRes, null);
            // The inflated root is used when it is itself a TextView, otherwise its
            // android.R.id.title child. When neither exists, the view is shown without text.
            TextView titleText = titleView instanceof TextView
                    ? (TextView) titleView
                    : (TextView) titleView.findViewById(android.R.id.title);
            if (titleText != null) {
                titleText.setText(title);
            }
            builder.setCustomTitle(titleView);
        } else if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        // One listener serves both buttons, and the which value tells them apart in onButtonClick.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                onButtonClick(which);
            }
        };
        // Each button is added only when its text is non-empty.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, buttonListener);
        }
        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, buttonListener);
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel reaches the delegate as a neutral click. That is the same call as
        // BUTTON_NEUTRAL, a button this dialog never adds.
        if (delegate != null) {
            delegate.doNeutralClick(this);
        }
    }

    /**
     * The dialog closes itself after a button tap; the delegate is then told which one it was.
     */
    void onButtonClick(int which) {
        if (delegate == null) {
            return;
        }
        // which is one of the DialogInterface button constants, and any other value is ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                delegate.doPositiveClick(this);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                delegate.doNegativeClick(this);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                delegate.doNeutralClick(this);
                break;
            default:
                break;
        }
    }

    /**
     * Reads a text stored either as a string or as a string resource id.
     */
    private String getText(Bundle arguments, String key) {
        // Bundle.get returns whichever type was stored, so one key serves both setArguments forms.
        Object value = arguments.get(key);
        String text = null;
        if (value instanceof String) {
            text = (String) value;
        } else if (value instanceof Integer) {
            int resId = (Integer) value;
            // For example, an id of 0 or -1 gives null, which hides the message or leaves out the
            // title or button. Any other id is resolved with getString.
            if (resId != -1 && resId != 0) {
                text = getString(resId);
            }
        }
        return text;
    }
}
