/*
 * Stands in for TheSportsDB's free v1 API (https://www.thesportsdb.com/api/v1/json/3/):
 * eventsday.php lists the events of a date (UTC) and sport from stubs/data/sports-fixtures.json,
 * whose kickoffs are minutes from now; the teams' badges (and their /preview) are solid-colour PNGs.
 */
package com.valterel.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class SportsServer {

    private static final String SITE = "https://www.thesportsdb.com";
    private static final String BADGES = "/images/media/team/badge/";

    private SportsServer() {}

    static void register() {
        StandInServers.register(SportsServer::handle, "www.thesportsdb.com");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            JSONObject data = new JSONObject(StandInServers.readData("sports-fixtures.json"));
            if (path.equals("/api/v1/json/3/eventsday.php")) {
                Map<String, String> p = StandInServers.params(ex);
                StandInServers.send(ex, 200, "application/json", eventsDay(data, p.get("d"), p.get("s")).toString());
            } else if (path.startsWith(BADGES)) {
                String file = path.substring(BADGES.length());
                boolean preview = file.endsWith("/preview");
                JSONObject team = team(data, "badge", preview ? file.substring(0, file.length() - 8) : file);
                if (team == null) StandInServers.send(ex, 404, "text/plain", "no such badge");
                else StandInServers.send(ex, 200, "image/png",
                        SolidPng.of(Integer.parseInt(team.getString("colour").substring(1), 16), preview ? 64 : 256));
            } else {
                StandInServers.send(ex, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** {"events": [...]} of that day and sport (any sport when none is given) by kickoff, or {"events": null}. */
    private static JSONObject eventsDay(JSONObject data, String day, String sport) throws JSONException {
        SimpleDateFormat date = utc("yyyy-MM-dd");
        SimpleDateFormat time = utc("HH:mm:ss");
        long minute = System.currentTimeMillis() / 60000 * 60000;
        List<JSONObject> events = new ArrayList<>();
        JSONArray fixtures = data.getJSONArray("fixtures");
        for (int i = 0; i < fixtures.length(); i++) {
            JSONObject f = fixtures.getJSONObject(i);
            Date kickoff = new Date(minute + f.getLong("kickoffMinutes") * 60000);
            if (!date.format(kickoff).equals(day) || (sport != null && !sport.equals(f.getString("sport")))) continue;
            JSONObject e = new JSONObject();
            e.put("idEvent", String.valueOf(1000001 + i));
            e.put("strEvent", f.getString("home") + " vs " + f.getString("away"));
            e.put("strSport", f.getString("sport"));
            e.put("strLeague", f.getString("league"));
            e.put("strHomeTeam", f.getString("home"));
            e.put("strAwayTeam", f.getString("away"));
            e.put("dateEvent", date.format(kickoff));
            e.put("strTime", time.format(kickoff));
            e.put("strTimestamp", date.format(kickoff) + "T" + time.format(kickoff));
            e.put("strHomeTeamBadge", SITE + BADGES + team(data, "name", f.getString("home")).getString("badge"));
            e.put("strAwayTeamBadge", SITE + BADGES + team(data, "name", f.getString("away")).getString("badge"));
            events.add(e);
        }
        events.sort((a, b) -> a.optString("strTimestamp").compareTo(b.optString("strTimestamp")));
        return new JSONObject().put("events", events.isEmpty() ? JSONObject.NULL : new JSONArray(events));
    }

    private static JSONObject team(JSONObject data, String key, String value) throws JSONException {
        JSONArray teams = data.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++) {
            if (teams.getJSONObject(i).getString(key).equals(value)) return teams.getJSONObject(i);
        }
        return null;
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
