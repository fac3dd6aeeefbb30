/* Stand-in for Glide's GifDrawable (the library can't be had here): shows the GIF's first frame; a started drawable runs for its frame delays times the loop count, reporting start and end to its callbacks. */
package com.bumptech.glide.load.resource.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends Drawable implements Animatable2Compat {
    public static final int LOOP_FOREVER = -1;
    /** Plays as often as the GIF itself asks. */
    public static final int LOOP_INTRINSIC = 0;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Bitmap firstFrame;
    private final long durationMs;
    private final int intrinsicPlays;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<AnimationCallback> callbacks = new ArrayList<>();
    private final Runnable end = this::onEnd;
    private int loopCount = LOOP_INTRINSIC;
    private boolean running;

    /**
     * @param durationMs     one play-through: the sum of the frame delays
     * @param intrinsicPlays plays the GIF asks for, 0 for forever
     */
    public GifDrawable(Bitmap firstFrame, long durationMs, int intrinsicPlays) {
        this.firstFrame = firstFrame;
        this.durationMs = durationMs;
        this.intrinsicPlays = intrinsicPlays;
    }

    /** A count above 0, LOOP_FOREVER or LOOP_INTRINSIC; takes effect at the next start(). */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public void registerAnimationCallback(AnimationCallback callback) {
        if (callback != null) callbacks.add(callback);
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        for (AnimationCallback c : new ArrayList<>(callbacks)) c.onAnimationStart(this);
        int plays = loopCount == LOOP_INTRINSIC ? intrinsicPlays
                : loopCount == LOOP_FOREVER ? 0 : loopCount;
        if (plays > 0) MAIN.postDelayed(end, durationMs * plays);
    }

    @Override
    public void stop() {
        running = false;
        MAIN.removeCallbacks(end);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void onEnd() {
        running = false;
        for (AnimationCallback c : new ArrayList<>(callbacks)) c.onAnimationEnd(this);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(firstFrame, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return firstFrame.getHeight();
    }
}
