package com.valterel.remote;

import android.app.Activity;

/** The phone remote's HTTP server. Its work comes with the phone-remote issue. */
public final class RemoteServer {

    public static void attach(Activity activity) {
    }

    public static boolean isEnabled() {
        return false;
    }

    public static void setEnabled(boolean enabled) {
    }

    public static void start() {
    }

    public static String url() {
        return null;
    }

    public static String code() {
        return "";
    }

    public static int pairedCount() {
        return 0;
    }

    public static void forgetPhones() {
    }
}
