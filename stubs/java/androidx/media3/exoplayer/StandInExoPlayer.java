// Stand-in for media3 (not available here): a player that renders nothing. prepare() opens the
// item's URI with HttpURLConnection off the main thread and reads a finished HLS playlist's length;
// after that the position runs on SystemClock.uptimeMillis through the usual player states.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class StandInExoPlayer implements ExoPlayer {
    /** Most of a response body read while looking for an HLS playlist; live streams never end. */
    private static final int MAX_BODY_BYTES = 64 * 1024;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private interface Event {
        void send(Listener listener);
    }

    private final DefaultHttpDataSource.Factory http;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = () -> {
        if (!checkEnded()) {
            scheduleEndCheck();
        }
    };

    @Nullable
    private MediaItem item;
    /** Kept only: nothing is rendered on it. */
    @Nullable
    private SurfaceView videoSurfaceView;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    @Nullable
    private PlaybackException error;
    private long durationMs = C.TIME_UNSET;
    /** Position at clockBaseMs; while playing it runs on from there. */
    private long positionBaseMs;
    private long clockBaseMs;
    /** Bumped by each open, stop and release, so a stale background result is dropped. */
    private int openToken;
    private boolean released;

    StandInExoPlayer(DefaultHttpDataSource.Factory http) {
        this.http = http;
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    @Override
    public void addListener(Listener listener) {
        if (!released) {
            listeners.add(listener);
        }
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        if (!released) {
            videoSurfaceView = surfaceView;
        }
    }

    /** Starts at 0; a player that is not idle reloads at once, as media3 does. */
    @Override
    public void setMediaItem(MediaItem mediaItem) {
        if (released) {
            return;
        }
        item = mediaItem;
        positionBaseMs = 0;
        clockBaseMs = now();
        durationMs = C.TIME_UNSET;
        if (state != STATE_IDLE) {
            startOpen();
        }
    }

    /** Clears a previous error and opens the item; does nothing unless idle. */
    @Override
    public void prepare() {
        if (released || state != STATE_IDLE) {
            return;
        }
        error = null;
        if (item == null) {
            moveTo(STATE_ENDED, playWhenReady);
        } else {
            startOpen();
        }
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (!released && playWhenReady != this.playWhenReady) {
            moveTo(state, playWhenReady);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        checkEnded();
        return playingNow();
    }

    @Override
    public int getPlaybackState() {
        checkEnded();
        return state;
    }

    @Nullable
    @Override
    public PlaybackException getPlayerError() {
        return error;
    }

    /** Clamped to [0, duration]; seeking back from the end makes the player ready again. */
    @Override
    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        long p = Math.max(0, positionMs);
        positionBaseMs = durationMs == C.TIME_UNSET ? p : Math.min(p, durationMs);
        clockBaseMs = now();
        if (state == STATE_ENDED && durationMs != C.TIME_UNSET && positionBaseMs < durationMs) {
            moveTo(STATE_READY, playWhenReady);
        } else {
            scheduleEndCheck();
        }
    }

    @Override
    public long getCurrentPosition() {
        return position();
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    /** Drops any open in flight and goes idle; keeps the item, so prepare() starts it again. */
    @Override
    public void stop() {
        if (!released) {
            openToken++;
            moveTo(STATE_IDLE, playWhenReady);
        }
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        positionBaseMs = position();
        released = true;
        openToken++;
        main.removeCallbacksAndMessages(null);
        listeners.clear();
        videoSurfaceView = null;
        state = STATE_IDLE;
    }

    private void startOpen() {
        final int token = ++openToken;
        durationMs = C.TIME_UNSET;
        moveTo(STATE_BUFFERING, playWhenReady);
        final MediaItem.LocalConfiguration config = item.localConfiguration;
        final String uri = config == null ? null : config.uri.toString();
        Thread opener = new Thread(() -> {
            long duration = C.TIME_UNSET;
            PlaybackException failure = null;
            try {
                duration = probe(uri);
            } catch (PlaybackException e) {
                failure = e;
            }
            final long d = duration;
            final PlaybackException f = failure;
            main.post(() -> {
                if (token == openToken && !released) {
                    opened(d, f);
                }
            });
        }, "media3-standin-open");
        opener.setDaemon(true);
        opener.start();
    }

    private void opened(long duration, @Nullable PlaybackException failure) {
        if (failure != null) {
            error = failure;
            moveTo(STATE_IDLE, playWhenReady);
            send(l -> l.onPlayerError(failure));
        } else {
            durationMs = duration;
            moveTo(STATE_READY, playWhenReady);
        }
    }

    /** Runs on the opener thread: GETs the URI and returns the playlist length, if any. */
    private long probe(@Nullable String uri) throws PlaybackException {
        HttpURLConnection conn = null;
        try {
            if (uri == null) {
                throw new MalformedURLException("No URI");
            }
            conn = http.open(uri);
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new PlaybackException("HTTP " + code + " for " + uri, null,
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            }
            return playlistDurationMs(conn.getInputStream());
        } catch (SocketTimeoutException e) {
            throw new PlaybackException(e.toString(), e,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
        } catch (IOException e) {
            throw new PlaybackException(e.toString(), e,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        } catch (NumberFormatException e) {
            throw new PlaybackException("Bad #EXTINF: " + e.getMessage(), e,
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
        } catch (RuntimeException e) {
            throw new PlaybackException(e.toString(), e, PlaybackException.ERROR_CODE_UNSPECIFIED);
        } finally {
            // Also closes the body of a live stream that was only partly read.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sum of the #EXTINF durations of an HLS playlist that has #EXT-X-ENDLIST in its first
     * MAX_BODY_BYTES, else C.TIME_UNSET. A body that does not start with #EXTM3U (after an optional
     * byte order mark) is not read past its first 10 bytes.
     */
    private static long playlistDurationMs(InputStream in) throws IOException {
        byte[] buf = new byte[MAX_BODY_BYTES];
        int len = readUpTo(in, buf, 0, 10);
        String head = new String(buf, 0, len, UTF_8);
        if (!(head.startsWith("#EXTM3U") || head.startsWith("\uFEFF#EXTM3U"))) {
            return C.TIME_UNSET;
        }
        len = readUpTo(in, buf, len, buf.length);
        String[] lines = new String(buf, 0, len, UTF_8).split("\n");
        boolean ended = false;
        for (String line : lines) {
            ended |= line.trim().equals("#EXT-X-ENDLIST");
        }
        // Without the end tag the playlist is live, or was cut off by the cap mid-line.
        if (!ended) {
            return C.TIME_UNSET;
        }
        double seconds = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
            }
        }
        return Math.round(seconds * 1000);
    }

    /** Reads into buf from off until limit or the end of the stream; returns the new length. */
    private static int readUpTo(InputStream in, byte[] buf, int off, int limit) throws IOException {
        int n;
        while (off < limit && (n = in.read(buf, off, limit - off)) > 0) {
            off += n;
        }
        return off;
    }

    /** Sets state and playWhenReady, restarting the clock and telling listeners what changed. */
    private void moveTo(int newState, boolean newPlayWhenReady) {
        int oldState = state;
        boolean wasPlaying = playingNow();
        positionBaseMs = position();
        clockBaseMs = now();
        state = newState;
        playWhenReady = newPlayWhenReady;
        final boolean playing = playingNow();
        scheduleEndCheck();
        if (oldState != newState) {
            send(l -> l.onPlaybackStateChanged(newState));
        }
        if (wasPlaying != playing) {
            send(l -> l.onIsPlayingChanged(playing));
        }
    }

    /** Moves a ready player whose position reached a known duration to STATE_ENDED. */
    private boolean checkEnded() {
        if (released || state != STATE_READY || durationMs == C.TIME_UNSET || position() < durationMs) {
            return false;
        }
        moveTo(STATE_ENDED, playWhenReady);
        return true;
    }

    /** Posts endCheck for when a ready player reaches its known duration. */
    private void scheduleEndCheck() {
        main.removeCallbacks(endCheck);
        if (released || state != STATE_READY || durationMs == C.TIME_UNSET) {
            return;
        }
        long left = durationMs - position();
        if (left <= 0 || playingNow()) {
            main.postDelayed(endCheck, Math.max(0, left));
        }
    }

    private boolean playingNow() {
        return state == STATE_READY && playWhenReady;
    }

    private long position() {
        long p = positionBaseMs + (playingNow() ? now() - clockBaseMs : 0);
        return durationMs == C.TIME_UNSET ? p : Math.min(p, durationMs);
    }

    private static long now() {
        return SystemClock.uptimeMillis();
    }

    private void send(Event event) {
        for (Listener l : listeners) {
            if (released) {
                return;
            }
            event.send(l);
        }
    }
}
