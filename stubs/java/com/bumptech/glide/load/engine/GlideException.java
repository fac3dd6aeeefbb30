/* Stand-in for Glide's GlideException (the library can't be had here): why a load failed, handed to RequestListener.onLoadFailed. */
package com.bumptech.glide.load.engine;

public final class GlideException extends Exception {
    public GlideException(String message) {
        super(message);
    }

    public GlideException(String message, Throwable cause) {
        super(message, cause);
    }
}
