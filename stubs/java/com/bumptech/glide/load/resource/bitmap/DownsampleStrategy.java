/* Stand-in for Glide's DownsampleStrategy (the library can't be had here): only the type is needed, downsample(strategy) ignores it. */
package com.bumptech.glide.load.resource.bitmap;

public abstract class DownsampleStrategy {
}
