/*
 * Shows the account screen: a header with the signed-in user's name and photo, and a list of
 * action rows. Which rows appear depends on sign-in state, device type and the "login_update"
 * feature flag. Each refresh rebuilds the list model and the header from the current state.
 * Refresh runs on resume, when a "com.pelnenix.userUpdated" local broadcast arrives, and after
 * logout cleanup finishes. Taps on rows are dispatched by comparing the row title to string
 * resources, so the model and the click handler must use the same strings. The photo row opens the
 * camera and hands the result to a profile photo uploader, which is registered from onStart to
 * onStop alongside the broadcast receiver. Five quick taps on the avatar show a build version
 * toast.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.ArrayList;

public class MyAccountFragment extends ABaseListViewFragment {

    private static final String TAG = MyAccountFragment.class.getSimpleName();
    /**
     * Request code that ties the camera intent started from the photo row to the result handled in
     * onActivityResult.
     */
    private static final int PROFILE_PHOTO_REQUEST_CODE = 11;

    private ProfilePhotoUploader profilePhotoUploader;
    private MultipleTapDetector detector;
    /**
     * Created on the first start and reused afterwards; it is registered in onStart and
     * unregistered in onStop, so broadcast refreshes only happen while the fragment is started.
     */
    BroadcastReceiver receiver;

    private IntentFilter getUserUpdatedFilter() {
        return new IntentFilter("com.pelnenix.userUpdated");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profilePhotoUploader = new ProfilePhotoUploader();
    }

    @Override
    public void onStart() {
        super.onStart();

        registerUserUpdateReceiver();
        setupDataSourceWithParameters();
        profilePhotoUploader.register(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list and header each time the fragment resumes, so a sign-in or sign-out
        // done on another screen shows up here.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes both the broadcast receiver and the photo uploader registration made in onStart.
        unregisterReceiver();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows are identified by their title text, not their position, because which rows exist
        // and their order vary with sign-in state, device and feature flag.
        MyAccountItem button = (MyAccountItem) l.getItemAtPosition(position);
        if (getResources().getString(R.string.directory_side_nav_log_out).equals(button.title)) {
            logOut();
        } else if (getResources().getString(R.string.directory_side_nav_planner_login).equals(button.title) ||
                getResources().getString(R.string.login_title).equals(button.title)) {
            logIn();
        } else if (getResources().getString(R.string.directory_side_nav_account_settings).equals(button.title)) {
            showAccountSettings();
        } else if (getResources().getString(R.string.edit_profile_title).equals(button.title) &&
                !ApplicationSettings.isFeatureEnabled("login_update")) {
            showProfileSettings();
        } else if (getResources().getString(R.string.directory_side_nav_all_events).equals(button.title) ||
                getResources().getString(R.string.directory_side_nav_events).equals(button.title)) {
            showMyEvents();
        } else if (getResources().getString(R.string.settings_menu_edit_profile_photo).equals(button.title) &&
                !ApplicationSettings.isFeatureEnabled("login_update")) {
            // Only reached with the login_update flag off, which matches the model adding the
            // photo row only in that case; if the camera intent resolves to null, nothing is
            // started.
            CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
                @Override
                public void onIntentResolved(Intent intent) {
                    if (intent != null) {
                        startActivityForResult(intent, PROFILE_PHOTO_REQUEST_CODE);
                    }
                }
            });
        } else {
            // Any title not matched above, including edit profile while the flag is on, is only
            // logged.
            CCLogger.warn(TAG, "onListItemClick button not implemented: " + button);
        }
    }

    @Override
    protected int specifyContentViewId() {
        return com.pelnenix.appRlu4oSX2JZ.R.layout.view_my_account;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // Rows are rebuilt only while the fragment has an activity and is not detached, and the
        // check runs under a lock on the activity. A new model is built on every call, so the rows
        // always follow the current sign-in state and flag; the extras argument is ignored.
        if (getActivity() != null) {
            synchronized (getActivity()) {
                if (!isDetached()) {
                    MyAccountModel myAccountModel = new MyAccountModel();
                    setListAdapter(new MyAccountAdapter(getActivity(), myAccountModel));
                }
            }
        }
    }

    private void registerUserUpdateReceiver() {
        // The same instance is kept across start and stop cycles, so the receiver registered in
        // onStart is the one unregistered in onStop.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            };
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, getUserUpdatedFilter());
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        profilePhotoUploader.unregister(getActivity());
    }

    private void showProfileSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showProfileSettings(null, null, getActivity());
    }

    private void showAccountSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showAccountSettings(getActivity());
    }

    private void logIn() {
        // Without a network, only a connectivity dialog is shown. With a network and no session,
        // the login page opens and, on phones, the drawer is closed. A user who is already signed
        // in gets no action.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (!AuthenticationHelper.isAuthenticated()) {
                AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
                if (!ApplicationDelegate.isTablet()) {
                    slideLeft();
                }
            }
        } else {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
        }
    }

    private void logOut() {
        // When logout cleanup reports that it is finished, refresh rebuilds the rows for the
        // signed-out state and hides the header.
        CleanupLogoutTaskDelegate cleanupLogoutTaskDelegate = new CleanupLogoutTaskDelegate() {
            @Override
            public void cleanupFinished() {
                refresh();
            }
        };
        AuthenticationHelper.logOut(getActivity(), cleanupLogoutTaskDelegate);
    }

    private void showMyEvents() {
        // On phones this only closes the drawer; on tablets the model adds no events row.
        if (!ApplicationDelegate.isTablet()) {
            slideLeft();
        }
    }

    private void slideLeft() {
        // The drawer is only closed when the host is an EventDirectoryController; any other host
        // is left alone.
        if (getActivity() != null && getActivity() instanceof EventDirectoryController) {
            ((EventDirectoryController) getActivity()).closeDrawer();
        }
    }

    private void initHeader() {
        if (getView() != null) {
            View innerLayout = getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.cc_myaccount_header);
            final TextView userNameField = (TextView) getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.cc_my_account_header_title);
            RoundedLoadableImageView userIcon = (RoundedLoadableImageView) getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.cc_my_account_icon_async);

            // The listener is set again on every refresh, but it always forwards to the single
            // lazily created detector, so the tap count survives refreshes.
            userIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return getTapDetector().onTouchEvent(motionEvent);
                }
            });

            // Signed out: the whole header is hidden and the name is cleared.
            if (!AuthenticationHelper.isAuthenticated()) {
                innerLayout.setVisibility(View.GONE);
                userNameField.setText(null);
            } else {
                innerLayout.setVisibility(View.VISIBLE);
                userNameField.setText(User.getInstance().displayName());
                userNameField.setVisibility(View.VISIBLE);

                String photoURL = User.getInstance().getUserIconUrl();
                // Double-brace initializer: an anonymous Options subclass that sets the round
                // default avatar as the loader's placeholder drawable.
                ImageLoader.Options options = new ImageLoader.Options() {{
                    placeHolderId = com.pelnenix.appRlu4oSX2JZ.R.drawable.default_avatar_round;
                }};
                ImageLoader.loadImage(userIcon, photoURL, options);
            }
        }
    }

    /**
     * Called from onResume, the update broadcast and logout cleanup; passing null works because
     * setupDataSource ignores its extras.
     */
    public void refresh() {
        setupDataSource(null);
        initHeader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Paired with onActivityCreated: the hosting activity is detached from the application
        // object here and attached again there.
        super.onSaveInstanceState(outState);
        ((ApplicationDelegate) getActivity().getApplication()).detach(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ApplicationDelegate) getActivity().getApplication()).attach(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the camera request with a successful result while the fragment still has a
        // view; cancelled captures are ignored.
        if (PROFILE_PHOTO_REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK && getView() != null) {
            Uri fileUri = CameraHandler.handleActivityResult(getActivity(), resultCode, data);
            // The uploader returns the progress dialog for the upload, and this fragment shows it
            // through the activity's fragment manager.
            ThemedProgressDialogFragment progressDialogFragment = profilePhotoUploader.uploadPhotoForResult(fileUri, getActivity());
            progressDialogFragment.show(getActivity().getSupportFragmentManager(), "themed_progress_dialog_fragment");
        }
    }

    public MultipleTapDetector getTapDetector() {
        if (detector == null) {
            // Five taps inside the detector's time window show a toast with build version details.
            detector = new MultipleTapDetector(5) {
                @Override
                public void onTapThresholdReached() {
                    ErrorTracker.getBuildVersionToast(getActivity()).show();
                }
            };
        }
        return detector;
    }

