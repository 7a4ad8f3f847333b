package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;

/**
 * Base list fragment that sets up its data source once its view is created
 * and pads the list on tablets.
 */
public abstract class ListViewFragment extends ABaseListViewFragment {

	@Override
	public View onCreateView(	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View v = super.onCreateView( inflater, container, savedInstanceState );
		// On tablets the list is padded by 1 pixel at the top, replacing any padding it already
		// had.
		if ( ApplicationDelegate.isTablet() ) {
			v.setPadding(0, 1, 0, 0);
		}
		return v;
	}

	@Override
	public void onViewCreated( View view, Bundle savedState ) {
		super.onViewCreated( view, savedState );
		// The data source is set up after the base class has created the view, because it needs
		// the list.
		setupDataSourceWithParameters();
	}

	protected AccessHandler getAccessHandler() {
		// Returns null when no fragment is registered under "access_handler".
		return (AccessHandler) getFragmentManager().findFragmentByTag( "access_handler" );
	}

}
