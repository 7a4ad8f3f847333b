/*
 * Shows one line of game state, isGameEnabled and the game settings url, formatted into
 * debug_game_state.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.game.GameState;

/**
 * Debug game screen (nx://debugGame): whether the game is on for the opened event, and its game
 * settings url.
 */
public class DebugGameFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both values are read once while the view is built and do not update while it is shown.
        View view = inflater.inflate(R.layout.view_debug_items, container, false);
        ((TextView) view.findViewById(R.id.debug_text)).setText(getString(R.string.debug_game_state,
                new GameState().isGameEnabled(), new OpenedEvent().getGameSettingsUrl()));
        return view;
    }
}
