/*
 * Stands in for radio-browser.info's API (all.api and de1.api.radio-browser.info) over
 * stubs/data/radio-stations.json: /json/stations/search and /json/url/<uuid> (counts a click), and
 * the stations' streams (/streams/<uuid>.mp3: endless silent MP3) and favicons (/favicons/<uuid>.png,
 * in the colour of the uuid's first six hex digits). Setting the system property stubs.radio.fail
 * makes the /json/ calls answer 503.
 */
package com.valterel.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RadioServer {

    /** Clicks counted since start, by station uuid; added to the data's clickcount. */
    private static final Map<String, Integer> CLICKS = new ConcurrentHashMap<>();
    /** MPEG-1 Layer III bitrates (kbps) by their header index, from 1. */
    private static final int[] KBPS = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private RadioServer() {}

    static void register() {
        StandInServers.register(RadioServer::handle, "all.api.radio-browser.info", "de1.api.radio-browser.info");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            JSONArray stations = new JSONArray(StandInServers.readData("radio-stations.json"));
            if (path.startsWith("/json/") && Boolean.getBoolean("stubs.radio.fail")) {
                StandInServers.send(ex, 503, "text/plain", "stand-in set to fail");
            } else if (path.equals("/json/stations/search")) {
                StandInServers.send(ex, 200, "application/json", search(stations, StandInServers.params(ex)).toString());
            } else if (path.startsWith("/json/url/")) {
                click(ex, station(stations, path.substring(10)));
            } else if (path.startsWith("/streams/") && path.endsWith(".mp3")) {
                JSONObject s = station(stations, path.substring(9, path.length() - 4));
                if (s == null) StandInServers.send(ex, 404, "text/plain", "no such stream");
                else stream(ex, s.optInt("bitrate"));
            } else if (path.startsWith("/favicons/") && path.endsWith(".png")
                    && station(stations, path.substring(10, path.length() - 4)) != null) {
                StandInServers.send(ex, 200, "image/png", SolidPng.of(Integer.parseInt(path.substring(10, 16), 16), 64));
            } else {
                StandInServers.send(ex, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** name and tag match case-insensitive parts; hidebroken, order (a field), reverse and limit as radio-browser. */
    private static JSONArray search(JSONArray stations, Map<String, String> p) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject s = stations.getJSONObject(i);
            s.put("clickcount", s.optInt("clickcount") + CLICKS.getOrDefault(s.getString("stationuuid"), 0));
            if (contains(s.optString("name"), p.get("name")) && contains(s.optString("tags"), p.get("tag"))
                    && !("true".equals(p.get("hidebroken")) && s.optInt("lastcheckok") != 1)) {
                found.add(s);
            }
        }
        String order = p.getOrDefault("order", "name");
        Comparator<JSONObject> by = (a, b) -> a.opt(order) instanceof Number && b.opt(order) instanceof Number
                ? Double.compare(a.optDouble(order), b.optDouble(order))
                : a.optString(order).compareToIgnoreCase(b.optString(order));
        found.sort("true".equals(p.get("reverse")) ? by.reversed() : by);
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : found.size();
        return new JSONArray(found.subList(0, Math.min(limit, found.size())));
    }

    private static boolean contains(String value, String part) {
        return part == null || value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static void click(HttpExchange ex, JSONObject s) throws IOException, JSONException {
        if (s == null) {
            StandInServers.send(ex, 404, "application/json",
                    new JSONObject().put("ok", false).put("message", "could not find station with matching id").toString());
            return;
        }
        CLICKS.merge(s.getString("stationuuid"), 1, Integer::sum);
        String url = s.optString("url_resolved").isEmpty() ? s.optString("url") : s.optString("url_resolved");
        StandInServers.send(ex, 200, "application/json", new JSONObject().put("ok", true)
                .put("message", "retrieved station url").put("stationuuid", s.getString("stationuuid"))
                .put("name", s.optString("name")).put("url", url).toString());
    }

    /** A live stream: silent MP3 frames at the station's bitrate, about a second's worth a second, until the listener leaves. */
    private static void stream(HttpExchange ex, int kbps) throws IOException {
        int index = 9; // 128 kbps unless the station's bitrate is one MPEG-1 Layer III has
        for (int i = 0; i < KBPS.length; i++) if (KBPS[i] == kbps) index = i + 1;
        // 44.1 kHz frames of 1152 samples; zero side information decodes as silence.
        byte[] frame = new byte[144000 * KBPS[index - 1] / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                for (int i = 0; i < 38; i++) out.write(frame);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener hung up.
        }
    }

    private static JSONObject station(JSONArray stations, String uuid) throws JSONException {
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).getString("stationuuid").equals(uuid)) return stations.getJSONObject(i);
        }
        return null;
    }
}
