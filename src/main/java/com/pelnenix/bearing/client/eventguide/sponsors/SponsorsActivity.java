/*
 * Shows SponsorsFragment in R.id.container. The fragment is added only on a fresh start, since
 * after recreation the fragment manager restores the one it held.
 */
package com.pelnenix.bearing.client.eventguide.sponsors;

import android.os.Bundle;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Hosts the sponsors list (nx://sponsors, with the sponsorship feature on).
 */
public class SponsorsActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SponsorsFragment()).commit();
        }
    }
}
