/*
 * Holds one SHOUTcast status reading: listener counts, on-air status, bitrate and song title.
 * parse() builds it from a status page, and empty() marks the absence of data.
 */
package com.mivorio.dev842139.app1072863;

/** What a SHOUTcast server tells of its stream on its 7.html status page. */
public class StationInfo {
    /**
     * One shared instance, so callers can test for no data with ==.
     */
    private static final StationInfo EMPTY = new StationInfo();

    /** Non-zero while the stream is on the air. */
    public int status;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String songTitle = "";

    /** The one "no data" value; callers compare it by identity. */
    public static StationInfo empty() {
        return EMPTY;
    }

    static StationInfo ofSong(String songTitle) {
        StationInfo info = new StationInfo();
        info.songTitle = songTitle;
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page: its body is "current listeners,status,peak,max,unique listeners,bitrate,song
     * title"; null when the page says something else.
     */
    static StationInfo parse(String html) {
        // Tags are stripped, and the split stops at 7 parts so commas stay in the title. For
        // example "12,1,30,500,9,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or any non-numeric count, means the page is not a status line,
        // and the result is null.
        if (fields.length < 7) {
            return null;
        }
        try {
            StationInfo info = new StationInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
