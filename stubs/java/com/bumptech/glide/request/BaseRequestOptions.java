/* Stand-in for Glide's BaseRequestOptions (the library can't be had here): keeps placeholder, error and fallback drawables, theme, override size and a crop mode; options that only tune Glide's engine are accepted and ignored. */
package com.bumptech.glide.request;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

@SuppressWarnings("unchecked")
public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> implements Cloneable {
    // Bits for the options set explicitly; apply() copies only those.
    private static final int PLACEHOLDER = 1, ERROR = 2, FALLBACK = 4, THEME = 8, OVERRIDE = 16,
            SCALE = 32;

    private int fields;
    private Drawable placeholderDrawable, errorDrawable, fallbackDrawable;
    private int placeholderId, errorId, fallbackId;
    private Resources.Theme theme;
    private int overrideWidth = -1, overrideHeight = -1;
    private ImageView.ScaleType scaleType;
    private boolean isLocked, isAutoCloneEnabled;

    /**
     * Nothing in this group is stored, only edit() runs, so a locked object still throws; Glide
     * keeps each value and uses it to load, decode and cache, and its sizeMultiplier throws for
     * values outside 0 to 1, which this stub never does.
     */
    public T sizeMultiplier(float sizeMultiplier) { return edit().self(); }
    public T useUnlimitedSourceGeneratorsPool(boolean flag) { return edit().self(); }
    public T useAnimationPool(boolean flag) { return edit().self(); }
    public T onlyRetrieveFromCache(boolean flag) { return edit().self(); }
    public T diskCacheStrategy(DiskCacheStrategy strategy) { return edit().self(); }
    public T priority(Priority priority) { return edit().self(); }
    public T skipMemoryCache(boolean skip) { return edit().self(); }
    public T signature(Key signature) { return edit().self(); }
    public <Y> T set(Option<Y> option, Y value) { return edit().self(); }
    public T decode(Class<?> resourceClass) { return edit().self(); }
    public T encodeFormat(Bitmap.CompressFormat format) { return edit().self(); }
    public T encodeQuality(int quality) { return edit().self(); }
    public T frame(long frameTimeMicros) { return edit().self(); }
    public T format(DecodeFormat format) { return edit().self(); }
    public T disallowHardwareConfig() { return edit().self(); }
    public T downsample(DownsampleStrategy strategy) { return edit().self(); }
    public T timeout(int timeoutMs) { return edit().self(); }
    public T dontAnimate() { return edit().self(); }

    // Bitmap transformations are not run; the crop modes only pick the ImageView's scale type.
    public T transform(Transformation<Bitmap> transformation) { return edit().self(); }
    public T transform(Transformation<Bitmap>... transformations) { return edit().self(); }
    @Deprecated
    public T transforms(Transformation<Bitmap>... transformations) { return edit().self(); }
    public T optionalTransform(Transformation<Bitmap> transformation) { return edit().self(); }
    public <Y> T optionalTransform(Class<Y> resourceClass, Transformation<Y> transformation) { return edit().self(); }
    public <Y> T transform(Class<Y> resourceClass, Transformation<Y> transformation) { return edit().self(); }
    public T centerCrop() { return scale(ImageView.ScaleType.CENTER_CROP); }
    public T optionalCenterCrop() { return centerCrop(); }
    public T fitCenter() { return scale(ImageView.ScaleType.FIT_CENTER); }
    public T optionalFitCenter() { return fitCenter(); }
    public T centerInside() { return scale(ImageView.ScaleType.CENTER_INSIDE); }
    public T optionalCenterInside() { return centerInside(); }
    public T circleCrop() { return scale(ImageView.ScaleType.CENTER_CROP); } // no circular mask
    public T optionalCircleCrop() { return circleCrop(); }
    public T dontTransform() { return scale(null); }

    public T placeholder(Drawable drawable) { return placeholder(drawable, 0); }
    public T placeholder(int resourceId) { return placeholder(null, resourceId); }
    public T error(Drawable drawable) { return error(drawable, 0); }
    public T error(int resourceId) { return error(null, resourceId); }
    public T fallback(Drawable drawable) { return fallback(drawable, 0); }
    public T fallback(int resourceId) { return fallback(null, resourceId); }

    public T theme(Resources.Theme theme) {
        BaseRequestOptions<T> o = edit();
        o.theme = theme;
        o.fields |= THEME;
        return o.self();
    }

    public T override(int width, int height) {
        BaseRequestOptions<T> o = edit();
        o.overrideWidth = width;
        o.overrideHeight = height;
        o.fields |= OVERRIDE;
        return o.self();
    }

    public T override(int size) { return override(size, size); }

    /** Copies the options explicitly set on {@code other}; they win over this object's values. */
    public T apply(BaseRequestOptions<?> other) {
        BaseRequestOptions<T> o = edit();
        int f = other.fields;
        if ((f & PLACEHOLDER) != 0) { o.placeholderDrawable = other.placeholderDrawable; o.placeholderId = other.placeholderId; }
        if ((f & ERROR) != 0) { o.errorDrawable = other.errorDrawable; o.errorId = other.errorId; }
        if ((f & FALLBACK) != 0) { o.fallbackDrawable = other.fallbackDrawable; o.fallbackId = other.fallbackId; }
        if ((f & THEME) != 0) o.theme = other.theme;
        if ((f & OVERRIDE) != 0) { o.overrideWidth = other.overrideWidth; o.overrideHeight = other.overrideHeight; }
        if ((f & SCALE) != 0) o.scaleType = other.scaleType;
        o.fields |= f;
        return o.self();
    }

    public T lock() {
        isLocked = true;
        return self();
    }

    public T autoClone() {
        isAutoCloneEnabled = true;
        return lock();
    }

    @Override
    public T clone() {
        try {
            BaseRequestOptions<T> o = (BaseRequestOptions<T>) super.clone();
            o.isLocked = false;
            o.isAutoCloneEnabled = false;
            return o.self();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public final Drawable getPlaceholderDrawable() { return placeholderDrawable; }
    public final int getPlaceholderId() { return placeholderId; }
    public final Drawable getErrorPlaceholder() { return errorDrawable; }
    public final int getErrorId() { return errorId; }
    public final Drawable getFallbackDrawable() { return fallbackDrawable; }
    public final int getFallbackId() { return fallbackId; }
    public final Resources.Theme getTheme() { return theme; }
    public final int getOverrideWidth() { return overrideWidth; }
    public final int getOverrideHeight() { return overrideHeight; }
    public final ImageView.ScaleType getScaleType() { return scaleType; }

    /** The object to change: this one, a copy once autoClone() was called, or none once locked. */
    private BaseRequestOptions<T> edit() {
        if (isAutoCloneEnabled) return clone();
        if (isLocked) throw new IllegalStateException("You cannot modify locked options, consider clone()");
        return this;
    }

    private T self() {
        return (T) this;
    }

    private T scale(ImageView.ScaleType type) {
        BaseRequestOptions<T> o = edit();
        o.scaleType = type;
        o.fields |= SCALE;
        return o.self();
    }

    private T placeholder(Drawable drawable, int id) {
        BaseRequestOptions<T> o = edit();
        o.placeholderDrawable = drawable;
        o.placeholderId = id;
        o.fields |= PLACEHOLDER;
        return o.self();
    }

    private T error(Drawable drawable, int id) {
        BaseRequestOptions<T> o = edit();
        o.errorDrawable = drawable;
        o.errorId = id;
        o.fields |= ERROR;
        return o.self();
    }

    private T fallback(Drawable drawable, int id) {
        BaseRequestOptions<T> o = edit();
        o.fallbackDrawable = drawable;
        o.fallbackId = id;
        o.fields |= FALLBACK;
        return o.self();
    }
}
