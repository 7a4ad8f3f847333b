/*
 * Shows the signed-in user's conversations in a recycler view whose adapter, empty-list holder and
 * live-update setup all come from a MyMessagesViewModel. The view model is created in onAttach, so
 * it exists before onCreateView reads its adapter, and it is detached in onDetach before the
 * superclass. The view model reaches back into the fragment only through the IMyMessagesCallback
 * it receives: it can ask whether the fragment is visible, toggle loading, send the user to login,
 * or open a conversation, which starts MyMessagesActivity with the channel bundle.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.view.activity.MyMessagesActivity;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.util.CCLogger;

public class MyMessagesRecyclerFragment extends RecyclerFragment {

	private static final String TAG = MyMessagesRecyclerFragment.class.getSimpleName();
	private MyMessagesViewModel viewModel;
	private IMyMessagesCallback myMessagesCallback;

	/**
	 * Operations the view model can call on this fragment; MyMessagesCallback forwards each one to
	 * the enclosing fragment.
	 */
	public interface IMyMessagesCallback {
		boolean isFragmentVisible();

		FragmentActivity getActivity();

		void login();

		void setLoading(boolean b);

		void sendMessage(Bundle channelBundle);
	}

	private class MyMessagesCallback implements IMyMessagesCallback {

		@Override
		public boolean isFragmentVisible() {
			return MyMessagesRecyclerFragment.this.isVisible();
		}

		@Override
		public void setLoading(boolean b) {
			MyMessagesRecyclerFragment.this.setLoading(b);
		}

		@Override
		public FragmentActivity getActivity() {
			return MyMessagesRecyclerFragment.this.getActivity();
		}

		@Override
		public void login() {
			try {
				// Login returns to the inbox URI; any exception from the redirect is logged rather
				// than thrown to the caller.
				AuthenticationHelper.redirectToLoginPage(getActivity(), "nx://inbox");
			} catch (Exception e) {
				CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
			}
		}

		/**
		 * Opens the conversation of the channel bundle on the messaging screen's send-message host.
		 */
		@Override
		public void sendMessage(Bundle channelBundle) {
			Intent intent = new Intent(getActivity(), MyMessagesActivity.class);
			intent.setData(Uri.parse("nx://" + getString(com.pelnenix.bearing.R.string.cc_data_host_send_message)));
			intent.putExtra("channel_bundle", channelBundle);
			startActivity(intent);
		}
	}

	public MyMessagesRecyclerFragment() {
		super();
	}

	@Override
	protected int getContentId() {
		return R.layout.my_messages_layout;
	}

	@Override
	protected Uri getListUri() {
		// Returns null; the list's rows come from the view model's adapter, which onCreateView
		// installs.
		return null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The view model must exist before onCreateView asks it for an adapter; the callback
		// passed in is cached, so a later attach reuses the same instance.
		viewModel = new MyMessagesViewModel(getMyMessagesCallback());
		viewModel.onAttach(context);
	}

	@Override
	public void onDetach() {
		// Detaches the view model before the superclass, the reverse of the order used in
		// onAttach.
		viewModel.onDetach(getActivity());
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(getString(com.pelnenix.bearing.R.string.my_messages_title));

		// The holder is only set in onViewCreated, so it can be null here; when it exists, all its
		// elements are hidden on every start.
		if (viewModel.getEmptyListViewHolder() != null) {
			viewModel.getEmptyListViewHolder().hideAllElements();
		}

		viewModel.setupPubnub();

		viewModel.logMyMessagesMetrics(getString(com.pelnenix.bearing.R.string.my_messages_title), getArguments());

		NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted with ID 9999 each time this list starts.
		nm.cancel(9999);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		getRecyclerView().setAdapter(viewModel.getAdapter());

		DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
		getRecyclerView().addItemDecoration(itemDecoration);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewModel.setEmptyListViewHolder(view);
		// Loading is shown as soon as the view exists; the view model can clear it through the
		// callback's setLoading.
		setLoading(true);

	}

	/**
	 * Builds the callback on first use and returns the same instance on every later call.
	 */
	private IMyMessagesCallback getMyMessagesCallback() {
		if (myMessagesCallback == null) {
			myMessagesCallback = new MyMessagesCallback();
		}
		return myMessagesCallback;
	}
}
