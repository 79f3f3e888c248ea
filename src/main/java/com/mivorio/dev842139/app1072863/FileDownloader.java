/*
 * Each start intent either records a cancellation or queues a download on one worker thread, so
 * downloads run in arrival order. download() writes to TO_PATH plus ".part", checks for
 * cancellation between reads, renames the part file onto the target on success, and reports each
 * stage through answer(). running counts downloads that are queued or active, and the service
 * stops itself when the last one finishes. onDestroy() shuts the worker down with shutdownNow().
 */
package com.mivorio.dev842139.app1072863;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, refusing the response types in
 * UNACCEPTABLE_MIME_TYPES. It answers with the local broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each with the request's extras.
 * The CANCEL action stops the downloads of FROM_URI asked for before its TIMESTAMP.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = AudioCacheSaver.EXTRA;
    private static final String BROADCAST = "com.mivorio.dev842139.app1072863.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.mivorio.dev842139.app1072863.FileDownloader.action.CANCEL";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps a URL to the time of its latest cancel; put replaces any earlier entry, so only the
     * newest cancel per URL counts.
     */
    private final Map<String, Long> cancelledBefore = new ConcurrentHashMap<>();
    /**
     * Counts downloads that are queued or running; it rises in onStartCommand and falls in
     * finished().
     */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel time is now, so every request for that URL stamped up
            // to this moment is stopped.
            cancelledBefore.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            return START_NOT_STICKY;
        }
        // The count rises before the job is queued, so an earlier job finishing cannot see zero
        // while this one still waits.
        running++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                finished(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private synchronized void finished(int startId) {
        // stopSelf(startId) stops the service only when startId is the most recent start it has
        // received.
        if (--running == 0) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long before = cancelledBefore.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request counts as cancelled when its TIMESTAMP is at or before the cancel time: with a
        // cancel at 1000, a request stamped 900 stops and one stamped 1100 goes on; a request
        // without TIMESTAMP counts as 0, so any cancel of its URL stops it.
        return before != null && before >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void download(Intent request) {
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target counts as done without any network access unless OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            answer("DOWNLOADED", request);
            return;
        }
        // The data goes to a side file, so a partial download is never taken for the finished
        // target; the target changes only through the rename at the end.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any status other than 200 becomes an IOException, so it ends in an ERROR broadcast
            // carrying the code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Parameters are dropped before the check, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg"; a missing type becomes "", which is refused only when the list holds
            // "".
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("refused content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            answer("DOWNLOADING", request);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Cancellation is checked after each read and before writing, so at most one
                    // buffer is read but not written; the part file is removed.
                    if (isCancelled(request)) {
                        out.close();
                        part.delete();
                        answer("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // The copy of the request keeps the progress extras out of the request used by
                    // later broadcasts; one PROGRESS goes out per chunk of up to 8192 bytes.
                    answer("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // A failed rename goes to the IOException handler below, which deletes the part file
            // and broadcasts ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            answer("DOWNLOADED", request);
        } catch (IOException e) {
            part.delete();
            answer("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void answer(String result, Intent request) {
        // Every broadcast carries all the request's extras, so receivers can match it by FROM_URI
        // or TO_PATH; the action is BROADCAST plus the result, such as the prefix followed by
        // DOWNLOADED.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request.getExtras()));
    }
}
