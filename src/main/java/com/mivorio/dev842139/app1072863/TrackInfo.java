/*
 * A plain holder; fields stay null until set.
 */
package com.mivorio.dev842139.app1072863;

/** A track's tags. */
public class TrackInfo {
    public String artist, album, year;
}
