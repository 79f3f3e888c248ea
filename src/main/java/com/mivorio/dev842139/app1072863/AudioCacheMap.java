/*
 * Holds one cache index in memory: CacheItem records keyed by track URL in insertion order,
 * bounded by capacity, with the oldest record evicted and its file deleted when a new key pushes
 * past the limit. All record access locks the map, status changes reach statusListener after the
 * lock is released, and the index moves to and from a private JSON file through save and load.
 */
package com.mivorio.dev842139.app1072863;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one cache file: the cached tracks by URL, with their files in the cache folder (the
 * app's folder on external storage), status and stored position. Past its capacity the oldest
 * track is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Told of every file that eviction deletes, with its key, full path and whether the delete
     * succeeded.
     */
    public interface DeleteCallback {
        void onResult(String key, String path, boolean success);
    }

    /**
     * Capacity is 0, so any record added to it is evicted at once and it always holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener statusListener;
    public DeleteCallback deleteCallback;
    private final int capacity;
    /**
     * Insertion-ordered, and get does not reorder it, so the eldest entry is the first added, not
     * the least used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** Adds the other map's tracks that this one does not hold, and its downloaded files for those it does. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // A record is taken when this map lacks the key, or when only the other map's
                // record is playable; the CacheItem object itself is put, so both maps then share
                // it.
                if (mine == null || (!mine.playable && entry.getValue().playable)) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** The record for key, added when it is not there. */
    private CacheItem record(String key) {
        // Callers hold the lock; a missing key gets a new empty record, which may evict the eldest
        // one.
        CacheItem item = items.get(key);
        return item != null ? item : put(key, CacheItem.empty());
    }

    private CacheItem put(String key, CacheItem item) {
        items.put(key, item);
        // Putting an existing key again keeps its place, so only new keys push older ones out; for
        // example, with capacity 2 holding A and B, putting C drops A.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            // Records with no file name are dropped without touching the disk or the callback.
            if (!dropped.getValue().fileName.isEmpty()) {
                String path = new File(getCachePath(), dropped.getValue().fileName).getPath();
                // The result is false when the file is already gone, and the callback is told so.
                boolean deleted = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onResult(dropped.getKey(), path, deleted);
                }
            }
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            record(key).status = status;
        }
        // Read once, so a listener cleared in the meantime is never dereferenced as null.
        AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPlayable(String key, boolean playable) {
        record(key).playable = playable;
    }

    public synchronized void setPath(String key, String path) {
        // Only the last name is kept, and getFilePath rebuilds the path in the cache folder:
        // /x/y/a.mp3 is stored as a.mp3.
        record(key).fileName = new File(path).getName();
    }

    /** The track has a downloaded file. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.playable && !item.fileName.isEmpty();
    }

    /** The map holds a record for key. */
    public synchronized boolean hasFile(String key) {
        // True for any record, including one with no file or one that is not playable.
        return items.containsKey(key);
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null || item.fileName.isEmpty() ? "" : new File(getCachePath(), item.fileName).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + getClass().getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** A path in the cache folder for the track at url: its file name, made unique by the url's hash. */
    public String createFilePath(String url) {
        // The url's hex hash keeps names apart when last segments match: .../a/song.mp3 and
        // .../b/song.mp3 get different prefixes before _song.mp3.
        return new File(getCachePath(), Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment()).getPath();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives an empty item that is not added to the map, so changes to it are not
        // kept.
        return item == null ? CacheItem.empty() : item;
    }

    /** The index as a cache file holds it. */
    private synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Status is stored by constant name, so renaming a constant makes older files fail in
            // valueOf when they are read.
            json.put(entry.getKey(), new JSONObject().put("playable", item.playable).put("fileName", item.fileName)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        return json;
    }

    /** Writes the index to the app's file name. */
    void save(Context context, String name) throws IOException {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(toJson().toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads the index in the app's file name; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String name) throws IOException {
        // A missing file raises FileNotFoundException here, which passes through unchanged so
        // callers can tell it apart from other failures.
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return fromJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException e) {
            throw new IOException(name + " is not a cache index", e);
        }
    }

    private static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // Records beyond the default size evict the first ones read and delete their files; no
        // listener or delete callback is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.record(key);
            item.playable = record.getBoolean("playable");
            item.fileName = record.getString("fileName");
            item.status = CacheItem.Status.valueOf(record.getString("status"));
            item.progress = record.getInt("progress");
        }
        return map;
    }
}
