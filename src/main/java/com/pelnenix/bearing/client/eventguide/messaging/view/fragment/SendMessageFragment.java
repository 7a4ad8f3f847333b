/*
 * Runs a single conversation screen: onAttach binds to MessagingService, and each onStart builds a
 * fresh MessagingModel and adapter, then setupPubnub registers the channel once the connection is
 * up. The service answers through SendMessageListener. A successful registration opens the direct
 * channel and requests history; the fetched history is merged into the model and written locally,
 * and then reception starts. Each incoming message is appended to the model and persisted. The
 * channel, the other attendee's ID and the model are static, so the nested block dialog shares
 * them, and that dialog reports its outcome back through onActivityResult. Block state is restored
 * from saved state or from the arguments; while a block is set, the input is hidden and the
 * unavailable panel is shown.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.MessagingAdapter;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * View for a conversation with another attendee: the message history and an input
 * for sending new messages.
 */
public class SendMessageFragment extends ListViewFragment {

	/**
	 * The channel for the current conversation, used by the messaging service connection
	 * to register, send and receive messages.
	 */
	static String channel;

	/**
	 * The attendee messaging ID of the other person in the conversation.
	 */
	static String attendeeMessagingId;

	static final String TAG = SendMessageFragment.class.getSimpleName();

	/**
	 * Line item text field that contains a line of text to send as a message
	 */
	private EditText messageText;

	/**
	 * True if this conversation is blocked
	 */
	private boolean isBlocking;
	/**
	 * Only restored and read here, never toggled; while it is true, showInput keeps the input
	 * hidden, unlike isBlocking, which onActivityResult flips.
	 */
	boolean isBlocked;
	/**
	 * Static, so the background history tasks, the listener and the adapter all work on one model;
	 * onStart replaces it on every start.
	 */
	static MessagingModel model;

	/** Dialog popup for when someone blocks or unblocks a user */
	private BlockIndeterminateProgressDialogFragment blockDialogFragment;

	/**
	 * Set to true if the fragment is waiting for the MessagingService
	 * to instantiate PubnubAPI before attempting to make a connection
	 */
	private boolean waitingForPubnub;

	/**
	 * Source for setupFromBundle: the saved state taken in onCreate, or, if there is none, the
	 * arguments read on the first onStart.
	 */
	private Bundle configBundle;
	private SendMessageListener listener;

	/**
	 * Connection tying this fragment to the MessagingService
	 */
	private MessagingServiceConnection conn;

	/**
	 * Number of messages sent while the current view exists
	 */
	private int sentCount = 0;

	/**
	 * Leaves messageText null when there is no view; the send listener checks for that before
	 * reading text.
	 */
	private void initMessageText() {
		View view = getView();
		if (view != null) {
			messageText = (EditText) view.findViewById(R.id.message_content);
		}
	}

	private void setInputVisibility(int visibility) {
		View view = getView();
		if (view != null) {
			LinearLayout input = (LinearLayout) view.findViewById(R.id.input);
			if (input != null) {
				input.setVisibility(visibility);
			}
		}
	}

	private void dismissKeyboard() {
		Activity activity = getActivity();
		if (activity != null) {
			AndroidUtility.dismissKeyboard(activity);
		}
	}
	
	private void hideInput() {
		setInputVisibility(View.GONE);
		dismissKeyboard();
	}
	
	/**
	 * Does nothing while isBlocked is set, so the unblock path in onActivityResult reveals the
	 * input only when the other flag allows it.
	 */
	final void showInput() {
		if (!isBlocked) {
			setInputVisibility(View.VISIBLE);
		}
	}
	
