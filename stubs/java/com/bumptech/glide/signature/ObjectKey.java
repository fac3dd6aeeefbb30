/* Stand-in for Glide's ObjectKey (the library can't be had here): a signature only matters to a cache, and there is none here. */
package com.bumptech.glide.signature;

import com.bumptech.glide.load.Key;

public final class ObjectKey implements Key {
    public ObjectKey(Object object) {
    }
}
