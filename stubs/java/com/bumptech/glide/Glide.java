/* Stand-in for Glide's entry point (the library can't be had here): on first use it applies the generated app module to a GlideBuilder and hands out the one RequestManager its factory builds. */
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Built once, under double-checked locking, from the application context and the optional
 * generated module; it holds the default request options and a single RequestManager.
 */
public class Glide {
    private static volatile Glide glide;

    private final RequestOptions defaultRequestOptions;
    private final RequestManager requestManager;

    Glide(Context context, RequestOptions defaultRequestOptions,
            GeneratedAppGlideModule.RequestManagerFactory factory) {
        this.defaultRequestOptions = defaultRequestOptions;
        // Requests are not tied to a lifecycle here, so the lifecycle and tree node are bare.
        requestManager = factory.build(this, new Lifecycle() {}, new RequestManagerTreeNode() {},
                context);
    }

    public static Glide get(Context context) {
        if (glide == null) {
            synchronized (Glide.class) {
                if (glide == null) {
                    Context app = context.getApplicationContext();
                    if (app == null) app = context;
                    GeneratedAppGlideModule module = generatedModule(app);
                    GlideBuilder builder = new GlideBuilder();
                    if (module != null) module.applyOptions(app, builder);
                    glide = builder.build(app,
                            module != null ? module.getRequestManagerFactory() : RequestManager::new);
                }
            }
        }
        return glide;
    }

    public static RequestManager with(Context context) {
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            throw new IllegalArgumentException("You cannot start a load for a destroyed activity");
        }
        // Unlike Glide, every context shares this one manager, so loads never follow an activity's
        // or fragment's lifecycle.
        return get(context).requestManager;
    }

    public static RequestManager with(Activity activity) {
        return with((Context) activity);
    }

    RequestOptions getDefaultRequestOptions() {
        return defaultRequestOptions;
    }

    private static GeneratedAppGlideModule generatedModule(Context context) {
        try {
            Class<?> impl = Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl");
            return (GeneratedAppGlideModule) impl.getDeclaredConstructor(Context.class)
                    .newInstance(context);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create GeneratedAppGlideModuleImpl", e);
        }
    }
}
