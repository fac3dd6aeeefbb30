package com.valterel.remote;

/** Delivers the phone remote's pairs and key presses. Its work comes with the phone-remote issue. */
public final class RemoteActions {

    public static void setPairListener(Runnable listener) {
    }
}
