/* Stand-in for Glide's GeneratedAppGlideModule (the library can't be had here): the base of the GeneratedAppGlideModuleImpl that Glide looks up by name; it also supplies the RequestManager factory. */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.module.AppGlideModule;

abstract class GeneratedAppGlideModule extends AppGlideModule {
    abstract RequestManagerFactory getRequestManagerFactory();

    interface RequestManagerFactory {
        RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
                Context context);
    }
}
