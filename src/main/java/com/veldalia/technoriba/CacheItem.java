/*
 * The defaults describe an unknown uri: READY, progress 0, an empty path meaning no file, and not
 * retained. empty() builds a new one on every call.
 */
package com.veldalia.technoriba;

/**
 * The state of one cached uri.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public String path = "";
    public boolean retained;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
