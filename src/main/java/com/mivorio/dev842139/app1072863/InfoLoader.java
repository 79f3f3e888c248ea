/*
 * Subclasses do the read in doInBackground, returning the four-string array from readTags, or null
 * through close() when the source cannot be opened. onPostExecute then runs on the main thread and
 * routes that result to whichever of listener or callback was given. The listener wins when both
 * are set, and only the title reaches the callback.
 */
package com.mivorio.dev842139.app1072863;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info fetch that runs in the background and can be cancelled. The metadata tasks read a
 * track's tags and hand them to a {@link MetadataListener}, or as a result object (the title as
 * its song title, or the empty one without a title) to a {@link GetInfoCallback}.
 */
public abstract class InfoLoader<Params> extends AsyncTask<Params, Void, Object> {
    private final MetadataListener listener;
    final GetInfoCallback callback;

    InfoLoader(MetadataListener listener, GetInfoCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /** title, album, artist and year of the track the retriever was given; null when it cannot be read. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[] {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            // The finally block releases the retriever even when an extraction throws, so it is
            // freed on every path out.
            close(retriever);
        }
    }

    /** Lets the retriever go; null, as a task's result when there are no tags. */
    static Object close(MediaMetadataRetriever retriever) {
        // A failing release is swallowed so it cannot replace the tags already read or the null
        // that close() returns.
        try {
            retriever.release();
        } catch (Exception ignored) {
            // Nothing is left to read from it either way.
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result becomes four nulls, so a listener gets all-null tags and a callback gets
        // the empty info.
        String[] tags = result == null ? new String[4] : (String[]) result;
        if (listener != null) {
            listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else {
            // A null or empty title gives StationInfo.empty(); album, artist and year are not
            // passed on here.
            callback.onStationInfoLoaded(tags[0] == null || tags[0].isEmpty() ? StationInfo.empty() : StationInfo.ofSong(tags[0]));
        }
    }
}
