/*
 * Classifies a url string as a NavigationType from its scheme and, for nx urls, from its path,
 * query parameters and UrlMap entries. typeForUrl tests in a fixed order: tel urls first, then
 * http or https urls, split into PDF and WEB. Next come nx urls, checked as image map detail, map
 * detail, survey, then UrlMap controller or fragment, and finally mailto urls; anything else is
 * INVALID. For every nx url it checks, typeForUrl also sets the static IntentBuilder.location as a
 * side effect. typeForUrl never returns CLICK; isClickUrl tests for that separately.
 */
package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.StringUtility;

public enum NavigationType {

	ACTIVITY,
	FRAGMENT,
	MAP_DETAIL,
	IMAGE_MAP_DETAIL,
	WEB,
	TEL,
	PDF,
	EMAIL,
	SURVEY,
	CLICK,
	INVALID;

	/**
	 * anUrl must be non-null, because isDialer calls startsWith on it before any other check.
	 */
	public static NavigationType typeForUrl(String anUrl) {

		NavigationType result = NavigationType.INVALID;

		if (isDialer(anUrl)) {
			result = NavigationType.TEL;
		}
		else if (isWebUrl(anUrl)) { 
			if (isPDF(anUrl)) {
				result = NavigationType.PDF;
			} else {
				result = NavigationType.WEB;
			}
		} else {
			// An nx url that matches none of the checks below falls through to the email test,
			// which fails for it, so the result stays INVALID.
			if (isNXUrl(anUrl)) {
				if (isImageMapDetailUrl(anUrl)) {
					result = NavigationType.IMAGE_MAP_DETAIL;
					return result;
				}
				if (isMapDetailUrl(anUrl)) {
					result = NavigationType.MAP_DETAIL;
					return result;
				}
				if (isSurveyUrl(anUrl))
				{
					result = NavigationType.SURVEY;
					return result;
				}
				if (UrlMap.getInstance().isController(anUrl)) {
					result = NavigationType.ACTIVITY;
					return result;
				} else if (UrlMap.getInstance().isFragment(anUrl)){
					result = NavigationType.FRAGMENT;
					return result;
				} 
			} 
			if (isEmail(anUrl)) {
				result = NavigationType.EMAIL;
			} 
		}
		return result;
	}
	
	private static boolean isImageMapDetailUrl(String urlString) {
		// Cleared on every call, so after an nx url is classified, IntentBuilder.location holds
		// either the matching image-map location or null.
		IntentBuilder.location = null;
		if (urlString.startsWith("nx://detail")) {
			Uri urlObj = Uri.parse(urlString);
			String tableName = urlObj.getQueryParameter("tableName");
			String locationId = urlObj.getQueryParameter("oid");
			if (tableName != null && tableName.equals("locations")) {
				Location location = Location.findFirstByOid(Location.class, locationId);
				if (location != null) {
					Map map = Map.findFirstByOid(Map.class, location.getMapOid());
					// The map's type string is compared without regard to case against the IMAGE
					// constant's name.
					if ((map != null) && (Map.MapType.IMAGE.toString().equalsIgnoreCase(map.getMapType()))) {
						IntentBuilder.location = location;
						return true;				
					}
				}
			}
		}
		return false;
	}

	private static boolean isMapDetailUrl(String url) {
		if (isNXUrl(url)) {
			if (url.startsWith("nx://detail")) {
				Uri urlObj = Uri.parse(url);
				String tableName = urlObj.getQueryParameter("tableName");
				if (tableName != null && tableName.equals("maps")) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean isSurveyUrl(String url) {
		if (isNXUrl(url)) {
			if (url.startsWith("nx://detail")) {
				Uri urlObj = Uri.parse(url);
				String tableName = urlObj.getQueryParameter("tableName");
				if (tableName != null && tableName.equals("surveys")) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isPDF(String anUrlString) {
		return isWebUrl(anUrlString) == true &&
			( anUrlString.endsWith(".pdf") || anUrlString.contains(".pdf?") );

	}

	private static boolean isDialer(String anUrlString) {
		return anUrlString.startsWith("tel:");
	}

	private static boolean isWebUrl(String anUrlString) {
		return !TextUtils.isEmpty(anUrlString) && (URLUtil.isHttpUrl(anUrlString) || URLUtil.isHttpsUrl(anUrlString));
	}

	private static boolean isEmail(String anUrlString) {
		return anUrlString.startsWith("mailto:");
	}

	public static boolean isNXUrl(String anUrlString) {
		return anUrlString.matches("nx.*:.*");
	}

	public static boolean isClickUrl (String anUrlString) {
		if (!StringUtility.isNullOrEmpty(anUrlString) && isNXUrl(anUrlString)) {
			return anUrlString.startsWith("nx://click");
		} else {
			return false;
		}
	}

	// Identifies whether the URL has the same authority as the supported URL.
	public static boolean isSameAuthorityUrl (String urlStringToVerify, String supportedAuthorityURL) {
		boolean result = false;

		if (NavigationType.isNXUrl(urlStringToVerify)) {
			Uri uriToVerify = Uri.parse(urlStringToVerify);
			if (uriToVerify.getAuthority() != null) {
				Uri supportedURI = Uri.parse(supportedAuthorityURL);
				if (uriToVerify.getAuthority().equals(supportedURI.getAuthority()))	{
					result = true;
				}
			}
		}

		return result;
	}
}
