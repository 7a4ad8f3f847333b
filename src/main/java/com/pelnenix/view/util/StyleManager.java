package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.LayerDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.StateListDrawableProcessor;
import com.pelnenix.view.IThemeable;
import com.pelnenix.view.StyledLinearLayout;

/**
 * Helpers that apply theme resource ids to views. Each call is a no-op when it gets a null view or
 * null style values.
 */
public class StyleManager {
	
	/**
	 * This is a helper method that will walk down the entire view hierarchy
	 * and refresh the color values, so that changes to resources are reflected
	 * in the view hierarchy. This is an expensive operation.
	 * 
	 * @param view - view to refresh colors (as well as recursively down the hierarchy)
	 */
	public static void refreshColorValues(final View view) {
		// If the view is a view group - recursively walk down and refresh colors
		if (view instanceof ViewGroup) {
			// Each group is invalidated before its children are visited, and a themeable group is
			// handled after its subtree.
			view.invalidate();
			final int count = ((ViewGroup) view).getChildCount();
			for (int i = 0; i < count; i++) {
				StyleManager.refreshColorValues(((ViewGroup) view).getChildAt(i));
			}
		}
		// If the view implements IThemeable then call refresh
		if (view instanceof IThemeable) {
			// The refresh is posted, so it runs later on the view's UI thread queue rather than
			// during this walk.
			view.post(new Runnable() {

				@Override
				public void run() {
					((IThemeable)view).refreshThemeValues();
				}
			});
		}
	}
	
	/**
	 * This method is called by the constructor on each themeable view
	 * to load the values for the given input array
	 * 
	 * @param context - The context for the given view
	 * @param a - The attribute set for the given view
	 * @param view - the view that requested init style (for the view's resources)
	 * @param styleMap - the map of view specific resource ids -> typed array indices 
	 * @return the map of styleMap keys to resource id values;
	 */
	public static SparseArray<Integer> initializeStyle(final Context context, 
										  final TypedArray a,
										  final View view,
										  final SparseArray<Integer> styleMap) {
		// Don't try to initialize anything at design time
		if (context == null || a == null || view.isInEditMode()) {
			// Callers get null here, and the refresh and load helpers accept null style values and
			// do nothing with them.
			return null;
		}
		// Extract the values from the typed array
		SparseArray<Integer> values = new SparseArray<Integer>();
		// Keys of styleMap are typed array indices, and its values are the style constants. The
		// result maps each style constant to a resource id. -1 marks an attribute that was not
		// set, and such attributes are left out.
		for (int i = 0; i < styleMap.size(); i++) {
			int key = styleMap.keyAt(i);
			int value = a.getResourceId(key, -1);
			if (value != -1) {
				values.put(styleMap.get(key), value);
			}
		}
		// The typed array is recycled here, so the caller must not read it after this call.
		a.recycle();
		
		return values;
	}
	
	/**
	 * This is a helper to set the background for a view
	 * 
	 * @param view - the view to apply a background to
	 * @param styleValues - the array of resource ids
	 */
	public static void refreshBackgroundForView(final View view, final SparseArray<Integer> styleValues) {
		// Don't init in edit mode
		if (view == null || styleValues == null || view.isInEditMode()) {
			return;
		}
		
		/*
		 * Currently we support only the background color for
		 * view groups to be themeable. All other customisation
		 * must be done at the xml.
		 */
		if ((styleValues.get(StyleConstants.BACKGROUND) != null) ) {
			// A highlightable layout gets a full state list. Any other view only has its color
			// changed.
			if (view instanceof StyledLinearLayout && ((StyledLinearLayout)view).getHighlightable()) {
				Drawable stateList = StyleManager.generateHighlightStateList(styleValues.get(StyleConstants.BACKGROUND), view.getResources());
				view.setBackground(stateList);
			} else {
				int background = view.getResources().getColor(styleValues.get(StyleConstants.BACKGROUND));
				Drawable themeableBackground = view.getBackground();
				// Recoloring an existing GradientDrawable keeps its shape, such as corners.
				// setBackgroundColor would replace it.
				if (themeableBackground != null && themeableBackground instanceof GradientDrawable) {
					GradientDrawable gradientBackground = (GradientDrawable)themeableBackground;
					/**
					 * TODO: Take into consideration gradients...
					 */
					gradientBackground.setColor(background);
				} else {
					view.setBackgroundColor(background);
				}
			}
		}
		
	}

	/**
	 * Generates a StateListDrawable for this style manager
	 * given the original color
	 * @param colorId - R.color id of the original color
	 * @param res - the resources to resolve the colors from
	 * @return a state list drawable with our highlight state
	 */
	@SuppressWarnings("deprecation")
	public static Drawable generateHighlightStateList(int colorId, Resources res) {
		StateListDrawable toReturn = new StateListDrawable();

		Drawable defaultState = new ColorDrawable(res.getColor(colorId));
		Drawable highlightState = new ColorDrawable(res.getColor(R.color.button_highlight));

		// A state list uses the first matching entry, so the highlight states must come before the
		// empty catch-all default.
		toReturn.addState(
				new int[] {
				android.R.attr.state_selected,
				},
				highlightState);
		toReturn.addState(
				new int[] {
				android.R.attr.state_pressed,
				}, 
				highlightState
				);
		toReturn.addState(
				new int[] {
				android.R.attr.state_focused,
				},
				highlightState);

		// Default state (is default)
		toReturn.addState(
				new int[] {},
				defaultState);
		
		return toReturn;
	}
	
