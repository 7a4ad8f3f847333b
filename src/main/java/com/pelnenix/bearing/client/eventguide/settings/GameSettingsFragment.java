/*
 * Shows and edits the selected event's game player through two switches. onViewCreated takes the
 * content resolver and event oid on the main thread and loads the player on the thread pool. Back
 * on the main thread it sets both switches from the player and only then attaches one listener
 * that both switches share. Every toggle reads both switches and hands the pair to player.update
 * on the thread pool, so neither the load nor the update runs on the main thread.
 */
package com.pelnenix.bearing.client.eventguide.settings;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.Player;

/**
 * The game's rows of Settings: whether the user plays the game (game_opt_out) and shows on its
 * leaderboard (player_visible), for the selected event's player; a change is sent to the game
 * server through Player.update.
 */
public class GameSettingsFragment extends Fragment {

    private Switch playSwitch;
    private Switch visibleSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playSwitch = (Switch) view.findViewById(R.id.game_settings_play);
        visibleSwitch = (Switch) view.findViewById(R.id.game_settings_visible);
        // Captured now so the background load does not depend on getActivity, which returns null
        // once the fragment is detached.
        final ContentResolver resolver = getActivity().getContentResolver();
        final String eventOid = Event.getSelectedEventOid();

        new AsyncTask<Void, Void, Player>() {
            @Override
            protected Player doInBackground(Void... params) {
                return Player.loadCurrentPlayer(resolver, eventOid);
            }

            @Override
            protected void onPostExecute(final Player player) {
                // With a null player the switches keep their layout state and get no listener, so
                // toggling them sends nothing. A null view means the view was destroyed during the
                // load.
                if (player == null || getView() == null) {
                    return;
                }
                playSwitch.setChecked(!player.isOptedOut());
                visibleSwitch.setChecked(player.isVisible());
                // Set after the stored values, so showing them sends nothing.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // Both switches are read whichever one changed, so each update carries the
                        // full state. Turning play off alone sends optedOut true, with visible as
                        // it is.
                        final boolean visible = visibleSwitch.isChecked();
                        final boolean optedOut = !playSwitch.isChecked();
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                player.update(resolver, visible, optedOut);
                            }
                        });
                    }
                };
                playSwitch.setOnCheckedChangeListener(listener);
                visibleSwitch.setOnCheckedChangeListener(listener);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
