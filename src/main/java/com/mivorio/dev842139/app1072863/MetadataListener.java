/*
 * The callback InfoLoader uses on the main thread to hand on the four tags it read.
 */
package com.mivorio.dev842139.app1072863;

/** Gets a track's tags (null for a tag it does not have). */
public interface MetadataListener {
    void onMetadataLoaded(String title, String album, String artist, String year);
}
