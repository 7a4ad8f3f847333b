/*
 * Shows the player's progress in the game for the active event: a profile header with score, rank
 * and achievement and category stats, plus an expandable list of achievement categories. Three
 * cursor loaders feed one ExpandableAchievementsAdapter: categories, achievements and player
 * progress. Each load that finishes with data refreshes the header, reapplies any saved list
 * position and resizes the list to fit its rows. On start, a background task fetches remote
 * progress and switches between the enabled and disabled content views. A local "userUpdated"
 * broadcast, registered between onStart and onStop, reruns the loaders, and login state is
 * resolved off the UI thread by waiting up to five seconds for the user to load.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadableListener;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.widget.ExpandableAchievementsAdapter;
import com.pelnenix.view.LoadableImageView;

import java.text.NumberFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MyProgressFragment extends BaseGameFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Resolved once, when the class is initialized, from the application context, so that context
     * must exist before this class is first used.
     */
    public static final String TITLE =
            ApplicationDelegate.getContext()
                    .getResources()
                    .getString(R.string.game_my_progress_title);

    /**
     * Created in onCreate before the view exists, so onCreateView can hand it straight to the
     * list; it holds the three cursors and computes the stats shown in the header.
     */
    private ExpandableAchievementsAdapter achievementsAdapter;

    private ExpandableListView achievementsList;

    /**
     * Set only between onStart and onStop; unregistering nulls it, so a second unregister call
     * does nothing.
     */
    private BroadcastReceiver userUpdatedReceiver;

    /**
     * Holds the last result of the showLoginButton check; once it is true, isLoggedIn() skips the
     * five-second wait.
     */
    public boolean isLoggedIn = false;

    /**
     * showProgress and showGameDisabledScreen toggle this view and gameDisabledView together, so
     * exactly one of them is visible.
     */
    private View gameEnabledView;

    private View gameDisabledView;

    /**
     * Boxed and left null until restored or a remote load finishes; onStart unboxes it only when listState
     * is non-null, and state saving always writes listState alongside it.
     */
    private Boolean gameDisabled;

    /**
     * The first visible list position, restored with setSelectionFromTop after each load together
     * with itemPosition.
     */
    private int listPosition;

    /**
     * The pixel top offset of the first visible row, used as the second argument to
     * setSelectionFromTop.
     */
    private int itemPosition;

    /**
     * Set only by a state restore; while it is non-null, the first group is not auto-expanded and
     * onStart skips the remote reload unless the game was disabled.
     */
    private Parcelable listState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.pelnenix.appRlu4oSX2JZ.R.layout.game_my_progress_layout, container, false);

        achievementsList = (ExpandableListView) rootView.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.game_progress_achievements_list);
        // The adapter may still be empty here; the loaders fill it later, and onLoadFinished then
        // resizes the list.
        achievementsList.setAdapter(achievementsAdapter);
        achievementsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The height is computed before the list flips this group, so the clicked group is
                // passed in as toggled; returning false lets the list then do its normal expand or
                // collapse.
                setListViewHeight(parent, groupPosition);
                return false;
            }
        });

        gameDisabledView = rootView.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.game_disabled_content);
        gameEnabledView = rootView.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.game_enabled_content);

        return rootView;
    }

    /**
     * Sizes the list to fit all its rows, treating the given group as toggled
     * (its expanded state is about to flip). Pass -1 to toggle none.
     */
    private void setListViewHeight(ExpandableListView listView, int group) {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        int totalHeight = 0;
        // Rows are measured at the list's current exact width, so wrapped text gets its real
        // height, while the row height stays unconstrained.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        int count = 0;
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += groupItem.getMeasuredHeight();

            // A group's children count when it will end up expanded, meaning expanded and not
            // toggled, or collapsed and toggled. For example, a collapsed group 2 that was clicked
            // has its children added, while an expanded group 0 that was clicked does not.
            if (((listView.isGroupExpanded(i)) && (i != group))
                    || ((!listView.isGroupExpanded(i)) && (i == group))) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                    count++;
                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider is added per counted row. For example, three 40px groups, one of them
        // expanded with two 30px children, and a 1px divider give 120 + 60 + 1 × 5 = 185.
        int height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() + count));
        // A height under 10 pixels, for example 0 when there are no groups yet, falls back to 200
        // so the list keeps some space.
        if (height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        achievementsAdapter = new ExpandableAchievementsAdapter(getActivity());

        // Restores what onSaveInstanceState wrote; gameDisabled becomes false if the key is
        // missing.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("listState");
            listPosition = savedInstanceState.getInt("listPosition");
            itemPosition = savedInstanceState.getInt("itemPosition");
            gameDisabled = savedInstanceState.getBoolean("gameDisabled", false);
        }

        // initLoader reuses a loader already registered under the same id and hands back its data,
        // so these calls do not start new queries after a configuration change.
        loadCategories();
        loadAchievements();
        loadPlayerProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Login state and the login button are resolved in the background on every start.
        showLoginButton();
        registerUserUpdatedReceiver();
        // Remote progress is fetched on a fresh start, and again after a restore when the game was
        // last shown as disabled.
        if (listState == null || gameDisabled) {
            loadRemotePlayerProgress();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the registration in onStart, so user updates are not handled while the
        // fragment is stopped.
        unregisterUserUpdatedReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        Parcelable listState = achievementsList.onSaveInstanceState();
        state.putParcelable("listState", listState);

        int listPosition = achievementsList.getFirstVisiblePosition();
        state.putInt("listPosition", listPosition);

        View v = achievementsList.getChildAt(0);
        // The top offset of the first visible row in pixels, negative when that row is partly
        // scrolled off, and 0 when the list has no child views.
        int itemPosition = (v == null) ? 0 : (v.getTop());
        state.putInt("itemPosition", itemPosition);
        // A null gameDisabled, meaning no remote result yet, is saved as false.
        state.putBoolean("gameDisabled", Boolean.TRUE.equals(gameDisabled));
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    private void registerUserUpdatedReceiver() {
        // A new receiver is made on each start; the three loads go through initLoader, so loaders
        // that already exist are kept rather than restarted.
        userUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                loadAchievements();
                loadCategories();
                loadPlayerProgress();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                userUpdatedReceiver,
                new IntentFilter("com.pelnenix.userUpdated"));
    }

    private void unregisterUserUpdatedReceiver() {
        if (userUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userUpdatedReceiver);
            userUpdatedReceiver = null;
        }
    }

    /**
     * Returns without waiting: the cached flag set by showLoginButton, or the helper's current
     * authentication check.
     */
    final boolean isLoggedIn() {
        return isLoggedIn || AuthenticationHelper.isAuthenticated();
    }

    private void showProfile() {
        // When there is no active event, a null oid is passed to the task as events[0].
        Event event = ActiveEventHelper.getActiveEvent(this);
        String eventOid = event != null ? event.getOid() : null;

        new AsyncTask<String, Void, Boolean>() {
            private LoadableImageView avatarImage;
            private TextView nameTextView;
            private TextView scoreTextView;
            private TextView achievementsTextView;
            private TextView rankTextView;
            private TextView categoryTextView;

            @Override
            protected void onPreExecute() {
                // Views are looked up on the UI thread before the background work, so
                // doInBackground touches no views; getView() must be non-null when the task
                // starts.
                avatarImage = (LoadableImageView) getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.user_avatar_image);
                nameTextView = (TextView) getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.user_name_text_view);
                scoreTextView = (TextView) getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.score_text_view);
                achievementsTextView = (TextView) getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.achievements_text_view);
                rankTextView = (TextView) getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.rank_text_view);
                categoryTextView = (TextView) getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.category_text_view);
            }

            @Override
            protected Boolean doInBackground(final String... events) {
                // The latch is built only when the quick check fails; its single count is released
                // by whichever user callback fires first.
                return isLoggedIn() || new CountDownLatch(1) {
                    boolean loggedIn;

                    // waits up to five seconds for the user to be loaded
                    boolean awaitLogin() {
                        // Authentication is checked first for the given event oid; only if that
                        // fails does the code wait for a user load.
                        if (AuthenticationHelper.isAuthenticated(events[0])) {
                            loggedIn = true;
                        } else {
                            BroadcastReceiver userChangedReceiver = User.getInstance().addUserChangedListener(new ILoadableListener<User>() {
                                @Override
                                public void didLoad(ILoadable<User> iLoadable) {
                                    loggedIn = true;
                                    countDown();
                                }

                                @Override
                                public void didFailLoad(ILoadable<User> iLoadable, Throwable throwable) {
                                    countDown();
                                }

                                @Override
                                public void didCancel(ILoadable<User> iLoadable) {
                                    countDown();
                                }
                            });
                            try {
                                // On timeout, await returns false and loggedIn stays false, so the
                                // default profile is shown.
                                await(5, TimeUnit.SECONDS);
                            } catch(InterruptedException e) {
                                // treated as not logged in
                            }
                            // The receiver returned for the listener is unregistered after the
                            // wait, whatever the outcome, so it does not stay registered.
                            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(userChangedReceiver);
                        }

                        return loggedIn;
                    }
                }.awaitLogin();
            }

            @Override
            protected void onPostExecute(Boolean loggedIn) {
                // onPostExecute runs on the UI thread and fills the views looked up in
                // onPreExecute.
                if (loggedIn) {
                    showUserProfile(avatarImage, nameTextView, scoreTextView, achievementsTextView, rankTextView, categoryTextView);
                } else {
                    showDefaultProfile(avatarImage, nameTextView, scoreTextView, achievementsTextView, rankTextView, categoryTextView);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
    }

    final void showUserProfile(LoadableImageView avatarImage,
                               TextView nameText,
                               TextView scoreText,
                               TextView achievementsText,
                               TextView rankText,
                               TextView categoryText) {
        ILoadable avatar = User.getInstance().getUserIcon();
        avatarImage.load(avatar);

        // The display name is the first and last name joined by a single space.
        nameText.setText(User.getInstance().getFirstName() + " " + User.getInstance().getLastName());
        nameText.setVisibility(View.VISIBLE);

        // In the non-default case, the real rank is shown when the player is visible on the
        // leaderboard.
        showStats(scoreText, achievementsText, rankText, categoryText, false);
    }

    final void showDefaultProfile(LoadableImageView avatarImage,
                                  TextView nameText,
                                  TextView scoreText,
                                  TextView achievementsText,
                                  TextView rankText,
                                  TextView categoryText) {
        avatarImage.setImageResource(com.pelnenix.appRlu4oSX2JZ.R.drawable.no_profile_image);
        nameText.setVisibility(View.GONE);

        // Passing true makes the rank always show "-" while score and stats still come from the
        // current player.
        showStats(scoreText, achievementsText, rankText, categoryText, true);
    }

    private void showStats(TextView scoreText,
                           TextView achievementsText,
                           TextView rankText,
                           TextView categoryText,
                           boolean isDefault) {
        Player player = Player.getCurrentPlayer();
        // Without a current player or adapter, the header texts are left as they were.
        if (player != null && achievementsAdapter != null) {
            // The score is formatted in the default locale, for example 12345 shows as "12,345" in
            // an English locale.
            scoreText.setText(NumberFormat.getInstance().format(player.getScore()));

            if (!isDefault && player.isVisibleOnLeaderboard()) {
                rankText.setText(NumberFormat.getInstance().format(player.getRank()));
            } else {
                rankText.setText("-");
            }

            // Both stats strings come from the adapter, so they reflect whichever cursors have
            // loaded so far.
            ExpandableAchievementsAdapter.Stats stats = achievementsAdapter.getStats();
            achievementsText.setText(stats.getAchievementsStats());
            categoryText.setText(stats.getCategoriesStats());
        }
    }

    private void showLoginButton() {
        new AsyncTask<Void, Void, Boolean>() {
            private Button loginButton;

            @Override
            protected void onPreExecute() {
                loginButton = (Button) getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.login_button);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // This is the same five-second wait as in showProfile, but it checks
                // authentication without an event oid.
                return isLoggedIn() || new CountDownLatch(1) {
                    boolean loggedIn;

                    // waits up to five seconds for the user to be loaded
                    boolean awaitLogin() {
                        if (AuthenticationHelper.isAuthenticated()) {
                            loggedIn = true;
                        } else {
                            BroadcastReceiver userChangedReceiver = User.getInstance().addUserChangedListener(new ILoadableListener<User>() {
                                @Override
                                public void didLoad(ILoadable<User> iLoadable) {
                                    loggedIn = true;
                                    countDown();
                                }

                                @Override
                                public void didFailLoad(ILoadable<User> iLoadable, Throwable throwable) {
                                    countDown();
                                }

                                @Override
                                public void didCancel(ILoadable<User> iLoadable) {
                                    countDown();
                                }
                            });
                            try {
                                await(5, TimeUnit.SECONDS);
                            } catch(InterruptedException e) {
                                // treated as not logged in
                            }
                            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(userChangedReceiver);
                        }

                        return loggedIn;
                    }
                }.awaitLogin();
            }

            @Override
            protected void onPostExecute(Boolean loggedIn) {
                // Storing the result here lets later isLoggedIn() calls, including the one in
                // showProfile, return at once.
                isLoggedIn = loggedIn;
                loginButton.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadCategories() {
        // Loader ids are resource ids; onCreateLoader and onLoadFinished switch on these same
        // three ids.
        getLoaderManager().initLoader(com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_categories_loader, null, this);
    }

    private void loadAchievements() {
        getLoaderManager().initLoader(com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_achievements_loader, null, this);
    }

    private void loadPlayerProgress() {
        getLoaderManager().initLoader(com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_player_progress_loader, null, this);
    }

    private void loadRemotePlayerProgress() {
        String eventOid = new OpenedEvent().getOid();

        new AsyncTask<String, Void, Player>() {
            private String eventOid;
            @Override
            protected Player doInBackground(String... eventIds) {
                eventOid = eventIds[0];
                // This runs on a worker thread, using the event oid of the opened event that was
                // read when the task was created.
                return PlayerService.loadRemotePlayerProgress(getActivity(), eventOid);
            }
            @Override
            protected void onPostExecute(Player result) {
                // A null result is shown as the disabled screen; any non-null player switches to
                // the progress view.
                if (result != null) {
                    showProgress();
                } else {
                    showGameDisabledScreen();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
    }

    final void showGameDisabledScreen() {
        gameDisabled = true;
        // These views stay null until onCreateView runs, so each is checked before use.
        if (gameDisabledView != null) {
            gameDisabledView.setVisibility(View.VISIBLE);
        }
        if (gameEnabledView != null) {
            gameEnabledView.setVisibility(View.GONE);
        }
    }

    final void showProgress() {
        gameDisabled = false;
        if (gameDisabledView != null) {
            gameDisabledView.setVisibility(View.GONE);
        }
        if (gameEnabledView != null) {
            gameEnabledView.setVisibility(View.VISIBLE);
        }
        if (getLoaderManager() != null) {
            // Unlike initLoader, restartLoader discards the current loader and queries
            // player_progress again.
            getLoaderManager().restartLoader(com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_player_progress_loader, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        Event event = ActiveEventHelper.getActiveEvent(this);
        // With no active event, the selection argument is an empty string rather than null.
        String eventOid = event == null ? "" : event.getOid();

        // Each loader filters its table by event oid and sorts it: achievements by uid, categories
        // by position, progress by achievement_uid. Any other id returns null.
        switch (id) {
            case com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_achievements_loader:
                loader = new CursorLoader(getActivity(),
                        GameContentProvider.getUri("achievements"),
                        new String[]{
                                "uid",
                                "points",
                                "name",
                                "category_uid",
                                "position"
                        },
                        "event_oid = ?",
                        new String[]{eventOid},
                        "uid");
                break;
            case com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_categories_loader:
                loader = new CursorLoader(getActivity(),
                        GameContentProvider.getUri("categories"),
                        new String[]{
                                "uid",
                                "name",
                                "position"
                        },
                        "event_oid = ?",
                        new String[]{eventOid},
                        "position");
                break;
            case com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_player_progress_loader:
                loader = new CursorLoader(getActivity(),
                        GameContentProvider.getUri("player_progress"),
                        new String[]{
                                "achievement_uid",
                                "total",
                                "completed"
                        },
                        "event_oid = ?",
                        new String[]{eventOid},
                        "achievement_uid");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A load that arrives before the adapter exists, or with a null cursor, is ignored.
        if (achievementsAdapter != null && data != null) {
            switch (loader.getId()) {
                case com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_achievements_loader:
                    achievementsAdapter.setAchievementsCursor(data);
                    break;
                case com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_categories_loader:
                    achievementsAdapter.setCategoriesCursor(data);
                    // The first category opens by itself only on a fresh start with at least one
                    // category, so a restored expansion state is not overridden.
                    if (listState == null && data != null && data.getCount() > 0) {
                        achievementsList.expandGroup(0);
                    }
                    break;
                case com.pelnenix.appRlu4oSX2JZ.R.id.cc_game_player_progress_loader:
                    achievementsAdapter.setPlayerProgressCursor(data);
                    break;
            }
            // This runs after each of the three loads, so the header can be refreshed up to three
            // times per round, each time in a new background task.
            showProfile();

            if (listState != null) {
                // The saved expansion and scroll are reapplied after every load, once the new
                // cursor is in place.
                achievementsList.onRestoreInstanceState(listState);
                achievementsList.setSelectionFromTop(listPosition, itemPosition);
            }

            // Passing -1 toggles no group, so only groups that are currently expanded add their
            // children.
            setListViewHeight(achievementsList, -1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }
}
