/*
 * Downloads a JSON login response over HTTP and parses it token by token instead of building a
 * tree. fetch opens the connection, wraps the body in a byte counter that reports progress, and
 * hands the reader to readRoot, which dispatches on each top-level key. Live categories come from
 * "chn" through readCats, readCat and readItem. "vod" groups go through readVod and readMixedList,
 * where episode lists are written straight into the shared EpisodeStore.Writer by writeEpisodes
 * and readParts, and only offsets, lengths and counts are kept on Category objects. Because those
 * offsets come from the writer's position before and after each list, lists must be written in
 * stream order. probe runs the same path only to report a status and counts.
 */
package com.valterel.netutil;

import android.util.JsonReader;
import android.util.JsonToken;

import com.valterel.model.Category;
import com.valterel.model.Channel;
import com.valterel.model.EpisodeStore;
import com.valterel.model.Global;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Streams the login response body through {@link JsonReader} and writes
 * episode lists into an {@link EpisodeStore.Writer} instead of holding them
 * in memory.
 */
public final class CodeLogin {

    /**
     * Holds only static helpers, so no instances are made.
     */
    private CodeLogin() {
    }

    /**
     * Receives the running total of body bytes read so far; Counting calls it at most once per 256
     * KiB of progress.
     */
    public interface Progress {
        void onBytes(long consumed);
    }

    /**
     * Fields keep their defaults (-1, empty strings, empty lists) when the response lacks the
     * matching key; episodes is set only after a parse that finishes without an exception.
     */
    public static final class Result {
        public int status = -1;
        public String msg = "";
        public String hash = "";
        public String expire = "";
        public final ArrayList<Category> live = new ArrayList<>();
        public final ArrayList<Category> movies = new ArrayList<>();
        public final ArrayList<Category> series = new ArrayList<>();
        public EpisodeStore.Writer episodes;
    }

