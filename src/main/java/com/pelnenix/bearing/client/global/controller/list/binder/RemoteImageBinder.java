/*
 * Builds a ListLoadable from two JSON fields, an asset path and an asset URL, whose key names are
 * fixed at construction. Only the one-argument base constructor is called, so the DB context
 * passed on is always EVENT.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.StringUtility;

import org.json.JSONObject;

/**
 * Used to load an image from the server.
 */
public class RemoteImageBinder extends ImageBinder {

	private String _assetPathKey;

	private String _assetUrlKey;

	public RemoteImageBinder(int boundResId, String assetPathKey, String assetUrlKey) {
		super(boundResId);
		_assetPathKey = assetPathKey;
		_assetUrlKey = assetUrlKey;
	}

	public String getAssetPathKey() {
		return _assetPathKey;
	}

	public String getAssetUrlKey() {
		return _assetUrlKey;
	}

	@Override
	public ILoadable getLoadable(Object in) {
		if (in instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) in;
			Object assetPath = jsonObject.opt(getAssetPathKey());
			// Empty values become null, so ListLoadable gets null rather than an empty string for
			// a blank field.
			if (StringUtility.isNullOrEmpty(assetPath))
				assetPath = null;
			Object assetUrl = jsonObject.opt(getAssetUrlKey());
			if (StringUtility.isNullOrEmpty(assetUrl))
				assetUrl = null;
			// A loadable is built when either field has a value. With both fields absent or empty,
			// the method falls through to null.
			if (!StringUtility.isNullOrEmpty(assetPath) || !StringUtility.isNullOrEmpty(assetUrl))
				return new ListLoadable((String) assetPath, (String) assetUrl, getDbContextType());
		}
		return null;
	}

	@Override
	public boolean hasLoadableKeys() {
		// Only the URL key counts, so a binder built with a null URL key reports no keys and
		// JSONViewBinder never asks it for a loadable.
		return _assetUrlKey != null;
	}
}
