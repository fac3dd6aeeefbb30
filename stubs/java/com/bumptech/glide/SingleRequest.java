/* Stand-in for Glide's request engine (the library can't be had here): fetches one model off the main thread, decodes it with BitmapFactory and delivers it to its target and listeners on the main thread. */
package com.bumptech.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SingleRequest<R> implements Runnable {
    /**
     * The timeout(int) request option is ignored in this stub, so every connect and read uses this
     * fixed 2500 ms, unlike Glide, which takes the value from that option.
     */
    private static final int TIMEOUT_MS = 2500;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "glide-load");
        t.setDaemon(true);
        return t;
    });
    /** Main thread only. The request is held weakly so the map does not keep its view alive. */
    private static final Map<ImageView, WeakReference<SingleRequest<?>>> CURRENT =
            new WeakHashMap<>();

    private final RequestBuilder<R> request;
    private final ImageViewTarget<R> target;
    private volatile boolean cancelled;
    private DataSource dataSource = DataSource.LOCAL;

    SingleRequest(RequestBuilder<R> request, ImageViewTarget<R> target) {
        this.request = request;
        this.target = target;
    }

    /**
     * No memory or disk cache is consulted here, so each begin with a model fetches and decodes it
     * again, unlike Glide, which looks in its caches first.
     */
    void begin() {
        WeakReference<SingleRequest<?>> previous =
                CURRENT.put(target.getView(), new WeakReference<SingleRequest<?>>(this));
        SingleRequest<?> superseded = previous == null ? null : previous.get();
        if (superseded != null) superseded.cancelled = true;
        if (request.model == null) {
            fail(new GlideException("Received null model"));
            return;
        }
        target.onLoadStarted(drawable(request.getPlaceholderDrawable(), request.getPlaceholderId()));
        EXECUTOR.execute(this);
    }

    @Override
    public void run() {
        if (cancelled) return;
        try {
            R resource = load();
            MAIN.post(() -> succeed(resource));
        } catch (Exception e) {
            GlideException error = e instanceof GlideException ? (GlideException) e
                    : new GlideException("Failed to load " + request.model, e);
            MAIN.post(() -> fail(error));
        }
    }

    private void succeed(R resource) {
        if (cancelled) return;
        boolean handled = false;
        for (RequestListener<R> l : request.listeners) {
            // Here isFirstResource is always true and the data source is only LOCAL or REMOTE, as
            // there are no thumbnails or caches; Glide can pass false and report cache sources.
            handled |= l.onResourceReady(resource, request.model, target, dataSource, true);
        }
        // No transition is run before the target gets the resource, unlike Glide, which applies
        // the request's transition options.
        if (!handled) target.onResourceReady(resource);
    }

    private void fail(GlideException e) {
        if (cancelled) return;
        boolean handled = false;
        for (RequestListener<R> l : request.listeners) {
            handled |= l.onLoadFailed(e, request.model, target, true);
        }
        if (handled) return;
        if (request.errorBuilder != null) {
            new SingleRequest<>(request.errorBuilder, target).begin();
            return;
        }
        // A null model shows the fallback drawable; every failure falls back to the error
        // drawable, then to the placeholder.
        Drawable d = request.model == null
                ? drawable(request.getFallbackDrawable(), request.getFallbackId()) : null;
        if (d == null) d = drawable(request.getErrorPlaceholder(), request.getErrorId());
        if (d == null) d = drawable(request.getPlaceholderDrawable(), request.getPlaceholderId());
        target.onLoadFailed(d);
    }

    private Drawable drawable(Drawable drawable, int resourceId) {
        if (drawable != null || resourceId == 0) return drawable;
        return resourceDrawable(resourceId);
    }

    private Drawable resourceDrawable(int resourceId) {
        Resources.Theme theme = request.getTheme();
        return theme != null ? theme.getResources().getDrawable(resourceId, theme)
                : request.context.getDrawable(resourceId);
    }

    /** Runs on a worker thread. */
    private R load() throws Exception {
        Object model = request.model;
        Class<R> type = request.transcodeClass;
        if (model instanceof Bitmap || model instanceof Drawable) return convert(model);
        if (model instanceof Integer && type.isAssignableFrom(Drawable.class)
                && !"raw".equals(request.context.getResources().getResourceTypeName((Integer) model))) {
            return convert(resourceDrawable((Integer) model));
        }
        byte[] data = bytes(model);
        long[] gif = type == Bitmap.class ? null : parseGif(data);
        if (type == GifDrawable.class && gif == null) {
            throw new GlideException("Not a GIF: " + model);
        }
        if (gif != null && (type == GifDrawable.class || gif[0] > 1)) {
            // Only the first frame is decoded, so the GIF shows as a still image whose running
            // time comes from its delays; Glide's GifDrawable decodes and draws every frame.
            return convert(new GifDrawable(decodeBitmap(data), gif[1], (int) gif[2]));
        }
        return convert(decodeBitmap(data));
    }

    private R convert(Object resource) throws GlideException {
        Class<R> type = request.transcodeClass;
        if (type.isInstance(resource)) return type.cast(resource);
        if (resource instanceof Bitmap && type.isAssignableFrom(BitmapDrawable.class)) {
            return type.cast(new BitmapDrawable(request.context.getResources(), (Bitmap) resource));
        }
        if (resource instanceof BitmapDrawable && type == Bitmap.class) {
            return type.cast(((BitmapDrawable) resource).getBitmap());
        }
        throw new GlideException("Cannot turn a " + resource.getClass().getName() + " into a "
                + type.getName());
    }

    private byte[] bytes(Object model) throws IOException, GlideException {
        Context context = request.context;
        if (model instanceof byte[]) return (byte[]) model;
        if (model instanceof Integer) return read(context.getResources().openRawResource((Integer) model));
        if (model instanceof File) return read(new FileInputStream((File) model));
        if (model instanceof URL) return fetch((URL) model);
        if (model instanceof String) {
            Uri uri = Uri.parse((String) model);
            model = uri.getScheme() == null ? Uri.fromFile(new File((String) model)) : uri;
        }
        if (model instanceof Uri) {
            Uri uri = (Uri) model;
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return fetch(new URL(uri.toString()));
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException(uri.toString());
            return read(in);
        }
        throw new GlideException("No loader for a " + model.getClass().getName());
    }

    private byte[] fetch(URL url) throws IOException {
        dataSource = DataSource.REMOTE;
        // HttpURLConnection does not follow redirects between http and https itself.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code / 100 == 3 && location != null && redirects < 5) {
                    url = new URL(url, location);
                    continue;
                }
                if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
                return read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Decodes with the largest power-of-two subsampling that keeps the override size. */
    private Bitmap decodeBitmap(byte[] data) throws IOException {
        // Only an explicit override size drives subsampling here, and only by powers of two; Glide
        // also uses the target's measured size and scales exactly with its downsample strategy.
        int width = request.getOverrideWidth(), height = request.getOverrideHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) throw new IOException("Cannot decode image of " + data.length + " bytes");
        return bitmap;
    }

    /**
     * Reads a GIF's block structure: {frame count, summed frame delays in ms, plays (0 forever)},
     * or null when the data is not a GIF. Without a NETSCAPE2.0 loop block a GIF plays once;
     * a loop count n in that block means n repeats after the first play.
     */
    static long[] parseGif(byte[] d) {
        if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') return null;
        long frames = 0, delayMs = 0, plays = 1;
        int p = 13;
        if ((d[10] & 0x80) != 0) p += 3 << ((d[10] & 7) + 1);     // global color table
        while (p < d.length) {
            int block = d[p++] & 0xFF;
            if (block == 0x2C) {                                  // image descriptor
                if (p + 9 > d.length) break;
                frames++;
                int packed = d[p + 8] & 0xFF;
                p += 9;
                if ((packed & 0x80) != 0) p += 3 << ((packed & 7) + 1);   // local color table
                p++;                                              // LZW minimum code size
            } else if (block == 0x21 && p < d.length) {           // extension
                int label = d[p++] & 0xFF;
                if (label == 0xF9 && p + 3 < d.length) {          // graphic control
                    delayMs += ((d[p + 2] & 0xFF) | (d[p + 3] & 0xFF) << 8) * 10L;
                } else if (label == 0xFF && p + 15 < d.length
                        && new String(d, p + 1, 11, StandardCharsets.US_ASCII).equals("NETSCAPE2.0")) {
                    int loops = (d[p + 14] & 0xFF) | (d[p + 15] & 0xFF) << 8;
                    plays = loops == 0 ? 0 : loops + 1;
                }
            } else {
                break;                                            // trailer or corrupt data
            }
            while (p < d.length && d[p] != 0) p += (d[p] & 0xFF) + 1;   // data sub-blocks
            p++;                                                  // block terminator
        }
        return new long[] {frames, delayMs, plays};
    }
}
