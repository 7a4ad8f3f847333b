/*
 * Hooks into two points of HurlStack. createConnection passes every connection through
 * HttpInstrumentation.openConnection before it is used, and createInputStream swaps a gzip-encoded
 * body for a wrapper that unzips it on demand. Everything between these points, such as writing
 * the request and reading the status and headers, stays with HurlStack.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * The Volley network stack of {@link NetworkQueue}. Volley's HurlStack does the request and
 * response handling; this class supplies the connections.
 *
 * The connections come from the platform's URL handler (on Android an OkHttp-based
 * HttpURLConnection; OkHttp's own OkUrlFactory is in okhttp-urlconnection, which is not a
 * dependency of this build).
 *
 * The clients ask for "Accept-Encoding: gzip" themselves. When a header is set by hand,
 * HttpURLConnection does not unzip the body, so a gzip-encoded body is unzipped here before Volley
 * reads it.
 */
public class OkHttpStack extends HurlStack {

    public OkHttpStack() {
        super();
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // HttpInstrumentation.openConnection wraps the connection for monitoring and returns it as
        // a URLConnection, which is why it is cast back to HttpURLConnection.
        HttpURLConnection connection = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
        // Redirects are followed as the platform default says, as HurlStack does.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    @Override
    protected InputStream createInputStream(Request<?> request, HttpURLConnection connection) {
        // Whatever stream the parent picks for this response gets the same encoding check below.
        InputStream content = super.createInputStream(request, connection);
        String contentEncoding = connection.getContentEncoding();
        // trim and equalsIgnoreCase accept values such as " GZIP"; any other encoding, or none,
        // passes the stream through untouched.
        if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.trim())) {
            return new LazyGzipInputStream(content);
        }
        return content;
    }

    /**
     * Unzips the wrapped stream. The gzip header is read on the first read, not here, so that a
     * broken body fails while Volley reads it (as an IOException) and not while the response is
     * built.
     */
    private static class LazyGzipInputStream extends InputStream {
        /**
         * This is the body as received; once the wrapper is built it is read and closed only
         * through the wrapper.
         */
        private final InputStream compressed;
        /**
         * Stays null until the first read, then is created once and reused, so the gzip header is
         * parsed only once.
         */
        private InputStream unzipped;

        LazyGzipInputStream(InputStream compressed) {
            this.compressed = compressed;
        }

        private InputStream unzipped() throws IOException {
            if (unzipped == null) {
                // GZIPInputStream reads and checks the gzip header in its constructor, which is
                // why this happens on demand and not in the wrapper's constructor; a bad header
                // throws here as an IOException.
                unzipped = new GZIPInputStream(compressed);
            }
            return unzipped;
        }

        @Override
        public int read() throws IOException {
            return unzipped().read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return unzipped().read(buffer, offset, length);
        }

        @Override
        public int available() throws IOException {
            // Before the first read nothing has been unzipped, so 0 is reported rather than
            // forcing the header to be read.
            return unzipped == null ? 0 : unzipped.available();
        }

        @Override
        public void close() throws IOException {
            // closing the original stream also disconnects the connection
            if (unzipped != null) {
                // Closing the GZIPInputStream also closes the compressed stream it wraps, so one
                // close covers both streams.
                unzipped.close();
            } else {
                compressed.close();
            }
        }
    }
}
