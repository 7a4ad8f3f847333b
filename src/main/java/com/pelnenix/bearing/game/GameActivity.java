/*
 * Hosts the game screen: on first creation it puts a GameFragment into the container view, with
 * the launching intent's extras as its arguments, and offers a login handler that takes a View.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.widget.GuideActivity;

public class GameActivity extends GuideActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null)
        {
            Fragment gameFragment = new GameFragment();
            Bundle intentExtras = getIntent().getExtras();
            gameFragment.setArguments(intentExtras);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, gameFragment, "game_fragment_tag").commit();
        }
    }

    public void logIn(View v)
    {
        logIn();
    }

}
