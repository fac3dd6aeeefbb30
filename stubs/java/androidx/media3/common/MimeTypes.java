// Stand-in for media3 (not available here): MIME type names the app passes to MediaItem.
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";

    private MimeTypes() {
    }
}
