/*
 * Colours a TabWidget with one background and title colour, and gives every tab a state-list
 * background built from that title colour. It removes each tab view's padding and forces
 * single-line titles.
 */
package com.pelnenix.bearing.client.util;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

public class TabManager {

	private int backgroundColor;
	private int titleColor;
	private Resources resources;

	public TabManager(final int backgroundColor, final int titleColor, final Resources resources) {

		this.backgroundColor = backgroundColor;
		this.titleColor = titleColor;
		this.resources = resources;

	}

	public void theme(TabWidget tabWidget) {
		final ColorDrawable backgroundDrawable = new ColorDrawable(backgroundColor);
		tabWidget.setBackground(backgroundDrawable);
		// Slightly translucent, so content behind the strip shows through faintly.
		tabWidget.setAlpha(0.95f);

		final NinePatchDrawableUtility ninePatchDrawableUtility = new NinePatchDrawableUtility(resources);

		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			// A new drawable is requested per tab, so tabs do not share one state-list instance.
			tabWidget.getChildAt(i).setBackground(ninePatchDrawableUtility.getTabStateListDrawable(titleColor));

			// Edit padding of tab view to go edge-to-edge on the screen
			View tabView = tabWidget.getChildTabViewAt(i);
			tabView.setPadding(0, 0, 0, 0);

			// Assumes each tab view holds a TextView with the framework title id.
			TextView tv = (TextView) tabView.findViewById(android.R.id.title);
			tv.setSingleLine();

			tv.setTextColor(titleColor);
		}
	}

}
