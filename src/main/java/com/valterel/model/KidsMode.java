/*
 * Keeps a kids-profile state in the shared preferences from Global.spGlobal, under keys that all
 * start with "kids_", and decides per mode which categories and single titles stay visible. A
 * salted SHA-256 PIN gates the profile: isOn needs both the stored flag and a PIN. checkPin counts
 * failures in static memory and locks further checks for a minute after five misses. Visibility
 * comes from allowed category ids per mode, which default to titles matched by looksKids, and from
 * cherry-picked items stored as "mode:id" with a pipe-separated record. isAllowed, hasContent and
 * allowedHistoryCount combine both sources over category snapshots from listFor.
 */
package com.valterel.model;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Kids Profile (shields the child from "+18"/adult content + a PIN lock for settings). */
public final class KidsMode {

    private KidsMode() {}

    private static final String K_ON = "kids_on";
    private static final String K_PIN = "kids_pin_hash";
    private static final String K_SALT = "kids_pin_salt";
    /**
     * The mode number is appended to these two prefixes, giving for example "kids_cats_0" and
     * "kids_cats_set_0" as separate keys.
     */
    private static final String K_CATS = "kids_cats_";
    private static final String K_CATS_SET = "kids_cats_set_";
    private static final String K_ITEMS = "kids_items";
    private static final String K_DATA = "kids_data_";
    private static SharedPreferences sp() { return Global.spGlobal; }

    /**
     * These counters are not written to preferences, so they start at zero in each new process.
     */
    private static int sFails = 0;
    private static long sLockUntil = 0L;
    private static final int MAX_TRIES = 5;

    /**
     * A stored flag of true still reads as off when no PIN hash is present.
     */
    public static boolean isOn() { return sp() != null && sp().getBoolean(K_ON, false) && hasPin(); }
    public static boolean hasPin() { return sp() != null && !sp().getString(K_PIN, "").isEmpty(); }
    public static void setOn(boolean on) {
        // Turning on without a PIN stores false, so the flag can only become true after setPin.
        if (sp() != null) sp().edit().putBoolean(K_ON, on && hasPin()).apply();
    }

    /**
     * Each call draws a fresh 16-byte salt, so the previous hash no longer matches any PIN.
     */
    public static void setPin(String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String s = hex(salt);
        sp().edit().putString(K_SALT, s).putString(K_PIN, hash(s, pin)).apply();
    }

    /** Delete ALL Kids Mode settings+content. */
    public static void removeAll() {
        // Every key with the "kids_" prefix is removed, including PIN and salt, so hasPin and isOn
        // return false afterwards.
        SharedPreferences.Editor e = sp().edit();
        for (String k : sp().getAll().keySet()) {
            if (k.startsWith("kids_")) e.remove(k);
        }
        e.apply();
    }

    /** How many seconds remain for the PIN lock out (0 = unlocked). */
    public static int lockedSeconds() {
        long left = sLockUntil - System.currentTimeMillis();
        // Rounds up, so 1500 ms left gives (1500 + 999) / 1000 = 2 seconds and the value only
        // reaches 0 once the lock has expired.
        return left > 0 ? (int) ((left + 999) / 1000) : 0;
    }

    public static boolean checkPin(String pin) {
        // While locked, a call fails without hashing and without adding to the failure count.
        if (sp() == null || lockedSeconds() > 0) return false;
        // A missing PIN defaults to "-", which a hex digest or the empty string returned by hash
        // can never equal.
        boolean ok = hash(sp().getString(K_SALT, ""), pin).equals(sp().getString(K_PIN, "-"));
        if (ok) { sFails = 0; return true; }
        // The fifth miss resets the counter and sets a 60 000 ms lock, so after it expires another
        // five misses are allowed.
        if (++sFails >= MAX_TRIES) { sFails = 0; sLockUntil = System.currentTimeMillis() + 60_000L; }
        return false; // 1-minute lock after 5 failed tries
    }

