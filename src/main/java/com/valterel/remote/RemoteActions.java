/*
 * Brings the phone remote's events from the server thread to the main thread: a pair calls the
 * pair listener, a key press goes down and up to the window the TV's remote would reach: the last
 * dialog shown by the activity RemoteServer holds, else the activity's own. A D-pad direction
 * nothing handled moves focus the way the window would (focusSearch, then requestFocus).
 */
package com.valterel.remote;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inspector.WindowInspector;

/** Delivers the phone remote's pairs and key presses. */
public final class RemoteActions {

    private RemoteActions() {}

    private static volatile Runnable pairListener;

    /** Runs on the main thread after each successful pair; null clears it. */
    public static void setPairListener(Runnable listener) {
        pairListener = listener;
    }

    static void paired() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Runnable l = pairListener;
            if (l != null) l.run();
        });
    }

    static void press(final int keyCode) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity a = RemoteServer.current();
            if (a == null || a.isFinishing() || a.isDestroyed()) return;
            View w = window(a);
            int dir = direction(keyCode);
            View focused = w.findFocus();
            if (!w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) && dir != 0 && focused != null) {
                View next = focused.focusSearch(dir);
                if (next != null) next.requestFocus(dir);
            }
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        });
    }

    /** The root view of the activity's last shown dialog (API 29+ lists the windows), else of its own window. */
    private static View window(Activity a) {
        View w = a.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT < 29) return w;
        for (View v : WindowInspector.getGlobalWindowViews()) {
            Context c = v.getContext();
            while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
            if (c == a) w = v;
        }
        return w;
    }

    private static int direction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }
}
