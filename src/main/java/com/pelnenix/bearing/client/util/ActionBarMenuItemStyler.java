/*
 * Builds a bold, all-caps 14sp TextView for use as a custom action bar item. It has a
 * pressed-state background, 10dp side padding, centred text and an input filter that shortens long
 * labels.
 */
package com.pelnenix.bearing.client.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

	public class ActionBarMenuItemStyler {

		public static TextView getStyledTextActionView(Activity activity,
				int textColor, int pressedColor, int defaultTextColor, View.OnClickListener listener) {
			TextView tv = new TextView(activity);
			tv.setTextColor(textColor);
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setAllCaps(true);

			StateListDrawable background = new StateListDrawable();
			// pressedColor and defaultTextColor are color resource ids resolved here, while
			// textColor above is used as a color value. The empty state set is added last because
			// it matches every state, so it applies only when the pressed state does not.
			background.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(activity.getResources().getColor(pressedColor)));
			background.addState(new int[] {}, new ColorDrawable(activity.getResources().getColor(defaultTextColor)));
			tv.setBackground(background);

			float density = activity.getResources().getDisplayMetrics().density;
			// Converts 10dp to pixels, rounded to the nearest: a density of 2.0 gives
			// 10*2+0.5=20.5, truncated to 20px.
			int padding = (int) (10 * density + 0.5f);
			tv.setPadding(padding, tv.getPaddingTop(), padding,
					tv.getPaddingBottom());
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(params);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(listener);
			
			InputFilter truncateFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					
					int truncateLength = 10;
					// Text longer than 10 chars keeps its first 10 and gains an ellipsis, so a
					// 12-letter label shows as 10 letters plus "…".
					if (source.length() > truncateLength)
						return source.subSequence(start, start + truncateLength) + "\u2026";
					else
						return source;
				}
			};
			tv.setFilters(new InputFilter[] {truncateFilter });
			
			return tv;
		}
	}
