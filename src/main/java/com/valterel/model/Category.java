/*
 * Plain data node of the catalogue tree, holding subcategories and channels. The ep fields locate
 * a block of episode records in an EpisodeStore data file, which EpisodeStore.ensure decodes into
 * pChannels on demand.
 */
package com.valterel.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Category {
    public int id;
    public String title;
    public String iconUrl = "";
    public ArrayList<Category> pCategories = new ArrayList<Category>();
    public ArrayList<Channel> pChannels = new ArrayList<Channel>();

    public EpisodeStore.Ref epRef;
    public long epOffset;
    public int epCount;
    public int epLen;
    public int epPoster;

    public LinkedHashMap<Integer, String> mergedFrom;

    public String year;
    public String genre;
    public int type;
    public long infoTime = 0;
}
