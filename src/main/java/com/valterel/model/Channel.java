/*
 * Mutable record for one playable item (live channel, movie, show or episode) with its stream
 * address, poster, descriptive metadata and current and next programme details; a channel may
 * group other channels as variants.
 */
package com.valterel.model;

import java.util.ArrayList;

public class Channel {
    public static final int TYPE_LIVE = 0;
    public static final int TYPE_VOD = 1;
    public static final int TYPE_SHOW = 2;
    public static final int TYPE_EPISODE = 3;

    public int id;
    public String title;
    public String url;
    public String streamUrl = "";
    public int type;

    public boolean isFav = false;

    public String containerExt = "";

    public String iconUrl = "";
    public int posterId = 0;

    public String year;
    public String rating = "";
    public String genre;
    public String plot;
    public String cast;
    public String director;
    public long infoTime = 0;

    public String desc_current;
    public String desc_next;
    public String current;
    public String next;
    public String quality;
    public String date;
    public Long start_current = 0L;
    public long end_current = 0L;
    public Long start_next = 0L;
    public long end_next = 0L;

    public int age;

    public ArrayList<Channel> variants;

    /**
     * True when the id matches this channel or any of its variants; isFavAny in Global applies the
     * same check to favourites.
     */
    public boolean hasId(int id) {
        if (this.id == id) return true;
        if (variants != null) {
            for (Channel v : variants) if (v.id == id) return true;
        }
        return false;
    }
}
