/* Stand-in for Glide's RequestBuilder (the library can't be had here): collects the model, listeners and options of one request and starts it into an ImageView. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects a model, listeners and an optional error builder on top of the inherited options. into
 * checks the transcode class and starts a clone of the builder, whose listener list and error
 * builder are copied too.
 */
@SuppressWarnings("unchecked")
public class RequestBuilder<TranscodeType> extends BaseRequestOptions<RequestBuilder<TranscodeType>>
        implements Cloneable {
    protected static final RequestOptions DOWNLOAD_ONLY_OPTIONS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.DATA).priority(Priority.LOW).skipMemoryCache(true);

    final Glide glide;
    final RequestManager requestManager;
    final Context context;
    final Class<TranscodeType> transcodeClass;
    Object model;
    List<RequestListener<TranscodeType>> listeners = new ArrayList<>();
    RequestBuilder<TranscodeType> errorBuilder;

    protected RequestBuilder(Glide glide, RequestManager requestManager,
            Class<TranscodeType> transcodeClass, Context context) {
        this.glide = glide;
        this.requestManager = requestManager;
        this.transcodeClass = transcodeClass;
        this.context = context;
        for (RequestListener<Object> l : requestManager.getDefaultRequestListeners()) {
            listeners.add((RequestListener<TranscodeType>) (RequestListener<?>) l);
        }
        apply(requestManager.getDefaultRequestOptions());
    }

    protected RequestBuilder(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        this(other.glide, other.requestManager, transcodeClass, other.context);
        model = other.model;
        apply(other);
    }

    protected RequestBuilder<File> getDownloadOnlyRequest() {
        return new RequestBuilder<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    /** Replaces all listeners, the request manager's defaults included. */
    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        listeners = new ArrayList<>();
        return addListener(requestListener);
    }

    public RequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        if (requestListener != null) listeners.add(requestListener);
        return this;
    }

    /** Started into the same view when this request fails and no listener handled it. */
    public RequestBuilder<TranscodeType> error(RequestBuilder<TranscodeType> errorBuilder) {
        this.errorBuilder = errorBuilder;
        return this;
    }

    public RequestBuilder<TranscodeType> error(Object model) {
        if (model == null) return error((RequestBuilder<TranscodeType>) null);
        RequestBuilder<TranscodeType> fallbackRequest = clone();
        fallbackRequest.errorBuilder = null;
        return error(fallbackRequest.load(model));
    }

    // Thumbnails and transitions are accepted and ignored.
    public RequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) { return this; }
    public RequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType>... thumbnails) { return this; }
    public RequestBuilder<TranscodeType> thumbnail(List<RequestBuilder<TranscodeType>> thumbnails) { return this; }
    @Deprecated
    public RequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) { return this; }
    public RequestBuilder<TranscodeType> transition(
            TransitionOptions<?, ? super TranscodeType> transitionOptions) { return this; }

    public RequestBuilder<TranscodeType> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<TranscodeType> load(Bitmap bitmap) { return load((Object) bitmap); }
    public RequestBuilder<TranscodeType> load(Drawable drawable) { return load((Object) drawable); }
    public RequestBuilder<TranscodeType> load(String string) { return load((Object) string); }
    public RequestBuilder<TranscodeType> load(Uri uri) { return load((Object) uri); }
    public RequestBuilder<TranscodeType> load(File file) { return load((Object) file); }
    public RequestBuilder<TranscodeType> load(Integer resourceId) { return load((Object) resourceId); }
    @Deprecated
    public RequestBuilder<TranscodeType> load(URL url) { return load((Object) url); }
    public RequestBuilder<TranscodeType> load(byte[] model) { return load((Object) model); }

    /**
     * Starts loading a copy of this request into the view, superseding any request still running
     * for it. Only Bitmap and Drawable requests can be shown in an ImageView.
     */
    public ImageViewTarget<TranscodeType> into(ImageView view) {
        if (!Bitmap.class.isAssignableFrom(transcodeClass)
                && !Drawable.class.isAssignableFrom(transcodeClass)) {
            throw new IllegalArgumentException("Cannot show a " + transcodeClass.getName()
                    + " in an ImageView, only Bitmap and Drawable requests");
        }
        // Glide reads the view's scale type to pick a crop or fit when no transformation is set.
        // This stub instead sets the view's scale type from getScaleType and picks no
        // transformation.
        if (getScaleType() != null) view.setScaleType(getScaleType());
        ImageViewTarget<TranscodeType> target = new ImageViewTarget<>(view);
        // No main-thread check is made here, whereas Glide's into asserts that it runs on the main
        // thread.
        new SingleRequest<>(clone(), target).begin();
        return target;
    }

    @Override
    public RequestBuilder<TranscodeType> clone() {
        RequestBuilder<TranscodeType> copy = super.clone();
        copy.listeners = new ArrayList<>(listeners);
        if (errorBuilder != null) copy.errorBuilder = errorBuilder.clone();
        return copy;
    }
}
