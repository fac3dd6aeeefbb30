/* Stand-in for Glide's RequestManager (the library can't be had here): starts typed requests carrying its default options and listeners. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestManager {
    protected final Glide glide;
    protected final Context context;
    private final List<RequestListener<Object>> defaultRequestListeners =
            new CopyOnWriteArrayList<>();
    private RequestOptions requestOptions;

    /**
     * In this stub lifecycle and treeNode are ignored and nothing is registered, whereas Glide's
     * RequestManager adds itself to the lifecycle so its requests pause, resume and are cleared
     * with the host.
     */
    public RequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
            Context context) {
        this.glide = glide;
        this.context = context;
        setRequestOptions(glide.getDefaultRequestOptions());
    }

    protected synchronized void setRequestOptions(RequestOptions toSet) {
        requestOptions = toSet.clone().autoClone();
    }

    synchronized RequestOptions getDefaultRequestOptions() {
        return requestOptions;
    }

    List<RequestListener<Object>> getDefaultRequestListeners() {
        return defaultRequestListeners;
    }

    public synchronized RequestManager applyDefaultRequestOptions(RequestOptions requestOptions) {
        this.requestOptions = this.requestOptions.apply(requestOptions).autoClone();
        return this;
    }

    public synchronized RequestManager setDefaultRequestOptions(RequestOptions requestOptions) {
        setRequestOptions(requestOptions);
        return this;
    }

    /** Accepted; requests are not tied to a lifecycle here. */
    public synchronized RequestManager clearOnStop() {
        return this;
    }

    public RequestManager addDefaultRequestListener(RequestListener<Object> listener) {
        defaultRequestListeners.add(listener);
        return this;
    }

    public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new RequestBuilder<>(glide, this, resourceClass, context);
    }

    public RequestBuilder<Bitmap> asBitmap() { return as(Bitmap.class); }
    public RequestBuilder<GifDrawable> asGif() { return as(GifDrawable.class); }
    public RequestBuilder<Drawable> asDrawable() { return as(Drawable.class); }
    public RequestBuilder<File> asFile() { return as(File.class); }
    public RequestBuilder<File> downloadOnly() { return as(File.class).apply(RequestBuilder.DOWNLOAD_ONLY_OPTIONS); }
    public RequestBuilder<File> download(Object model) { return downloadOnly().load(model); }

    public RequestBuilder<Drawable> load(Bitmap bitmap) { return asDrawable().load(bitmap); }
    public RequestBuilder<Drawable> load(Drawable drawable) { return asDrawable().load(drawable); }
    public RequestBuilder<Drawable> load(String string) { return asDrawable().load(string); }
    public RequestBuilder<Drawable> load(Uri uri) { return asDrawable().load(uri); }
    public RequestBuilder<Drawable> load(File file) { return asDrawable().load(file); }
    public RequestBuilder<Drawable> load(Integer resourceId) { return asDrawable().load(resourceId); }
    @Deprecated
    public RequestBuilder<Drawable> load(URL url) { return asDrawable().load(url); }
    public RequestBuilder<Drawable> load(byte[] model) { return asDrawable().load(model); }
    public RequestBuilder<Drawable> load(Object model) { return asDrawable().load(model); }
}
