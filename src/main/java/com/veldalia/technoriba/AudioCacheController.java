/*
 * Every method takes a uri as its key. The tests show these calls acting on the service's active
 * cache map: they change status, progress and retained, look up items, and start or delete
 * downloads. A client gets the implementation by casting ServiceBinder.getService.
 */
package com.veldalia.technoriba;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on AudioCacheService, reached through its ServiceBinder.
 */
public interface AudioCacheController {
    void updateProgress(String key, int progress);

    void updateProgress(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setRetained(String key, boolean retained);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onReadyIntent);

    boolean download(String fromUri);

    String getCachePath();

    boolean deleteCache(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCacheFilePath(String key);

    String getDownloadPath(String key);
}
