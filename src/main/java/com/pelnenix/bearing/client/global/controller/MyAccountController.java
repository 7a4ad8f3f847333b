package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.ProgressUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's account or profile page in the WebView and closes when the page redirects to
 * the webview-done callback url.
 */
public class MyAccountController extends BaseWebViewActivity {

	/**
	 * Url indicating that the webview is finished displaying
	 */
	final String webViewDoneUrl = new CompassUriBuilder( CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK ).build().toString();

	@Override
	protected void onStart() {
		super.onStart();
		registerPlayerAction(PlayerAction.TriggerName.VIEW_YOUR_PROFILE);
	}

	@Override
    protected void onStartup(Bundle savedInstanceState) {

        String eventOid = Event.getSelectedEventOid();
        // The attendee-profile path signs in with a cookie that maps the event oid to the user's
        // access token. The other path passes the token as a query parameter.
        if (ApplicationSettings.isFeatureEnabled("attendee_profile") && !TextUtils.isEmpty(eventOid)) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_PROFILE);
            // The cookie is set on the base url before any path is added, so it applies to the
            // whole profile site and not only to the edit page.
            String domain = builder.build().toString();
            // <attendee profile base>/attendees/<ident>/edit?redirect-url=<webview done url>
            builder.appendPath("attendees");
            builder.appendPath(User.getInstance().getIdent());
            builder.appendPath("edit");
            builder.appendQueryParameter("redirect-url", webViewDoneUrl);
            String url = builder.build().toString();

