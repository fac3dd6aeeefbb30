package com.valterel.util;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Written in place of the RequestOptions subclass Glide's annotation processor generates for the
 * app module (the processor can't run here). GlideRequests stores its default options as this
 * type; only apply, which it calls, is re-declared to keep the type.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
    @NonNull
    @CheckResult
    @Override
    public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        return (GlideOptions) super.apply(options);
    }
}
