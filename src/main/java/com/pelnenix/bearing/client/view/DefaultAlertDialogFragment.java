/*
 * Shows an alert dialog whose title, message, buttons and list items come from the argument Bundle
 * written by the nested Builder. A button or list click looks up a RequestHandler stored in the
 * same Bundle and runs it with the stored main Request, after recording which button or item was
 * chosen. Cancelling the dialog notifies that Request instead. Everything is read from the
 * arguments at click time rather than from fields, so behaviour follows the Bundle the fragment
 * was given. onStart and onStop forward lifecycle changes to the New Relic application state
 * monitor.
 */
package com.pelnenix.bearing.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class DefaultAlertDialogFragment extends DialogFragment implements TraceFieldInterface {


    public static final String TAG = DefaultAlertDialogFragment.class.getSimpleName();
    /**
     * Created lazily and shared by the positive and negative buttons, which it tells apart by
     * button index.
     */
    private DialogInterface.OnClickListener buttonsListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments is expected to be non-null here, so the fragment must be created through
        // Builder.build or given an equivalent Bundle.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle arguments = getArguments();

        String title = arguments.getString("title");
        String message = arguments.getString("message");
        String positiveButtonText = arguments.getString("positiveButtonText");
        String negativeButtonText = arguments.getString("negativeButtonText");
        String[] listItems = arguments.getStringArray("listItems");

        // A missing or empty string leaves that part out. For example, a Builder with no negative
        // text produces a dialog without a negative button.
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);

        if (!TextUtils.isEmpty(message)) builder.setMessage(message);

        if (!TextUtils.isEmpty(positiveButtonText))
            builder.setPositiveButton(positiveButtonText, getDialogButtonOnClickListener());

        if (!TextUtils.isEmpty(negativeButtonText))
            builder.setNegativeButton(negativeButtonText, getDialogButtonOnClickListener());

        // A list is shown whenever items were supplied, even if no list handler was set, in which
        // case taps do nothing.
        if (null != listItems) builder.setItems(listItems, getListOnClickListener());

        return builder.create();
    }


    private DialogInterface.OnClickListener getDialogButtonOnClickListener() {


        if (null == buttonsListener)
            buttonsListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonIndex) {

                    String requestHandlerKey = "";
                    // Any index other than positive or negative leaves the key empty, and no
                    // handler runs.
                    switch (buttonIndex) {
                        case DialogInterface.BUTTON_POSITIVE:
                            requestHandlerKey = "positiveActionRequest";
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            requestHandlerKey = "negativeActionRequest";
                            break;

                    }

                    Request theRequest = getArguments().getParcelable("mainRequest");

                    if (!TextUtils.isEmpty(requestHandlerKey)) {

                        Parcelable executable = getArguments().getParcelable(requestHandlerKey);

                        // The handler runs even when no main request was stored, and then it
                        // receives null. The response recorded is the AlertDialog button constant,
                        // not a list position.
                        if (executable instanceof RequestHandler) {

                            if (null != theRequest)
                                theRequest.setDialogResponse(buttonIndex);

                            ((RequestHandler) executable).executeRequest(theRequest);
                        }
                    }
                }
            };

        return buttonsListener;
    }


    /**
     * Builds a new listener on each call. Unlike the buttons, a list tap runs the handler only
     * when both the handler and the main request exist. The response recorded is the tapped item's
     * zero-based index.
     */
    private DialogInterface.OnClickListener getListOnClickListener() {

        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

                Parcelable executable = getArguments().getParcelable("listActionRequest");
                Request theRequest = getArguments().getParcelable("mainRequest");

                if (executable instanceof RequestHandler && null != theRequest) {

                    theRequest.setDialogResponse(index);

                    ((RequestHandler) executable).executeRequest(theRequest);
                }

            }
        };
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Reached when the dialog is cancelled, for example by back press or an outside touch. A
        // stored main request is then told it was cancelled, and no handler runs.
        Request theRequest = getArguments().getParcelable("mainRequest");
        if (null != theRequest)
            theRequest.onRequestCancelled();


    }

    @Override
    public void _nr_setTrace(Trace trace) {
    }

    /**
     * Collects dialog content and handlers, then packs them into the fragment's argument Bundle
     * under the keys that onCreateDialog and the click listeners read back.
     */
    public static class Builder {

        public final static String TAG = DefaultAlertDialogFragment.class.getSimpleName();

        String title;
        String message;
        String positiveButtonText;
        String negativeButtonText;
        RequestHandler positiveRequest;
        RequestHandler negativeRequestRequest;
        RequestHandler listRequest;
        String[] listItems;
        Request request;


        /**
         * The text setters take string resource ids and resolve them immediately against the
         * application context, so the stored value is the text, not the id.
         */
        public Builder setTitle(int title) {
            this.title = getStringFromRes(title);
            return this;
        }

        public Builder setMessage(int message) {
            this.message = getStringFromRes(message);
            return this;
        }

        public Builder setPositiveButtonText(int positiveText) {
            this.positiveButtonText = getStringFromRes(positiveText);
            return this;
        }

        public Builder setNegativeButtonText(int negativeText) {
            this.negativeButtonText = getStringFromRes(negativeText);
            return this;
        }

        private String getStringFromRes(int stringRes) {
            return ApplicationDelegate.getContext().getString(stringRes);
        }

        /**
         * Handlers are later stored with putParcelable, so they travel with the arguments as
         * Parcelables.
         */
        public Builder setPositiveRequestHandler(RequestHandler positiveRequest) {
            this.positiveRequest = positiveRequest;
            return this;
        }

        public Builder setNegativeRequestHandler(RequestHandler negativeRequestRequest) {
            this.negativeRequestRequest = negativeRequestRequest;
            return this;
        }

        /**
         * Items and their handler are set together, and the handler learns the tapped index
         * through the main request.
         */
        public Builder setItems(String[] listItems, RequestHandler listRequest) {
            this.listItems = listItems;
            this.listRequest = listRequest;
            return this;
        }

        public Builder setMainRequest(Request mainRequest) {
            this.request = mainRequest;
            return this;
        }


        /**
         * Unset fields are stored as null, which onCreateDialog and the listeners treat as absent.
         */
        public DefaultAlertDialogFragment build() {

            DefaultAlertDialogFragment fragment = new DefaultAlertDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("title", title);
            arguments.putString("message", message);
            arguments.putStringArray("listItems", listItems);
            arguments.putString("positiveButtonText", positiveButtonText);
            arguments.putString("negativeButtonText", negativeButtonText);
            arguments.putParcelable("positiveActionRequest", positiveRequest);
            arguments.putParcelable("negativeActionRequest", negativeRequestRequest);
            arguments.putParcelable("listActionRequest", listRequest);
            arguments.putParcelable("mainRequest", request);
            fragment.setArguments(arguments);
            return fragment;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards the fragment's start and stop to the monitor as activity start and stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
