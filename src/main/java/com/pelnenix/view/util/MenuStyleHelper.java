package com.pelnenix.view.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.react.R;

import java.util.ArrayList;

public class MenuStyleHelper
{

	/**
	 * Tints the icon with the given color.
	 */
	public static void tintIcon(Drawable icon, int color)
	{
		if (icon != null)
		{
			icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Tints the drawer up button, the first ImageButton child of the toolbar.
	 *
	 * @param toolbarView toolbar view widget
	 */
	public static void tintDrawerUpButton(Toolbar toolbarView, int toolbarIconsColor)
	{
		ImageButton upButton = getDrawerUpButton(toolbarView);
		if (upButton != null)
		{
			tintIcon(upButton.getDrawable(), toolbarIconsColor);
		}
	}

	/**
	 * Returns the first ImageButton child, or null if there is none; this assumes the up button is
	 * added before any other ImageButton.
	 */
	public static ImageButton getDrawerUpButton(Toolbar toolbarView)
	{
		ImageButton upButton = null;
		for (int i = 0; i < toolbarView.getChildCount(); i++)
		{
			View v = toolbarView.getChildAt(i);
			if (v instanceof ImageButton)
			{
				upButton = (ImageButton) v;
				break;
			}
		}
		return upButton;
	}

	/**
	 * Styles a Toolbar so that all of the widgets in the toolbar have the same color.
	 *
	 * @param toolbarView     Toolbar
	 * @param foregroundColor foreground color
	 * @param backgroundColor background color
	 * @param activity        activity
	 */
	public static void colorizeToolbar(final Toolbar toolbarView, final int foregroundColor, int backgroundColor, final Activity activity)
	{
		final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
		toolbarView.setTitleTextColor(foregroundColor);
		toolbarView.setSubtitleTextColor(foregroundColor);
		toolbarView.setBackgroundColor(backgroundColor);

		// Tint the toolbar's children from a posted task rather than immediately.
		new Handler().postAtFrontOfQueue(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i = 0; i < toolbarView.getChildCount(); i++)
				{
					final View v = toolbarView.getChildAt(i);

					// Tint image buttons such as the drawer or back button.
					if (v instanceof ImageButton)
					{
						tintIcon(((ImageButton) v).getDrawable(), foregroundColor);
						v.invalidate();
					}

					// Tint the menu items.
					if (v instanceof ActionMenuView)
					{
						for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++)
						{
							// cast each of the menu items into an action menu item
							final View innerView = ((ActionMenuView) v).getChildAt(j);
							if (innerView instanceof ActionMenuItemView)
							{
								// getCompoundDrawables gives left, top, right and bottom; null
								// slots are skipped.
								int k = 0;
								Drawable[] drawables = ((ActionMenuItemView) innerView).getCompoundDrawables();
								for (k = 0; k < drawables.length; k++)
								{
									if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null)
									{
										tintIcon(((ActionMenuItemView) innerView).getCompoundDrawables()[k], foregroundColor);
										innerView.invalidate();
									}
								}
								((ActionMenuItemView) innerView).setTextColor(foregroundColor);
							}
							else if (innerView instanceof TextView)
							{
								((TextView) innerView).setTextColor(foregroundColor);
							}
						}
					}
				}

				// The overflow button is tinted through a layout listener because it may not be
				// attached yet.
				setOverflowButtonColor(activity, colorFilter);
			}
		});
	}

	/**
	 * The overflow button may not exist in the window yet, so a Global Layout Listener is added to the decorView.
	 * As soon as a layout occurs and the overflow button is found by its content description, it is tinted and the
	 * listener removes itself.
	 */
	private static void setOverflowButtonColor(final Activity activity, final PorterDuffColorFilter colorFilter)
	{
		// The overflow button is found by AppCompat's content description, so that string must
		// match what the toolbar sets.
		final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
		final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				final ArrayList<View> outViews = new ArrayList<View>();
				decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
				if (!outViews.isEmpty())
				{
					// Takes the first match and assumes it is an AppCompatImageView; any other
					// view type would fail the cast.
					AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
					overflow.setColorFilter(colorFilter);
					// Removed only after a match; until then it runs on every layout.
					removeOnGlobalLayoutListener(decorView, this);
				}
			}
		});
	}

	/**
	 * Removes onGlobalLayoutListener
	 *
	 * @param v        View
	 * @param listener OnGlobalLayoutListener
	 */
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}
}
