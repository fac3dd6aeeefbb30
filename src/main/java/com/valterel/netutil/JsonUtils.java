/*
 * Fetches text bodies over HTTP with GET or form-urlencoded POST. Each returns the whole response
 * decoded as UTF-8 on status 200, and null on any other status or on any exception. GET goes
 * through fetchOnce, which getJsonString may call twice, while POST is sent once. Every call opens
 * and disconnects its own connection, so calls share no state.
 */
package com.valterel.netutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonUtils {

    public static String getJsonString(String address) {
        //up to 2 attempts: retry once if the first result is null or empty
        String s = fetchOnce(address);
        // a non-empty first body is returned at once; otherwise the second attempt's result is
        // returned as is, even if null or empty.
        if (s != null && !s.isEmpty()) return s;
        return fetchOnce(address);
    }

    private static String fetchOnce(String address) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(address);
            con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("GET");
            // connect limit is 15 s; the 60 s read limit applies to each blocking read, so a slow
            // but steady body can take longer overall.
            con.setConnectTimeout(15000);
            con.setReadTimeout(60 * 1000);
            con.setUseCaches(false);

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                // the whole body is buffered before decoding, so a multi-byte UTF-8 character
                // split across two 16 KB reads still decodes correctly.
                ByteArrayOutputStream os = new ByteArrayOutputStream(64 * 1024);
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
                is.close();
                return new String(os.toByteArray(), "UTF-8");
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // disconnect runs on success, on failure and on a non-200 status alike.
            if (con != null) con.disconnect();
        }
    }

    // POST an urlencoded body and return the response body on HTTP 200, otherwise null.
    // No retry here.
    public static String postJsonString(String address, String body) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(address);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(12000);
            con.setReadTimeout(30 * 1000);
            con.setUseCaches(false);
            // Content-Length counts UTF-8 bytes, not characters: "é" adds 2.
            byte[] bytes = body.getBytes("UTF-8");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            con.setRequestProperty("User-Agent", "MpegTV/Player");
            con.setDoInput(true);
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            os.write(bytes);

            // a non-200 status yields null, and the error body is not read.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
                is.close();
                return new String(out.toByteArray(), "UTF-8");
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
