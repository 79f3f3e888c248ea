/*
 * AudioCacheMap.setStatus calls this after each change, outside the map's lock.
 */
package com.mivorio.dev842139.app1072863;

/** Told of every status change of a cache's items. */
public interface AudioCacheListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
