/*
 * Process-wide static state for the client: server address builders, login fields, catalogue
 * lists, current selections and flags, plus favourites, watch history, category order and theme
 * kept in SharedPreferences. spGlobal and edGlobal must be assigned before any load or save does
 * anything; each loader returns when spGlobal is null and each saver skips when edGlobal is null.
 * Favourites use keys of the form mode:id, with the key set and per-item records stored under
 * separate preference keys. Watch history is an insertion-ordered map capped at MAX_HISTORY
 * entries, oldest first.
 */
package com.valterel.model;

import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Global {

    public static final String SERVER = "http://iptv-portal.example";
    /**
     * The URL builders below read SERVER, not this field.
     */
    public static String SERVER_URL = SERVER;

    public static final int MODE_LIVE = 0;
    public static final int MODE_MOVIE = 1;
    public static final int MODE_SERIE = 2;
    public static final int LOGIN_CODE = 0;
    public static final int LOGIN_USER = 1;

    public static boolean isUserMode() { return loginMode == LOGIN_USER; }

    public static final int MAX_HISTORY = 30;

    public static ArrayList<Category> liveList = new ArrayList<Category>();
    public static ArrayList<Category> movieList = new ArrayList<Category>();
    public static ArrayList<Category> serieList = new ArrayList<Category>();
    public static ArrayList<Category> infoList = new ArrayList<Category>();

    /**
     * Keys built by favKey, such as "1:42" for item 42 in mode 1.
     */
    public static Set<String> favSet = new HashSet<String>();

    /**
     * Maps a favourite key to the pipe-separated record built by saveFavChannel.
     */
    public static Map<String, String> favData = new HashMap<String, String>();

    /**
     * Insertion order doubles as recency order, oldest first, which addToHistory's eviction and
     * getHistoryForMode's reversal depend on.
     */
    public static final Map<String, WatchEntry> watchHistory =
            Collections.synchronizedMap(new LinkedHashMap<String, WatchEntry>());

    public static SharedPreferences spGlobal;
    public static SharedPreferences.Editor edGlobal;

    public static String code = "";
    public static String username = "";
    public static String password = "";
    public static String model = "";
    public static String mac = "";
    public static String hash = "";
    public static int status;
    public static String expire = "";
    public static int scrHeight;
    public static int scrWidth;

    public static int loginMode;

    public static String msg = "";
    public static boolean catalogFetchedFresh;
    public static volatile boolean moviesPreloadDone = false;
    public static volatile boolean liveBulkLoaded = false;
    public static volatile boolean serieBulkLoaded = false;


    public static Category selCat = null;
    public static Category selSubcat = null;
    public static Category selSeason = null;


    /**
     * Code, MAC and model are URL-encoded, and the MAC is sent as both mac and sn; if encoding
     * throws, only the raw code is sent.
     */
    public static String loginUrl() {
        try {
            String c = URLEncoder.encode(code, "UTF-8");
            String m = URLEncoder.encode(mac, "UTF-8");
            String md = URLEncoder.encode(model, "UTF-8");
            return SERVER + "/android/login?code=" + c + "&mac=" + m + "&sn=" + m + "&model=" + md;
        } catch (Exception e) {
            return SERVER + "/android/login?code=" + code;
        }
    }

    /**
     * Like the other builders, this appends hash exactly as stored, without encoding.
     */
    public static String liveCatUrl(int catId) {

        return SERVER + "/android/getchn?cat=" + catId + "&hash=" + hash;
    }

    public static String vodCatUrl(int catId) {
        return SERVER + "/android/getvod?cat=" + catId + "&hash=" + hash;
    }

    public static String liveCatsListUrl() {
        return SERVER + "/android/getchn?list=cats&hash=" + hash;
    }

    public static String vodCatsListUrl() {
        return SERVER + "/android/getvod?list=cats&hash=" + hash;
    }

    public static String serieCatsListUrl() {
        return SERVER + "/android/getvod?series_cats=1&hash=" + hash;
    }

    public static String streamUrl(int chnId) {
        return SERVER + "/android/getchn?id=" + chnId + "&hash=" + hash;
    }

    public static String vodUrl(int vodId) {
        return SERVER + "/android/getvod?id=" + vodId + "&hash=" + hash;
    }

    public static String seriesInfoUrl(int seriesId) {
        return SERVER + "/android/getvod?series=" + seriesId + "&hash=" + hash;
    }

    public static String epgChnUrl(int chnId) {
        return SERVER + "/android/epg?chn=" + chnId + "&hash=" + hash;
    }

    public static String epgCatUrl(int catId) {
        return SERVER + "/android/epg?cat=" + catId + "&hash=" + hash;
    }



    public static String favKey(int mode, int chnId) {
        return mode + ":" + chnId;
    }

    /**
     * Works on a copy of the stored set and rebuilds favData only for keys in that set, so records
     * left for removed keys are not loaded.
     */
    public static void loadFavs() {
        if (spGlobal == null) return;
        Set<String> stored = spGlobal.getStringSet("favs_v1", new HashSet<String>());
        favSet = new HashSet<String>(stored);
        favData.clear();
        for (String key : favSet) {
            String raw = spGlobal.getString("fav_data_" + key, null);
            if (raw != null) favData.put(key, raw);
        }
    }

    /**
     * Persists only the key set; the per-item records are written by saveFavChannel.
     */
    public static void saveFavs() {
        if (edGlobal == null) return;
        edGlobal.putStringSet("favs_v1", favSet).apply();
    }

    /**
     * Builds eight pipe-separated fields: id, title, type, extension, year, genre, poster id and
     * icon URL. Pipes inside text fields become a full-width bar and pipes in the icon URL become
     * %7C, so the separator count stays fixed.
     */
    public static void saveFavChannel(int mode, Channel chn) {
        String key = favKey(mode, chn.id);
        String data = chn.id + "|"
                + (chn.title != null ? chn.title.replace("|", "｜") : "") + "|"
                + chn.type + "|"
                + (chn.containerExt != null ? chn.containerExt : "") + "|"
                + ( chn.year != null? chn.year.replace("|", "｜") :"") + "|"
                + ( chn.genre != null? chn.genre.replace("|", "｜") :"") + "|"
                + chn.posterId + "|"
                + ( chn.iconUrl != null? chn.iconUrl.replace("|", "%7C") :"");
        favData.put(key, data);
        if (edGlobal != null) edGlobal.putString("fav_data_" + key, data).apply();
    }

    /**
     * Drops the stored record only; the key stays in favSet until toggleFav removes it.
     */
    public static void removeFavChannel(int mode, int chnId) {
        String key = favKey(mode, chnId);
        favData.remove(key);
        if (edGlobal != null) edGlobal.remove("fav_data_" + key).apply();
    }

    public static Channel getFavChannel(int mode, int chnId) {
        String key = favKey(mode, chnId);
        String raw = favData.get(key);
        if (raw == null) return null;
        // A limit of 8 keeps anything after the seventh separator inside the icon field; fewer
        // than three fields means the record is unusable and null is returned.
        String[] p = raw.split("\\|", 8);

        if (p.length < 3) return null;
        Channel c = new Channel();
        // An unparsable id falls back to the requested id, while an unparsable type or poster id
        // stays at the Channel default.
        try { c.id = Integer.parseInt(p[0]); } catch (Exception e) { c.id = chnId; }
        c.title = p.length > 1 ? p[1].replace("｜", "|") : "";

        try { c.type = Integer.parseInt(p[2]); } catch (Exception e) {  }
        c.containerExt = p.length > 3 ? p[3] : "";
        c.year = p.length > 4 ? p[4].replace("｜", "|") : "";
        c.genre = p.length > 5 ? p[5].replace("｜", "|") : "";
        if (p.length > 6) {
            try { c.posterId = Integer.parseInt(p[6]); } catch (Exception e) {  }
        }
        if (p.length > 7) c.iconUrl   = p[7];
        return c;
    }


    /**
     * Only flips membership in favSet and saves it; the caller is responsible for saving or
     * removing the matching record. Returns the new state.
     */
    public static boolean toggleFav(int mode, int chnId) {
        String k = favKey(mode, chnId);
        if (favSet.contains(k)) {
            favSet.remove(k);
            saveFavs();
            return false;
        } else {
            favSet.add(k);
            saveFavs();
            return true;
        }
    }

    public static boolean isFav(int mode, int chnId) {
        return favSet.contains(favKey(mode, chnId));
    }


    public static boolean isFavAny(int mode, Channel c) {
        if (c == null) return false;
        if (isFav(mode, c.id)) return true;
        if (c.variants != null) for (Channel v : c.variants)
            if (isFav(mode, v.id)) return true;
        return false;
    }

    /**
     * The colon in the prefix keeps mode 1 from counting keys of mode 10, such as "10:5".
     */
    public static int favCount(int mode) {
        String prefix = mode + ":";
        int n = 0;
        for (String k : favSet) if (k.startsWith(prefix)) n++;
        return n;
    }


    /**
     * Stored as newline-separated entries; blank lines and entries that fromStr returns as null
     * are skipped, and later entries with the same mode:id key replace earlier ones.
     */
    public static void loadHistory() {
        if (spGlobal == null) return;
        watchHistory.clear();
        String raw = spGlobal.getString("watch_history_v1", "");
        if (raw == null || raw.isEmpty()) return;
        for (String line : raw.split("\n", -1)) {
            if (line.trim().isEmpty()) continue;
            WatchEntry e = WatchEntry.fromStr(line);
            if (e != null) watchHistory.put(e.mode + ":" + e.chnId, e);
        }
    }

    public static void saveHistory() {
        if (edGlobal == null) return;
        StringBuilder sb = new StringBuilder();
        for (WatchEntry e : watchHistory.values()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(e.toStr());
        }
        edGlobal.putString("watch_history_v1", sb.toString()).apply();
    }

    /**
     * Removing the key first moves a rewatched item to the newest end. Oldest entries are then
     * evicted until fewer than 30 remain, so after the put the map holds at most 30; with 30
     * stored and a new key, one eviction leaves 29 and the put brings it back to 30.
     */
    public static void addToHistory(WatchEntry entry) {
        String key = entry.mode + ":" + entry.chnId;
        watchHistory.remove(key);
        while (watchHistory.size() >= MAX_HISTORY) {
            watchHistory.remove(watchHistory.keySet().iterator().next());
        }
        watchHistory.put(key, entry);
        saveHistory();
    }

    public static WatchEntry getHistory(int mode, int chnId) {
        return watchHistory.get(mode + ":" + chnId);
    }

    /**
     * The copy is read from the end, so the result lists the matching mode newest first.
     */
    public static List<WatchEntry> getHistoryForMode(int mode) {
        List<WatchEntry> result = new ArrayList<WatchEntry>();
        List<WatchEntry> all = new ArrayList<WatchEntry>(watchHistory.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).mode == mode) result.add(all.get(i));
        }
        return result;
    }


    /**
     * Stores ids comma-separated under a key per mode, e.g. [3, 1] becomes "3,1"; it writes
     * through a fresh editor from spGlobal rather than edGlobal.
     */
    public static void saveCatOrder(int mode, List<Integer> order) {
        if (spGlobal == null) return;
        StringBuilder sb = new StringBuilder();
        for (int id : order) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        spGlobal.edit().putString("cat_order_" + mode, sb.toString()).apply();
    }

    public static List<Integer> getCatOrder(int mode) {
        List<Integer> result = new ArrayList<Integer>();
        if (spGlobal == null) return result;
        String raw = spGlobal.getString("cat_order_" + mode, "");
        if (raw == null || raw.isEmpty()) return result;
        // Entries that do not parse as integers are skipped instead of failing the whole list.
        for (String s : raw.split(",")) {
            try {result.add(Integer.parseInt(s.trim()));} catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Saved ids come first in saved order, then remaining categories keep their original order;
     * with order [3, 1] and ids [1, 2, 3, 4] the result is [3, 1, 2, 4]. Saved ids with no
     * matching category are ignored, and the result is always a new list, even when no order is
     * saved.
     */
    public static List<Category> applyCatOrder(int mode, List<Category> raw) {
        List<Integer> order = getCatOrder(mode);
        if (order.isEmpty() || raw == null || raw.isEmpty()) {
            return new ArrayList<Category>(raw != null ? raw : new ArrayList<Category>());
        }
        Map<Integer, Category> byId = new LinkedHashMap<Integer, Category>();
        // If two categories share an id, the later one replaces the earlier in the map and only
        // one is returned.
        for (Category c : raw) if (c != null) byId.put(c.id, c);
        List<Category> ordered = new ArrayList<Category>();
        for (int id : order) {
            Category c = byId.remove(id);
            if (c != null) ordered.add(c);
        }
        ordered.addAll(byId.values());
        return ordered;
    }

    public static final String THEME_CLASSIC = "classic";
    public static final String THEME_MODERN  = "modern";
    /**
     * Falls back to the classic theme when nothing is stored or preferences are not set up yet.
     */
    public static String getHomeTheme() {
        return spGlobal != null ? spGlobal.getString("home_theme", THEME_CLASSIC) : THEME_CLASSIC;
    }
    public static void setHomeTheme(String t) {
        if (edGlobal != null) edGlobal.putString("home_theme", t).apply();
    }

}
