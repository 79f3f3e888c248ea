/*
 * Opens the first URI given with a MediaMetadataRetriever and leaves the tag reading and the
 * delivery of the result to InfoLoader.
 */
package com.mivorio.dev842139.app1072863;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track on the web (or in a file). */
public class LoadMetadataTask extends InfoLoader<String> {

    public LoadMetadataTask(MetadataListener listener) {
        super(listener, null);
    }

    public LoadMetadataTask(GetInfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Strings starting with "http", https included, are read over the network with an
            // empty header map; anything else is passed as a local path; only uris[0] is used.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        } catch (RuntimeException e) {
            // A source that cannot be opened yields null, so a listener gets all-null tags and a
            // callback gets the empty info.
            return close(retriever);
        }
        return readTags(retriever);
    }
}
