/*
 * Stand-in for the IPTV provider's content database: the catalog every API of the provider serves,
 * read once from stubs/data/catalog.json. Live categories hold channels, movie categories movies,
 * series categories shows; a show has seasons of episodes or a plain episode list. A channel's EPG
 * comes from the daily schedule its "epg" names. See stubs/README.md.
 */
package com.valterel.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Catalog {

    /** Item and category types, the app's Channel.TYPE_* numbers. */
    static final int LIVE = 0, MOVIE = 1, SHOW = 2, EPISODE = 3;

    /** A category or a show's season; its type is its items' (a season's: EPISODE). */
    static final class Group {
        final int id;
        final String name;
        final int type;
        final List<Item> items = new ArrayList<>();

        Group(JSONObject o, int type) throws JSONException {
            id = o.getInt("id");
            name = o.getString("name");
            this.type = type;
        }
    }

    /**
     * A channel, movie, show or episode. {@code data} is its object in the file, with optional
     * year, genre, rating, age, plot, cast, director, minutes (a movie's or episode's length) and
     * epg (a channel's schedule).
     */
    static final class Item {
        final int id;
        final String name;
        final int type;
        final JSONObject data;
        /** An episode's show. */
        Item show;
        /** A show's seasons, or else its plain episode list. */
        final List<Group> seasons = new ArrayList<>();
        final List<Item> episodes = new ArrayList<>();

        Item(JSONObject o, int type) throws JSONException {
            id = o.getInt("id");
            name = o.getString("name");
            this.type = type;
            data = o;
        }

        int seconds() {
            return data.optInt("minutes") * 60;
        }
    }

    /** One programme of a schedule, start and end in epoch seconds. */
    static final class Programme {
        final String title, desc;
        final long start, end;

        Programme(JSONArray slot, long start, long end) throws JSONException {
            title = slot.getString(1);
            desc = slot.optString(2);
            this.start = start;
            this.end = end;
        }
    }

    private static Catalog instance;

    final List<Group> live = new ArrayList<>();
    final List<Group> movies = new ArrayList<>();
    final List<Group> series = new ArrayList<>();
    private final Map<Integer, Item> items = new HashMap<>();
    private final Map<Integer, Group> categories = new HashMap<>();
    private final JSONObject schedules;

    /** The catalog, read on first use. */
    static synchronized Catalog get() throws IOException, JSONException {
        if (instance == null) instance = new Catalog(new JSONObject(StandInServers.readData("catalog.json")));
        return instance;
    }

    private Catalog(JSONObject root) throws JSONException {
        read(root.getJSONArray("live"), live, LIVE, "channels");
        read(root.getJSONArray("movies"), movies, MOVIE, "movies");
        read(root.getJSONArray("series"), series, SHOW, "shows");
        schedules = root.getJSONObject("schedules");
    }

    private void read(JSONArray cats, List<Group> out, int type, String key) throws JSONException {
        for (int i = 0; i < cats.length(); i++) {
            Group g = new Group(cats.getJSONObject(i), type);
            JSONArray list = cats.getJSONObject(i).getJSONArray(key);
            for (int k = 0; k < list.length(); k++) {
                Item it = add(list.getJSONObject(k), type, g);
                if (type == SHOW) readEpisodes(it);
            }
            out.add(g);
            categories.put(g.id, g);
        }
    }

    private void readEpisodes(Item show) throws JSONException {
        JSONArray seasons = show.data.optJSONArray("seasons");
        for (int s = 0; seasons != null && s < seasons.length(); s++) {
            Group season = new Group(seasons.getJSONObject(s), EPISODE);
            JSONArray eps = seasons.getJSONObject(s).getJSONArray("episodes");
            for (int e = 0; e < eps.length(); e++) add(eps.getJSONObject(e), EPISODE, season).show = show;
            show.seasons.add(season);
        }
        JSONArray eps = show.data.optJSONArray("episodes");
        for (int e = 0; eps != null && e < eps.length(); e++) {
            Item ep = add(eps.getJSONObject(e), EPISODE, null);
            ep.show = show;
            show.episodes.add(ep);
        }
    }

    private Item add(JSONObject o, int type, Group group) throws JSONException {
        Item it = new Item(o, type);
        if (group != null) group.items.add(it);
        items.put(it.id, it);
        return it;
    }

    /** The channel, movie, show or episode with this id, or null. */
    Item item(int id) {
        return items.get(id);
    }

    /** The live, movie or series category with this id, or null. */
    Group category(int id) {
        return categories.get(id);
    }

    /**
     * The channel's programme at {@code now} and the one after it, from its daily schedule (each
     * programme lasts until the next one starts, across midnight); null without a schedule.
     */
    Programme[] nowAndNext(Item channel, long now) throws JSONException {
        JSONArray day = schedules.optJSONArray(channel.data.optString("epg"));
        if (day == null || day.length() == 0) return null;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = Instant.ofEpochSecond(now).atZone(zone).toLocalDate();
        int n = day.length();
        // Yesterday, today and tomorrow in a row, so the programmes around now are all there.
        long[] starts = new long[3 * n];
        for (int k = 0; k < starts.length; k++) {
            LocalTime t = LocalTime.parse(day.getJSONArray(k % n).getString(0));
            starts[k] = today.plusDays(k / n - 1).atTime(t).atZone(zone).toEpochSecond();
        }
        for (int k = 0; k + 2 < starts.length; k++) {
            if (starts[k] <= now && now < starts[k + 1]) {
                return new Programme[] {
                        new Programme(day.getJSONArray(k % n), starts[k], starts[k + 1]),
                        new Programme(day.getJSONArray((k + 1) % n), starts[k + 1], starts[k + 2])};
            }
        }
        return null;
    }
}