    /**
     * Fetch and fully parse the response. Episodes land in a store file in the
     * given folder; on any failure the store is discarded and the error rethrown.
     */
    public static Result fetch(String url, File storeDir, Progress progress) throws IOException {
        // Created before the connection is opened so that the catch block can discard it on every
        // failure, including connect or HTTP errors.
        EpisodeStore.Writer episodes = new EpisodeStore.Writer(storeDir);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setUseCaches(false);
            // getResponseCode sends the request; any code but 200, including other 2xx codes, is
            // turned into an IOException.
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            Result result;
            // Layering: a 32 KiB buffer, then Counting, then UTF-8 decoding, so progress counts
            // body bytes as read from the buffer; try-with-resources closes the whole chain before
            // the result is returned.
            try (JsonReader reader = new JsonReader(new InputStreamReader(
                    new Counting(new BufferedInputStream(conn.getInputStream(), 32 * 1024), progress),
                    "UTF-8"))) {
                result = readRoot(reader, episodes);
            }
            // The writer is attached only after parsing ends; if parsing throws, it stays
            // unattached and is discarded in the catch block.
            result.episodes = episodes;
            return result;
        } catch (Throwable t) {
            episodes.discard();
            throw t;
        } finally {
            // Runs on both success and failure, after the body stream has already been closed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Runs the full {@link #fetch} pipeline and discards the store as soon as
     * the category counts are captured.
     *
     * <p>Returns a tiny JSON object, or null on any exception: {@code status},
     * {@code msg}, {@code size_mb} (downloaded byte count) and
     * {@code categories}.
     */
    public static String probe(String url, File storeDir) {
        // A one-slot array lets the lambda store a value; it holds the last total passed to
        // Progress, which moves only in 256 KiB steps, so a body under 256 KiB reports 0.
        long[] bytes = new long[1];
        try {
            Result r = fetch(url, storeDir, b -> bytes[0] = b);
            // The store is dropped at once because only counts are needed here.
            if (r.episodes != null) {
                r.episodes.discard();
            }
            JSONObject out = new JSONObject();
            out.put("status", r.status);
            out.put("msg", r.msg);
            // Dividing by 104857.6 gives tenths of a MiB, and rounding then dividing by 10 keeps
            // one decimal; 5,242,880 bytes becomes 50, then 5.0.
            out.put("size_mb", Math.round(bytes[0] / 104857.6) / 10.0);
            // Sums live categories, movie groups and series posters.
            out.put("categories", r.live.size() + r.movies.size() + r.series.size());
            return out.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Keys may come in any order; unknown keys are skipped so the reader stays aligned. A repeated
     * scalar key overwrites the earlier value, and a repeated "chn" or "vod" appends again.
     */
    private static Result readRoot(JsonReader reader, EpisodeStore.Writer episodes) throws IOException {
        Result r = new Result();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "status":
                    r.status = readInt(reader, -1);
                    break;
                case "msg":
                    r.msg = readString(reader, "");
                    break;
                case "hash":
                    r.hash = readString(reader, "");
                    break;
                case "expire":
                    r.expire = readString(reader, "");
                    break;
                case "chn":
                    // Live categories are tagged with stream type 0.
                    readCats(reader, r.live, 0);
                    break;
                case "vod":
                    readVod(reader, r, episodes);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return r;
    }

    /**
     * A non-array value is skipped and leaves the list unchanged.
     */
    private static void readCats(JsonReader reader, ArrayList<Category> out, int streamType) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return;
        }
        reader.beginArray();
        int n = 0;
        while (reader.hasNext()) {
            // n counts every element, including skipped non-objects, so a fallback id equals the
            // 1-based array position.
            n++;
            // readCat returns null for non-objects and untitled entries; these still use up a
            // position.
            Category c = readCat(reader, streamType, n);
            if (c != null) {
                out.add(c);
            }
        }
        reader.endArray();
    }

    private static void readVod(JsonReader reader, Result result, EpisodeStore.Writer episodes) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return;
        }
        // Fallback ids for movie groups without "I" count movie groups only, starting at 1.
        int movieCount = 0;
        reader.beginArray();
        while (reader.hasNext()) {
            // Non-object groups are skipped without advancing movieCount.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                continue;
            }
            ArrayList<Channel> mc = new ArrayList<>();
            ArrayList<Category> sc = new ArrayList<>();
            String gname = "";
            // Integer.MIN_VALUE marks a missing or unparseable "I", so that any real id, including
            // 0 or a negative, is kept.
            int gid = Integer.MIN_VALUE;
            int gtype = 0;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "I":
                        gid = readInt(reader, Integer.MIN_VALUE);
                        break;
                    case "N":
                        gname = readString(reader, "");
                        break;
                    case "T":
                        gtype = readInt(reader, 0);
                        break;
                    case "L":
                        // Each group's list fills both mc and sc; the choice between them is made
                        // only after endObject, so the order of keys inside a group does not
                        // matter.
                        readMixedList(reader, mc, sc, episodes);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // "T" == 1 marks a series group; anything else is a movie group.
            if (gtype == 1) {
                // Series groups contribute only their posters; their movie items and the group's
                // own id and name are not used.
                result.series.addAll(sc);
            } else {
                Category mg = new Category();
                // A group without "I" gets movieCount + 1; for the third movie group that is 2 + 1
                // = 3. The counter advances before the title check, so untitled groups still take
                // up a position.
                mg.id = gid != Integer.MIN_VALUE ? gid : movieCount + 1;
                mg.title = gname;
                mg.type = Global.MODE_MOVIE;
                movieCount++;
                // Untitled movie groups are dropped after using up their fallback id.
                if (mg.title.isEmpty()) {
                    continue;
                }
                for (Channel ch : mc) {
                    // readMixedList does not set a type, so each movie item gets TYPE_VOD here.
                    ch.type = Channel.TYPE_VOD;
                    mg.pChannels.add(ch);
                }
                result.movies.add(mg);
            }
        }
        reader.endArray();
    }

    private static Category readCat(JsonReader reader, int streamType, int pos) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        Category category = new Category();
        // The id defaults to the array position; an "I" that cannot be parsed also falls back to
        // it.
        category.id = pos;
        category.title = "";
        category.type = streamType;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "I":
                    category.id = readInt(reader, pos);
                    break;
                case "N":
                    category.title = readString(reader, "");
                    break;
                case "L":
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                        reader.skipValue();
                        break;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Channel c = readItem(reader, streamType, "");
                        // Items without a positive id are dropped; readItem is given an empty
                        // default title.
                        if (c != null && c.id > 0) {
                            category.pChannels.add(c);
                        }
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Untitled categories are dropped together with the channels already read into them.
        return category.title.isEmpty() ? null : category;
    }

    /**
     * Reads one group's L list. Each item with a positive id becomes a movie
     * item; each item with a non-zero id and a name also becomes a series
     * poster, carrying either its parts ("P") or its episode list ("L").
     */
    private static void readMixedList(JsonReader reader, ArrayList<Channel> mc, ArrayList<Category> sc,
                                      EpisodeStore.Writer episodes) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return;
        }
        reader.beginArray();
        while (reader.hasNext()) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            String name = "";
            String urlVal = "";
            // 0 means the item had no usable "I".
            int itemId = 0;
            int showIdx = -1;
            long epOffset = 0;
            int epLen = 0;
            int epCount = 0;
            int partsIdx = -1;
            ArrayList<Category> parts = null;
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "I":
                        itemId = readInt(reader, 0);
                        break;
                    case "N":
                        name = readString(reader, "");
                        break;
                    case "U":
                        urlVal = readString(reader, "");
                        break;
                    case "L":
                        // Records the writer's index size and byte position before writing; the
                        // index size is later passed to setShow with the poster id, and the
                        // position difference after writing gives the list's byte span, which must
                        // fit in an int.
                        showIdx = episodes.indexSize();
                        epOffset = episodes.position();
                        epCount = writeEpisodes(reader, episodes);
                        epLen = (int) (episodes.position() - epOffset);
                        break;
                    case "P":
                        // Only the index size before the first part is recorded; setShow receives
                        // this single index for the whole parts list.
                        partsIdx = episodes.indexSize();
                        parts = readParts(reader, episodes);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // A positive id makes a movie item keeping its title and URL; its type is assigned
            // later in readVod.
            if (itemId > 0) {
                Channel ch = new Channel();
                ch.id = itemId;
                ch.title = name;
                ch.streamUrl = urlVal;
                mc.add(ch);
            }
            // Negative ids still become series posters, but zero ids or nameless items do not; id
            // -5 with a name yields only a poster, and id 7 without a name yields only a movie
            // item.
            if (itemId == 0 || name.isEmpty()) {
                continue;
            }
            Category sg = new Category();
            sg.id = itemId;
            sg.title = name;
            sg.type = Global.MODE_SERIE;
            // Parts take priority over a direct "L" list; if both are present, the "L" episodes
            // are still written to the store but no Category points at them.
            if (parts != null && !parts.isEmpty()) {
                for (Category p : parts) {
                    // Each part's epPoster is set to the poster id.
                    p.epPoster = sg.id;
                    sg.pCategories.add(p);
                }
                episodes.setShow(partsIdx, sg.id);
            } else if (epCount > 0) {
                sg.epRef = episodes.ref();
                sg.epOffset = epOffset;
                sg.epLen = epLen;
                sg.epCount = epCount;
                sg.epPoster = sg.id;
                episodes.setShow(showIdx, sg.id);
            }
            // Posters are added even when they have neither parts nor episodes.
            sc.add(sg);
        }
        reader.endArray();
    }

    /** Reads a series' parts, each with its own episode list in the store. */
    private static ArrayList<Category> readParts(JsonReader reader, EpisodeStore.Writer episodes) throws IOException {
        ArrayList<Category> parts = new ArrayList<>();
        // Returns an empty list, never null, when "P" is not an array.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return parts;
        }
        reader.beginArray();
        int n = 0;
        while (reader.hasNext()) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                // Non-object entries still advance n, so numbering follows the array position.
                n++;
                continue;
            }
            Category part = new Category();
            // The default id and title come from the 1-based position: the second entry gets id 2
            // and a fixed title prefix followed by 2.
            part.id = ++n;
            part.title = "الجزء " + n;
            part.type = Global.MODE_SERIE;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "I":
                        part.id = readInt(reader, n);
                        break;
                    case "N":
                        part.title = readString(reader, "الجزء " + n);
                        break;
                    case "L":
                        long pOffset = episodes.position();
                        part.epCount = writeEpisodes(reader, episodes);
                        part.epOffset = pOffset;
                        part.epLen = (int) (episodes.position() - pOffset);
                        // epRef stays null when no episode was kept, though the offset and span
                        // are still recorded.
                        part.epRef = part.epCount > 0 ? episodes.ref() : null;
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            parts.add(part);
        }
        reader.endArray();
        return parts;
    }

    /**
     * Returns how many episodes the writer accepted, not how many entries the array had; a
     * non-array value counts as 0.
     */
    private static int writeEpisodes(JsonReader reader, EpisodeStore.Writer episodes) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return 0;
        }
        reader.beginArray();
        int n = 0;
        int kept = 0;
        while (reader.hasNext()) {
            // n counts every entry, including skipped ones, so default titles such as the fixed
            // prefix followed by 3 follow the array position.
            n++;
            String defTitle = "حلقة " + n;
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                continue;
            }
            reader.beginObject();
            int id = 0;
            String title = defTitle;
            String url = "";
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "I":
                        id = readInt(reader, 0);
                        break;
                    case "N":
                        title = readString(reader, defTitle);
                        break;
                    case "U":
                        url = readString(reader, "");
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // Episodes missing "I" are still passed with id 0; the writer's return value alone
            // decides whether one is counted.
            if (episodes.episode(id, title, url)) {
                kept++;
            }
        }
        reader.endArray();
        return kept;
    }

    /**
     * Returns a channel even when its id is 0 or missing; callers filter by id.
     */
    private static Channel readItem(JsonReader reader, int streamType, String defaultTitle) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        Channel ch = new Channel();
        ch.title = defaultTitle;
        ch.type = streamType;
        ch.streamUrl = "";
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "I":
                    ch.id = readInt(reader, 0);
                    break;
                case "N":
                    ch.title = readString(reader, defaultTitle);
                    break;
                case "U":
                    ch.streamUrl = readString(reader, "");
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return ch;
    }

    private static int readInt(JsonReader reader, int def) throws IOException {
        JsonToken t = reader.peek();
        if (t == JsonToken.NUMBER) {
            try {
                // A fractional number makes nextInt throw without consuming the token, so
                // nextDouble reads it and the cast truncates: 3.7 becomes 3.
                return reader.nextInt();
            } catch (NumberFormatException nfe) {
                return (int) reader.nextDouble();
            }
        }
        if (t == JsonToken.STRING) {
            try {
                // Numeric strings are trimmed before parsing, so " 42 " gives 42, while "4.5"
                // gives def.
                return Integer.parseInt(reader.nextString().trim());
            } catch (NumberFormatException nfe) {
                return def;
            }
        }
        // Nulls, booleans, arrays and objects are skipped and yield def.
        reader.skipValue();
        return def;
    }

    private static String readString(JsonReader reader, String def) throws IOException {
        JsonToken t = reader.peek();
        if (t == JsonToken.STRING || t == JsonToken.NUMBER) {
            // Numbers are returned as their JSON text and booleans as "true" or "false"; null and
            // containers yield def.
            return reader.nextString();
        }
        if (t == JsonToken.BOOLEAN) {
            return String.valueOf(reader.nextBoolean());
        }
        reader.skipValue();
        return def;
    }

    /** Counts bytes flowing into {@link JsonReader}, throttled callbacks. */
    private static final class Counting extends FilterInputStream {
        private final Progress progress;
        private long total;
        /**
         * Total at the last callback, used to space callbacks 256 KiB apart.
         */
        private long lastReport;

        Counting(InputStream in, Progress progress) {
            super(in);
            this.progress = progress;
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            // End of stream (-1) is not counted.
            if (c >= 0) {
                count(1);
            }
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count(n);
            }
            return n;
        }

        private void count(int n) {
            total += n;
            // The first callback fires once total reaches at least 262,144 bytes; lastReport then
            // moves to that total, so the next one needs another 262,144 bytes. A remainder below
            // the threshold at the end is never reported.
            if (progress != null && total - lastReport >= 256 * 1024) {
                lastReport = total;
                progress.onBytes(total);
            }
        }
    }
}
