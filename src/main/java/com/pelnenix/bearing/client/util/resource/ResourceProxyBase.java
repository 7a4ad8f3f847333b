/*
 * Serves as the base Resources subclass: it keeps the display metrics it was built with and
 * supplies a string-keyed color lookup that logs the miss and returns -1. ResourceProxy overrides
 * that lookup.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pelnenix.util.CCLogger;

public class ResourceProxyBase extends Resources {
	
	public ResourceProxyBase(AssetManager assets, DisplayMetrics metrics, Configuration config) {
		super(assets, metrics, config);
		_displayMetrics = metrics;
	}
	
	public int getColor(String resourceString) {
		CCLogger.warn("ResourceProxyBase.java:getColor", "resource string not resolved " + resourceString);
		// As an ARGB int, -1 is opaque white.
		return -1;
	} 
	 
	private DisplayMetrics _displayMetrics;
}
