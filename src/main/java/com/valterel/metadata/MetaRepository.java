package com.valterel.metadata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.valterel.model.Global;
import com.valterel.netutil.JsonUtils;
import com.valterel.netutil.V6Api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Charge les fiches d'un contenu : cache mémoire (LRU) + cache disque 7 j dans filesDir,
 * puis réseau (/vmeta, avec repli pour les films). En mode utilisateur, le repli film
 * passe par V6Api.
 */
public final class MetaRepository {

    private static final long TTL_MS = 7L * 24 * 60 * 60 * 1000;

    private static final LruCache<String, Meta> MEM = new LruCache<>(40);
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MetaRepository() {}

    /** Reçoit toujours une Meta non nulle (Meta.loaded=false si rien). */
    public interface Callback {
        void onMeta(Meta meta);
    }

    public static void load(Context ctx, String type, int id, Callback cb) {
        String key = type + ":" + id;
        Meta mem = MEM.get(key);
        if (mem != null) {
            cb.onMeta(mem);
            return;
        }
        File dir = new File(ctx.getApplicationContext().getFilesDir(), "meta");
        IO.execute(() -> {
            Meta m = loadBlocking(dir, type, id);
            if (m.loaded) MEM.put(key, m);
            MAIN.post(() -> cb.onMeta(m));
        });
    }

    /** Oublie une fiche (cache mémoire + disque) pour forcer un re-fetch. */
    public static void invalidate(Context ctx, String type, int id) {
        MEM.remove(type + ":" + id);
        File f = new File(new File(ctx.getFilesDir(), "meta"), type + "_" + id + ".json");
        f.delete();
    }

    // ── Worker (thread IO) ──────────────────────────────────────────

    private static Meta loadBlocking(File dir, String type, int id) {
        File f = new File(dir, type + "_" + id + ".json");
        String cached = read(f);
        // Cache encore frais => parse immédiat, pas d'appel réseau.
        if (cached != null && System.currentTimeMillis() - f.lastModified() < TTL_MS) {
            Meta m = Meta.parse(type, id, cached);
            if (m.loaded) return m;
        }
        // Miss ou expiré : on re-tente le réseau (vmeta => fallback direct).
        String fresh = fetch(type, id);
        Meta m = Meta.parse(type, id, fresh);
        if (m.loaded) {
            write(dir, f, fresh);
            return m;
        }
        // Réseau KO mais un cache (expiré) reste meilleur que rien : stale-if-error.
        if (cached != null) {
            Meta stale = Meta.parse(type, id, cached);
            if (stale.loaded) return stale;
        }
        return m;
    }

    private static String fetch(String type, int id) {
        try {
            String url = "http://api.example/vmeta?type=" + type + "&id=" + id
                    + "&hash=" + URLEncoder.encode(Global.hash == null ? "" : Global.hash, "UTF-8");
            String r = JsonUtils.getJsonString(url);
            if (usable(r)) return r;
            if (Meta.MOVIE.equals(type)) {
                if (Global.isUserMode()) {
                    r = V6Api.call("movies_info", "movie_id", id);
                } else {
                    r = JsonUtils.getJsonString("http://api.example/android/vod?id=" + id
                            + "&hash=" + Global.hash);
                }
                if (usable(r)) return r;
            }
            // Séries : pas de repli, /vmeta seul.
        } catch (Exception e) {
            Log.w("VortexMeta", "fetch " + type + " " + id + " failed: " + e);
        }
        return null;
    }

    private static boolean usable(String r) {
        if (r == null) return false;
        r = r.trim();
        return !r.isEmpty() && !"{}".equals(r) && !"[]".equals(r)
                && (r.startsWith("{") || r.startsWith("["));
    }

    // ── Disque ──────────────────────────────────────────────────────

    private static String read(File f) {
        if (!f.exists() || f.length() == 0 || f.length() > 2_000_000) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int off = 0;
            while (off < b.length) {
                int n = in.read(b, off, b.length - off);
                if (n <= 0) break;
                off += n;
            }
            return new String(b, 0, off, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(File dir, File dest, String data) {
        try {
            dir.mkdirs();
            File tmp = new File(dir, dest.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            tmp.renameTo(dest);
        } catch (Exception ignored) {}
    }

    // ── Helpers partagés ────────────────────────────────────────────

    /**
     * Remplace la largeur TMDB dans une URL d'affiche selon le type de vue
     * (fiche ou grille) et sa largeur en pixels.
     * URLs non-TMDB renvoyées telles quelles.
     */
    public static String sized(String url, boolean detail, int viewWidthPx) {
        if (url == null || url.isEmpty()) return url;
        Matcher m = Pattern
                .compile("(image\\.tmdb\\.org/t/p/)[^/]+/")
                .matcher(url);
        if (!m.find()) return url;
        String size;
        if (detail) {
            size = viewWidthPx >= 1600 ? "w1280" : "w780";
        } else {
            size = viewWidthPx >= 1600 ? "w500" : "w342";
        }
        return url.substring(0, m.start()) + m.group(1) + size + "/" + url.substring(m.end());
    }
}
