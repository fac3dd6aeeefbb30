package com.valterel.model;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Quality-group system. The quality hint is removed from the title and stored as a quality tag on the channel ->
 * In the listing under a single name only ONE source is shown (the best quality);
 * the other qualities become quality options.
 *
 * Two grouping levels:
 * 1) Sister categories (e.g. "beIN Sports HD" + "beIN Sports FHD" = 2 different categories) -> merged into
 * the first one (cross-category merge; the others are removed).
 * 2) Inside a category, channels under the same core title -> 1 item + variants
 * (group by core title).
 */
public final class QualityGroups {

    private QualityGroups() {}

    /**
     * Quality detection: HD is matched only as a standalone word (NOT "NHD" / "LHDH").
     */
    private static final Pattern QWORD = Pattern.compile(
            "(?<![A-Z0-9])(8K|4K|UHD|FHD|FULL ?HD|HD\\+|HD|SD|LOW|2160P?|1080P?|720P?|576P?|480P?|360P?|240P?)(?![A-Z0-9])");

    /** Quality rank (0 = highest). */
    public static int rank(String q) {
        if (q == null) return 2;
        switch (q) {
            case "8K": case "4K": case "UHD":
            case "2160": case "2160P": return 0;
            case "FHD": case "FULLHD": case "FULL HD": case "1080": case "1080P": return 1;
            case "SD": case "576": case "576P": case "480": case "480P": return 3;
            case "LOW": case "240": case "240P": case "360": case "360P": return 4;
            // Anything not listed, including 720/720P, ranks 2, the same as HD.
            default: return 2; // HD, HD+
        }
    }

    /** Display label (quality code only) for a quality hint. */
    public static String label(String q) {
        if (q == null) return "HD";
        switch (rank(q)) {
            // 2160 and 2160P are labelled "4K".
            case 0: return q.equals("UHD") ? "UHD" : (q.equals("8K") ? "8K" : "4K");
            case 1: return "FHD";
            case 2: return q.equals("HD+") ? "HD+" : "HD";
            case 3: return "SD";
            default: return "LOW";
        }
    }

