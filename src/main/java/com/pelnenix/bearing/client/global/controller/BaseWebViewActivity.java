package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.OfflineDialogBuilder;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.view.util.ProgressUtil;
import com.zenlavo.pollingsdk.R;

/**
 * Base activity for screens that show one page in an embedded WebView. Subclasses load the first
 * page in onStartup and choose, through shouldInterceptUrl, which links the activity handles
 * itself.
 */
public abstract class BaseWebViewActivity extends BaseToolbarActivity implements CompassWebChromeClient.CompassWebChooserCallback,
		ManagedPermissionActivity {

	/**
	 * Constant defining the tag
	 */
	protected static final String TAG = MyAccountController.class.getSimpleName();

	/*
	 * Permission manager for running time permission
	 */
	private PermissionManager permissionManager;
	/*
	 * Callback used to store file path received from web UI
	 */
	private ValueCallback<Uri[]> filePathCallback;

	private ProgressBar progressBar;

	private WebView webView;

	protected abstract void onStartup(Bundle bundle);

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		showUpButton();

		Bundle theBundle;
		// After recreation only the "url" and "title" entries are carried over from the saved
		// state, so anchor keys are read from the saved bundle only if they sit under "url"; on a
		// first launch the intent extras are used and may be null.
		if ( savedInstanceState != null ) {
			theBundle = new Bundle();
			theBundle.putString( "url", savedInstanceState.getString( "url" ) );
			theBundle.putString( "title", savedInstanceState.getString( "title" ) );
		} else {
			Intent intent = getIntent();
			theBundle = intent.getExtras();
		}

		setTitle( theBundle );

		// The view must be set up before onStartup runs, since subclasses call getWebView() there.
		// When offline, webView stays null and only the offline dialog is shown.
		onCreateView();

		progressBar = (ProgressBar) findViewById( R.id.progress_bar );
		themeProgressBar( progressBar );

		onStartup( theBundle );
	}

	protected void themeProgressBar( ProgressBar progressBar ) {
		ProgressUtil.themeIndeterminateProgressBarWithEventTheme(progressBar);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState( outState );

		// Saves every intent extra so that the "url" key can be read back in onCreate after
		// recreation.
		if ( outState != null ) {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if ( bundle != null ) {
				outState.putAll( bundle );
			}
		}
	}

	@SuppressLint ( "SetJavaScriptEnabled" )
	protected void onCreateView() {

		if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
			AlertDialogFragment dialog = OfflineDialogBuilder.defaultOfflineAlert( getSupportFragmentManager() );
			dialog.setDelegate(
					new AlertDialogFragment.DialogOnClickListener()
					{
						@Override
						public void doPositiveClick(AlertDialogFragment dialog) {
							onBackPressed();
						}
					});
		} else {
			// The WebView is looked up with an R class from a different package than the progress
			// bar, so both layouts must hold their ids.
			webView = (WebView) findViewById( com.pelnenix.appRlu4oSX2JZ.R.id.embedded_web_view );
			if ( webView != null ) {

				WebSettings webSettings = webView.getSettings();

				// Enable javascript
				webSettings.setJavaScriptEnabled( true );

				webSettings.setDomStorageEnabled(true);

				//enables local file access
				webSettings.setAllowFileAccess(true);

				//remove cache so we will get fresh content everytime
				webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
				// Together with LOAD_NO_CACHE and the clearCache call in onPageFinished, this
				// makes each load fetch fresh content.
				webSettings.setAppCacheEnabled( false );

				//use a software layer for the web view
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				webView.getSettings().setAllowContentAccess(true);

				// Let the activity decide which urls it handles itself
				webView.setWebViewClient( new CompassWebViewClient(this) );

				// Handles file chooser requests from the page
				webView.setWebChromeClient(new CompassWebChromeClient<BaseWebViewActivity>(this));
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// The callback is cleared only when CameraHandler reports that it consumed the result.
		// Otherwise it stays in place for a later request.
		if(CameraHandler.handleFileChooserActivityResult(this, requestCode, resultCode, intent, filePathCallback)){
			filePathCallback = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public PermissionManager getPermissionManager() {
		// Created lazily on first use, so a permission result that arrives before anything else
		// still finds a manager.
		if (permissionManager == null) {
			permissionManager = new PermissionManager( this );
		}
		return permissionManager;
	}

	/**
	 * Set the activity title.
	 * @param bundle The bundle passed into the activity.
	 */
	protected void setTitle( Bundle bundle ) {
		if ( bundle != null ) {
			String title = bundle.getString( "title" );
			setTitle( title );
		}
	}

	@Override
	public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
		this.filePathCallback = filePathCallback;
	}

	protected void startProgress() {
		if(progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	protected void finishProgress() {
		if(progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	protected void actionOnSuccess() {
		// do nothing by default.
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Determines if the activity should launch the url itself or leave it to the webview
	 * The default is true which means that this activity will handle the url
	 * @param url The url about to be loaded
	 * @return true if the activity should handle this, otherwise false
	 */
	public boolean shouldInterceptUrl(String url) {
		// The default intercepts every link, which means the WebView never navigates by itself
		// unless a subclass returns false.
		return true;
	}

	/**
	 * This client will pass the url to the subclasses to determine if they want to launch the url
	 * or leave it to the webview
	 */
	final static class CompassWebViewClient extends WebViewClient {

		/**
		 * Navigation callbacks go to the activity so that subclasses decide on each link: true
		 * keeps the WebView from loading the url.
		 */
		private final BaseWebViewActivity activity;

		public CompassWebViewClient(BaseWebViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			return activity.shouldInterceptUrl(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
			String url = request.getUrl().toString();
			return activity.shouldInterceptUrl(url);
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description,
				String failingUrl ) {
				// On API 23 and later the progress bar is hidden in onPageCommitVisible, so here
				// it is only hidden on older devices.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					activity.finishProgress();
				}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Prevents the progress bar from being shown again while the activity is closing.
			if(!activity.isFinishing()) {
				activity.startProgress();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.clearCache(true);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				activity.finishProgress();
			}
			if(!activity.isFinishing()) {
				activity.actionOnSuccess();
			}
		}

		//Hides the progress as soon as the new page becomes visible
		//This requires API level >= 23
		@Override
		public void onPageCommitVisible(WebView view, String url) {
			// This callback exists only from API 23, which is why the pre-23 paths hide progress
			// elsewhere.
			super.onPageCommitVisible(view, url);
			activity.finishProgress();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			super.onUnhandledKeyEvent(view, event);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}
	}

	@Override
	protected int specifyContentViewId() {
		return com.pelnenix.appRlu4oSX2JZ.R.layout.view_external_web_view;
	}
}