            JSONObject userTokensObj = new JSONObject();
            try {
                userTokensObj.put(eventOid, User.getInstance().getAccessToken());
                String userTokens = "user_tokens=" + userTokensObj;

                CookieManager.getInstance().setCookie(domain, userTokens);
                getWebView().loadUrl(url);
            } catch (JSONException e) {
                CCLogger.error(TAG, "onStartup", "Error setting cookie", e);
                // The page cannot be authenticated without the cookie, so the screen is closed.
                finish();
            }

        } else {
            String urlCommand = getUrlCommand(savedInstanceState);
            // When no "url" command is present, nothing is loaded and the page stays blank.
            if (!TextUtils.isEmpty(urlCommand)) {
                String anchor = getAnchor(savedInstanceState);
                String linkTo = getLinkTo(savedInstanceState);
                getWebView().loadUrl(getWebPageUrl(urlCommand, anchor, linkTo).toString());
            }
        }
    }

	@Override
	protected void themeProgressBar( ProgressBar progressBar ) {
		if ( getDBContextType() == DBContext.DBContextType.APP ) {
			ProgressUtil.themeIndeterminateProgressBarWithAppTheme(progressBar);
		} else {
			super.themeProgressBar( progressBar );
		}
	}

	@Override
	public boolean shouldInterceptUrl( String url ) {
		boolean intercepted = true;

		// A prefix match, so the callback url with any query string or path after it also closes
		// the screen.
		if ( webViewDoneUrl != null && url.startsWith( webViewDoneUrl ) ) {
			Toast.makeText(ApplicationDelegate.getContext(),
					R.string.profile_changed_warning,
					Toast.LENGTH_SHORT )
					.show();
			finish();
		} else {
			/* 
			 * If the user navigated to the dashboard, launch the event list view.
			 */
			CompassUriBuilder builder = new CompassUriBuilder( CompassUriBuilder.UrlType.V3_BASE_URL );
			String eventDirectoryUrl = builder.build().toString();
			// Only an exact string match opens the event directory; a trailing slash or query
			// makes the url load inside the WebView.
			if ( eventDirectoryUrl.compareTo( url ) == 0 ) {
				IntentBuilder intentBuilder = new IntentBuilder();
				startActivity( intentBuilder.buildEventDirectoryIntent( this ) );
			} else {
				intercepted = false;
			}
		}

		return intercepted;
	}

	/**
	 * Returns the base web page uri builder based on
     * type of url command used to open web page.
	 * @param urlCommand The url command.
	 * @return The web page uri builder.
	 */
	protected CompassUriBuilder getWebPageBaseUriBuilder( String urlCommand ) {
		CompassUriBuilder builder = null; 

		if ( urlCommand.equals( "account" ) ) {
			builder = new CompassUriBuilder( CompassUriBuilder.UrlType.V3_COMPASS_USER_ACCOUNT_URL );
		} else if ( urlCommand.equals( "profile" ) ) {
			builder = new CompassUriBuilder( CompassUriBuilder.UrlType.V3_REG_CODE_USER_PROFILE_URL );
		}

		// Returns null for any command other than "account" or "profile".
		return builder;
	}

    /**
     * Returns the url command
     * @param savedInstanceState The bundle passed into the activity
     * @return The "url" value of the bundle, or null
     */
	protected String getUrlCommand( Bundle savedInstanceState ) {
		String urlCommand = null;
		if ( savedInstanceState != null ) {
			urlCommand = savedInstanceState.getString( "url" );
		}
		return urlCommand;
	}

	/**
	 * Returns the web page url based on type of url command used
	 * to open web page.
	 * @param urlCommand The url command.
	 * @param anchor The anchor to jump to on the page
	 * @param linkTo The link_to value appended when there is no anchor
	 * @return The web page url.
	 */
	protected Uri getWebPageUrl( String urlCommand, String anchor, String linkTo ) {
		CompassUriBuilder builder = getWebPageBaseUriBuilder( urlCommand );
		
		// getWebPageUrl reads "profile" and "account" only; any other command gives a null
		// builder, and the next builder call then fails.
		if ( urlCommand.equals( "profile" ) ) {
			String eventOid = Event.getSelectedEventOid();
			if ( !TextUtils.isEmpty( eventOid ) ) {
				builder.appendQueryParameter( "requested_event", eventOid );
			}

			builder.appendQueryParameter( "product", "Android" );
		}

		builder.appendQueryParameter("app_view", Boolean.toString(true));
		builder.appendAccessToken();
		builder.appendQueryParameter(
				"redirect_uri",
				new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).toString());
        builder.appendAccessToken();

		// An anchor takes precedence over linkTo. linkTo is joined with "&" and lowercased, which
		// relies on the built url already holding query parameters; for example, "Sessions"
		// becomes "...&link_to=sessions".
		return !TextUtils.isEmpty( anchor ) ? Uri.parse( builder.build() + "#" + anchor ) : 
				(!TextUtils.isEmpty( linkTo ) ? Uri.parse( builder.build() + "&link_to=" + linkTo.toLowerCase( Locale.ENGLISH ) ) : builder.build());
	}

    /**
     * Returns the anchor value from bundle
     * @param bundle The bundle passed into the activity
     * @return The anchor, or null
     */
	private String getAnchor( Bundle bundle ) {
		String anchor = null;
		if ( bundle != null ) {
			anchor = bundle.getString( "anchor" );
		}
		return anchor;
	}

	/**
	 * Returns the link_to value from bundle
	 * @param bundle The bundle passed into the activity
	 * @return The link_to value, or null
	 */
	private String getLinkTo( Bundle bundle ) {
		String linkTo = null;
		if ( bundle != null ) {
			linkTo = bundle.getString( "link_to" );
		}
		return linkTo;
	}

	@Override
	protected void setTitle( Bundle bundle ) {
		// An explicit "title" extra wins. Without one, the title comes from the url command, and
		// any other command leaves the title unset.
		if ( bundle != null && bundle.containsKey( "title" ) == false ) {
			String urlCommand = getUrlCommand( bundle );

			if ( "account".equals( urlCommand ) ) {
				setTitle( getString( R.string.account_settings_title ) );
			} else if ( "profile".equals( urlCommand ) ) {
				setTitle( getString( R.string.edit_profile_title ) );
			}
		} else {
			super.setTitle( bundle );
		}
	}

	@Override
	protected DBContext.DBContextType getDBContextType() {
		// Progress bar theming depends on this: the app theme is used when no event is selected.
		return Event.getSelectedEvent() != null ? DBContext.DBContextType.EVENT : DBContext.DBContextType.APP;
	}
	
	@Override
	protected void actionOnSuccess() {
		PreferencesHelper.setIsFirstLoad( false );
	}
	
    @Override
    public void onBackPressed() {
        // The dismissal is logged after super.onBackPressed, which also runs when the offline
        // dialog calls onBackPressed.
        super.onBackPressed();
		TrackedParameterMap arguments = new TrackedParameterMap();
		arguments.put(TrackedParameterType.ACTION_CONTEXT,  TrackedParameterContext.ACTION_CONTEXT_PROFILE_PAGE);
		arguments.put(TrackedParameterType.ACTION,          TrackedParameterValue.PROFILE_DISMISSED_ACTION);
		arguments.put(TrackedParameterType.TYPE,            TrackedParameterValue.ALL_PROFILE_TYPE);
		AnalyticsEngine.logAction(TrackedActionType.PROFILE_ACTION, arguments);
    }
}
