// Stand-in for media3 (not available here): the player interface, its states and its listener.
package androidx.media3.common;

import android.view.SurfaceView;

import androidx.annotation.Nullable;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Callbacks arrive on the main looper; every method defaults to doing nothing. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }

    void addListener(Listener listener);

    /** The view the video would be drawn on; null clears it. */
    void setVideoSurfaceView(@Nullable SurfaceView surfaceView);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    int getPlaybackState();

    @Nullable
    PlaybackException getPlayerError();

    void seekTo(long positionMs);

    long getCurrentPosition();

    /** Duration in ms, or C.TIME_UNSET when unknown. */
    long getDuration();

    void stop();

    void release();
}