	/**
	 * Applies the themed background (for view groups) and the themed image (for themeable views)
	 * 
	 * @param view - the view to theme
	 * @param styleValues - the array of resource ids
	 */
	public static void loadTheme(View view, SparseArray<Integer> styleValues) {
		if (view instanceof ViewGroup) {
			refreshBackgroundForView(view, styleValues);
		}
		// The image is applied to any themeable view, group or not.
		if (styleValues != null && styleValues.get(StyleConstants.IMAGE_KEY) != null && view instanceof IThemeable) {
			((IThemeable)view).setThemedImage(getImage(StyleConstants.IMAGE_KEY, view, styleValues));
		}
	}
	
	/**
	 * This is a helper to load a themed resource if possible
	 * 
	 * @param resKey - the key into the style map for the offset
	 * @param view - the view to theme into
	 * @param styleValues - the current set of style map values
	 * @return a themed drawable if possible, the android drawable if impossible
	 */
	public static Drawable getImage(final int resKey, 
						 			final View view, 
						 			final SparseArray<Integer> styleValues) {
		Drawable toReturn = null;

		// Image
		if (styleValues != null && styleValues.get(resKey) != null && view != null &&
				view.getResources() instanceof IThemedResources) {
			IThemedResources proxy = (IThemedResources)view.getResources();
			
			ILoadable imageLoadable = proxy.getLoadable(styleValues.get(resKey));
			// A loadable that exists is drawn directly. Otherwise the drawable is looked up by
			// resource id with the view.
			if (imageLoadable.exists()) {
				toReturn = proxy.getDrawable(imageLoadable, null);
			} else {
				toReturn = proxy.getDrawable(styleValues.get(resKey), view);	
			}
		}
		return toReturn;
	}
	
	/**
	 * This is a helper to load a themed state list drawable
	 * 
	 * @param view - the view to apply the state drawables to
	 * @param styleValues - the array of resource ids
	 * @return the processed state list drawable
	 */
	public static Drawable loadThemedStates(final View view, final SparseArray<Integer> styleValues) {
		Drawable toReturn = null;

		// Themed images/states
		if (styleValues != null) {
			Integer selected = styleValues.get(StyleConstants.STATE_SELECTED);
			Integer unselected = styleValues.get(StyleConstants.STATE_UNSELECTED);
			if ((selected != null || unselected != null) && view != null) {
				ILoadable selectedLoadable = null;
				ILoadable unselectedLoadable = null;
				if (view.getResources() instanceof IThemedResources) {
					IThemedResources proxy = (IThemedResources)view.getResources();
					if (selected != null) {
						selectedLoadable = proxy.getLoadable(selected);
					}
					// The unselected id may be null here, and in that case the ResLoadable is
					// created from null. The unselected entry goes first in the array, ahead of
					// the selected one.
					unselectedLoadable = proxy.getLoadable(unselected);
					if (unselectedLoadable == null) {
						unselectedLoadable = new ResLoadable(unselected);
					}
					if (view instanceof IThemeable) {
						StateListDrawableProcessor processor = new StateListDrawableProcessor();
						toReturn = proxy.getDrawable(new ILoadable[]{unselectedLoadable, selectedLoadable}, view, processor);
					}
				}
			}
		}
		
		return toReturn;
	}

    /**
     * This is a helper to load a themed ratings bar drawable
     * 
     * @param view - the view to apply the ratings bar drawables to
     * @param styleValues - the array of resource ids
     * @param isRated - whether or not the ratings were set as average ratings or a known rating
     * @return the processed state list drawable
     */
	public static Drawable loadThemedRatingBar(final View view, final SparseArray<Integer> styleValues, boolean isRated) {
		Drawable toReturn = null;

		// styleValues must be non-null here, unlike the other helpers.
		Integer backgroundResId = styleValues.get(StyleConstants.DRAWABLE_BACKGROUND);
		Integer progressResId = styleValues.get((isRated) ? StyleConstants.DRAWABLE_PROGRESS : StyleConstants.DRAWABLE_AVERAGE_PROGRESS);
		if ((backgroundResId != null || progressResId != null) && view != null &&
				view.getResources() instanceof IThemedResources) {
			IThemedResources proxy = (IThemedResources)view.getResources();
			// Slot 0 is the background and slot 1 the progress. A missing id leaves its slot null.
			ILoadable[] loadables = new ILoadable[2];
			if (backgroundResId != null) {
				loadables[0] = proxy.getLoadable(backgroundResId);
			}
			if (progressResId != null) {
				loadables[1] = proxy.getLoadable(progressResId);
			}
			if (view instanceof IThemeable) {
				LayerDrawableProcessor processor = new LayerDrawableProcessor();
				toReturn = proxy.getDrawable(loadables, view, processor);
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Helper to apply an alpha to a given color
	 * 
	 * @param color to apply the alpha to 
	 * @param alpha a float value between 0.0f and 1.0f
	 */
	public static int applyAlpha(int color, float alpha) {
		
		// Alpha is clamped to 0 to 1, so 1.5 gives 255 and 0.5 gives round(127.5), which is 128.
		if (alpha > 1) {
			alpha = 1;
		}
		
		if (alpha < 0) {
			alpha = 0;
		}
		
		int alphaInt = Math.round(255 * alpha);
		return Color.argb(alphaInt, Color.red(color), Color.green(color), Color.blue(color));
	}
}
