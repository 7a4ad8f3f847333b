package com.pelnenix.bearing.client.navigation.access;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.PdfOpenManager;
import com.pelnenix.bearing.client.navigation.SocialSharingReceiver;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.OfflineDialogBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IntentBuilder {

    /**
     * Shared, mutable state read by buildBaseActivityIntentFromNxUrl; when non-null, an image map
     * detail URL is redirected to this location's map.
     */
    public static Location location;

    /**
     * Build and return an intent that will navigate directly to the Event Directory
     *
     * @param context the context to use when building the intent
     *
     * @return an intent that will navigate directly to the Event Directory
     */
    public Intent buildEventDirectoryIntent(Context context) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String scheme = context.getResources().getString(R.string.cc_url_scheme);
        String host = Uri.parse("nx://eventDirectory").getHost();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(scheme).authority(host).encodedQuery(Uri.parse("nx://eventDirectory").getEncodedQuery());

        // setDataAndNormalize lowercases the scheme, so intent filters must match the lowercase
        // form of cc_url_scheme.
        intent.setDataAndNormalize(uriBuilder.build());

        return intent;
    }


    /**
     * Build and return an intent that prevents opening multiple instances of EventGuide
     *
     * @param context the context to use when building the intent
     *
     * @return an intent that will navigate directly to the Event Guide page
     */
    public Intent buildEventGuideReturnIntent(Context context) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Unlike the directory intent, no NEW_TASK flag, so this must be started from an Activity
        // context to reuse the existing guide instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String scheme = context.getResources().getString(R.string.cc_url_scheme);
        String host = Uri.parse("nx://home").getHost();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(scheme).authority(host).encodedQuery(Uri.parse("nx://home").getEncodedQuery());

        intent.setDataAndNormalize(uriBuilder.build());

        return intent;
    }

    /**
     * Build and return an intent to show a native app chooser dialog for a given piece of content.
     *
     * @param content the actual text we are trying to share with our intent
     */
    public Intent buildAppChooserIntent(String title, String content, Map<String, String> metricsMap) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");

        // The chooser reports the picked app to SocialSharingReceiver through this broadcast,
        // carrying the metrics values; missing map keys put null extras.
        final Intent receiverIntent = new Intent(ApplicationDelegate.getContext(), SocialSharingReceiver.class);
        //Pass Metrics data in receiverIntent
        receiverIntent.putExtra(TrackedParameterType.ENTITY_TABLE_NAME.toString(), metricsMap.get(TrackedParameterType.ENTITY_TABLE_NAME.toString()));
        receiverIntent.putExtra(TrackedParameterType.ENTITY_RECORD_OID.toString(), metricsMap.get(TrackedParameterType.ENTITY_RECORD_OID.toString()));
        receiverIntent.putExtra(TrackedParameterType.ACTION_CONTEXT.toString(), metricsMap.get(TrackedParameterType.ACTION_CONTEXT.toString()));

        // Request code 0 with FLAG_UPDATE_CURRENT means every share reuses one PendingIntent and
        // overwrites its extras with the latest metrics.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0, receiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return Intent.createChooser(intent, title, pendingIntent.getIntentSender());
    }


    /**
     * Builds an email intent using content as the content of the email
     */
    public Intent getEmailShareIntent(final String chooserTitle, final String subject, final String content) {
        String mailId = "";
        // An empty recipient with ACTION_SENDTO limits the chooser to mail apps and leaves the
        // address for the user to fill in.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailId, null));
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Content is parsed as HTML, so plain text with angle brackets or entities will be
        // altered.
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));

        return Intent.createChooser(i, chooserTitle);
    }


    /**
     * Builds an NX: URL from the activity and the nxUrl intent.
     * <p/>
     * NOTES:  It copies intents IE, "com.pelnenix.activeEvent" from an existing intent to the new one.
     */
    public Intent buildBaseActivityIntentFromNxUrl(Context context, String nxUrl) {
        Intent intent = new Intent();

        //if the url's feature is turned off, return to the event's home page
        if (isFlaggedOff(nxUrl)) {
            nxUrl = "nx://home";
        }

        //This will use existing activity intent.
        //if the url has a path-segment, we'll still want to use the activeEvent from its parent (this context)
        if (context instanceof GuideActivity) {
            final Bundle bundle = new Bundle();
            // Carries the active event over from the calling GuideActivity so nested pages stay
            // bound to the same event.
            bundle.putParcelable("com.pelnenix.activeEvent", ((GuideActivity) context).getIntent().getParcelableExtra("com.pelnenix.activeEvent"));
            intent.putExtras(bundle);
        }

        //Put query parameters as extras on this intent.
        Hashtable<String, String> parameters = NavigatorUrl.parseQueryParameters(nxUrl);
        // Query parameters become string extras; a parameter named like an earlier extra replaces
        // it.
        for (Iterator<String> i = parameters.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            intent.putExtra(key, parameters.get(key));
        }

        // Now custom logic.
        if (NavigationType.isClickUrl(nxUrl)) {
            String shortName = Uri.parse(nxUrl).getLastPathSegment();
            intent.putExtra("clickShortName", shortName);
        } else if (NavigationType.typeForUrl(nxUrl).equals(NavigationType.IMAGE_MAP_DETAIL) && location != null) {
            // The URL is replaced, so the host and query below come from the generated detail map
            // URL, not the original one.
            nxUrl = NavigatorUrl.detailMapUrlWithTableNameAndOid(location.getMapOid(), location.getOid());
            intent.putExtra("tableName", "maps");
            intent.putExtra("oid", location.getMapOid());
            intent.putExtra("locationOids", location.getOid());
        }

        intent.setAction(Intent.ACTION_VIEW);

        String scheme = context.getResources().getString(R.string.cc_url_scheme);
        // Only host and query survive; path segments such as the click short name are passed
        // through the extras above.
        String host = Uri.parse(nxUrl).getHost();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(scheme)
                .authority(host)
                .encodedQuery(Uri.parse(nxUrl).getEncodedQuery());

        intent.setDataAndNormalize(uriBuilder.build());

        return intent;
    }

    /**
     * Fetches an intent that is equivalent to intent.setData(url).
     *
     * @param context : Context of application
     * @param url     : URL, whose data is to be fetched
     * @return - return intent from url
     * @throws NullIntentException if the url is handled as a PDF or no activity can handle it
     */
    public Intent buildIntentFromUrl(Context context, String url, boolean forcesOpenInBrowser) throws NullIntentException {
        //If we have an pdf URL try to open it with a pdf viewer
        if (!forcesOpenInBrowser && NavigationType.typeForUrl(url) == NavigationType.PDF) {
            PdfOpenManager mgr = new PdfOpenManager(url) {
                @Override
                public void onAssetReady(String assetPath) {
                    NavigatorUrl navigatorUrl = new NavigatorUrl();
                    navigatorUrl.onAssetReady(assetPath, context);
                }

                @Override
                public void onAssetNotPDF() {
                    NavigatorUrl navigatorUrl = new NavigatorUrl();
                    navigatorUrl.launchURLIntent(context, url);
                }
            };
            mgr.open(context);
            // The PDF is opened asynchronously by the manager, so no intent is returned; callers
            // must treat this exception as "already handled".
            throw new NullIntentException();
        }

        //Otherwise open the URL normally.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Without at least one activity resolving the intent, startActivity would throw, so an
        // exception is raised instead.
        boolean isIntentSafe = activities.size() > 0;

        if (!isIntentSafe) {
            throw new NullIntentException();
        }

        return intent;
    }

    public Intent buildIntentFromUrl(Context context, String url) throws NullIntentException {
        return buildIntentFromUrl(context, url, false);
    }

    public void showAccountSettings(Context originActivity) {
        // Offline users see a connectivity dialog and nothing is started.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(originActivity);
        } else {
            String url = String.format("%s/?%s=%s", "nx://userEdit", "url", "account");
            // Cast requires originActivity to be a FragmentActivity; otherwise a
            // ClassCastException is thrown.
            AccessHandler handler = (AccessHandler)((FragmentActivity) originActivity).getSupportFragmentManager().findFragmentByTag("access_handler");

            // With no selected event the settings page is started directly; if the access handler
            // is also present it is invoked as well.
            if (Event.getSelectedEvent() == null) {
                originActivity.startActivity(buildBaseActivityIntentFromNxUrl(originActivity, url));
            }

            if (handler != null) {
                handler.handleAccessToAccountSettings(url, originActivity);
            }
        }
    }

    public void showProfileSettings(final String anchor, final String linkTo, final FragmentActivity fragmentActivity) {
        if (!NetworkAvailabilityCheck.isOnline()) {
            OfflineDialogBuilder.defaultOfflineAlert(fragmentActivity.getSupportFragmentManager());
        } else {
            String url = String.format("%s/?%s=%s", "nx://userEdit", "url", "profile");

            // anchor takes precedence; link_to is only added when anchor is empty. Values are
            // appended unencoded.
            if (!TextUtils.isEmpty(anchor)) {
                url = String.format("%s&%s=%s", url, "anchor", anchor);
            } else if (!TextUtils.isEmpty(linkTo)) {
                url = String.format("%s&%s=%s", url, "link_to", linkTo);
            }

            final Intent destinationIntent = buildBaseActivityIntentFromNxUrl(fragmentActivity, url);

            // Put the query parameters, including anchor/link_to, as extras on the intent.
            Hashtable<String, String> parameters = NavigatorUrl.parseQueryParameters(url);
            for (Iterator<String> i = parameters.keySet().iterator(); i.hasNext(); ) {
                String key = i.next();
                destinationIntent.putExtra(key, parameters.get(key));
            }

            fragmentActivity.startActivity(destinationIntent);
        }
    }

    /**
     * Checks whether the given URL maps to a known navigation type
     *
     * @param url URL to be checked
     * @return should not be used if false
     */
    public static boolean isSupportedURL(String url) {
        return !NavigationType.typeForUrl(url).equals(NavigationType.INVALID);
    }

    /**
     * convenience method to check if url should not be acted on
     * @param url url string
     * @return boolean
     */
    public static boolean isFlaggedOff(String url) {
        // Sponsor and travel data URLs are only usable when their feature flag is on; all other
        // URLs, including empty ones, are never flagged off.
        if (!TextUtils.isEmpty(url) && url.startsWith("nx://sponsors")) {
            return !ApplicationSettings.isFeatureEnabled("sponsorship");
        } else if (!TextUtils.isEmpty(url) && url.startsWith("nx://travelData")){
            return !ApplicationSettings.isFeatureEnabled("travel_data");
        }
        return false;
    }
}
