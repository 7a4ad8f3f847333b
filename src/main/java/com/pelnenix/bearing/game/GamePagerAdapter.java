/*
 * Supplies a fixed set of three game pages to a pager: position 0 is progress, 1 the leaderboard
 * and 2 the rules. Page titles come from each fragment's static TITLE, so tab labels follow the
 * same order as the fragments.
 */
package com.pelnenix.bearing.game;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class GamePagerAdapter extends FragmentPagerAdapter {

    private static final int FRAGMENT_COUNT = 3;

    public GamePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return FRAGMENT_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call; FragmentPagerAdapter calls this only when the
        // fragment manager does not already hold a fragment for the position.
        BaseGameFragment frag;
        switch(position) {
            case 0:
                frag = new MyProgressFragment();
                break;
            case 1:
                frag = new LeaderboardFragment();
                break;
            case 2:
                frag = new RulesFragment();
                break;
            default:
                frag = null;
                break;
        }
        return frag;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch(position) {
            case 0:
                return MyProgressFragment.TITLE;
            case 1:
                return LeaderboardFragment.TITLE;
            case 2:
                return RulesFragment.TITLE;
            // Positions outside 0 to 2 get an empty title; getCount keeps the pager within that
            // range.
            default:
                return "";
        }
    }
}
