/*
 * Holds the metadata of a movie or series built from a JSON response, plus helpers that turn raw
 * dates into a year or a dd/MM/yyyy string. parse reads an object, or the first element of an
 * array, and fills the text fields through firstNonEmpty. Numeric fields pass through num,
 * episodes are collected by id, and the year is derived from the date when it is absent. loaded is
 * true only when the whole parse succeeded; otherwise the Meta keeps its defaults.
 */
package com.valterel.metadata;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fiche enrichie d'un film ou d'une série. */
public final class Meta {

    /**
     * The two values parse callers pass as type; MOVIE is the default.
     */
    public static final String SERIE = "serie";
    public static final String MOVIE = "movie";

    /** Un épisode de saison. */
    public static final class Episode {
        /**
         * Read from the episode keys "s" and "e"; a missing key gives 0.
         */
        public int season;
        public int episode;
        public String plot = "";
    }

    public String type = MOVIE;
    public int id;

    public String title = "";
    public String plot = "";
    public String cast = "";      // cast ou, à défaut, actor
    public String director = "";
    public String genre = "";
    public String rating = "";
    public String age = "";
    public String year = "";      // année de sortie normalisée
    public String date = "";      // date brute éventuelle (date ou releaseDate : timestamp ou texte)
    public String poster = "";
    public String coverBig = "";
    public String backdrop = "";
    /**
     * Keyed by each episode's "id"; a duplicate id replaces the earlier entry, and a missing id
     * maps to 0.
     */
    public final Map<Integer, Episode> episodes = new HashMap<>();

    /** true si la réponse a pu être analysée en un objet non vide. */
    public boolean loaded = false;

    /**
     * Only plot, cast, director and genre count; title, rating and images alone give false.
     */
    public boolean hasDetails() {
        return !plot.isEmpty() || !cast.isEmpty() || !director.isEmpty() || !genre.isEmpty();
    }

    /** Analyse une réponse JSON (objet, ou premier élément d'un tableau). json nul ou vide = meta non chargée. */
    static Meta parse(String type, int id, String json) {
        Meta m = new Meta();
        m.type = type;
        m.id = id;
        // A null response still returns a Meta carrying type and id, with loaded false.
        if (json == null) return m;
        String body = json.trim();
        try {
            JSONObject o;
            if (body.startsWith("[")) {
                JSONArray a = new JSONArray(body);
                // An empty array or an empty object (next check) leaves loaded false.
                if (a.length() == 0) return m;
                o = a.getJSONObject(0);
            } else {
                o = new JSONObject(body);
            }
            if (o.length() == 0) return m;

            m.title = firstNonEmpty(o, "title");
            m.plot = firstNonEmpty(o, "plot");
            // "actor" is used only when "cast" is empty or "null".
            m.cast = firstNonEmpty(o, "cast", "actor");
            m.director = firstNonEmpty(o, "director");
            m.genre = firstNonEmpty(o, "genre");
            // num blanks zero values: "0" or "0.0" becomes "", while "7.4" or non-numeric text
            // like "PG" is kept.
            m.rating = num(firstNonEmpty(o, "rating"));
            m.age = num(firstNonEmpty(o, "age"));
            m.year = num(firstNonEmpty(o, "year"));
            m.date = firstNonEmpty(o, "date", "releaseDate");
            m.poster = firstNonEmpty(o, "poster");
            m.coverBig = firstNonEmpty(o, "cover_big");
            m.backdrop = firstNonEmpty(o, "backdrop");

            JSONArray eps = o.optJSONArray("episodes");
            if (eps != null) {
                for (int i = 0; i < eps.length(); i++) {
                    JSONObject eo = eps.optJSONObject(i);
                    if (eo == null) continue;
                    Episode ep = new Episode();
                    ep.season = eo.optInt("s");
                    ep.episode = eo.optInt("e");
                    ep.plot = firstNonEmpty(eo, "plot");
                    m.episodes.put(eo.optInt("id"), ep);
                }
            }
            // Example: year absent and date "1277942400" (epoch seconds) gives "2010".
            if (m.year.isEmpty() && !m.date.isEmpty()) {
                m.year = yearOf(m.date);
            }
            // Reached only if nothing threw; on an exception, fields already set stay filled but
            // loaded remains false.
            m.loaded = true;
        } catch (Exception ignored) {}
        return m;
    }

    private static String firstNonEmpty(JSONObject o, String... keys) {
        for (String k : keys) {
            // JSON null comes back from optString as the text "null", hence the extra check below.
            String v = o.optString(k, "");
            // Ignore les valeurs vides ou "null"
            if (v != null && !v.isEmpty() && !"null".equals(v)) {
                // Removes one or more backslashes before a quote: It\'s becomes It's.
                return v.replaceAll("\\\\+([\"'])", "$1").trim();
            }
        }
        return "";
    }

    private static String num(String s) {
        // Une valeur numérique égale à 0 devient vide
        try {
            double d = Double.parseDouble(s);
            if (d == 0) return "";
        } catch (Exception ignored) {}
        return s;
    }

    /** Année depuis une date brute : epoch seconds, AAAA..., AAAA-MM-JJ, etc. */
    static String yearOf(String date) {
        try {
            // Numbers above 100000000 are epoch seconds, and 1900–2100 is a bare year; others,
            // like "20150312", fall through to the prefix check and give "2015".
            long t = Long.parseLong(date);
            if (t > 100000000L) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(t * 1000L);
                return String.valueOf(c.get(Calendar.YEAR));
            }
            if (t >= 1900 && t <= 2100) return String.valueOf(t);
        } catch (Exception ignored) {}
        // Text such as "2015-03-12" or "2015" gives its first four digits; anything else gives "".
        if (date.length() >= 4 && date.substring(0, 4).matches("\\d{4}")) {
            return date.substring(0, 4);
        }
        return "";
    }

    /** Date lisible pour le dialog : epoch en clair, ISO en clair, fallback vide. */
    public String displayDate() {
        try {
            long t = Long.parseLong(date);
            if (t > 100000000L) {
                // Formatted in the device's default time zone; Locale.US keeps Latin digits.
                return new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                        .format(new Date(t * 1000L));
            }
        } catch (Exception ignored) {}
        // "2015-03-12T20:00" becomes "12/03/2015"; a bare year or other text gives "".
        if (date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
        }
        return "";
    }
}
