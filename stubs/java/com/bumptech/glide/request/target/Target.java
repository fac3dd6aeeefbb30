/* Stand-in for Glide's Target (the library can't be had here): what a request shows its placeholder, error drawable or result in. */
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

public interface Target<R> {
    void onLoadStarted(Drawable placeholder);

    void onLoadFailed(Drawable errorDrawable);

    void onResourceReady(R resource);
}
