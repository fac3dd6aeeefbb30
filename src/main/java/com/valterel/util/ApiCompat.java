/*
 * Wraps framework calls that exist only on newer Android API levels behind static methods, so
 * PlayerActivity can reach them through one class. Each method forwards its arguments unchanged
 * and returns the framework's result, with no shared state. The annotations only declare the
 * minimum level; none of these methods checks the running SDK, so callers must check it first.
 */
package com.valterel.util;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;

import androidx.annotation.RequiresApi;

import com.valterel.code.PlayerActivity;

/**
 * Static forwarders for the API-level-gated framework calls the player
 * makes (picture-in-picture, remote actions, receivers, audio focus).
 */
public final class ApiCompat {
    @RequiresApi(26)
    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    @RequiresApi(26)
    public static RemoteAction createRemoteAction(Icon icon, CharSequence title, CharSequence subtitle, PendingIntent intent) {
        return new RemoteAction(icon, title, subtitle, intent);
    }

    /** Registers a receiver through the overload that takes flags. */
    @RequiresApi(26)
    public static Intent registerReceiver(PlayerActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Returns the first sticky broadcast matching the filter, or null when there is none.
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(26)
    public static AudioFocusRequest.Builder newAudioFocusBuilder(int gain) {
        return new AudioFocusRequest.Builder(gain);
    }

    @RequiresApi(26)
    public static void setPipParams(PlayerActivity activity, PictureInPictureParams params) {
        activity.setPictureInPictureParams(params);
    }

    /**
     * Gated at 24 rather than 26, because the mode query is older than the params-based
     * picture-in-picture calls.
     */
    @RequiresApi(24)
    public static boolean isInPip(PlayerActivity activity) {
        return activity.isInPictureInPictureMode();
    }

    @RequiresApi(26)
    public static boolean enterPip(PlayerActivity activity, PictureInPictureParams params) {
        // The result tells whether the system actually entered picture-in-picture.
        return activity.enterPictureInPictureMode(params);
    }
}
