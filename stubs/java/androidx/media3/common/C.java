// Stand-in for media3 (not available here): the few constants the app uses.
package androidx.media3.common;

public final class C {
    /** Marks an unknown time or duration, as in media3. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** Same value as android.media.AudioAttributes.USAGE_MEDIA. */
    public static final int USAGE_MEDIA = 1;
    /** Same value as android.media.AudioAttributes.CONTENT_TYPE_SPEECH. */
    public static final int AUDIO_CONTENT_TYPE_SPEECH = 1;

    private C() {
    }
}