	private void setSoftInputMode(int mode) {
		Activity activity = getActivity();
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				window.setSoftInputMode(mode);
			}
		}
	}

	private void initSendButton() {
		View view = getView();
		if (view != null) {
			Context context = getActivity();
			// If the device is offline when the view is created, the input is hidden and the
			// button gets no click listener.
			if (context != null && !NetworkAvailabilityCheck.isNetworkAvailable()) {
				hideInput();
			} else {
				ImageButton sendButton = (ImageButton) view.findViewById(R.id.send_button);
				if (sendButton != null) {
					sendButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (messageText != null) {
								String text = messageText.getText().toString();
								// Empty text is ignored; after any send attempt the counter rises
								// and the field is cleared, even when sendMessage showed an error
								// toast.
								if (!text.isEmpty()) {
									if (getActivity() instanceof GuideActivity) {
										GuideActivity guideActivity = (GuideActivity) getActivity();
										guideActivity.registerPlayerAction(PlayerAction.TriggerName.SEND_MESSAGE);
									}
									sendMessage(text);
									increaseMessageSentCount();
									messageText.setText(null);
								}
							}
						}
					});
				}
			}
		}
	}

	private void increaseMessageSentCount() {
		sentCount++;
	}

	/**
	 * Reports how many sends happened during this view's life; onDestroyView calls it before
	 * resetting the counter.
	 */
	private void logEventMessageEnd() {
		AnalyticsEngine.logEventMessageSent(sentCount);
	}

	protected void sendMessage(String text) {
		Activity activity = getActivity();
		// Connectivity is checked again at send time, since it may have changed after the button
		// was set up.
		if (activity != null && !NetworkAvailabilityCheck.isNetworkAvailable()) {
			showToast(com.pelnenix.bearing.R.string.messaging_errors_device_offline);
		} else {
			String eventOid = Event.getSelectedEventOid();
			String currentAttendeeOid = User.getInstance().getOid();
			// Sends on the static channel from the current user to attendeeMessagingId, within the
			// selected event; a false return shows the send-failed toast.
			if (!conn.sendMessage(channel, text, currentAttendeeOid, attendeeMessagingId, eventOid)) {
				showSendFailedError();
			}
		}
	}

	private void showSendFailedError() {
		showToast(com.pelnenix.bearing.R.string.messaging_errors_send_failed);
	}

	@Override
	protected int specifyContentViewId() {
		return R.layout.view_send_message_layout;
	}

	/**
	 * Loads the stored history for the channel off the main thread and turns off loading more; if
	 * reading throws, the model's history is not replaced and only a warning is logged.
	 */
	private void readLocalHistory() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					MessageHistory history = MessageHistory.readHistory(channel);
					model.setHistory(history);
					model.loadWithMore(false);
				} catch (Exception e) {
					CCLogger.warn(TAG, "readLocalHistory", "Unable to read local history");
				}
				return null;
			}
		};
		AsyncTaskInstrumentation.execute(task);
	}

	/**
	 * Persists the model's history for the channel in the background; it is called on pause and
	 * after each received message or successful merge, and it only logs a warning when the model
	 * or channel is null.
	 */
	private void writeLocalHistory() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (model != null && channel != null) {
					MessageHistory history = model.getHistory();
					try {
						history.write(channel);
					} catch (Exception e) {
						CCLogger.warn(TAG, "writeLocalHistory", 
							"Unable to write local history - exception: " + e);
					}
				} else {
					CCLogger.warn(TAG, "writeLocalHistory", "Unable to write local history - model or channel is null");
				}
				return null;
			}
		};
		AsyncTaskInstrumentation.execute(task);
	}

	/**
	 * Reads local history only when the channel and user are set, the user is on the attendee
	 * list, the activity exists and the device is offline; when online, history arrives through
	 * the requestHistory call made after registration.
	 */
	final void configureMessagingService() {
		if (channel == null || attendeeMessagingId == null) {
			CCLogger.error(TAG, "configureMessagingService",
					"Unable to configure messaging service - channel = " + channel + " and/or attendeeMessagingId = " + attendeeMessagingId + " is invalid");
		} else {
			if (NavigationAccessController.isUserOnAttendeeList() == false) {
				// Don't set up messaging history retrieval if the current attendee is not on the list.
			} else {
				Context context = getActivity();
				if (context == null) {
					CCLogger.warn(TAG, "configureMessagingService", "Skipping configuration - activity was destroyed.");
				} else {
					if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
						readLocalHistory();
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nests the state under the same extraData key that setupFromBundle reads, so a restore
		// brings back the channel, the user and both block flags.
		Bundle extraData = new Bundle();
		extraData.putString("messaging_channel", channel);
		extraData.putString("messaging_user", attendeeMessagingId);
		extraData.putBoolean("messaging_blocking", isBlocking);
		extraData.putBoolean("messaging_blocked", isBlocked);
		outState.putBundle("com.pelnenix.extraData", extraData);
	}

	class SendMessageListener implements MessagingServiceConnection.MessagingListener {

		private SendMessageListener() {
		}

		@Override
		public void handleReceiveMessage(MessagingServiceConnection conn, Message msg) {
			if (msg.obj instanceof com.pelnenix.bearing.client.eventguide.messaging.model.Message) {
				final com.pelnenix.bearing.client.eventguide.messaging.model.Message message = (com.pelnenix.bearing.client.eventguide.messaging.model.Message) msg.obj;
				AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, Boolean> task =
						new AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(com.pelnenix.bearing.client.eventguide.messaging.model.Message... param) {
								Boolean result = Boolean.FALSE;
								com.pelnenix.bearing.client.eventguide.messaging.model.Message msg = param[0];
								if (msg != null && channel != null) {
									result = Boolean.TRUE;
								}
								return result;
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (result && channel != null) {
									// Add the message to the model
									model.appendMessage(channel, message, true);

									// Write the message to the history
									writeLocalHistory();
									updateAdapter();
								}
							}
						};
				AsyncTaskInstrumentation.execute(task, message);
			}
		}

		@Override
		public void handlePubnubNotReady(MessagingServiceConnection connection) {
			// Records that registration must be retried once handlePubnubStarted arrives.
			waitingForPubnub = true;
		}

		@Override
		public void handlePubnubStarted(MessagingServiceConnection connection) {
			// Re-runs setupPubnub only if an earlier attempt was told the service was not ready.
			if (waitingForPubnub) {
				setupPubnub();
			}
		}

		@Override
		public void handleRegisterSuccess(MessagingServiceConnection conn, Message message) {
			// Once the channel is registered, the direct channel is opened and a history request
			// is sent; the reply comes back in handleFetchHistory.
			conn.directMessageOpen(channel);
			FilterMessage filter = new FilterMessage();
			filter.channel = channel;
			filter.filterType = 0;
			conn.requestHistory(filter);
		}

		@Override
		public void handleFetchHistory(boolean success, MessagingServiceConnection conn, Message msg) {
			// Both the success and the failure branch fall through to startReceivingMessages at
			// the end, so live messages are received even when history could not be fetched.
			if (success) {
				if (msg.obj instanceof HistoryMessage) {
					HistoryMessage wrappedHistory = (HistoryMessage) msg.obj;
					MessageHistory history = wrappedHistory.history;
					AsyncTask<MessageHistory, Void, Void> task = new AsyncTask<MessageHistory, Void, Void>() {
						@Override
						protected Void doInBackground(MessageHistory... param) {
							boolean result = false;
							MessageHistory history = param[0];
							try {
								
								if (channel == null) {
									CCLogger.warn(TAG, "handleFetchHistory", "Skipping processing - channel = " + channel);
								} else {
									// Merges the stored history with the fetched one; a null
									// result keeps the current history and skips the write.
									MessageHistory merged = MessageHistory.merge(channel, model.getHistory(), history);
									if (merged == null) {
										CCLogger.warn(TAG, "handleFetchHistory", "Unable to merge messaging history - keeping existing history");
									} else {
										result = true;
										MessageHistory updated = merged;
										model.setHistory(updated);
									}
								}
							} catch (Exception e) {
								CCLogger.warn(TAG, "handleFetchHistory", "Unable to merge history - Exception: " + e);
							} finally {
								// Runs whether or not the merge worked, so loading more is always
								// switched off; history is written only when a merge replaced it.
								try {
									model.loadWithMore(false);
									if (result) {
										writeLocalHistory();
									}
								} catch (Exception e) {
									CCLogger.warn(TAG, "handleFetchHistory", "Unable to write history - Exception: " + e);
								}
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void newChannel) {
							// Refreshes the list on the main thread after the background merge,
							// whatever its outcome.
							updateAdapter();
						}
					};
					AsyncTaskInstrumentation.execute(task, history);
				}
			} else {
				CCLogger.error(TAG, "handleFetchHistory", "Unable to retrieve history - msg = " + msg);
				// On failure, msg.obj may carry the channel name; if it does, an empty history is
				// installed so that later messages have a history to join.
				String selectedChannel = null;
				if (msg.obj instanceof String) {
					selectedChannel = (String) msg.obj;
				}
				if (selectedChannel != null) {
					// Add this empty history so that we are ready for receiving messages
					model.setHistory(MessageHistory.emptyHistory(selectedChannel));
					// Set load more to false because we don't have any history
					model.loadWithMore(false);
				}
			}

			// Begin receiving messages for this channel
			conn.startReceivingMessages(channel);
		}
	}

	@Override
	protected void setupDataSource(Bundle bundle) { }

	protected void setTitle() {
		// Looks up the other attendee in the selected event off the main thread; their name
		// becomes the title only if the fragment is still visible and has an activity.
		AsyncTask<Void, Void, Attendee> task = new AsyncTask<Void, Void, Attendee>() {
			@Override
			protected Attendee doInBackground(Void... params) {
				return Attendee.getAttendee(attendeeMessagingId, Event.getSelectedEventOid());
			}

			@Override
			protected void onPostExecute(Attendee attendee) {
				if (attendee != null) {
					Activity activity = getActivity();
					if (activity != null) {
						// Make sure the fragment is still visible before setting the title
						boolean visible = isVisible();
						if (visible) {
							activity.setTitle(attendee.getName());
						}
					}
				}
			}
		};
		AsyncTaskInstrumentation.execute(task);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		conn = new MessagingServiceConnection();
		Intent intent = new Intent(activity, MessagingService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; a failed bind is only logged.
		boolean success = activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		if (!success) {
			CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters the channel through the connection before the service binding is released.
		conn.unregisterClient(channel);
		getActivity().unbindService(conn);
	}

	@Override
	public void onStart() {
		// Arguments are applied only on the first start, and only when onCreate restored no saved
		// state.
		if (configBundle == null) {
			configBundle = getArguments();
			setupFromBundle(true);
		}
		// Each start gets a new, empty model; earlier messages return only through
		// readLocalHistory or a history fetch that fills this model.
		model = new MessagingModel();
		AsyncTask<Context, Void, MessagingAdapter> task = new AsyncTask<Context, Void, MessagingAdapter>() {
			@Override
			protected MessagingAdapter doInBackground(Context... params) {
				Context context = params[0];
				MessagingAdapter adapter = null;
				if (context != null) {
					adapter = new MessagingAdapter(context, null);
					adapter.setModel(model);
				}
				return adapter;
			}

			@Override
			protected void onPostExecute(MessagingAdapter adapter) {
				setListAdapter(adapter);
			}
		};
		// The adapter is built in the background from the activity and set on the list once it is
		// ready; a null activity yields a null adapter, which updateAdapter then skips.
		AsyncTaskInstrumentation.execute(task, getActivity());
		AccessHandler accessHandler = getAccessHandler();
		if (accessHandler != null) {
			accessHandler.redirectToLoginPage(false, null, null, null);
		}

		// Use SOFT_INPUT_ADJUST_RESIZE to adjust the view for any keyboard popups
		// so that the message input section remains at the bottom.
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Either block flag hides the input and the keyboard at start.
		if (isBlocking || isBlocked) {
			hideInput();
		}

		showMessagingUnavailable();
		super.onStart();
		setTitle();
		// Runs after the new model exists, so history and messages delivered through the listener
		// land in this start's model.
		setupPubnub();
		logMetricPageView();
	}

	/**
	 * Sets the listener before registering so registration callbacks are handled; registration
	 * runs at once if the connection is up, otherwise after it connects.
	 */
	protected void setupPubnub() {
		conn.setListener(listener);
		Runnable action = new Runnable() {

			@Override
			public void run() {
				conn.registerClient(channel);
			}
		};
		if (!conn.isConnected()) {
			conn.setDoAfterConnect(action);
		} else {
			action.run();
		}
	}

	public void logMetricPageView() {
		getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, "Message Detail");
		AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), getMetricsStringValues());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initMessageText();
		initSendButton();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the history each time the fragment pauses, before a possible stop.
		writeLocalHistory();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the direct channel and unregisters on every stop; the next onStart registers
		// again through setupPubnub.
		conn.closeDirectMessage();
		conn.unregisterClient(channel);
		// Set the soft input mode back to pan so
		// that it doesn't affect other views
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logEventMessageEnd();
		// Resets the count so the next view reports only its own sends.
		sentCount = 0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both the item title and its action-view text follow isBlocking: Unblock while blocking,
		// Block otherwise; invalidateOptionsMenu after a toggle rebuilds them.
		MenuItem blockMenu = menu.add(isBlocking ? com.pelnenix.bearing.R.string.messaging_unblock : com.pelnenix.bearing.R.string.messaging_block);
		TextView bar = buildBlockMenuActionView();
		if (bar != null) {
			blockMenu.setActionView(bar);
			blockMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			TextView action = (TextView) blockMenu.getActionView();
			action.setText(!isBlocking ? com.pelnenix.bearing.R.string.messaging_block : com.pelnenix.bearing.R.string.messaging_unblock);
		}
	}

	protected TextView buildBlockMenuActionView() {
		TextView textView = null;
		// Built only while attached to an activity; a null return leaves the menu item without an
		// action view.
		if (getActivity() != null && isAdded()) {
			// The resources are served through a ResourceProxy, which resolves the color
			int textViewStartupColor       = ((ResourceProxy) getResources()).getColor(R.color.nav_bar_text);
			int textViewPressedColor       = android.R.color.holo_blue_light;
			int textViewTransitionDuration = android.R.color.transparent;
			textView = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), textViewStartupColor,
					textViewPressedColor, textViewTransitionDuration, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the current isBlocking so the dialog requests the opposite state.
					blockChannel(isBlocking);
				}
			});
		}
		return textView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so fields such as the listener
		// and the dialog are kept when the activity is recreated.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			// Saved state holds the extraData bundle written by onSaveInstanceState; keeping it as
			// configBundle also makes onStart skip the arguments.
			configBundle = savedInstanceState;
			setupFromBundle(false);
		}
		setHasOptionsMenu(true);
		listener = new SendMessageListener();
	}

	/**
	 * When the bundle or its extraData key is missing, all four fields keep their current values.
	 */
	private void setupFromBundle(boolean force) {
		Bundle bundle = configBundle;
		if (bundle != null && bundle.containsKey("com.pelnenix.extraData")) {
			Bundle extraData = bundle.getBundle("com.pelnenix.extraData");
			channel = extraData.getString("messaging_channel");
			attendeeMessagingId = extraData.getString("messaging_user");
			isBlocking = extraData.getBoolean("messaging_blocking");
			isBlocked = extraData.getBoolean("messaging_blocked");
		}
	}

	final void showMessagingUnavailable() {
		View view = getView();
		if (view == null) {
			CCLogger.warn(TAG, "showMessagingUnavailable", "Skipping - view is destroyed.");
		} else {
			View layout = view.findViewById(R.id.messaging_unavailable_view);
			// The panel is visible when either block flag is set and gone otherwise.
			int visibility = isBlocked || isBlocking ? View.VISIBLE : View.GONE;
			layout.setVisibility(visibility);
		}
	}

	final void updateAdapter() {
		// Notifies the adapter and scrolls to the newest message; does nothing until onStart's
		// background task has set the adapter.
		MessagingAdapter adapter = (MessagingAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			scrollToBottom();
		}
	}

	void blockChannel(boolean isBlocking) {
		FragmentActivity activity = getActivity();
		// The dialog is made once per fragment; its request code is chosen on each show.
		if (blockDialogFragment == null) {
			blockDialogFragment = new BlockIndeterminateProgressDialogFragment();
		}
		// Skips showing the dialog while it is already added, so repeated taps do not start a
		// second request.
		if (!blockDialogFragment.isAdded()) {
			// 301 requests an unblock, 300 requests a block
			blockDialogFragment.setTargetFragment(this, isBlocking ? 301 : 300);
			blockDialogFragment.show(activity.getSupportFragmentManager(), "themed_progress_dialog_fragment");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 300:
		case 301:
			// 100 is the success code sent by BlockIndeterminateProgressDialogFragment. On success
			// the state flips: unblocking shows the input and resumes receiving, blocking hides it
			// and stops receiving, and the menu is rebuilt to match.
			if (resultCode == 100) {
				if (isBlocking) {
					showInput();
					conn.startReceivingMessages(channel);
				} else {
					hideInput();
					conn.stopReceivingMessages(channel);
				}
				isBlocking = !isBlocking;
				showMessagingUnavailable();
				if (getActivity() != null) {
					ActivityCompat.invalidateOptionsMenu(getActivity());
				}
			} else {
				// Any other result leaves isBlocking unchanged and shows a failure toast.
				showToast(com.pelnenix.bearing.R.string.messaging_errors_request_failed);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void setupFastScroll() {
	}
	
	private void showToast(int resId) {
		Toast toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Progress dialog that performs the block or unblock as soon as it starts, using the shared
	 * static channel and attendee ID, and then reports to its target fragment.
	 */
	public static class BlockIndeterminateProgressDialogFragment extends ThemedProgressDialogFragment {

		public BlockIndeterminateProgressDialogFragment() {
			super();
		}

		@Override
		public void onStart() {
			super.onStart();
			processRequest();
		}

		private void processRequest() {
			AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Integer... requestCode) {
					// result stays true unless a MessageHelper call returns false; the cases with
					// a null channel, null attendee ID or null activity only log a warning.
					boolean result = true;
					if (channel == null || attendeeMessagingId == null) {
						CCLogger.warn(TAG, "processRequest",
								"Unable to process request - channelName = " + channel + " and/or attendeeOid = " + attendeeMessagingId);
					} else {
						if (requestCode[0] == 300) {
							// Block the conversation
							Context context = getActivity();
							if (context == null) {
								CCLogger.warn(TAG, "processRequest", "Unable to block conversation - context = " + context);
							} else {
								result = MessageHelper.blockConversation(channel, attendeeMessagingId);
							}
						} else if (requestCode[0] == 301) {
							// Unblock the conversation
							Context context = getActivity();
							if (context == null) {
								CCLogger.warn(TAG, "processRequest", "Unable to unblock conversation - context = " + context);
							} else {
								result = MessageHelper.unblockConversation(channel, attendeeMessagingId);
							}
						}
					}
					return Boolean.valueOf(result);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Dismisses first, then sends the same request code back with 100 on success
					// or RESULT_CANCELED on failure.
					dismiss();
					SendMessageFragment target = (SendMessageFragment) getTargetFragment();
					if (target != null) {
						target.onActivityResult(getTargetRequestCode(), result ? 100 : Activity.RESULT_CANCELED, null);
					}
				}
				
			};
			Integer requestCode = getTargetRequestCode();
			// Runs on the thread pool executor rather than the default serial one, so the request
			// does not queue behind the fragment's other AsyncTasks.
			AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR, requestCode);
		}
	}
}
