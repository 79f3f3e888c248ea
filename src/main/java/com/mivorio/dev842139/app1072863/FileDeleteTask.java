/*
 * Runs File.delete on each path on a background thread and reports the combined outcome to the
 * callback on the main thread.
 */
package com.mivorio.dev842139.app1072863;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells whether all of them went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps false once any delete fails, but the loop still tries the remaining
            // paths; with no paths at all the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
