/* Stand-in for Glide's Key (the library can't be had here): a cache signature; there is no cache here, so it is only a type. */
package com.bumptech.glide.load;

public interface Key {
}
