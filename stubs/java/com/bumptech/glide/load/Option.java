/* Stand-in for Glide's Option (the library can't be had here): only the type is needed, set(option, value) ignores it. */
package com.bumptech.glide.load;

public final class Option<T> {
    private Option() {
    }
}