    private static String hash(String salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest((salt + ":" + pin).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { return ""; }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Each byte gives two lowercase hex digits, so the 16-byte salt becomes 32 characters.
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
        return sb.toString();
    }

    // ── Category filtering ──────────────────────────────────────────────────
    private static final String[] KID_WORDS = {
        "kid", "kids", "child", "cartoon", "animation", "anime", "disney", "pixar",
        "nick", "junior", "baby", "toon", "spacetoon", "family",
        // Arabic: kids / kid / cartoon / drawings / spacetoon / anime
        "اطفال", "أطفال", "طفل", "كرتون", "رسوم", "سبيستون", "انمي", "أنمي",
        // Turkish (cocuk), French/generic, Kurdish (zarok, mindal)
        "çocuk", "cocuk", "enfant", "infantil", "kinder", "zarok", "\u0645\u0646\u062f\u0627\u06b5", "مندال"
    };

    public static boolean looksKids(String title) {
        if (title == null) return false;
        String t = title.toLowerCase(Locale.ROOT);
        // The adult markers are checked before the kid words, so a title such as "Cartoon +18"
        // returns false.
        if (t.contains("+18") || t.contains("adult") || t.contains("xxx")) return false;
        for (String w : KID_WORDS) if (t.contains(w)) return true;
        return false;
    }

    /** Selected categories per mode; default "all kid-looking categories are selected" (mode 0/1/2). */
    public static Set<String> allowedCats(int mode) {
        if (sp() == null) return new HashSet<>();
        // Until setAllowedCats has run for this mode, the default is rebuilt from the current
        // category titles on every call.
        if (!sp().getBoolean(K_CATS_SET + mode, false)) {
            Set<String> out = new HashSet<>();
            for (Category c : listFor(mode))
                if (c != null && looksKids(c.title)) out.add(String.valueOf(c.id));
            return out;
        }
        return new HashSet<>(sp().getStringSet(K_CATS + mode, new HashSet<>()));
    }

    public static void setAllowedCats(int mode, Set<String> ids) {
        // The flag is stored with the set, so an empty selection stays empty instead of falling
        // back to the looksKids default.
        sp().edit().putStringSet(K_CATS + mode, new HashSet<>(ids))
                .putBoolean(K_CATS_SET + mode, true).apply();
    }

    public static boolean isCatAllowed(int mode, int catId) {
        return allowedCats(mode).contains(String.valueOf(catId));
    }

    /** List of the relevant categories for the mode (snapshot). */
    public static List<Category> listFor(int mode) {
        // Any mode other than live or movie reads the series list.
        ArrayList<Category> base = (mode == Global.MODE_LIVE) ? Global.liveList
                : (mode == Global.MODE_MOVIE) ? Global.movieList : Global.serieList;
        synchronized (base) { return new ArrayList<>(base); }
    }

    // ── Cherry-picked items: each title whose entire watching experience is open ────
    public static Set<String> items() {
        if (sp() == null) return new HashSet<>();
        return new HashSet<>(sp().getStringSet(K_ITEMS, new HashSet<>()));
    }

    public static boolean isItem(int mode, int chnId) {
        return items().contains(mode + ":" + chnId);
    }

    /** Select/deselect a title; its record (title+poster) is saved when selecting. */
    public static boolean toggleItem(int mode, Channel ch) {
        Set<String> all = items();
        // The key joins mode and channel id, for example mode 1 and id 42 give "1:42".
        String k = mode + ":" + ch.id;
        SharedPreferences.Editor e = sp().edit();
        boolean on;
        if (all.remove(k)) { on = false; e.remove(K_DATA + k); }
        else {
            on = true; all.add(k);
            // The record is id|title|type|posterId|iconUrl; pipes inside the title become a
            // fullwidth bar and pipes inside the URL become %7C, so the split in itemsFor sees
            // exactly five fields.
            e.putString(K_DATA + k, ch.id + "|"
                + (ch.title != null ? ch.title.replace("|", "｜") : "") + "|"
                + ch.type + "|" + ch.posterId + "|"
                + (ch.iconUrl != null ? ch.iconUrl.replace("|", "%7C") : ""));
        }
        e.putStringSet(K_ITEMS, all).apply();
        return on;
    }

    public static List<Channel> itemsFor(int mode) {
        ArrayList<Channel> out = new ArrayList<>();
        for (String k : items()) {
            if (!k.startsWith(mode + ":")) continue;
            String raw = sp().getString(K_DATA + k, null);
            if (raw == null) continue;
            String[] p = raw.split("\\|", 5);
            Channel ch = new Channel();
            // A record whose id cannot be parsed is skipped, while a bad type or poster id leaves
            // the Channel default in place.
            try { ch.id = Integer.parseInt(p[0]); } catch (Exception ignored) { continue; }
            ch.title = p.length > 1 ? p[1].replace("｜", "|") : "";
            try { ch.type = Integer.parseInt(p[2]); } catch (Exception ignored) {}
            try { ch.posterId = Integer.parseInt(p[3]); } catch (Exception ignored) {}
            ch.iconUrl = p.length > 4 ? p[4] : "";
            out.add(ch);
        }
        return out;
    }

    /** Is there anything open in this mode (cherry-picked or full category)? */
    public static boolean hasContent(int mode) {
        if (!itemsFor(mode).isEmpty()) return true;
        Set<String> al = allowedCats(mode);
        for (Category c : listFor(mode))
            if (c != null && al.contains(String.valueOf(c.id))) return true;
        return false;
    }

    /** How many history entries are visible in this mode. */
    public static int allowedHistoryCount(int mode) {
        int n = 0;
        // An entry counts when either its channel id or its positive poster id passes isAllowed.
        for (WatchEntry e : Global.getHistoryForMode(mode))
            if (isAllowed(mode, e.chnId) || (e.posterId > 0 && isAllowed(mode, e.posterId))) n++;
        return n;
    }

    public static boolean isAllowed(int mode, int id) {
        // Cherry-picked items are checked first; otherwise only categories in the allowed set are
        // walked.
        if (isItem(mode, id)) return true;
        Set<String> al = allowedCats(mode);
        for (Category c : listFor(mode)) {
            if (c == null || !al.contains(String.valueOf(c.id))) continue;
            // The code login's series list holds the shows themselves, their episodes loaded lazily.
            if (mode == Global.MODE_SERIE && !Global.isUserMode() && c.id == id) return true;
            // The search covers the category's channels, then each subcategory's id and channels,
            // then the channels one level deeper.
            for (Channel ch : c.pChannels) if (ch.id == id || ch.hasId(id)) return true;
            for (Category s : c.pCategories) {
                if (s.id == id) return true;
                for (Channel ch : s.pChannels) if (ch.id == id) return true;
                for (Category se : s.pCategories)
                    for (Channel ch : se.pChannels) if (ch.id == id) return true;
            }
        }
        return false;
    }
}
