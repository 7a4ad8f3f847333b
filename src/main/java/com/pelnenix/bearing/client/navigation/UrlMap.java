package com.pelnenix.bearing.client.navigation;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.beacons.BeaconRegionsActivity;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

/**
 * This class maps fake URLs to between nav controller Activities and Fragments
 *   To map a fake URL to a Fragment, use mapUrlToFragmentClassName(String aUrl, String aFragmentShortClassName)
 *   To map a fake URL to an Activity, 	use mapUrlToViewControllerClassName(String aUrl, String aViewControllerShortClassName)
 */
public class UrlMap
{
    protected ArrayMap<String, Class<? extends Activity>> controllerMappings;

    protected ArrayMap<String, Class<? extends Fragment>> fragmentMappings;

    private static UrlMap instance;
    private static final String TAG = UrlMap.class.getSimpleName();

    private UrlMap()
    {
        controllerMappings = new ArrayMap<>();
    }

    static
    {
        initializeClass();
    }

    private static void initializeClass()
    {
        instance = new UrlMap();
    }

    public static UrlMap getInstance()
    {
        if (instance == null)
        {
            instance = new UrlMap();
        }

        // A map that is still empty is filled lazily on first access; once it holds any entry it
        // is never rebuilt, so feature flags and tablet mode read during the first fill stay fixed
        // for the life of the instance.
        if (instance.controllerMappings == null || instance.controllerMappings.size() == 0)
        {
            // When every controller class fails to resolve, the map stays empty and this runs
            // again on each getInstance call.
            instance.setupControllerMappings();
        }

        // fragmentMappings starts out null because the constructor only creates
        // controllerMappings, so the first getInstance call always builds it here.
        if (instance.fragmentMappings == null || instance.fragmentMappings.size() == 0)
        {
            instance.setupFragmentMappings();
        }

        return instance;
    }

    protected void setupControllerMappings()
    {
        if (controllerMappings == null)
        {
            controllerMappings = new ArrayMap<>();
        }

        this.mapUrlToViewControllerClassName("nx://eventDirectory", "EventDirectoryController");
        this.mapUrlToViewControllerClassName("nx://eventSplashScreen", "SplashController");
        this.mapUrlToViewControllerClassName("nx://eventSplashForScreenShots", "SplashController");
        this.mapUrlToViewControllerClassName("nx://eventGuide", "EventGuideController");
        this.mapUrlToViewControllerClassName("nx://click", "ClickGameController");
        this.mapUrlToViewControllerClassName("nx://qrScan", "QRScanController");
        this.mapUrlToViewControllerClassName("nx://leadScanner", "LeadScanController");
        this.mapUrlToViewControllerClassName("nx://authentication", "AuthenticationController");
        this.mapUrlToViewControllerClassName("nx://userEdit", "MyAccountController");
        this.mapUrlToViewControllerClassName("nx://compassProfile", "MyAccountController");

        //Beacons
        mapUrlToViewControllerClassName("nx://beacons", BeaconHistoryActivity.class.getCanonicalName());
        mapUrlToViewControllerClassName("nx://beaconTriggers", BeaconRegionsActivity.class.getCanonicalName());
        mapUrlToViewControllerClassName("nx://beaconHistory", BeaconHistoryActivity.class.getCanonicalName());
        mapUrlToViewControllerClassName("nx://sponsors", "com.pelnenix.bearing.client.eventguide.sponsors.SponsorsActivity");
        mapUrlToViewControllerClassName("nx://travelData", "com.pelnenix.bearing.client.eventguide.traveldata.view.activity.TravelDataActivity");
    }

    /**
     * Maps 1 URL to 1 Class.
     */
    protected void mapUrlToViewControllerClassName(String aUrl, String aViewControllerShortClassName)
    {
        Class<? extends Activity> theClass = this.viewControllerClassForName(aViewControllerShortClassName);
        mapUrlToViewController(aUrl, theClass);
    }

    protected void mapUrlToViewController(String aUrl, Class<? extends Activity> aController)
    {
        String hostName = this.hostNameFromUrl(aUrl);
        // A name that failed to resolve gives a null class and is skipped without an error, so
        // that URL simply has no mapping.
        if (hostName != null && aController != null)
        {
            controllerMappings.put(hostName, aController);
        }
    }

    /**
     * Resolves a controller class name to its Activity class.
     *
     * @param aClassName A short class name resolved through ClassUtility, or a full name starting with com.pelnenix.
     * @return The resulting class for the specified name if found, otherwise null.
     */

