/* Stand-in for Glide's LruResourceCache (the library can't be had here): there is no memory cache, so the size is ignored. */
package com.bumptech.glide.load.engine.cache;

public class LruResourceCache {
    public LruResourceCache(long size) {
    }
}
