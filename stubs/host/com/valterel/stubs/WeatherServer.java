/*
 * Stands in for wttr.in's JSON report (https://wttr.in/?format=j1, for the caller's location):
 * stubs/data/wttr.json, observed now.
 */
package com.valterel.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Unlike wttr.in, any path other than / or any format other than j1 gets a 404, and the report
 * never depends on the requested location.
 */
final class WeatherServer {

    private WeatherServer() {}

    static void register() {
        StandInServers.register(WeatherServer::handle, "wttr.in");
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/") || !"j1".equals(StandInServers.params(ex).get("format"))) {
            StandInServers.send(ex, 404, "text/plain", "the stand-in serves only /?format=j1");
            return;
        }
        try {
            JSONObject report = new JSONObject(StandInServers.readData("wttr.json"));
            SimpleDateFormat time = new SimpleDateFormat("hh:mm a", Locale.US);
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            report.getJSONArray("current_condition").getJSONObject(0).put("observation_time", time.format(new Date()));
            StandInServers.send(ex, 200, "application/json", report.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