    protected Class<? extends Activity> viewControllerClassForName(String aClassName)
    {
        Class<? extends Activity> theControllerName = null;
        if (aClassName == null)
        { return null; }

        try
        {
            String fullClassName = aClassName;

            // A name that already starts with the package prefix is treated as fully qualified and
            // goes straight to Class.forName; any other name is expanded through ClassUtility's
            // package search path.
            if (!aClassName.startsWith("com.pelnenix"))
            { fullClassName = ClassUtility.classFullNameWithRelativeString(aClassName); }

            if (fullClassName == null)
            {
                CCLogger.warn(TAG, "viewControllerClassForName", "Unable to build full class name for " + aClassName + ". Check that the package search path is configured in ClassUtility.");
            }
            else
            {
                // Because of erasure this cast is unchecked and does not throw here, so a class
                // that is not an Activity still gets mapped, and the ClassCastException handler
                // below does not catch that case.
                theControllerName = (Class<? extends Activity>) Class.forName(fullClassName);
            }
        }
        catch (ClassNotFoundException e)
        { CCLogger.error("Class was not found: " + e.getMessage()); }
        catch (ClassCastException ce)
        { CCLogger.error("Class not an instance of ViewController: " + ce.getMessage()); }

        return theControllerName;
    }

    /**
     * Used to determine whether a give URL is an alias for a controller (vs. a full URL).
     *
     * @param aUrl The URL to check
     * @return true if the mapping of this URL exists as a key to a controller class, false if not. If no mapping exists for the given
     * URL, false will be returned.
     */
    public boolean isController(String aUrl)
    {
        if (aUrl == null)
        { return false; }

        String hostName = hostNameFromUrl(aUrl);

        // Keys are hosts, so the same host parsing has to be applied to the query; a URL with no
        // host gives null, and ArrayMap looks up a null key without throwing.
        return (controllerMappings.containsKey(hostName));
    }

    protected void setupFragmentMappings()
    {
        if (fragmentMappings == null)
        {
            fragmentMappings = new ArrayMap<>();
        }

        // The same "home" URL opens a different fragment depending on the device form factor, and
        // that choice is fixed when the map is first built.
        if(ApplicationDelegate.isTablet())
        {
            mapUrlToFragmentClassName("nx://home", "TabletSplashFragment");
        }
        else
        {
            mapUrlToFragmentClassName("nx://home", "LaunchAreaFragment");
        }

        // The names given here are resolved with the Fragment type only as an unchecked cast, so
        // any class that resolves, including one named like an Activity, is stored.
        mapUrlToFragmentClassName("nx://gallery", "GalleryDispatchActivity");
        mapUrlToFragmentClassName("nx://galleryGrid", "GalleryGridFragment");
        mapUrlToFragmentClassName("nx://gallerySlideshow", "GalleryDetailFragment");
        mapUrlToFragmentClassName("nx://customList", "CustomListFragment");
        mapUrlToFragmentClassName("nx://list", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://listWithSearch", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://multilevelList", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://notifications", "NotificationsFragment");
        mapUrlToFragmentClassName("nx://sessionDetail", "SessionDetailFragment");
        mapUrlToFragmentClassName("nx://personDetail", "PersonDetailFragment");
        mapUrlToFragmentClassName("nx://leadsList", "LeadScanningFragment");
        mapUrlToFragmentClassName("nx://contactExport", "ContactListExportFragment");
        mapUrlToFragmentClassName("nx://duplicateContactExport", "DuplicateContactListExportFragment");
        mapUrlToFragmentClassName("nx://notes", "com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNotesRecyclerFragment");
        mapUrlToFragmentClassName("nx://notesDetail", "MyNoteDetailFragment");
        mapUrlToFragmentClassName("nx://geoMap", "GeoMapFragment");
        mapUrlToFragmentClassName("nx://mapToMappable", "MapDispatchActivity");
        mapUrlToFragmentClassName("nx://map", "MapDispatchActivity");
        mapUrlToFragmentClassName("nx://fullTextSearch", "FullTextSearchFragment");

        mapUrlToFragmentClassName("nx://eventCompass", "ActivityFeedTabsFragment");

        mapUrlToFragmentClassName("nx://myBadge", "MyBadgeDialogFragment");

        mapUrlToFragmentClassName("nx://attendees", "AttendeeListFragment");
        mapUrlToFragmentClassName("nx://sendMessage", "SendMessageFragment");
        mapUrlToFragmentClassName("nx://inbox", "MyMessagesRecyclerFragment");

        mapUrlToFragmentClassName("nx://itemsAtLocation", "ItemsAtLocationFragment");
        mapUrlToFragmentClassName("nx://detail", "DetailFragment");

        // Support methods
        mapUrlToFragmentClassName("nx://debug", "DiagnosticFragment");
        mapUrlToFragmentClassName("nx://debugDatabase", "DebugDatabaseFragment");
        mapUrlToFragmentClassName("nx://debugPushNotifications", "DebugPushNotificationsFragment");
        mapUrlToFragmentClassName("nx://debugFeatureFlags", "DebugFeatureFlagsFragment");
        mapUrlToFragmentClassName("nx://debugSmartNetworking", "DebugSmartNetworkingFragment");
        mapUrlToFragmentClassName("nx://imageCropperPrototype", "DebugImageCropperPrototype");
        mapUrlToFragmentClassName("nx://imageCropperResult", "DebugImageCropperResultFragment");
        mapUrlToFragmentClassName("nx://debugGame", "DebugGameFragment");
        mapUrlToFragmentClassName("nx://restrictedContent", "RestrictedContentFragment");

        // Both the app setting and the event feature must be on to get the nested schedule; either
        // one being off falls back to the plain tabs.
        if (ApplicationSettings.isFeatureEnabled("attendee_appointments")
                && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS))
        {
            mapUrlToFragmentClassName("nx://mySchedule", "NestedMyScheduleTabsController");
        }
        else
        {
            mapUrlToFragmentClassName("nx://mySchedule", "MyScheduleTabsController");
        }

        if (ApplicationSettings.isFeatureEnabled("updated_schedule_format"))
        {
            mapUrlToFragmentClassName("nx://activities", "ScheduleTabsFragment");
        }

        mapUrlToFragmentClassName("nx://contacts", "MyContactsListFragment");

        // A fully qualified name bypasses ClassUtility's search path.
        mapUrlToFragmentClassName("nx://game", "com.pelnenix.bearing.game.GameFragment");
    }

