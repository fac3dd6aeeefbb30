package com.valterel;

import android.app.Application;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The application the tests run in (robolectric.properties): after each test it lets the app's
 * background work finish, so none of it lands on the next test's main looper.
 */
public class TestApp extends Application implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        AppTest.waitFor(() -> !appWorkRunning());
    }

    /** A thread other than this one is inside the app, Glide or the player (servers aside). */
    private static boolean appWorkRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t == Thread.currentThread() || !t.isAlive()) continue;
            for (StackTraceElement f : t.getStackTrace()) {
                String c = f.getClassName();
                if (c.startsWith("com.valterel.stubs.") || c.startsWith("com.valterel.remote.RemoteServer")) break;
                if (c.startsWith("com.valterel.") || c.startsWith("com.bumptech.") || c.startsWith("androidx.media3.")) return true;
            }
        }
        return false;
    }
}
