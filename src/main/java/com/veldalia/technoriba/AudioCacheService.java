/*
 * Runs an Android service, both bound and started, that keeps an in-memory audio cache map,
 * downloads audio files into it, and saves or reloads that map through helper services. Requests
 * arrive as start intents in onStartCommand or as direct calls through the binder, and the work
 * goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent. Their
 * local broadcasts come back to four inner receivers, which update the active map, the
 * pending-download set and the active-download counter, then rebroadcast results under this
 * service's own actions. The service stays in the foreground while that counter is above zero.
 * When the counter falls to zero, the service saves the map if it has changed since the last save.
 * Maps are shared across instances through a static registry keyed by cache file name.
 */
package com.veldalia.technoriba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController so that binder clients can call the public methods directly
 * instead of sending start intents.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Assigned in onCreate, and every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static registry shared by all instances and created lazily by registerCacheMap; it stays
     * null until the first registration, so every reader checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs of downloads that were started or reported and have not finished yet; every removal
     * site resets the set to null once it is empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of foreground holds: raised once per download started, lowered when a counted
     * download finishes, is cancelled or fails, and clamped at zero; reaching zero saves changes
     * and leaves the foreground.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file being saved, or empty; it blocks duplicate save requests for the same
     * name and is used to match saver replies.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded, or empty; it blocks a second load of the same name and
     * is used to match loader replies.
     */
    private String loadingFileName;

    /**
     * Map that every public lookup and status update acts on; it is set to null only in onDestroy.
     */
    AudioCacheMap activeMap;

    /**
     * Name of the cache file whose map is active; it stays empty until switchCache sets it.
     */
    String currentCache = "";
    /**
     * Cache file to load once the running save ends; it is cleared when that load starts.
     */
    private String queuedCache = "";
    /**
     * Compared by hasChanges: lastChangeTime is stamped on each status change and after a load or
     * merge, and lastSaveTime when the saver reports SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;


    private StatusListener statusListener;

    /**
     * Attached to each map that becomes active. On success it broadcasts DELETED with the key and
     * path; on failure it broadcasts ERROR with a localized message naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean isSuccess) {
            if (isSuccess) broadcastDeleted(key, path);
            else broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Every status change in the active map passes through here. It stamps lastChangeTime so that
     * the next saveIfChanged writes, broadcasts STATUS_CHANGE with the status name and the item,
     * and then forwards to statusListener when one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String item, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.veldalia.technoriba.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.veldalia.technoriba.extra.STATUS", newStatus.name());
            intent.putExtra("com.veldalia.technoriba.extra.FILE", item);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.onStatusChanged(item, newStatus);
        }
    };

    /**
     * Each call adds one to activeDownloads and posts under the same notification id, so repeated
     * calls update one notification instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passed as the first constructor argument to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Gives the service a usable map before onCreate runs; the map's statusListener is attached
     * only in onCreate.
     */
    public AudioCacheService() {
        activeMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing null, which
     * ConcurrentHashMap would reject.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;

        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

        if (map != null) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Writes a notfound_ flag for the file name into this service's private preferences; apply
     * writes asynchronously, so the call does not block.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Registers the map under the file name, so getCacheMap can find it, and then starts
     * AudioCacheSaver as a foreground service. The call does nothing for an empty name, a null
     * map, or a save of the same name that is still running.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null || fileName.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(fileName, map);
        intent.putExtra("com.veldalia.technoriba.extra.FILENAME", fileName);
        // Set before the saver starts, so a second request for this file is refused until a saver
        // reply clears the field.
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) return cacheMaps.get(fileName);

        return null;
    }

    /**
     * Folds a loaded map into the service state. The loaded map absorbs the active entries,
     * becomes active and is registered under currentCache; then the loaded file is deleted,
     * flagged as not found, and dropped from the registry. Returns false with no changes for an
     * empty name, the current cache's own name, or a name with no registered map.
     */
    private boolean mergeCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentCache)) return false;

        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) return false;

        // Listeners move onto the map before it becomes active, so status and delete events keep
        // reaching this service.
        map.deleteListener = deleteListener;
        map.statusListener = statusChangeListener;
        if (map != activeMap && activeMap != null) map.mergeFrom(activeMap);
        activeMap = map;
        // Registered under currentCache, not under fileName; when currentCache is empty,
        // registerCacheMap ignores the call.
        registerCacheMap(currentCache, activeMap);

        File file = getFileStreamPath(fileName);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            // The deletion runs as a task whose result is ignored; the entry leaves the registry
            // below in either case.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onFinished(boolean success) {
                }
            });

            task.execute(path);
        }

        // The flag is written whether or not the file existed on disk.
        markNotFound(this, fileName);

        cacheMaps.remove(fileName);

        return true;
    }

    /**
     * Saves the active map under currentCache only when a change is newer than the last save. For
     * example, a change at 1500 after a save at 1200 triggers a save, while a save at 1600 does
     * not.
     */
    private void saveIfChanged() {
        if (hasChanges()) startSaver(currentCache, activeMap);
    }

    /**
     * Created on first use, because every removal site resets the set to null when it empties.
     */
    private void addPendingDownload(String downloadId) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();

        pendingDownloads.add(downloadId);
    }

    /**
     * Returns the last path segment, splitting on a forward slash and on a backslash only when no
     * forward slash exists. For example, "/data/x/song.mp3" gives "song.mp3", a path with no
     * separator comes back unchanged, and null gives an empty string.
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";

        int pos;
        if ((pos = path.lastIndexOf('/')) < 0) pos = path.lastIndexOf('\\');
        if (pos >= 0) path = path.substring(pos + 1);

        return path;
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.veldalia.technoriba.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldalia.technoriba.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldalia.technoriba.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the active map under the given name even when nothing has changed.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, activeMap);
    }

    /**
     * This delegation and the ones that follow do nothing when activeMap is null, which happens
     * only after onDestroy.
     */
    public final void updateProgress(String key, int progress) {
        if (activeMap != null) activeMap.updateProgress(key, progress);
    }

    public final void updateProgress(String key, int progress, CacheItem.Status status) {
        if (activeMap != null) activeMap.updateProgress(key, progress, status);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (activeMap != null) activeMap.setStatus(key, status);
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save counts as
     * already saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update edits the same notification. The channel id
     * "audio_cache" matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the ALREADY_IN_CACHE and DELETED broadcasts, so
     * listeners can read all three the same way.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.veldalia.technoriba.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldalia.technoriba.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldalia.technoriba.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName the current cache. With no registered map, a fresh empty map becomes active
     * at once and a load starts, so lookups use the empty map until the loader answers. With a
     * registered map, the listeners are attached, the active entries are merged in when
     * mergeActive is set, and that map becomes active.
     */
    final void switchCache(String fileName, boolean mergeActive) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            activeMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            activeMap.statusListener = statusChangeListener;
            registerCacheMap(fileName, activeMap);

            // Registered before loading, so getCacheMap(fileName) finds the map while the loader
            // runs.
            loadCache(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;
            if (mergeActive && activeMap != null && map != activeMap) map.mergeFrom(activeMap);

            activeMap = map;
        }

        // Set on both paths; the loader's plain LOADED reply is accepted only when its name equals
        // currentCache.
        currentCache = fileName;
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless a load of that same name is already
     * running. A matching queued name is dequeued because its load has now started.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.veldalia.technoriba.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            if (fileName.equals(queuedCache)) queuedCache = "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.veldalia.technoriba.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldalia.technoriba.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldalia.technoriba.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    public final void setRetained(String key, boolean retained) {
        if (activeMap != null) activeMap.setRetained(key, retained);
    }

    /**
     * Returns true when the download is already pending, is cached on disk, or has just started;
     * returns false for an empty URI, a null map, or no network. Unless overwrite is set, a cached
     * entry whose file still exists is marked READY and reported with ALREADY_IN_CACHE, with no
     * network use.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onReadyIntent) {
        if (isPending(fromUri)) return true;

        // isPending already rejects null, so a null URI passes the first check and stops here.
        if (activeMap == null || fromUri == null || fromUri.length() <= 0) return false;

        if (!overwrite && activeMap.isCached(fromUri)) {
            String toPath = activeMap.getCacheFilePath(fromUri);
            // The map can report an entry as cached after its file has left the disk; in that case
            // the download goes ahead.
            if (new File(toPath).exists()) {
                activeMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Checked after the cache shortcut, so files already cached are reported even when
        // offline.
        if (!NetworkChecker.isAvailable()) return false;

        // Raises activeDownloads; a later finish, cancel or error reply for this download lowers
        // it again.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        activeMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        String cacheDirectory = activeMap.getDirectory();
        // mkdirs returns false when the directory already exists, and that result is not needed.
        new File(cacheDirectory).mkdirs();

        String toFilePath = activeMap.generatePath(fromUri);
        // The generated path is stored before the intent is built, so TO_PATH below reads it back
        // from the map.
        activeMap.setPath(fromUri, toFilePath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.veldalia.technoriba.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldalia.technoriba.extra.TO_PATH", activeMap.getCacheFilePath(fromUri));
        intent.putExtra("com.veldalia.technoriba.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.veldalia.technoriba.extra.AUTOPLAY", autoplay);
        // The cache name travels with the download and returns in every downloader reply, where
        // FileDownloaderReceiver compares it with currentCache.
        intent.putExtra("com.veldalia.technoriba.extra.AUDIO_CACHE_FILENAME", currentCache);
        intent.putExtra("com.veldalia.technoriba.extra.TIMESTAMP", System.currentTimeMillis());
        if (onReadyIntent != null) intent.putExtra("com.veldalia.technoriba.extra.AUTOPLAY_INTENT", onReadyIntent);
        intent.putExtra("com.veldalia.technoriba.extra.OVERWRITE", false);

        // text/html is the only type passed to the downloader in its list of unacceptable MIME
        // types.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.veldalia.technoriba.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Recorded after the downloader starts, so the isPending check at the top refuses repeats
        // of this URI until a reply removes it.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Starts a download with no overwrite, no autoplay and no ready callback.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public final String getCachePath() {
        return (activeMap != null) ? activeMap.getDirectory() : "";
    }

    /**
     * Returns false for an empty key, a null map, no network, or an uncached key; otherwise it
     * returns true before any deletion finishes. An existing file is deleted by a task whose
     * callback unretains the entry, sets it READY and broadcasts DELETED, or broadcasts ERROR on
     * failure. A file already absent resets the entry at once without a broadcast. An empty path
     * leaves the entry as it was, yet the method still returns true.
     */
    public final boolean deleteCache(final String key) {
        if (activeMap == null || key == null || key.length() <= 0) return false;
        if (!NetworkChecker.isAvailable()) return false;
        if (!activeMap.isCached(key)) return false;

        final String path = activeMap.getCacheFilePath(key);
        if (path != null && path.length() > 0) {
            final File file = new File(path);

            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onFinished(boolean success) {
                        if (success) {
                            activeMap.setRetained(key, false);
                            activeMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                task.execute(path);
            } else {
                activeMap.setRetained(key, false);
                activeMap.setStatus(key, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * These lookups fall back to an empty item, false, or an empty string when no map is active.
     */
    public final CacheItem getItem(String key) {
        return activeMap != null ? activeMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return activeMap != null && activeMap.hasItem(key);
    }

    public final boolean isCached(String key) {
        return activeMap != null && activeMap.isCached(key);
    }

    public final String getCacheFilePath(String key) {
        return activeMap != null ? activeMap.getCacheFilePath(key) : "";
    }

    public final String getDownloadPath(String key) {
        return activeMap != null ? activeMap.getDownloadPath(key) : "";
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.veldalia.technoriba.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldalia.technoriba.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.veldalia.technoriba.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldalia.technoriba.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, unlike broadcastErrorFor.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.veldalia.technoriba.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldalia.technoriba.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.veldalia.technoriba.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldalia.technoriba.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.veldalia.technoriba.extra.FILE", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe in both the set and the URI, so it can be called before any download exists.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Each bind returns a new ServiceBinder that holds this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Prepares the broadcast manager, the network checker, the notification channel and the active
     * map, then registers one local receiver each for the downloader, saver, loader and updater
     * replies.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward; low importance and disabled lights, vibration
        // and badge keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map made in the constructor unless it is missing or is the shared
        // AudioCacheMap.defaultMap; in those cases a new map of this service's own is created.
        if (activeMap == null || activeMap == AudioCacheMap.defaultMap) activeMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        activeMap.statusListener = statusChangeListener;

        // Each receiver is registered once, guarded by its null field, and removed again in
        // onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldalia.technoriba.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.veldalia.technoriba.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.veldalia.technoriba.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.veldalia.technoriba.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.veldalia.technoriba.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldalia.technoriba.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.veldalia.technoriba.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.veldalia.technoriba.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset to empty so the equals checks in the saver receiver compare against a non-null
            // value.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldalia.technoriba.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.veldalia.technoriba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.veldalia.technoriba.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.veldalia.technoriba.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset to empty so the equals checks in the loader receiver compare against a
            // non-null value.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldalia.technoriba.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.veldalia.technoriba.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.veldalia.technoriba.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so the saver's reply to that save is
        // not handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before activeMap is cleared, because startSaver ignores a null map.
        saveIfChanged();

        if (activeMap != null) {
            // The listeners are detached because the map may remain in the static registry after
            // the service is gone.
            activeMap.statusListener = null;
            activeMap.deleteListener = null;
        }
        activeMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents by action. START, SET_ITEM and unknown actions do nothing beyond
     * keeping the service started. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.veldalia.technoriba.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.veldalia.technoriba.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");
            // An empty FILENAME falls back to currentCache; if both are empty, startSaver ignores
            // the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentCache != null && currentCache.length() > 0) fileName = currentCache;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.veldalia.technoriba.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain save request writes even when nothing
            // has changed.
            if (!onlyIfChanged || hasChanges()) saveCache(fileName);
        } else if (action.equals("com.veldalia.technoriba.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                if (currentCache != null && currentCache.length() > 0) fileName = currentCache;
            }

            // loadCache ignores a null or empty name.
            loadCache(fileName);
        } else if (action.equals("com.veldalia.technoriba.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.veldalia.technoriba.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.veldalia.technoriba.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.veldalia.technoriba.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.veldalia.technoriba.extra.AUTOPLAY_INTENT");

            // The boolean result is not reported back to the sender of a start intent.
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.veldalia.technoriba.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.FROM_URI");

            deleteCache(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Handles loader replies. Replies carrying MERGE_AND_DELETE concern other files whose entries
     * are folded into the active map; replies without it concern loadingFileName and currentCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.veldalia.technoriba.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.veldalia.technoriba.extra.MERGE_AND_DELETE", false)) {
                        // Only the merge result decides whether LOADED is broadcast;
                        // loadingFileName is left unchanged on this path.
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentCache)) {
                        // Runs switchCache with merging, so the map registered under this name
                        // takes over and absorbs the active entries when it is a different map.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedCache)) queuedCache = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.veldalia.technoriba.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.veldalia.technoriba.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");

                // A missing merge source is only flagged in preferences; no error is broadcast for
                // it.
                if (intent.getBooleanExtra("com.veldalia.technoriba.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.veldalia.technoriba.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");

                // Errors while loading a merge source are ignored.
                if (!intent.getBooleanExtra("com.veldalia.technoriba.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply touches the active map when it belongs to the current
     * cache or the map already holds its URI. Each finishing reply for a counted download lowers
     * activeDownloads, and at zero the service saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.AUDIO_CACHE_FILENAME");
            // A null or missing cache name counts as not current.
            boolean isCurrentCache = (fileName != null && fileName.equals(currentCache));

            if ("com.veldalia.technoriba.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.FROM_URI");

                // activeMap.hasItem is called without a null check; this depends on the receiver
                // being unregistered in onDestroy before activeMap is cleared.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || activeMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.veldalia.technoriba.extra.TO_PATH");

                    activeMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding the URI again changes nothing, because the set holds each URI once.
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.veldalia.technoriba.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.veldalia.technoriba.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.veldalia.technoriba.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.veldalia.technoriba.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean removeDownload = false;

                    if (isCurrentCache || activeMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.veldalia.technoriba.extra.TO_PATH");

                        // Retained first, then DOWNLOADED; the status change stamps
                        // lastChangeTime, which makes the later saveIfChanged write.
                        activeMap.setRetained(fromUri, true);
                        activeMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires here only for the current cache; for other caches,
                        // AudioCacheUpdaterReceiver sends it on the updater's SAVED reply.
                        if (isCurrentCache && intent.getBooleanExtra("com.veldalia.technoriba.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.veldalia.technoriba.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }

                        // Computed before the URI leaves the set, because isPending reads that
                        // set.
                        removeDownload = isCurrentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (isCurrentCache) broadcastDownloaded(fromUri, toPath);

                        // For example, two started downloads raise the counter to 2. The first
                        // finish lowers it to 1 and keeps the notification; the second lowers it
                        // to 0, saves if changed, and removes the notification through
                        // stopForeground(true).
                        if (removeDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.veldalia.technoriba.extra.TO_PATH");

                        // The hand-off needs both the cache name and the path; without either, the
                        // download is recorded nowhere.
                        if (fileName != null && fileName.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent startServiceIntent = new Intent("com.veldalia.technoriba.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // All downloader extras are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT reach the updater; KEY, PATH and the cache name are
                            // then set explicitly.
                            startServiceIntent.putExtras(intent.getExtras());
                            startServiceIntent.putExtra("com.veldalia.technoriba.extra.AUDIO_CACHE_FILENAME", fileName);
                            startServiceIntent.putExtra("com.veldalia.technoriba.extra.KEY", fromUri);
                            startServiceIntent.putExtra("com.veldalia.technoriba.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, startServiceIntent);
                        }
                    }
                }
            } else if ("com.veldalia.technoriba.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || activeMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.veldalia.technoriba.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.veldalia.technoriba.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.veldalia.technoriba.extra.TO_PATH");

                    // Shows bytes received against the total; for example, 1048576 of 4194304
                    // fills a quarter of the bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileNameOf(toPath))
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posted under the foreground notification's id, so it replaces that
                    // notification's content.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.veldalia.technoriba.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || activeMap.hasItem(fromUri))) {
                    boolean removeDownload = false;

                    // The status is set before the counter check, so the cancel stamps a change
                    // that the save at zero then writes.
                    activeMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrentCache || isPending(fromUri)) {
                        removeDownload = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                    }

                    if (removeDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.veldalia.technoriba.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || activeMap.hasItem(fromUri))) {
                    boolean removeDownload = false;

                    // A non-empty message is broadcast without a FILE extra; otherwise
                    // broadcastError sends the generic form.
                    activeMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.veldalia.technoriba.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.veldalia.technoriba.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.veldalia.technoriba.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentCache || isPending(fromUri)) {
                        removeDownload = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                    }

                    if (removeDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies that match savingFileName. Each outcome clears that name and starts
     * any queued load, so a load waiting behind a save starts however the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.veldalia.technoriba.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped at reply time, so hasChanges stays false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.veldalia.technoriba.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.veldalia.technoriba.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    if (queuedCache != null && queuedCache.length() > 0) {
                        loadCache(queuedCache);
                        queuedCache = "";
                    }
                }
            } else if ("com.veldalia.technoriba.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedCache != null && queuedCache.length() > 0) {
                        loadCache(queuedCache);
                        queuedCache = "";
                    }
                }
            } else if ("com.veldalia.technoriba.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedCache != null && queuedCache.length() > 0) {
                        loadCache(queuedCache);
                        queuedCache = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads recorded into another cache file;
     * only URIs that are still pending release the foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.veldalia.technoriba.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.veldalia.technoriba.extra.PATH");

                    // The autoplay extras come from the downloader intent that was copied into the
                    // updater request.
                    if (intent.getBooleanExtra("com.veldalia.technoriba.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.veldalia.technoriba.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }

                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // When the URI is not pending, the download is still reported, but the
                        // counter is left untouched.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.veldalia.technoriba.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.KEY");

                // Cancels and errors are not rebroadcast here; they only release the counter for
                // pending URIs.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.veldalia.technoriba.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
