/*
 * AudioCacheMap.setStatus calls this only when an item's status actually changes.
 */
package com.veldalia.technoriba;

public interface StatusListener {
    void onStatusChanged(String item, CacheItem.Status newStatus);
}
