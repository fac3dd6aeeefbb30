// Stand-in for media3 (not available here): HTTP settings for the player and the GET it makes with them.
package androidx.media3.datasource;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultHttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
    /** Most http<->https redirects followed by hand for one request. */
    private static final int MAX_CROSS_PROTOCOL_REDIRECTS = 5;

    private DefaultHttpDataSource() {
    }

    public static final class Factory {
        @Nullable
        private String userAgent;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private boolean allowCrossProtocolRedirects;

        /** Null keeps the platform's default User-Agent. */
        public Factory setUserAgent(@Nullable String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        /**
         * Stand-in only: sends a GET with these settings and returns the answered connection, which
         * the caller must disconnect. HttpURLConnection follows same-protocol redirects itself;
         * http<->https ones are followed here when allowed, otherwise the 3xx answer is returned.
         */
        public HttpURLConnection open(String url) throws IOException {
            URL target = new URL(url);
            for (int hop = 0; ; hop++) {
                URLConnection c = target.openConnection();
                if (!(c instanceof HttpURLConnection)) {
                    throw new IOException("Not an HTTP URL: " + url);
                }
                HttpURLConnection conn = (HttpURLConnection) c;
                conn.setConnectTimeout(connectTimeoutMs);
                conn.setReadTimeout(readTimeoutMs);
                conn.setInstanceFollowRedirects(true);
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                int code;
                try {
                    code = conn.getResponseCode();
                } catch (IOException e) {
                    conn.disconnect();
                    throw e;
                }
                String location = code >= 300 && code < 400 ? conn.getHeaderField("Location") : null;
                if (location == null || !allowCrossProtocolRedirects || hop >= MAX_CROSS_PROTOCOL_REDIRECTS) {
                    return conn;
                }
                // getURL is the last address reached, after any redirects the connection followed.
                URL from = conn.getURL();
                URL next = new URL(from, location);
                String to = next.getProtocol();
                if (to.equalsIgnoreCase(from.getProtocol())
                        || !(to.equalsIgnoreCase("http") || to.equalsIgnoreCase("https"))) {
                    return conn;
                }
                conn.disconnect();
                target = next;
            }
        }
    }
}
