package com.valterel.netutil;

import android.content.Context;

/** Current weather for the home screen's chip. Its service comes with the stand-in-servers issue. */
public final class WeatherApi {

    public static final class Weather {
        public int tempC;
        public String city;

        public String icon() {
            return "";
        }
    }

    public static Weather get(Context context) {
        return null;
    }
}
