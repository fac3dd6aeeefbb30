/* Stand-in for Glide's manager Lifecycle (the library can't be had here): requests are not paused with a lifecycle, so it is only a type. */
package com.bumptech.glide.manager;

public interface Lifecycle {
}
