/* Stand-in for Glide's GlideBuilder (the library can't be had here): keeps the default request options; cache settings are accepted and ignored. */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.request.RequestOptions;

public final class GlideBuilder {
    private RequestOptions defaultRequestOptions = new RequestOptions();

    public GlideBuilder setMemoryCache(LruResourceCache memoryCache) {
        return this;
    }

    public GlideBuilder setDiskCache(InternalCacheDiskCacheFactory diskCacheFactory) {
        return this;
    }

    public GlideBuilder setDefaultRequestOptions(RequestOptions requestOptions) {
        defaultRequestOptions = requestOptions;
        return this;
    }

    Glide build(Context context, GeneratedAppGlideModule.RequestManagerFactory factory) {
        return new Glide(context, defaultRequestOptions, factory);
    }
}
