/*
 * A progress dialog built from its own layout. Title and type are held in fields, written to the
 * saved state and read back in onCreate, so both survive recreation. onCreateDialog themes the
 * spinner and fills the title view. onCancel forwards back-key cancels to the listener, which is
 * not saved, so a recreated fragment has no listener until one is set again.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.ProgressUtil;

/**
 * Dialog with a spinning progress indicator and a title, used while a task runs (log out, photo
 * upload, file download, ...). The spinner takes the event's colour, or the app's colour for
 * {@link Type#APP_LEVEL} (screens outside an event). It can be cancelled with the back key; the
 * listener set with {@link #setOnCancelListener} hears of that.
 */
public class ThemedProgressDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "themed_progress_title";
    private static final String KEY_TYPE = "themed_progress_type";

    /**
     * Whose colours theme the spinner.
     */
    public enum Type {
        EVENT_LEVEL,
        APP_LEVEL
    }

    private String title;
    private Type type = Type.EVENT_LEVEL;
    private DialogInterface.OnCancelListener onCancelListener;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ThemedProgressDialogFragment() {
        super();
    }

    /**
     * The field is always updated, and the title view is refreshed at once if the dialog already
     * exists.
     */
    public void setTitle(String title) {
        this.title = title;
        Dialog dialog = getDialog();
        if (dialog != null) {
            TextView titleView = (TextView) dialog.findViewById(R.id.themed_progress_dialog_fragment_title);
            showTitle(titleView);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setType(Type type) {
        // Null falls back to EVENT_LEVEL, so type is never null, which type.name() in
        // onSaveInstanceState relies on.
        this.type = (type != null) ? type : Type.EVENT_LEVEL;
    }

    public Type getType() {
        return type;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Using the current field as the default keeps a title set before onCreate when the
            // key is missing.
            title = savedInstanceState.getString(KEY_TITLE, title);
            String typeName = savedInstanceState.getString(KEY_TYPE);
            if (typeName != null) {
                // valueOf throws for an unknown name, but the only names written are from
                // type.name().
                type = Type.valueOf(typeName);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_TYPE, type.name());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The window title is turned off because the layout's own title view, filled by showTitle,
        // carries the title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.themed_progress_dialog_fragment);
        // Only the back key cancels; a stray tap outside does not.
        dialog.setCanceledOnTouchOutside(false);

        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.themed_progress_dialog_fragment_progress);
        // Theme colours come from the screen's ResourceProxy; other screens keep the default
        // colour.
        if (progressBar != null && progressBar.getResources() instanceof ResourceProxy) {
            if (type == Type.APP_LEVEL) {
                ProgressUtil.themeIndeterminateProgressBarWithAppTheme(progressBar);
            } else {
                ProgressUtil.themeIndeterminateProgressBarWithEventTheme(progressBar);
            }
        }

        // The title is filled only after setContentView, because the view must exist before
        // findViewById can return it.
        showTitle((TextView) dialog.findViewById(R.id.themed_progress_dialog_fragment_title));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // super.onCancel runs first. The listener is optional.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    private void showTitle(TextView titleView) {
        if (titleView != null) {
            titleView.setText(title);
            // A null or empty title hides the view with GONE, so no blank line is left above the
            // spinner.
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }
}