//--------------------------------------------------------------------
//   Abstraction to handle multiple rapid taps
//--------------------------------------------------------------------

    abstract static class MultipleTapDetector {

        private static final String TAG = MultipleTapDetector.class.getSimpleName();
        /**
         * The window for a whole tap series is five times the platform double-tap timeout. For
         * example, with a 300 ms double-tap timeout, all taps must land within 1500 ms of the
         * first press.
         */
        private static final int TIMEOUT = 5 * ViewConfiguration.getDoubleTapTimeout();

        /**
         * Down time of the first press in the current series; 0 means no series is active, so the
         * next press starts a new one.
         */
        private long firstDownTime = 0;
        /**
         * Counts completed single-pointer releases in the current series; it returns to 0 whenever
         * a new series starts.
         */
        private byte tapCount = 0;
        private final int tapThreshold;

        public MultipleTapDetector(final int tapThreshold) {
            this.tapThreshold = tapThreshold;
        }

        private void reset(long firstDownTime) {
            this.firstDownTime = firstDownTime;
            this.tapCount = 0;
        }

        /**
         * Returns true on every press so the view keeps getting the rest of the gesture, and also
         * on the release that reaches the threshold.
         */
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press starts a fresh series when none is active or the current one began
                    // more than TIMEOUT ago; otherwise it adds to the current series. Trace with a
                    // threshold of 5: presses at 0, 200, 400, 600 and 800 ms stay in one series,
                    // and the fifth release at 850 ms makes tapCount 5 inside the window.
                    if (firstDownTime == 0 || (event.getEventTime() - firstDownTime) > TIMEOUT) {
                        reset(event.getDownTime());
                    }
                    result = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (event.getPointerCount() == 1) {
                        tapCount++;
                    } else {
                        // A multi-pointer release does not count and clears the series start, so
                        // the next press starts over.
                        firstDownTime = 0;
                    }
                    // The count must equal the threshold exactly, so a sixth tap in the same
                    // series does not fire again. After firing, clearing firstDownTime makes the
                    // next press reset the count.
                    if (tapCount == tapThreshold && (event.getEventTime() - firstDownTime) < TIMEOUT) {
                        onTapThresholdReached();
                        firstDownTime = 0;
                        result = true;
                    }
                    break;
            }

            return result;
        }

        public abstract void onTapThresholdReached();
    }

