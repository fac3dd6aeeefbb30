/*
 * Fetches the current day's soccer events from the public TheSportsDB eventsday endpoint and turns
 * each event that has both team names into a Match with a UTC kick-off time, a local "HH:mm" label
 * and a live flag. get does the blocking HTTP read, parseKickoffMs converts the event's UTC date
 * and time to epoch milliseconds, and formatLocalTime renders that instant in the device time
 * zone. The list is then sorted with live matches first and cut to 12. Exceptions are swallowed,
 * so callers get whatever was collected before the failure.
 */
package com.valterel.netutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches today's football schedule from TheSportsDB. Blocking —
 * call off the UI thread. Best-effort: any failure yields the matches
 * collected so far, usually an empty list.
 */
public class SportsApi {

    private static final String BASE = "https://www.thesportsdb.com/api/v1/json/3/";

    public static class Match {
        public String homeTeam;
        public String awayTeam;
        public String homeBadge;
        public String awayBadge;
        public String league;
        public String timeLabel;
        public boolean live;
        /**
         * Epoch milliseconds of kick-off, or -1 when the time is missing or unparseable; used for
         * sorting and the live flag.
         */
        long kickoffMs;
    }

    public static List<Match> getTodayMatches() {
        List<Match> out = new ArrayList<>();
        try {
            // The date comes from the device's default time zone, while event times are read as
            // UTC, so near midnight the requested day can differ from the UTC date.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            String json = get(BASE + "eventsday.php?d=" + date + "&s=Soccer");
            // get returns null on network errors; a non-2xx error body is returned as text and
            // then fails parsing, which the outer catch absorbs.
            if (json == null || json.isEmpty()) return out;
            JSONArray events = new JSONObject(json).optJSONArray("events");
            if (events == null) return out;
            long now = System.currentTimeMillis();
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                Match m = new Match();
                m.homeTeam = e.optString("strHomeTeam", "");
                m.awayTeam = e.optString("strAwayTeam", "");
                m.homeBadge = e.optString("strHomeTeamBadge", "");
                m.awayBadge = e.optString("strAwayTeamBadge", "");
                m.league = e.optString("strLeague", "");
                // Events missing either team name are skipped.
                if (m.homeTeam.isEmpty() || m.awayTeam.isEmpty()) continue;
                String day = e.optString("dateEvent", date);
                String rawTime = e.optString("strTime", ""); // UTC, "HH:mm:ss"
                m.kickoffMs = parseKickoffMs(day, rawTime);
                m.timeLabel = formatLocalTime(m.kickoffMs, rawTime);
                // A match counts as live for 150 minutes after kick-off.
                m.live = m.kickoffMs > 0 && now >= m.kickoffMs
                        && now < m.kickoffMs + 150 * 60 * 1000L;
                out.add(m);
            }
            // Live matches come first, then earliest kick-off; among non-live matches, an unknown
            // kick-off of -1 sorts before every known time.
            Collections.sort(out, new Comparator<Match>() {
                @Override
                public int compare(Match a, Match b) {
                    if (a.live != b.live) {
                        return a.live ? -1 : 1;
                    }
                    return Long.compare(a.kickoffMs, b.kickoffMs);
                }
            });
            // Keep at most 12 matches, live ones first.
            if (out.size() > 12) {
                // subList returns a view backed by the full sorted list.
                out = out.subList(0, 12);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static long parseKickoffMs(String day, String rawTime) {
        try {
            // A missing time gives -1; otherwise day and time, such as "19:45:00", are joined and
            // parsed as UTC.
            if (rawTime == null || rawTime.isEmpty()) return -1;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = fmt.parse(day + " " + rawTime);
            return d != null ? d.getTime() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String formatLocalTime(long kickoffMs, String rawTime) {
        // With no parsed kick-off, the first five characters of the raw UTC time are shown, so
        // "19:45:00" becomes "19:45"; shorter or null input gives an empty string.
        if (kickoffMs <= 0) {
            return rawTime != null && rawTime.length() >= 5 ? rawTime.substring(0, 5) : "";
        }
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(kickoffMs));
    }

    private static String get(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            // For non-2xx codes the error body is read and returned as well; only a missing stream
            // gives null.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Reads until read returns -1 (or 0) and collects the whole body in memory before
            // decoding it as UTF-8.
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            is.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
