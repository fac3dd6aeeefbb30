package com.valterel.netutil;

import android.content.Context;

import org.json.JSONObject;

/**
 * Current weather for the home screen's chip, from wttr.in's JSON report for the caller's
 * location. Blocking — call off the UI thread. Any failure yields null.
 */
public final class WeatherApi {

    private static final String URL = "https://wttr.in/?format=j1";

    public static final class Weather {
        public int tempC;
        public String city;
        /** wttr.in's condition code (WorldWeatherOnline's): 113 clear, 116 partly cloudy, ... */
        public int code;

        public String icon() {
            switch (code) {
                case 113: return "\u2600";                                    // clear
                case 116: return "\u26C5";                                    // partly cloudy
                case 119: case 122: return "\u2601";                          // cloudy, overcast
                case 143: case 248: case 260: return "\uD83C\uDF2B";          // mist, fog
                case 200: case 386: case 389: case 392: case 395: return "\u26C8"; // thunder
                case 179: case 227: case 230: case 323: case 326: case 329: case 332:
                case 335: case 338: case 368: case 371: return "\u2744";      // snow
                default: return "\uD83C\uDF27"; // the other codes are rain, drizzle, sleet or ice
            }
        }
    }

    public static Weather get(Context context) {
        try {
            JSONObject root = new JSONObject(JsonUtils.getJsonString(URL));
            JSONObject now = root.getJSONArray("current_condition").getJSONObject(0);
            Weather w = new Weather();
            w.tempC = now.getInt("temp_C");
            w.code = now.getInt("weatherCode");
            w.city = root.getJSONArray("nearest_area").getJSONObject(0)
                    .getJSONArray("areaName").getJSONObject(0).getString("value");
            return w;
        } catch (Exception e) {
            return null;
        }
    }
}