//--------------------------------------------------------------------
//   Adapter to show My Account buttons
//--------------------------------------------------------------------

    static class MyAccountAdapter extends ArrayAdapter<MyAccountItem> {
        public MyAccountAdapter(Context cxt, MyAccountModel model) {
            // The adapter gets a copied array, so a changed sign-in state is shown by building a
            // new model and adapter in setupDataSource.
            super(cxt, com.pelnenix.appRlu4oSX2JZ.R.layout.list_item_my_account, model.toArray());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            MyAccountItemViewHolder viewHolder;
            // A new row is inflated and its child views are cached in the view tag; a recycled row
            // reuses the cached views.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(com.pelnenix.appRlu4oSX2JZ.R.layout.list_item_my_account, parent, false);

                viewHolder = new MyAccountItemViewHolder();
                viewHolder.leftImageView = (ImageView) view.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.list_item_image_left);
                viewHolder.titleView = (TextView) view.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.list_item_title);
                viewHolder.rightImageView = (ImageView) view.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.list_item_image_right);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (MyAccountItemViewHolder) view.getTag();
            }

            MyAccountItem item = getItem(position);

            // Visibility is set in both branches because a recycled row may still show an image
            // from the item it displayed before.
            if (item.hasLeftImage()) {
                viewHolder.leftImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageLeftId));
                viewHolder.leftImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.leftImageView.setVisibility(View.GONE);
            }

            viewHolder.titleView.setText(item.title);

            if (item.hasRightImage()) {
                viewHolder.rightImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageRightId));
                viewHolder.rightImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rightImageView.setVisibility(View.GONE);
            }

            // The title also serves as the row's accessibility description.
            view.setContentDescription(item.title);

            return view;
        }
    }

    static class MyAccountItemViewHolder {
        ImageView leftImageView;
        TextView titleView;
        ImageView rightImageView;
    }

    /**
     * List of rows built once at construction from the current sign-in state, tablet flag and
     * login_update flag.
     */
    public static class MyAccountModel extends ArrayList<MyAccountItem> {
        public MyAccountModel() {
            super();
            setupItems();
        }

        private boolean showUpdatedLogin() {
            return ApplicationSettings.isFeatureEnabled("login_update");
        }

        private String getString(int id) {
            return ApplicationDelegate.getContext().getResources().getString(id);
        }

        /**
         * Signed in: an events row on phones (All events with an arrow when the flag is on, Events
         * otherwise), then Account settings, then Edit profile and Edit profile photo only when
         * the flag is off, then Log out. Signed out with the flag on: All events on phones, then a
         * planner login row with a left icon. Signed out with the flag off: Events on phones, then
         * Login.
         */
        private void setupItems() {
            if (AuthenticationHelper.isAuthenticated()) {
                if (!ApplicationDelegate.isTablet()) {
                    if (showUpdatedLogin()) {
                        add(new MyAccountItem(getString(R.string.directory_side_nav_all_events), com.pelnenix.appRlu4oSX2JZ.R.drawable.icon_arrow));
                    } else {
                        add(new MyAccountItem(getString(R.string.directory_side_nav_events)));
                    }
                }
                add(new MyAccountItem(getString(R.string.directory_side_nav_account_settings)));
                if (!showUpdatedLogin()) {
                    add(new MyAccountItem(getString(R.string.edit_profile_title)));
                    add(new MyAccountItem(getString(R.string.settings_menu_edit_profile_photo)));
                }
                add(new MyAccountItem(getString(R.string.directory_side_nav_log_out)));
            } else if (showUpdatedLogin()) {
                if (!ApplicationDelegate.isTablet()) {
                    add(new MyAccountItem(getString(R.string.directory_side_nav_all_events), com.pelnenix.appRlu4oSX2JZ.R.drawable.icon_arrow));
                }
                add(new MyAccountItem(com.pelnenix.appRlu4oSX2JZ.R.drawable.icon_planner_login, getString(R.string.directory_side_nav_planner_login)));
            } else {
                if (!ApplicationDelegate.isTablet()) {
                    add(new MyAccountItem(getString(R.string.directory_side_nav_events)));
                }
                add(new MyAccountItem(getString(R.string.login_title)));
            }
        }

        @Override
        public MyAccountItem[] toArray() {
            // Returns a typed array for the ArrayAdapter constructor, sized exactly so the passed
            // array itself is filled and returned.
            return toArray(new MyAccountItem[size()]);
        }
    }

//--------------------------------------------------------------------
//   My Account buttons
//--------------------------------------------------------------------

    public static class MyAccountItem {
        /**
         * -1 means no image. Each constructor sets at most one of the two image ids, so an item
         * shows a left image, a right image or neither.
         */
        int imageLeftId = -1;
        String title;
        int imageRightId = -1;

        MyAccountItem(String title) {
            this.title = title;
        }

        MyAccountItem(int imageLeftId, String title) {
            this.imageLeftId = imageLeftId;
            this.title = title;
        }

        MyAccountItem(String title, int imageRightId) {
            this.title = title;
            this.imageRightId = imageRightId;
        }

        boolean hasLeftImage() {
            return imageLeftId != -1;
        }

        boolean hasRightImage() {
            return imageRightId != -1;
        }
    }

    @Override
    public void setupFastScroll() {
        // fast scroll is not used for this list
    }
}
