/* Stand-in for Glide's InternalCacheDiskCacheFactory (the library can't be had here): there is no disk cache, so it is ignored. */
package com.bumptech.glide.load.engine.cache;

import android.content.Context;

public final class InternalCacheDiskCacheFactory {
    public InternalCacheDiskCacheFactory(Context context, long diskCacheSize) {
    }
}
