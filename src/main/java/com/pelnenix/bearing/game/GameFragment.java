/*
 * Inflates the game layout and, once the view exists, gives its pager an adapter built on the
 * child fragment manager and links the tab row to that pager, so the tab titles come from the
 * adapter's page titles.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * The game screen of GameActivity: My progress, Leaderboard and Rules as tabs over a pager.
 */
public class GameFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = (ViewPager) view.findViewById(R.id.game_pager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.game_tabs);
        // The child fragment manager ties the page fragments to this fragment, so they are saved
        // and restored along with it rather than with the activity.
        pager.setAdapter(new GamePagerAdapter(getChildFragmentManager()));
        tabs.setupWithViewPager(pager);
    }
}
