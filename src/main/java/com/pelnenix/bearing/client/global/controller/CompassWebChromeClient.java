/*
 * Turns a web page's file chooser request into a camera request: the page's callback is handed to
 * the hosting activity, then the resolved camera intent is started with request code 100 for that
 * activity to answer, or the page gets null at once when no intent resolves.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelnenix.util.CameraHandler;

public class CompassWebChromeClient<T extends FragmentActivity & CompassWebChromeClient.CompassWebChooserCallback>
		extends WebChromeClient {

	private final T activity;

	public CompassWebChromeClient(T activity) {
		this.activity = activity;
	}

	@Override
	public boolean onShowFileChooser( WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams ) {
		activity.setFilePathCallback(filePathCallback);
		CameraHandler.openCamera(activity, new CameraHandler.CameraIntentListener() {
			@Override
			public void onIntentResolved(Intent intent) {
				if (intent != null) {
					activity.startActivityForResult(intent, 100);
				} else {
					filePathCallback.onReceiveValue(null);
				}
			}
		});
		// True claims the request, so the callback must later get a value, null included.
		return true;
	}

	public interface CompassWebChooserCallback {
		public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback);
	}
}
