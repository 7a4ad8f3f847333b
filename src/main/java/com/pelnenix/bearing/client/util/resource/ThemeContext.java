/*
 * Holds per-theme caches: resolved colors and theme loadables keyed by resource id, plus a theme
 * JSON slot. clear() empties all of them. In this base class getProxyResourceCache always returns
 * null, so it supplies no theme JSON.
 */
package com.pelnenix.bearing.client.util.resource;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;

import org.json.JSONObject;

public class ThemeContext {

	protected SparseIntArray colorsArray;	
	protected SparseArray<ThemedLoadable> drawables = new SparseArray<ThemedLoadable>();
	protected JSONObject theme;
	
	/**
	 * The color cache is created on first use, while the drawable cache exists from construction;
	 * clear() therefore checks only the color cache for null.
	 */
	protected SparseIntArray getColorCache() {
		
		if (colorsArray == null) {
			colorsArray = new SparseIntArray();
		}
		
		return colorsArray;
	}
	
	protected SparseArray<ThemedLoadable> getDrawableCache() {
		return drawables;
	}
	
	protected JSONObject getProxyResourceCache() {
		return null;
	}
	
	public void clear() {
		if (colorsArray != null) {
			colorsArray.clear();
		}
		
		drawables.clear();
		theme = null;
	}
}
