/* Stand-in for Glide's ImageViewTarget (the library can't be had here): sets drawables and bitmaps into an ImageView and starts animated results. */
package com.bumptech.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewTarget<Z> implements Target<Z> {
    private final ImageView view;

    public ImageViewTarget(ImageView view) {
        this.view = view;
    }

    public ImageView getView() {
        return view;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // The previous result is being replaced, so an animation it runs must not report an end.
        Drawable old = view.getDrawable();
        if (old instanceof Animatable) ((Animatable) old).stop();
        view.setImageDrawable(placeholder);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        view.setImageDrawable(errorDrawable);
    }

    @Override
    public void onResourceReady(Z resource) {
        if (resource instanceof Bitmap) {
            view.setImageBitmap((Bitmap) resource);
            return;
        }
        view.setImageDrawable((Drawable) resource);
        if (resource instanceof Animatable) ((Animatable) resource).start();
    }
}