    private static String up(String s) {
        // NFKC folds compatibility forms such as fullwidth letters into plain ones before
        // uppercasing, so they can match QWORD.
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFKC).toUpperCase(Locale.ROOT);
    }

    /** Extract the quality hint from the title; null if not present. */
    public static String qualityOf(String title) {
        Matcher m = QWORD.matcher(up(title));
        String last = null;
        while (m.find()) last = m.group(1).replace(" ", "");
        return last;
    }

    /** A known duplicate of the same channel that the provider writes under different names
     * (e.g. "bein Sports news" <-> "bein Sports") — mapped to the SAME merge group so it is shown
     * under a single name with a single image, quality options inside. Key=topic in UPPERCASE. */
    private static final String[][] ALIASES = {
            { "BEIN SPORTS NEWS", "BEIN SPORTS" }
    };

    /**
     * Core title: capital letters, quality words are removed, symbols are normalized to space / single space.
     * (HD/FHD pairs and titles with the same base are grouped.)
     */
    static String baseKey(String title) {
        String s = up(title);
        s = QWORD.matcher(s).replaceAll(" ");
        // Quality words become spaces and separators collapse, e.g. "beIN Sports | FHD" gives
        // "BEIN SPORTS".
        s = s.replaceAll("[\\s|\\-_:]+", " ").trim();
        // Aliases are compared against the normalized uppercase core only.
        for (String[] a : ALIASES) if (s.equals(a[0])) return a[1];
        return s;
    }

    /**
     * Showing name: the quality hint is only removed from the title
     * (the original text is kept, quality words are cleaned). The name
     * does not contain quality, only the original title (e.g. "Major Sports") remains.
     */
    static String displayName(String title) {
        String s = Normalizer.normalize(title == null ? "" : title, Normalizer.Form.NFKC);
        // Same alternatives as QWORD but case-insensitive, so the title keeps its own casing.
        s = Pattern.compile("(?i)(?<![A-Za-z0-9])(8K|4K|UHD|FHD|FULL ?HD|HD\\+|HD|SD|LOW|2160P?|1080P?|720P?|576P?|480P?|360P?|240P?)"
                + "(?![A-Za-z0-9])").matcher(s).replaceAll(" ");
        s = s.replaceAll("\\s{2,}", " ").replaceAll("\\s+\\|", " |").trim();
        // A title made only of quality words is returned unchanged instead of as an empty name.
        return s.isEmpty() ? title : s;
    }

    /** List computing entry point: sister category merge + channel level merge. */
    public static void apply(List<Category> cats) {
        if (cats == null || cats.isEmpty()) return;
        // Categories merge first. A kept category's title has lost its quality word, so its
        // channels rely on the tags set during the merge.
        mergeCategories(cats);
        for (Category c : cats) groupChannels(c, qualityOf(c.title));
    }

    /**
     * Cross-category: 2+ categories with the same core name and all different quality ranks -> the first is kept
     * with all channels (untagged channels get the category quality), the other categories are deleted.
     */
    private static void mergeCategories(List<Category> cats) {
        Map<String, List<Category>> groups = new LinkedHashMap<>();
        for (Category c : cats) {
            // Empty categories and titles without a quality word never take part in a merge.
            if (c == null || c.pChannels.isEmpty()) continue;
            String q = qualityOf(c.title);
            if (q == null) continue;
            groups.computeIfAbsent(baseKey(c.title), k -> new ArrayList<>()).add(c);
        }
        for (List<Category> g : groups.values()) {
            if (g.size() < 2) continue;
            Set<Integer> seen = new HashSet<>();
            for (Category c : g) seen.add(rank(qualityOf(c.title)));
            // Merges only when every member has a distinct rank; two HD copies stay separate.
            if (seen.size() != g.size()) continue; // repeated quality rank -> not merged

            Category keep = g.get(0);
            // category id -> quality of every merged category
            LinkedHashMap<Integer, String> qmap = new LinkedHashMap<>();
            List<Channel> all = new ArrayList<>();
            for (Category c : g) {
                String q = qualityOf(c.title);
                qmap.put(c.id, q);                       // id -> quality
                // Carries over origins from an earlier merge, so applying again keeps every source
                // category.
                if (c.mergedFrom != null) qmap.putAll(c.mergedFrom);
                for (Channel ch : c.pChannels) {
                    // Only channels with neither a tag nor a quality word in their title inherit
                    // the category quality.
                    if (ch.quality == null && qualityOf(ch.title) == null) ch.quality = q;
                    all.add(ch);
                }
            }
            keep.title = displayName(keep.title); // remove the quality expression (bein sports hd -> bein sports)
            keep.mergedFrom = qmap;               // -> quality per merged category
            keep.pChannels.clear();
            keep.pChannels.addAll(all);
            for (int i = 1; i < g.size(); i++) cats.remove(g.get(i));
        }
    }

    /**
     * In-category: channels with the same core title are grouped under a SINGLE item, qualities as variants.
     * Untagged channels get the quality from their title or, failing that, from the category.
     * Items that already have variants are left as they are; a group is merged only if at least one
     * channel in it has a quality tag. The list is replaced only if something was merged.
     */
    private static void groupChannels(Category c, String catQuality) {
        if (c == null || c.pChannels.size() < 2) return;
        Map<String, List<Channel>> buckets = new LinkedHashMap<>();
        for (Channel ch : c.pChannels) {
            // Items that already have variants get a unique key ("\0" plus id), so they never
            // share a bucket.
            if (ch.variants != null) { buckets.put("\0" + ch.id, new ArrayList<>(Collections.singletonList(ch))); continue; }
            if (ch.quality == null) {
                String q = qualityOf(ch.title);
                // Tags the original channel, so the tag remains even if its bucket is not merged.
                ch.quality = (q == null) ? catQuality : q;
            }
            buckets.computeIfAbsent(baseKey(ch.title), k -> new ArrayList<>()).add(ch);
        }
        List<Channel> merged = new ArrayList<>();
        boolean changed = false;
        for (List<Channel> b : buckets.values()) {
            if (b.size() < 2) { merged.addAll(b); continue; }
            // Already a variant-merged item -> do NOT group it; leave it as is.
            if (b.get(0).variants != null) { merged.addAll(b); continue; }
            boolean anyQ = false;
            for (Channel ch : b) if (ch.quality != null) { anyQ = true; break; }
            if (!anyQ) { merged.addAll(b); continue; } // no quality tag -> not a multi-quality group
            changed = true;
            List<Channel> sorted = new ArrayList<>(b);
            // The sort is stable and a null quality ranks 2, so among equal ranks the first listed
            // channel becomes main.
            Collections.sort(sorted, (x, y) -> Integer.compare(rank(x.quality), rank(y.quality)));
            Channel main = sorted.get(0);    // main = highest quality
            // Only id, type, title, iconUrl, streamUrl and quality are copied from main; other
            // fields keep their defaults.
            Channel item = new Channel();
            item.id = main.id;
            item.type = main.type;
            item.title = displayName(main.title); // remove quality hint ("Major Sports" + "Major Sports HD" -> single "Major Sports")
            item.iconUrl = main.iconUrl;
            item.streamUrl = main.streamUrl;
            item.quality = main.quality;
            item.variants = new ArrayList<>(sorted);             // -> all qualities as variants
            merged.add(item);
        }
        if (changed) {
            c.pChannels.clear();
            c.pChannels.addAll(merged);
        }
    }

    /** Quality tag labels (8K/4K/FHD...) of a merged channel; empty list if not merged. */
    public static List<String> labels(Channel ch) {
        List<String> out = new ArrayList<>();
        if (ch == null || ch.variants == null) return out;
        for (Channel v : ch.variants) {
            String l = label(v.quality);
            // Duplicate labels collapse, e.g. "1080P" and "FHD" both give "FHD". The order follows
            // the variants, best first.
            if (!out.contains(l)) out.add(l);
        }
        return out;
    }
}
