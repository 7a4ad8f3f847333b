/*
 * Dialog wrapper around LoginPromptViewModel: onCreate builds the view model from the arguments,
 * and onCreateView binds it into the LoginPrompt layout. onDestroy passes the event guide
 * controller found for the activity to the view model's onDestroy, except when the destroy is part
 * of a configuration change.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.databinding.LoginPromptBinding;

/**
 * The welcome prompt the event guide shows once per event, inviting a logged out user to log in.
 * It shows the event's icon and name (arguments "event_thumb_url" and "name"); its buttons log in
 * or close it, through {@link LoginPromptViewModel}. Closing it, by either way, lets the guide send
 * the player actions it held back while the prompt was up.
 */
public class LoginPromptFragment extends DialogFragment {

    public static final String TAG = LoginPromptFragment.class.getSimpleName();

    private LoginPromptViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the dialog's default theme; only the title bar is dropped.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle arguments = getArguments();
        // Missing arguments become an empty Bundle, so the view model never receives null.
        viewModel = new LoginPromptViewModel(arguments != null ? arguments : new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because the fragment adds the returned root to its container
        // itself.
        LoginPromptBinding binding = LoginPromptBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        FragmentActivity activity = getActivity();
        // A rotation recreates the prompt, which is still up, so only a real close counts.
        if (activity == null || !activity.isChangingConfigurations()) {
            viewModel.onDestroy(viewModel.getEventGuideController(activity));
        }
        super.onDestroy();
    }
}
