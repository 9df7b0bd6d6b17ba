/*
 * Keeps the per-uri state of one cache in a LinkedHashMap in access order, so each get or put
 * moves a key to the recent end and iteration starts at the least recently used. Every setter goes
 * through itemFor, which creates missing items and then calls trim. Because of this the map only
 * shrinks when a key is added, or through load and mergeFrom. save and load round-trip the items
 * as JSON in that order, and the two listeners report status changes and deletions to the map's
 * owner.
 */
package com.veldalia.technoriba;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps each uri to its CacheItem in least-recently-used order. Past its capacity, the least
 * recently used item that is not retained is dropped and its file deleted. The worker services
 * read and write maps off the main thread, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean isSuccess);
    }

    static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    StatusListener statusListener;
    FileDeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument, true, selects access order. Reads through get also count as use, so
     * getItem and isCached refresh a key, while hasItem's containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The new item sits at the most recent end, so trim never drops the item just created.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }

        return item;
    }

    /**
     * Walks from least recently used, skipping retained items, until size is back to capacity.
     * Example with capacity 2 holding retained a, then b, and adding c: a is skipped, b is removed
     * and its file deleted, leaving a and c. If every item is retained, the loop runs out of
     * entries and the map stays over capacity.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getValue().retained) continue;

            iterator.remove();
            String path = entry.getValue().path;
            File file = new File(path);
            // An empty path means no file was set, so nothing is deleted and the listener is not
            // called. A failed delete is reported with isSuccess false.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) deleteListener.onFileDeleted(entry.getKey(), path, success);
            }
        }
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        // Repeating the current status does nothing, so the listener hears each change once.
        if (item.status == status) return;

        item.status = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized void updateProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public synchronized void updateProgress(String key, int progress, CacheItem.Status status) {
        updateProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setRetained(String key, boolean retained) {
        itemFor(key).retained = retained;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);

        // An unknown key gets a fresh item that is not stored, so reading never adds keys or
        // triggers trim.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);

        // Cached means a path is set and the status is DOWNLOADED or READY. QUEUED, DOWNLOADING,
        // CANCELLED and ERROR items are never cached, even with a path.
        return item != null && item.path.length() > 0
                && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
    }

    public synchronized String getCacheFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized String getDownloadPath(String key) {
        return isCached(key) ? getCacheFilePath(key) : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /**
     * A new file name in getDirectory() for the uri, keeping the extension of its last segment.
     */
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For a uri ending in /a/song.mp3 the segment song.mp3 gives .mp3, so the name is a random
        // UUID plus .mp3. A segment with no dot, or no segment at all, gives no extension.
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? name.substring(dot) : "";

        return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * Locks this map, then other. putAll copies references, so both maps then hold the same
     * CacheItem objects. Each put also moves its key to the recent end, so the merged items become
     * the most recently used, and trim drops this map's own older unretained items first.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
        trim();
    }

    /**
     * The file form: a JSON array of the items, least recently used first.
     */
    synchronized void save(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("retained", item.retained));
        }

        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    synchronized void load(File file) throws IOException, JSONException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }

        JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
        // Items go in file order, least recently used first, which rebuilds the access order; a
        // key already present is replaced and moved to the recent end. A status name not in
        // CacheItem.Status makes valueOf throw IllegalArgumentException, not JSONException.
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.retained = object.getBoolean("retained");
            items.put(object.getString("key"), item);
        }
        // These puts bypass itemFor, so trim runs once here, after the whole file is in.
        trim();
    }
}
