/*
 * Shows the leaderboard list and switches between a progress bar, the list, an offline message and
 * a game-disabled panel. The leaderboard JSON is cached in a field, saved to and restored from the
 * instance state bundle, and fetched in the background when it is absent. onStart loads it and
 * registers a local broadcast receiver; a user-updated or network-changed broadcast clears the
 * cache and reloads, and onStop unregisters. Once data is present, populateTop10List parses the
 * players and the current user and either fills the list or, for an opted-out user, shows the
 * disabled panel.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.bearing.game.widget.LeaderboardAdapter;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends BaseGameFragment {

    private static final String TAG = LeaderboardFragment.class.getSimpleName();

    /**
     * Read once when the class loads, so the application context must already be set; the pager
     * reads it for the tab title without creating the fragment.
     */
    public static String TITLE = ApplicationDelegate.getContext().getResources().getString(
            R.string.game_leaderboard_title);

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private View messageView;
    private View gameDisabledView;

    /**
     * Fade-in applied to the list each time it is populated; built lazily and then reused.
     */
    private Animation in;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            String storedJSON = savedInstanceState.getString("leaderboardJSON");

            // A parse failure leaves leaderboardJSON null, so onStart will fetch fresh data from
            // the server.
            if (!TextUtils.isEmpty(storedJSON)) {
                try {
                    leaderboardJSON = JSONObjectInstrumentation.init(storedJSON);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "onCreate",
                            "Unable to parse json from bundle, will attempt to retrieve json from the server.");
                }
            }
        }

        // Created here, before onStart registers it, so the receiver exists for every register and
        // unregister call.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLeaderboard();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.pelnenix.appRlu4oSX2JZ.R.layout.game_leaderboard_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = (ProgressBar) view.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.leaderboard_progress_bar);
        recyclerView = (RecyclerView) view.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.leaderboard_view);
        messageView = view.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.leaderboard_offline_message);
        gameDisabledView = view.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.game_disabled_content);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The load starts before the receiver is registered, so broadcasts can only trigger
        // refreshes after the first load has begun.
        loadLeaderboard();
        registerReceiver(receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only cached data is saved; when nothing is cached, the restored fragment fetches again.
        if (leaderboardJSON != null) {
            outState.putString("leaderboardJSON", JSONObjectInstrumentation.toString(leaderboardJSON));
        }
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    private void showOfflineMessage() {

        // Makes no changes when the view has not been created yet or has already been destroyed.
        if(getView() != null) {
            if(messageView != null) {
                messageView.setVisibility(View.VISIBLE);
            }

            if(recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }

            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if(gameDisabledView != null) {
                gameDisabledView.setVisibility(View.GONE);
            }
        }
    }

    private void showGameDisabledView() {
        if(messageView != null) {
            messageView.setVisibility(View.GONE);
        }

        if(recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if(gameDisabledView != null) {
            gameDisabledView.setVisibility(View.VISIBLE);
        }
    }

    JSONObject leaderboardJSON;
    public void refreshLeaderboard() {
        // Clearing the cache forces loadLeaderboard past the cached branch into a network fetch,
        // unless the device is offline.
        leaderboardJSON = null;
        loadLeaderboard();
    }

    private void loadLeaderboard() {
        // The offline check comes first, so even cached data is not shown while offline.
        if (!NetworkAvailabilityCheck.isOnline()) {
            setLoading(false);
            showOfflineMessage();
        } else if (leaderboardJSON != null) {
            setLoading(false);
            populateTop10List();
        } else {
            AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    setLoading(true);
                }

                @Override
                protected JSONObject doInBackground(Void... params) {
                    // Runs on a pool thread; a null result leaves the cache empty, and
                    // populateTop10List then shows the offline message.
                    return GameApi.getLeaderboardData(getContext());
                }

                @Override
                protected void onPostExecute(final JSONObject result) {
                    // Back on the main thread; the view may have been destroyed in the meantime,
                    // which setLoading and populateTop10List both check through getView.
                    leaderboardJSON = result;
                    setLoading(false);
                    populateTop10List();
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * When loading is true, only the progress bar is shown. When it is false, the bar, message and
     * disabled panel are hidden and the list is left as it was, for populateTop10List to reveal.
     */
    final void setLoading(boolean isLoading) {
        if (getView() != null) {
            if(progressBar != null) {
                progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            }
            if(messageView != null) {
                messageView.setVisibility(View.GONE);
            }
            if(gameDisabledView != null) {
                gameDisabledView.setVisibility(View.GONE);
            }
            if(recyclerView != null && isLoading) {
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    final void populateTop10List() {
        View v = getView();

        // All three must exist; if any is missing, for example because the fetch returned null,
        // the offline message is shown instead of the list.
        if (v != null && leaderboardJSON != null && recyclerView != null) {
            try {
                // Expects a "players" array and a "me" object at the top level; if either is
                // missing, a JSONException sends control to the offline message.
                List<LeaderboardPlayer> players = LeaderboardPlayer.loadForLeaderboard(leaderboardJSON.getJSONArray("players"));
                Me me = Me.loadForLeaderboard(leaderboardJSON.getJSONObject("me"));

                if(me.isOptedOut()) {
                    showGameDisabledView();
                } else {
                    if(recyclerView != null) {
                        LeaderboardAdapter adapter = new LeaderboardAdapter(players, me);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);

                        if (in == null) {
                            in = new AlphaAnimation(0.0f, 1.0f);
                            in.setDuration(500);
                        }
                        recyclerView.startAnimation(in);
                    }
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "populateTop10List", "Unable to populate top 10 list due to error parsing json - " +
                        leaderboardJSON, e);
                showOfflineMessage();
            }
        } else {
            CCLogger.warn(TAG, "populateTop10List", "Skipping populate top 10 list - view = " + v + ", " +
                    "leaderboardJSON = " + leaderboardJSON + ", recyclerView = " + recyclerView);
            showOfflineMessage();
        }
    }

    private BroadcastReceiver receiver;

    private void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // These two actions are the only broadcasts that trigger refreshLeaderboard.
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.networkChanged");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }
}