    /**
     * Tells calling code whether or not a given url string has a fragment mapping.
     *
     * @param aUrl			A string containing the intended fake URL destination.
     */
    public boolean isFragment(String aUrl)
    {
        if (aUrl == null)
        { return false; }

        String hostName = this.hostNameFromUrl(aUrl);

        // This throws a NullPointerException if fragmentMappings has not been built yet, so
        // callers should get the instance through getInstance.
        return (fragmentMappings.containsKey(hostName));
    }

    /**
     * @param aUrl		The fake URL to map
     * @param aFragmentShortClassName The name of the fragment to show when aUrl is encountered
     */
    protected void mapUrlToFragmentClassName(String aUrl, String aFragmentShortClassName)
    {
        Class<? extends Fragment> theClass = this.fragmentClassForName(aFragmentShortClassName);
        this.mapUrlToFragment(aUrl, theClass);
    }

    /**
     * @param aUrl		The fake URL to map
     * @param aFragment 	The class to instantiate when aUrl is encountered.
     */
    protected void mapUrlToFragment(String aUrl, Class<? extends Fragment> aFragment)
    {
        String hostName = this.hostNameFromUrl(aUrl);
        if (hostName != null && aFragment != null)
        {
            fragmentMappings.put(hostName, aFragment);
        }
    }


    /**
     * Resolves a fragment class name to its Fragment class.
     *
     * @param aClassName A short class name resolved through ClassUtility, or a full name starting with com.pelnenix.
     * @return The resulting class for the specified name if found, otherwise null.
     */

    protected Class<? extends Fragment> fragmentClassForName(String aClassName)
    {
        Class<? extends Fragment> theFragment = null;
        if (aClassName == null)
        { return null; }

        try
        {
            String fullClassName = aClassName;

            if (!aClassName.startsWith("com.pelnenix"))
            { fullClassName = ClassUtility.classFullNameWithRelativeString(aClassName); }

            if (fullClassName == null)
            {
                CCLogger.warn(TAG, "fragmentClassForName", "Unable to build full class name for " + aClassName + ". Check that the package search path is configured in ClassUtility.");
            }
            else
            {
                theFragment = (Class<? extends Fragment>) Class.forName(fullClassName);
            }
        }
        catch (ClassNotFoundException e)
        { CCLogger.error("Class was not found: " + e.getMessage()); }
        catch (ClassCastException ce)
        { CCLogger.error("Class not an instance of ViewController: " + ce.getMessage()); }

        return theFragment;
    }

    protected String hostNameFromUrl(String aUrl)
    {
        if (aUrl == null)
        { return null; }

        String hostName = null;

        try
        {
            Uri aUri = Uri.parse(aUrl);
            // For a string with no scheme, such as "eventGuide", getHost returns null rather than
            // throwing, so the string itself is not used as the key in that case.
            hostName = aUri.getHost();
        }
        catch (Exception e)
        {
            // We have given this a non URL value
            hostName = aUrl;
        }

        return hostName;
    }
}
