/*
 * A single-method callback through which a track's tags are handed on to be shown.
 */
package com.mivorio.dev842139.app1072863;

/** Shows a track's tags (null when it has none). */
public interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
