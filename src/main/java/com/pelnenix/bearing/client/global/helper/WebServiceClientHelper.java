/*
 * Builds the identifiers that web service requests send. The User-Agent string is assembled from
 * the app label, version name, OS release, device maker and model, and package name; the device id
 * comes from PreferencesHelper. One lazily created instance caches the User-Agent after the first
 * build that has an application context. Before a context exists, the methods return a generic
 * agent and a null udid.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * The values that identify this app and device to the web services: the User-Agent header and
 * the device's Udid header.
 */
public class WebServiceClientHelper {
    private static final String TAG = WebServiceClientHelper.class.getSimpleName();

    private static WebServiceClientHelper instance;

    private String userAgent;

    private WebServiceClientHelper() {
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized WebServiceClientHelper getInstance() {
        if (instance == null) {
            instance = new WebServiceClientHelper();
        }
        return instance;
    }

    /**
     * @return for example "EventGuide/1.0 (Android 15; Google Pixel; com.pelnenix.appRlu4oSX2JZ)":
     *         the app label without spaces, the version name, the OS release, the device maker
     *         and model, and the package name. Built once.
     */
    public synchronized String userAgent() {
        if (userAgent == null) {
            Context context = ApplicationDelegate.getContext();
            if (context == null) {
                // not cached, so the full value is built once the app has started
                return buildUserAgent("EventGuide", "unknown", "unknown");
            }
            userAgent = buildUserAgent(appName(context), versionName(context), context.getPackageName());
        }
        return userAgent;
    }

    /**
     * @return the id generated for this installation (kept in the preferences), or null before the
     *         app has started
     */
    public String getDeviceUdid() {
        if (ApplicationDelegate.getContext() == null) {
            return null;
        }
        return PreferencesHelper.getDeviceId();
    }

    private static String buildUserAgent(String appName, String versionName, String packageName) {
        // trim drops the space left when the maker or model is empty; for example, "" and "Pixel"
        // give "Pixel".
        String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        return String.format("%s/%s (Android %s; %s; %s)", appName, versionName, Build.VERSION.RELEASE, device, packageName);
    }

    private static String appName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // Whitespace is removed so the label forms one token, e.g. "Event Guide" becomes
        // "EventGuide"; a label of only spaces falls back to the default.
        String name = label == null ? null : label.toString().replaceAll("\\s+", "");
        return TextUtils.isEmpty(name) ? "EventGuide" : name;
    }

    private static String versionName(Context context) {
        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, and the version then reads "unknown".
            CCLogger.warn(TAG, "versionName", "package info not found: " + e.getMessage());
        }
        return TextUtils.isEmpty(versionName) ? "unknown" : versionName;
    }
}
