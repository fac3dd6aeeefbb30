package com.valterel.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valterel.code.SplashActivity;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.model.WatchEntry;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the entries you're mid-way through in the Android TV "Watch Next"
 * row. Cards are built from the watch-position history Vortex already
 * keeps ({@link Global#watchHistory}); tapping one opens the app through a
 * {@code valterel://resume/<mode>/<id>} link carrying the entry's history
 * extras.
 * <p>
 * Entries of mode 0, finished entries and entries with no more than five
 * seconds watched get no card, and no cards are shown while Kids Mode is
 * on. Plain-HTTP poster URLs go through {@link #httpsPoster(String)}
 * before they're written.
 */
public final class WatchNext {
    private WatchNext() {
    }

    /** Most cards kept in the Watch Next row. */
    private static final int MAX_CARDS = 10;

    /** Poster art aspect ratio code for a 2:3 movie poster. */
    private static final int ASPECT_RATIO_MOVIE_POSTER = 5;

    /** Serializes concurrent syncs so their delete/insert passes don't interleave. */
    private static final Object LOCK = new Object();

    /** {@code false} on pre-Android-8 devices and non-TV hosts. */
    public static boolean supported(@Nullable Context context) {
        // The null check has to come before getPackageManager(), and the && chain only reaches it
        // when the SDK is 26 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** Background resync from the current history; safe to call from the main thread. */
    public static void syncAsync(@Nullable Context context) {
        if (!supported(context)) return;
        // The application context is passed to the worker so the thread doesn't hold on to the
        // calling activity.
        final Context app = context.getApplicationContext();
        // Snapshot on the caller's thread so later changes to
        // watchHistory can't race the worker's iteration.
        final List<WatchEntry> entries = new ArrayList<>();
        // This locks on the same map that writers of watchHistory are expected to lock on. A copy
        // taken without that lock could see the map change mid-copy.
        synchronized (Global.watchHistory) {
            entries.addAll(Global.watchHistory.values());
        }
        new Thread(() -> {
            // Every call starts its own thread, and LOCK makes those threads run one sync at a
            // time in full.
            synchronized (LOCK) {
                try {
                    sync(app, entries);
                } catch (Throwable t) {
                    // Any failure on the worker, including an Error, is only logged, so a failed
                    // sync leaves the row as the last sync left it.
                    Log.w("VortexWatchNext", "sync failed: " + t);
                }
            }
        }, "watch-next").start();
    }

    private static void sync(@NonNull Context context, @NonNull List<WatchEntry> entries) {
        final boolean kids = KidsMode.isOn();
        List<WatchEntry> wanted = new ArrayList<>();
        for (WatchEntry e : entries) {
            // When Kids Mode is on, every entry is skipped and wanted stays empty, so the final
            // loop deletes every card this app indexed.
            if (e == null || e.mode == Global.MODE_LIVE || kids
                    || e.resumeTime <= 5000L || e.isFinished()) continue;
            wanted.add(e);
        }
        // Most recently watched first -- it survives the MAX_CARDS cut.
        Collections.sort(wanted, (a, b) -> Long.compare(b.timestamp, a.timestamp));
        // With 14 qualifying entries, only the 10 most recent are kept, and cards for the other 4
        // are deleted below.
        if (wanted.size() > MAX_CARDS) wanted = wanted.subList(0, MAX_CARDS);

        final ContentResolver cr = context.getContentResolver();
        final Uri programs = TvContract.WatchNextPrograms.CONTENT_URI;

        // Index what we already own: key = "<mode>:<chnId>" -> {programId, browsable}.
        final Map<String, long[]> existing = new HashMap<>();
        try (Cursor c = cr.query(programs,
                new String[]{
                        TvContract.WatchNextPrograms._ID,
                        TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
                        TvContract.WatchNextPrograms.COLUMN_BROWSABLE},
                null, null, null)) {
            // If the provider returns no cursor, nothing is inserted or deleted on this pass.
            if (c == null) return;
            while (c.moveToNext()) {
                String key = c.getString(1);
                // Rows with no internal provider id aren't indexed, so this method never updates
                // or deletes them.
                if (key != null) existing.put(key, new long[]{c.getLong(0), c.getInt(2)});
            }
        }

        final java.util.Set<String> alive = new java.util.HashSet<>();
        for (WatchEntry e : wanted) {
            // This key is also written as the provider id, so entries with the same mode and chnId
            // share a single card.
            final String key = e.mode + ":" + e.chnId;
            alive.add(key);
            final ContentValues cv = values(context, e, key);
            final long[] row = existing.get(key);
            // row[1] holds the browsable column. A card whose browsable value is 0 is deleted and
            // inserted again instead of being updated.
            if (row != null && row[1] != 0) {
                // Still browsable: update the card in place; a card that
                // is no longer browsable is replaced with a fresh one.
                cr.update(TvContract.buildWatchNextProgramUri(row[0]), cv, null, null);
            } else {
                if (row != null) cr.delete(TvContract.buildWatchNextProgramUri(row[0]), null, null);
                cr.insert(programs, cv);
            }
        }

        // Drop cards whose entry no longer qualifies (finished, capped
        // out, or Kids Mode on).
        for (Map.Entry<String, long[]> row : existing.entrySet()) {
            if (!alive.contains(row.getKey())) {
                cr.delete(TvContract.buildWatchNextProgramUri(row.getValue()[0]), null, null);
            }
        }
        Log.i("VortexWatchNext", "synced " + wanted.size() + " card(s)");
    }

    /** HTTPS redirect targets already found, keyed by the original poster URL. */
    private static final Map<String, String> POSTER_CACHE = new HashMap<>();

    /**
     * Returns the HTTPS redirect target of a plain-HTTP poster URL, or the
     * URL itself when it doesn't redirect to HTTPS or can't be reached.
     */
    @Nullable
    private static String httpsPoster(@Nullable String url) {
        // Null and https URLs are returned as they are, and every other scheme is tried as a
        // connection.
        if (url == null || url.startsWith("https://")) return url;
        String cached = POSTER_CACHE.get(url);
        if (cached != null) return cached;
        String resolved;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Redirects aren't followed, so the Location header is read from the first response.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            // This blocks for up to 5 s to connect and 5 s to read.
            int code = con.getResponseCode();
            resolved = con.getHeaderField("Location");
            if (code < 300 || code >= 400 || resolved == null
                    || !resolved.startsWith("https://")) {
                resolved = url;
            }
        } catch (Exception e) {
            resolved = url;
        } finally {
            if (con != null) con.disconnect();
        }
        // Only URLs that actually redirected to HTTPS are cached, so a failed lookup is tried
        // again on the next sync.
        if (!resolved.equals(url)) {
            POSTER_CACHE.put(url, resolved);
        }
        return resolved;
    }

    @NonNull
    private static ContentValues values(@NonNull Context context,
                                        @NonNull WatchEntry e,
                                        @NonNull String key) {
        // Mode 2 entries are shown as TV episodes, all others as movies.
        boolean episode = e.mode == Global.MODE_SERIE;
        ContentValues cv = new ContentValues();
        cv.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, key);
        cv.put(TvContract.WatchNextPrograms.COLUMN_TYPE, episode
                ? TvContract.WatchNextPrograms.TYPE_TV_EPISODE
                : TvContract.WatchNextPrograms.TYPE_MOVIE);
        cv.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
                TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);

        cv.put(TvContract.WatchNextPrograms.COLUMN_TITLE, e.title != null ? e.title : "");

        // A posterId of 0 or less falls back to the /logo/vod/<chnId>.jpg path.
        String poster = e.posterId > 0
                ? Global.SERVER_URL + "/logo/cat/" + e.posterId
                : Global.SERVER_URL + "/logo/vod/" + e.chnId + ".jpg";
        cv.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI,
                httpsPoster(poster));
        cv.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
                ASPECT_RATIO_MOVIE_POSTER);

        cv.put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS,
                (int) Math.min(Integer.MAX_VALUE, e.resumeTime));
        // When the duration is 0 or negative, the column is left unset instead of being written as
        // 0.
        if (e.duration > 0) {
            cv.put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS,
                    (int) Math.min(Integer.MAX_VALUE, e.duration));
        }
        cv.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, e.timestamp);

        Intent intent = new Intent(context, SplashActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("valterel://resume/" + e.mode + "/" + e.chnId))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("INITIAL_MODE", e.mode)
                .putExtra("INITIAL_HISTORY", true)
                .putExtra("INITIAL_HISTORY_CHN_ID", e.chnId);
        // URI_INTENT_SCHEME serializes the component, the data and the extras into the stored
        // intent: URI.
        cv.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
        return cv;
    }
}
