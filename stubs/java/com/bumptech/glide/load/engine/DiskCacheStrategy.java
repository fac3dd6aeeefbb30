/* Stand-in for Glide's DiskCacheStrategy (the library can't be had here): there is no disk cache, so it is accepted and ignored. */
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy { ALL, NONE, DATA, RESOURCE, AUTOMATIC }
