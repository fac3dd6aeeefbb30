/*
 * Configures Glide for the app: it caps the memory cache and a disk cache kept in the app's
 * internal cache directory, and installs default options that requests start from.
 */
package com.valterel.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.valterel.iptv.R;

public class VortexGlideModule extends AppGlideModule {

    private static final long MEMORY_CACHE_BYTES = 20 * 1024 * 1024;   // 20 MB
    private static final long DISK_CACHE_BYTES   = 50 * 1024 * 1024;   // 50 MB

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from scanning the manifest for further modules.
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setMemoryCache(new LruResourceCache(MEMORY_CACHE_BYTES));
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_BYTES));

        // RGB_565 decoding, resource-only disk cache and a signature that
        // changes once a day.
        RequestOptions defaults = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .format(DecodeFormat.PREFER_RGB_565)
                .encodeFormat(Bitmap.CompressFormat.JPEG)
                .encodeQuality(85)
                .signature(new ObjectKey(System.currentTimeMillis() / (24 * 60 * 60 * 1000L)))
                .placeholder(R.drawable.movie)
                .error(R.drawable.movie);

        // The signature's day key is the time in ms divided by 86,400,000, for example 172,800,000
        // gives 2; it changes at UTC midnight but is computed once, when this runs.
        builder.setDefaultRequestOptions(defaults);
    }
}
