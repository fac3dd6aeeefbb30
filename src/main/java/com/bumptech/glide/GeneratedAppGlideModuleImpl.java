package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.valterel.util.GlideRequests;
import com.valterel.util.VortexGlideModule;

/**
 * Written in place of the class Glide's annotation processor generates for VortexGlideModule
 * (the processor can't run here). Glide finds it by name on first use, applies the app module's
 * options and builds its request managers as GlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final VortexGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new VortexGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
