/*
 * Drives the event guide's Schedule and My Schedule screens through Robolectric the way a user
 * would: tapping launch buttons on the guide home, reading rows from laid-out lists, and handing
 * activity results back by hand. Each test opens ScheduleActivity through openLaunchItem, which
 * takes the intent the guide home fires, so Schedule and My Schedule are the same activity opened
 * with different URLs. Reads go through list, which finds the tab's fragment and forces a tall
 * layout so every row exists as a child view. The await helpers poll those rows until an expected
 * first row or name appears. Export tests route calendar access to DeviceCalendar, and tests that
 * override feature flags rely on tearDown to switch the overrides off again.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.myschedule.EditCustomScheduleItemActivity;
import com.pelnenix.bearing.client.eventguide.schedule.BaseScheduleListFragment;
import com.pelnenix.bearing.client.eventguide.schedule.MyScheduleListFragment;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilterActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * From the guide home of the downloaded Harbour Tech Summit (which runs
 * from yesterday to tomorrow): the schedule, My Schedule and its export to the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJourneyTest extends SummitJourney {

    /**
     * Runs after every test, because the capacity and export tests turn flag overrides on and set
     * session_capacity; without this, the next test would start with those overrides still in
     * force.
     */
    @After
    public void tearDown() {
        DebugApplicationSettings.setOverrideFlags(false);
    }

    /**
     * The Schedule shows today's sessions by time; the day spinner, a search and the track
     * filter change the rows; a row opens the session's detail.
     */
    @Test
    public void scheduleShowsTheDaysSessionsAndNarrowsBySearchAndTrack() throws Exception {
        // openLaunchItem has already checked the URL the Schedule button fires; here the first row
        // confirms today's list has loaded, and the full list fixes the expected time order.
        ActivityController<ScheduleActivity> schedule = openLaunchItem("Schedule", "nxrlu4osx2jz://activities");
        assertEquals(Arrays.asList("Keynote: Teams that ship", "Fast local development for slow systems",
                "Feature stores in practice", "Panel: On call, on purpose"),
                awaitRows(schedule.get(), "Keynote: Teams that ship"));

        // Position 0 of the day spinner is the first day. Choosing it reloads the rows, so
        // awaitRows waits for that day's first session instead of reading the old list.
        Spinner days = (Spinner) schedule.get().findViewById(R.id.cc_event_guide_schedule_spinner);
        days.setSelection(0);
        List<String> dayOne = awaitRows(schedule.get(), "Registration and breakfast");
        assertEquals("Opening keynote: The harbour is the network", dayOne.get(1));
        assertTrue(dayOne.toString(), dayOne.contains("Practical forecasting with small data"));

        android.view.MenuItem searchItem = menu(schedule.get()).findItem(R.id.action_search);
        // The SearchView only exists once its action is expanded. setQuery with true submits the
        // text, as the keyboard's search key does.
        MenuItemCompat.expandActionView(searchItem);
        SearchView search = (SearchView) MenuItemCompat.getActionView(searchItem);
        search.setQuery("forecasting", true);
        assertEquals(Arrays.asList("Practical forecasting with small data"), awaitRows(schedule.get(), "Practical forecasting with small data"));
        // Waiting for the day's first row again after collapsing shows the full list is back
        // before the filter is tried.
        MenuItemCompat.collapseActionView(searchItem);
        awaitRows(schedule.get(), "Registration and breakfast");

        // The filter screen: the user checks a track and applies it; Android hands the result back.
        assertTrue(menu(schedule.get()).findItem(R.id.action_filter).getActionView().performClick());
        // The click starts the filter screen for a result; the recorded request keeps the intent,
        // so the result can be matched to it later.
        ShadowActivity.IntentForResult request = shadowOf(schedule.get()).getNextStartedActivityForResult();
        assertEquals(ScheduleFilterActivity.class.getName(), request.intent.getComponent().getClassName());
        // Stopping the schedule before building the filter screen follows the lifecycle of a real
        // screen change; the restart below reverses it.
        schedule.pause().stop();
        ActivityController<ScheduleFilterActivity> filter = Robolectric.buildActivity(ScheduleFilterActivity.class, request.intent).setup();
        final ListView tracks = (ListView) filter.get().findViewById(R.id.schedule_filter_list);
        // The track list fills after setup; with three tracks shown, position 1 is the second one,
        // checked and asserted as Data & AI.
        EventJourney.waitUntil("the tracks", () -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 3, 10000);
        tracks.setItemChecked(1, true);
        assertEquals("Data & AI", tracks.getAdapter().getItem(1));
        filter.get().findViewById(R.id.schedule_filter_apply).performClick();
        assertTrue(filter.get().isFinishing());
        // The filter's result intent is handed to the schedule by hand, with RESULT_OK, as the
        // answer to the original request. This happens before the schedule resumes.
        shadowOf(schedule.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter.get()).getResultIntent());
        schedule.restart().start().resume();
        assertEquals(Arrays.asList("Practical forecasting with small data"), awaitRows(schedule.get(), "Practical forecasting with small data"));
        TextView banner = (TextView) schedule.get().findViewById(R.id.filter_banner_text);
        EventJourney.waitUntil("the filter banner", () -> banner.isShown() && banner.getText().toString().contains("Data & AI"), 10000);

        // The detail intent identifies the session by the tableName and oid query parameters of
        // its data URI.
        row(schedule.get(), "Practical forecasting with small data").performClick();
        Intent detail = shadowOf(schedule.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), EventJourney.resolve(detail));
        assertEquals("activities", detail.getData().getQueryParameter("tableName"));
        assertEquals("act-practical-forecasting", detail.getData().getQueryParameter("oid"));
    }

    /**
     * The add toggle of a schedule row puts the session on My Schedule, at its hour; the
     * toggle takes it off again. Session capacity is off (as the debug feature flags can set it), so
     * the toggle changes the schedule on the device.
     */
    @Test
    public void aSessionAddedFromTheScheduleShowsInMyScheduleUntilRemoved() throws Exception {
        // The override is set before the schedule opens, so the screen sees capacity as off from
        // the start; tearDown clears it.
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("session_capacity", false);
        ActivityController<ScheduleActivity> schedule = openLaunchItem("Schedule", "nxrlu4osx2jz://activities");
        awaitRows(schedule.get(), "Keynote: Teams that ship");
        // toggle returns only once the row shows the session as added, so My Schedule is opened
        // after the add has been applied.
        toggle(schedule.get(), "Feature stores in practice", true);

        // My Schedule opens the same activity with a tab query parameter holding the tab's view
        // id; openLaunchItem checks this URL against the launch button's intent.
        ActivityController<ScheduleActivity> mySchedule = openLaunchItem("My Schedule", "nxrlu4osx2jz://activities?tab=" + R.id.my_schedule_tab);
        assertEquals(Arrays.asList("10:30 AM Feature stores in practice"),
                awaitMySchedule(mySchedule.get(), "10:30 AM Feature stores in practice"));

        // The first schedule activity is still alive, so its row for the same session takes the
        // session off again.
        toggle(schedule.get(), "Feature stores in practice", false);
        mySchedule = openLaunchItem("My Schedule", "nxrlu4osx2jz://activities?tab=" + R.id.my_schedule_tab);
        // A null name makes awaitMySchedule wait for an empty adapter instead of a matching row.
        assertEquals(new ArrayList<String>(), awaitMySchedule(mySchedule.get(), null));
    }

    /**
     * My Schedule's export asks for the calendar permission; once it is granted the sessions
     * on the schedule are in the device calendar.
     */
    @Test
    public void myScheduleExportsItsSessionsToTheCalendar() throws Exception {
        // The helper leaves the export waiting on the calendar permission request.
        final ActivityController<ScheduleActivity> mySchedule = exportPanelFromMySchedule();
        ShadowActivity.PermissionsRequest asked = shadowOf(mySchedule.get()).getLastRequestedPermission();
        assertNotNull("the calendar permission is asked for", asked);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CALENDAR), Arrays.asList(asked.requestedPermissions));
        // The grant is recorded on the application before the callback, so any permission check
        // made from the callback sees it granted.
        shadowOf(journey.app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // The result goes straight to the callback with the same request code and permission the
        // activity asked for.
        mySchedule.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        final List<String> titles = new ArrayList<>();
        // Each poll clears the titles and reads the calendar afresh, so repeated attempts do not
        // pile up duplicates.
        EventJourney.waitUntil("the session in the calendar", () -> {
            titles.clear();
            // Before any insert, the events table has no title column; DeviceCalendar.query then
            // returns an empty cursor instead of failing, and the poll simply tries again.
            Cursor events = journey.app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[] {CalendarContract.Events.TITLE}, null, null, null);
            while (events != null && events.moveToNext()) {
                titles.add(events.getString(0));
            }
            if (events != null) {
                events.close();
            }
            return !titles.isEmpty();
        }, 10000);
        // The helper put only the panel on My Schedule, so exactly that one event title is
        // expected.
        assertEquals(Arrays.asList("Panel: On call, on purpose"), titles);
    }

    /** When the calendar permission request is cancelled (it comes back empty), the export says so and adds nothing. */
    @Test
    public void myScheduleExportsNothingWhenTheCalendarPermissionRequestIsCancelled() throws Exception {
        final ActivityController<ScheduleActivity> mySchedule = exportPanelFromMySchedule();
        ShadowActivity.PermissionsRequest asked = shadowOf(mySchedule.get()).getLastRequestedPermission();
        assertNotNull("the calendar permission is asked for", asked);
        // Empty permission and result arrays are what Android delivers when a permission request
        // is cancelled.
        mySchedule.get().onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        EventJourney.idle();

        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Permission denied"));
        Cursor events = journey.app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events.TITLE}, null, null, null);
        // Nothing was inserted, so the count is zero, from either an empty table or
        // DeviceCalendar's empty fallback cursor.
        assertEquals(0, events.getCount());
        events.close();
    }

    /** Puts the panel on My Schedule, opens My Schedule and confirms its export to the calendar. */
    private ActivityController<ScheduleActivity> exportPanelFromMySchedule() throws Exception {
        // Registers DeviceCalendar under the calendar authority, so the app's calendar writes and
        // these tests' queries reach its in-memory database. It must happen before the export
        // runs.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("session_capacity", false);
        ActivityController<ScheduleActivity> schedule = openLaunchItem("Schedule", "nxrlu4osx2jz://activities");
        awaitRows(schedule.get(), "Keynote: Teams that ship");
        toggle(schedule.get(), "Panel: On call, on purpose", true);

        final ActivityController<ScheduleActivity> mySchedule = openLaunchItem("My Schedule", "nxrlu4osx2jz://activities?tab=" + R.id.my_schedule_tab);
        awaitMySchedule(mySchedule.get(), "1:30 PM Panel: On call, on purpose");
        // The export item is polled until it is visible, because clickMenuItem is only asserted
        // after that.
        EventJourney.waitUntil("the export action", () -> {
            android.view.MenuItem export = menu(mySchedule.get()).findItem(R.id.action_export);
            return export != null && export.isVisible();
        }, 10000);
        assertTrue(shadowOf(mySchedule.get()).clickMenuItem(R.id.action_export));
        EventJourney.idle();
        // The confirmation is a dialog fragment tagged export_calendar_dialog. Pressing its
        // positive button leads to the permission request that both callers read afterwards.
        DialogFragment confirm = (DialogFragment) mySchedule.get().getSupportFragmentManager().findFragmentByTag("export_calendar_dialog");
        ((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EventJourney.idle();

        return mySchedule;
    }

    /** A custom item made with My Schedule's Add shows in the open My Schedule as the form closes. */
    @Test
    public void aCustomItemAddedFromMyScheduleShowsThereAtOnce() throws Exception {
        ActivityController<ScheduleActivity> mySchedule = openLaunchItem("My Schedule", "nxrlu4osx2jz://activities?tab=" + R.id.my_schedule_tab);
        // A null name waits for an empty My Schedule, so the item the form adds is the only row
        // afterwards.
        awaitMySchedule(mySchedule.get(), null);
        View add = mySchedule.get().findViewById(R.id.list_floating_action_button);
        EventJourney.waitUntil("the Add button", add::isShown, 10000);
        assertTrue(add.performClick());
        EventJourney.idle();
        ShadowActivity.IntentForResult form = shadowOf(mySchedule.get()).getNextStartedActivityForResult();
        assertEquals(EditCustomScheduleItemActivity.class.getName(), EventJourney.resolve(form.intent));
        // Stopping My Schedule before building the form follows the lifecycle of a real screen
        // change.
        mySchedule.pause().stop();
        ActivityController<EditCustomScheduleItemActivity> edit = Robolectric.buildActivity(EditCustomScheduleItemActivity.class, form.intent).setup();
        ((EditText) edit.get().findViewById(R.id.dialog_my_schedule_event_name)).setText("Coffee with Ben");
        edit.get().findViewById(R.id.dialog_my_schedule_custom_event_button_submit).performClick();
        EventJourney.waitUntil("the form to close", edit.get()::isFinishing, 10000);
        // The form's own result code and intent are passed back unchanged, so the check depends on
        // what the form returns when it closes.
        shadowOf(mySchedule.get()).receiveResult(form.intent, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        // The finished form is destroyed before My Schedule resumes, as happens when a finishing
        // screen goes away.
        edit.pause().stop().destroy();
        mySchedule.restart().start().resume();
        // The joined rows are searched for the name alone, since each row text also starts with a
        // start time.
        EventJourney.waitUntil("the item in My Schedule", () -> myScheduleTexts(mySchedule.get()).toString().contains("Coffee with Ben"), 10000);
    }

    /** Taps the add toggle of the row and waits until the row shows the session (not) on the schedule. */
    private static void toggle(final Activity activity, final String name, final boolean added) throws Exception {
        // performClick returns true only when a click listener ran, so a row whose toggle does
        // nothing fails here.
        assertTrue(row(activity, name).findViewById(R.id.list_add_schedule).performClick());
        // The row is looked up anew on every poll rather than kept from the click; isSelected of
        // the toggle is read as the added state.
        EventJourney.waitUntil(name + (added ? " added" : " removed"),
                () -> row(activity, name).findViewById(R.id.list_add_schedule).isSelected() == added, 10000);
    }

    /** The rows My Schedule shows for today, top to bottom, as "start time name". */
    private static List<String> myScheduleTexts(Activity activity) {
        // Idles first so pending loads reach the adapter before the children are read.
        EventJourney.idle();
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(activity, MyScheduleListFragment.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row is joined as start time, space, name, e.g. "10:30 AM Feature stores in
            // practice".
            rows.add(((TextView) row.findViewById(R.id.list_start_time)).getText() + " "
                    + ((TextView) row.findViewById(R.id.list_name)).getText());
        }
        return rows;
    }

    /**
     * Waits until My Schedule shows the row with the given text, or, when name is null, until its
     * adapter has no items. Returns the rows read on the last poll.
     */
    private static List<String> awaitMySchedule(final Activity activity, final String name) throws Exception {
        final List<List<String>> shown = new ArrayList<>();
        EventJourney.waitUntil("My Schedule with " + name, () -> {
            // Each poll's snapshot goes to index 0, so the snapshot that satisfied the wait is the
            // one returned.
            shown.add(0, myScheduleTexts(activity));
            if (name == null) {
                RecyclerView list = list(activity, MyScheduleListFragment.class);
                // An empty list has no rows to compare, so emptiness is judged by the adapter's
                // item count.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 0;
            }
            return shown.get(0).contains(name);
        }, 10000);
        return shown.get(0);
    }

    /**
     * The device's calendar store, as the calendar app provides it: each table (Calendars, Events)
     * keeps the columns written to it.
     */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * An in-memory database from create(null); it lasts as long as the provider, so the app's
         * inserts are visible to the test's queries.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            return true;
        }

        /**
         * Names the table after the URI's first path segment and creates it with only an _id key
         * if it is missing. It then adds an untyped column for each key in values that the table
         * lacks. For example, an insert to the events URI with a title creates table events and
         * adds column title. Queries pass null values, so they never add columns.
         */
        private String table(Uri uri, ContentValues values) {
            String table = uri.getPathSegments().get(0);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
            if (values != null) {
                // LIMIT 0 yields the current column names without reading any rows.
                Cursor columns = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
                List<String> existing = Arrays.asList(columns.getColumnNames());
                columns.close();
                for (String key : values.keySet()) {
                    if (!existing.contains(key)) {
                        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
                    }
                }
            }
            return table;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String table = table(uri, null);
            try {
                return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            } catch (android.database.sqlite.SQLiteException noSuchColumnYet) {
                return new android.database.MatrixCursor(projection);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the URI, e.g. the first insert into events gives a
            // URI ending in /1.
            long id = db.insert(table(uri, values), null, values);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // The row is chosen by the _id in the URI's last segment, e.g. events/3 updates _id 3,
            // and any new keys become columns first.
            return db.update(table(uri, values), values, "_id = ?", new String[] {uri.getLastPathSegment()});
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Taps the named launch button on the guide home and checks that its intent carries exactly
     * the expected URL and resolves to ScheduleActivity. It then builds the activity from that
     * intent; setup runs create, start and resume.
     */
    private ActivityController<ScheduleActivity> openLaunchItem(final String name, String url) throws Exception {
        Intent intent = EventJourney.tapLaunchButton(guide.get(), name);
        assertEquals(url, intent.getData().toString());
        assertEquals(ScheduleActivity.class.getName(), EventJourney.resolve(intent));
        ActivityController<ScheduleActivity> screen = Robolectric.buildActivity(ScheduleActivity.class, intent).setup();
        EventJourney.idle();
        return screen;
    }

    /**
     * Menu items are looked up on the toolbar's menu.
     */
    private static android.view.Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The list of the Schedule tab, laid out tall enough to hold every row. */
    private static RecyclerView list(Activity activity) {
        return list(activity, ScheduleListFragment.class);
    }

    /**
     * Finds the tab fragment of the given type and lays its RecyclerView out at 1080 by 20000
     * pixels. A RecyclerView only creates child views for rows that fit its bounds, so this tall
     * layout makes every row of a day a child that the readers can walk in order.
     */
    private static RecyclerView list(Activity activity, Class<? extends BaseScheduleListFragment> type) {
        BaseScheduleListFragment tab = fragment(((FragmentActivity) activity).getSupportFragmentManager(), type);
        assertNotNull("the tab", tab);
        RecyclerView list = tab.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /**
     * Depth-first search over the manager's fragments and their child managers; returns the first
     * instance of the type, or null when there is none.
     */
    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        if (manager.getFragments() != null) {
            for (Fragment fragment : manager.getFragments()) {
                if (type.isInstance(fragment)) {
                    return type.cast(fragment);
                }
                // Only added fragments are searched below, and null entries in the list are
                // skipped.
                T found = fragment != null && fragment.isAdded() ? fragment(fragment.getChildFragmentManager(), type) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The session names of the rows, top to bottom. */
    private static List<String> rows(Activity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.list_name)).getText().toString());
        }
        return names;
    }

    /**
     * Waits until the Schedule list is non-empty and starts with the given session, and returns
     * the rows of that poll. This serves both as a load check and as proof that a day change or
     * search has taken effect.
     */
    private static List<String> awaitRows(final Activity activity, final String first) throws Exception {
        final List<List<String>> shown = new ArrayList<>();
        EventJourney.waitUntil("a schedule starting with " + first, () -> {
            shown.add(0, rows(activity));
            return !shown.get(0).isEmpty() && first.equals(shown.get(0).get(0));
        }, 10000);
        return shown.get(0);
    }

    /**
     * Throws an AssertionError that names the missing session instead of returning null, so a
     * failed lookup fails the test at once.
     */
    private static View row(Activity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.list_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
