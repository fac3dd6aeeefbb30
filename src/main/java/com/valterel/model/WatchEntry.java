package com.valterel.model;

public class WatchEntry {
    public int      mode;
    public int      chnId;
    public int      catIdx;
    public int      subcatIdx;
    public int      seasonIdx;
    public int      chnIdx;
    public long     resumeTime;
    public long     timestamp;
    public long     duration;   // total length (ms) — to know whether we finished (0 = unknown)
    public int      posterId = 0;   // id used for the poster/cover artwork (0 = use chnId)
    public String   title;

    /** True if the content was viewed to the end (past 95% of the duration). */
    public boolean isFinished() {
        // Integer 95% threshold, e.g. a duration of 100000 counts as finished from resumeTime
        // 95000.
        return duration > 0 && resumeTime > 0 && resumeTime >= duration * 95 / 100;
    }

    /** Watching progress percentage 0..100 (0 if unknown). */
    public int progressPercent() {
        if (duration <= 0 || resumeTime <= 0) return 0;
        // Clamped because resumeTime can exceed duration.
        return Math.max(0, Math.min(100, (int) (resumeTime * 100 / duration)));
    }

    /** Can playback be resumed? (not live, it has progress but is not finished). */
    public boolean isResumable() {
        // Mode 0 is never resumable, and more than 60 s of progress is required.
        return mode != Global.MODE_LIVE && resumeTime > 60_000 && !isFinished();
    }

    /** Id to display as artwork: record posterId if available, otherwise chnId. */
    public int artworkId() { return posterId > 0 ? posterId : chnId; }

    public String toStr() {
        // Commas become Arabic commas and line breaks become spaces, so the record stays on one
        // line with the title last; the title is not converted back when read.
        String safeTitle = title != null ? title.replace(",", "،").replace("\r", " ").replace("\n", " ") : "";
        return mode + "," + chnId + "," + catIdx + "," + subcatIdx + "," + seasonIdx +
               "," + chnIdx + "," + resumeTime + "," + timestamp + "," + duration + "," + posterId + "," + safeTitle;
    }

    public static WatchEntry fromStr(String line) {
        // A null line or a bad value in the first eight fields returns null.
        try {
            // Title last; limit 11 so a comma in the title does not break fields.
            String[] p = line.split(",", 11);
            WatchEntry e = new WatchEntry();
            e.mode      = Integer.parseInt(p[0]);
            e.chnId     = Integer.parseInt(p[1]);
            e.catIdx    = Integer.parseInt(p[2]);
            e.subcatIdx = Integer.parseInt(p[3]);
            e.seasonIdx = Integer.parseInt(p[4]);
            e.chnIdx    = Integer.parseInt(p[5]);
            e.resumeTime= Long.parseLong(p[6]);
            e.timestamp = Long.parseLong(p[7]);
            // The field count selects the format: 11 means new, 10 means older with duration, and
            // fewer than 10 puts the title at index 8.
            if (p.length > 10) {
                // new format: ...,duration,posterId,title
                try { e.duration = Long.parseLong(p[8]); } catch (Exception ig) { e.duration = 0; }
                try { e.posterId = Integer.parseInt(p[9]); } catch (Exception ig) { e.posterId = 0; }
                e.title = p[10];
            } else if (p.length > 9) {
                // older format with duration; the poster is missing -> 0 (will fall back to chnId)
                try { e.duration = Long.parseLong(p[8]); } catch (Exception ig) { e.duration = 0; }
                e.posterId = 0;
                e.title = p[9];
            } else {
                e.duration = 0;
                e.title = p.length > 8 ? p[8] : "";
            }
            return e;
        } catch (Exception ex) { return null; }
    }
}
