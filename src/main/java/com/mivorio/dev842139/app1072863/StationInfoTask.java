/*
 * Fetches the status page in the background and hands the parsed info to the callback in
 * onPostExecute. A null result always means the page could not be fetched or read, while an empty
 * StationInfo means the page was read but parse gave null.
 */
package com.mivorio.dev842139.app1072863;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (7.html beside the stream) and reads its station
 * info: null when the page cannot be had, the empty info when it holds none.
 */
public class StationInfoTask extends InfoLoader<String> {
    public StationInfoTask(GetInfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(String... streams) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streams[0]), "7.html").openConnection();
            // SHOUTcast answers browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies chunks of up to 4096 bytes until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                StationInfo info = StationInfo.parse(page.toString("UTF-8"));
                return info != null ? info : StationInfo.empty();
            } finally {
                // Runs whether parsing returns or throws, so the connection is always released.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // The cast passes null through unchanged, so the callback receives null for a failed
        // fetch.
        callback.onStationInfoLoaded((StationInfo) info);
    }
}
