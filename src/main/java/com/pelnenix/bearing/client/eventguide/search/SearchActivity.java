/*
 * Hosts the full-text search fragment, handing it this activity's intent extras as arguments. A
 * fresh launch opens the fragment, while a recreated activity relies on the fragment manager to
 * restore it. A new intent opens a fresh fragment only when its data host does not contain the
 * current one.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.GuideActivity;

public class SearchActivity extends GuideActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.universal_search));

		if (savedInstanceState == null) {
			openFragment();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// check if this is a new intent for the urls, openFragment if it is.
		if (!intent.getData().getHost().contains(getIntent().getData().getHost())) {
			this.setIntent(intent);
			openFragment();
		}
	}

	private void openFragment () {
		Fragment frag = new FullTextSearchFragment();
		frag.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(com.pelnenix.appRlu4oSX2JZ.R.id.container, frag, "centerFragment").commit();
	}
}
