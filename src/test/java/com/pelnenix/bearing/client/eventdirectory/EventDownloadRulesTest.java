package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.server.ReplacementServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the download and opening of an event rest on: the event's files are served whole or in part
 * (Range), so the app's resumable downloader picks up where it stopped; a download or an opening that
 * cannot succeed tells the user so; a migration needs room for its backup; the calls a newly opened
 * guide makes are answered.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDownloadRulesTest {
    private static final String DATABASE_URL = ReplacementServer.PROXY_BASE + "/downloads/hrbrtch5mt/database.zip";

    private EventJourney journey;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        journey = new EventJourney();
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void filesAreServedWholeOrByRangeAndNeverGzipped() throws Exception {
        HttpURLConnection whole = open(DATABASE_URL, null);
        assertEquals(200, whole.getResponseCode());
        assertNull(whole.getHeaderField("Content-Encoding"));
        assertEquals("bytes", whole.getHeaderField("Accept-Ranges"));
        byte[] file = read(whole.getInputStream());
        assertEquals(file.length, whole.getContentLength());
        // A zip: "PK".
        assertEquals('P', file[0]);
        assertEquals('K', file[1]);

        HttpURLConnection rest = open(DATABASE_URL, "bytes=1000-");
        assertEquals(206, rest.getResponseCode());
        assertEquals("bytes 1000-" + (file.length - 1) + "/" + file.length, rest.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 1000, file.length), read(rest.getInputStream()));

        HttpURLConnection middle = open(DATABASE_URL, "bytes=10-19");
        assertEquals(206, middle.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(file, 10, 20), read(middle.getInputStream()));

        HttpURLConnection past = open(DATABASE_URL, "bytes=" + file.length + "-");
        assertEquals(416, past.getResponseCode());
        assertEquals("bytes */" + file.length, past.getHeaderField("Content-Range"));

        assertEquals(404, open(ReplacementServer.PROXY_BASE + "/downloads/nosuchevent/database.zip", null).getResponseCode());
    }

    @Test
    public void anInterruptedDownloadResumesWhereItStopped() throws Exception {
        File dir = Files.createTempDirectory(journey.app.getCacheDir().toPath(), "dl").toFile();
        File complete = new File(dir, "complete.zip");
        assertEquals(complete.getPath(), new LargeFileDownloader(DATABASE_URL, complete.getPath()).downloadFile());
        byte[] file = Files.readAllBytes(complete.toPath());

        // The first bytes arrived before the connection broke.
        File partial = new File(dir, "partial.zip-download");
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(file, 0, 1234);
        }
        assertEquals(partial.getPath(), new LargeFileDownloader(DATABASE_URL, partial.getPath()).downloadFile());
        assertArrayEquals(file, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void aDownloadThatFailsTellsTheUserAndLeavesNoEvent() throws Exception {
        journey.launch().pause().stop();
        Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(journey.app, "nosuchevent",
                ReplacementServer.PROXY_BASE + "/hub/client/v3/events/nosuchevent", null, null);
        ActivityController<EventDownloadingActivity> screen = Robolectric.buildActivity(EventDownloadingActivity.class, intent).setup();
        final String failed = journey.app.getString(com.pelnenix.bearing.R.string.directory_event_download_failed_toast);
        EventJourney.waitUntil("the failure toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 30000);
        assertFalse(screen.get().isFinishing());
        assertNull(Event.findFirstByOid(Event.class, "nosuchevent"));
        assertNull(EventJourney.nextAppScreen(screen.get()));
    }

    @Test
    public void openingAnEventThatIsNotStoredShowsTheGeneralError() throws Exception {
        journey.launch().pause().stop();
        final ActivityController<EventOpeningActivity> screen = Robolectric.buildActivity(EventOpeningActivity.class,
                EventOpeningActivity.buildEventOpeningIntent(journey.app, "nosuchevent", "No Such Event")).setup();
        EventJourney.waitUntil("the error dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.get().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG) != null;
            }
        }, 20000);
        AlertDialogFragment dialog = (AlertDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
        assertNotNull(dialog.getDialog());
        assertNull(EventJourney.nextAppScreen(screen.get()));
        EventJourney.pressPositive(dialog.getDialog());
        assertTrue(screen.get().isFinishing());
    }

    /**
     * Before its scripts run, a migration copies the event database aside, and needs room for the copy
     * and about 1 MB more: without it the opening fails as out of space, not as a general error.
     */
    @Test
    public void aMigrationWithoutRoomForItsBackupIsOutOfSpace() throws Exception {
        SQLiteDatabaseHolder unused = (SQLiteDatabaseHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SQLiteDatabaseHolder.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        EventDatabaseMigrationUtility migration = new EventDatabaseMigrationUtility(journey.app, unused, null);
        final File dir = Files.createTempDirectory(journey.app.getCacheDir().toPath(), "db").toFile();
        File database = new File(dir, "event.sqlite3");
        Files.write(database.toPath(), new byte[4096]);

        File onAFullDisk = new File(dir, "event.sqlite3.copy") {
            @Override
            public File getParentFile() {
                return new File(dir.getPath()) {
                    @Override
                    public long getUsableSpace() {
                        return 4096 + 999999L;
                    }
                };
            }
        };
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.OUT_OF_SPACE_ERROR, migration.makeBackup(database, onAFullDisk));
        assertFalse(onAFullDisk.exists());

        File copy = new File(dir, "event.sqlite3.copy");
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS, migration.makeBackup(database, copy));
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.GENERAL_ERROR, migration.makeBackup(null, copy));
    }

    @Test
    public void theCallsOfANewlyOpenedGuideAreAnswered() throws Exception {
        HttpURLConnection check = get("https://versions.app-host.example/apps/Rlu4oSX2JZ/android");
        check.setRequestProperty("PelneNix-Release", "5.31");
        assertEquals("SUPPORTED", new JSONObject(new String(read(check.getInputStream()), "UTF-8")).getString("status"));
        HttpURLConnection old = get("https://versions.app-host.example/apps/Rlu4oSX2JZ/android");
        old.setRequestProperty("PelneNix-Release", "4.9");
        JSONObject unsupported = new JSONObject(new String(read(old.getInputStream()), "UTF-8"));
        assertEquals("UNSUPPORTED", unsupported.getString("status"));
        assertFalse(unsupported.getString("download_url").isEmpty());

        JSONObject respondent = new JSONObject(new String(read(post(ReplacementServer.PROXY_BASE
                + "/hub/client/v3/events/hrbrtch5mt/respondents", "{\"user_oid\": \"u1\"}").getInputStream()), "UTF-8"));
        JSONObject again = new JSONObject(new String(read(post(ReplacementServer.PROXY_BASE
                + "/hub/client/v3/events/hrbrtch5mt/respondents", "{\"user_oid\": \"u1\"}").getInputStream()), "UTF-8"));
        assertEquals(respondent.getString("survey_token"), again.getString("survey_token"));

        // A locked event's attendees need the secret its password gives.
        String attendees = "https://attendees.app-host.example/attendee_directory/sprngfrm42/sync";
        assertEquals(403, get(attendees).getResponseCode());
        HttpURLConnection access = post(ReplacementServer.PROXY_BASE + "/hub/client/v3/events/sprngfrm42/check_access",
                "{\"password\": \"forum-guest\"}");
        String recordUrl = new JSONObject(new String(read(access.getInputStream()), "UTF-8")).getString("directory_info_url");
        String secret = recordUrl.substring(recordUrl.indexOf("event_secret=") + "event_secret=".length());
        JSONObject list = new JSONObject(new String(read(get(attendees + "?secret=" + secret).getInputStream()), "UTF-8"));
        assertEquals(0, list.getJSONArray("attendees").length());
        assertEquals(401, post(ReplacementServer.PROXY_BASE + "/hub/client/v3/events/sprngfrm42/check_access",
                "{\"password\": \"guess\"}").getResponseCode());
    }

    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(10000);
        return connection;
    }

    private static HttpURLConnection post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setReadTimeout(10000);
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        return connection;
    }

    private static HttpURLConnection open(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept-Encoding", "gzip");
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        connection.setReadTimeout(10000);
        return connection;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
