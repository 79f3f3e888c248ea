/*
 * Background task that opens one asset's descriptor with MediaMetadataRetriever and hands the
 * result to InfoLoader; the constructor used decides whether a listener or a callback goes to
 * InfoLoader, with the other left null.
 */
package com.mivorio.dev842139.app1072863;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track in the app's assets. */
public class AssetMetadataTask extends InfoLoader<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataListener listener) {
        super(listener, null);
    }

    public AssetMetadataTask(GetInfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's bytes within the descriptor, and only the first
            // asset passed is read.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
        } catch (RuntimeException e) {
            // If the retriever rejects the descriptor, the task ends with close's result instead
            // of tags.
            return close(retriever);
        }
        return readTags(retriever);
    }
}
