/*
 * Each test starts the one shared ReplacementServer itself, and tearDown stops it, so no test
 * relies on another's server. The first test reaches the server only through the fixed directory
 * url, with two HTTP clients. The second repeats start and stop and checks that a restart serves
 * again.
 */
package com.pelnenix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The world the tests run in: the fixed https names reach the replacement server through the JVM's hosts
 * file, its certificate is trusted under Robolectric (whose sandbox puts Conscrypt first), by the JDK's
 * HttpURLConnection and by OkHttp, and there is one server per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementServerWorldTest {
    /**
     * The Rlu4oSX2JZ segment is swapped below for an unknown one to get a 404.
     */
    private static final String DIRECTORY =
            "https://events.eventdirectory.example/api/client/event_directory/Rlu4oSX2JZ/directory?agent=android&window=current";

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void fixedHttpsNamesReachTheServerWithATrustedCertificate() throws Exception {
        ReplacementServer.start();
        HttpURLConnection connection = (HttpURLConnection) new URL(DIRECTORY).openConnection();
        connection.setReadTimeout(10000);
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        // The \A delimiter makes Scanner return the whole body as one token, and only its JSON
        // start is checked.
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().startsWith("{\"events\":["));

        // OkHttp makes its own connections, so its trust of the certificate is checked apart from
        // HttpURLConnection.
        OkHttpClient okHttp = new OkHttpClient();
        okHttp.setReadTimeout(10, TimeUnit.SECONDS);
        com.squareup.okhttp.Response response = okHttp.newCall(new com.squareup.okhttp.Request.Builder()
                .url(DIRECTORY.replace("Rlu4oSX2JZ", "unknownapp")).build()).execute();
        // A 404 still needs a completed TLS handshake, so this also proves OkHttp accepted the
        // certificate.
        assertEquals(404, response.code());
    }

    @Test
    public void oneServerPerJvmStartedAndStoppedAnyNumberOfTimes() throws Exception {
        ReplacementServer.start();
        // A second start while running must not throw, and isRunning stays true.
        ReplacementServer.start();
        assertTrue(ReplacementServer.isRunning());
        ReplacementServer.stop();
        // Stop on an already stopped server is a no-op.
        ReplacementServer.stop();
        assertFalse(ReplacementServer.isRunning());
        ReplacementServer.start();
        // The path, double slash included, is sent as written, and a restarted server must answer
        // it with 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(ReplacementServer.PROXY_BASE + "/hub//client/v3/events/hrbrtch5mt").openConnection();
        connection.setReadTimeout(10000);
        assertEquals(200, connection.getResponseCode());
    }
}
