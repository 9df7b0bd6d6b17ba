/*
 * Drives AudioCacheService through Robolectric against a local HttpServer. It checks the local
 * broadcasts gathered by receiver, item state read back through the service, files on disk, and
 * the worker services the service starts, which are handed to WorkerServices. setUp registers the
 * receiver, starts the server and creates a fresh service for each test. tearDown releases any
 * held response, stops the server, destroys the service and unregisters the receiver. Cache maps
 * are looked up through static methods on AudioCacheService, so tests that reuse a file name
 * register null first to force a load from disk.
 */
package com.veldalia.technoriba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.veldalia.technoriba.extra.";
    private static final String ACTION = "com.veldalia.technoriba.AudioCache.action.";
    private static final String BROADCAST = "com.veldalia.technoriba.AudioCache.broadcast.";
    /**
     * Every response sends these bytes twice, so a complete download equals concat(SONG, SONG).
     */
    private static final byte[] SONG = "ID3 not really an mp3, but bytes to keep".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Holds /slow responses after their first half until released, so a test can catch a download
     * mid-way. tearDown releases it so no server thread stays blocked.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // CANCELLED is not listened for, so cancelling is checked through the item status instead.
        for (String event : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR" }) {
            filter.addAction(BROADCAST + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 takes any free port, and url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /page are served as html, which the tests expect to be refused.
            // /missing answers 404, and everything else is audio/mpeg with a declared length of
            // twice SONG.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length * 2);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG);
            body.flush();
            try {
                if (path.startsWith("/slow")) slowRelease.await();
            } catch (InterruptedException ignored) {
            }
            body.write(SONG);
            exchange.close();
        });
        server.start();

        startService();
    }

    @After
    public void tearDown() {
        // Counted down before server.stop so a /slow handler still waiting can finish.
        slowRelease.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void startService() {
        // create() runs only onCreate, so each test starts from a service that has had no intent
        // delivered.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so local broadcasts posted there reach
        // receiver before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<Intent> received(String event) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + event).equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private boolean autoplaySent() {
        // The autoplay PendingIntent sends a plain app broadcast, so it shows up among the
        // application's sent broadcasts rather than in broadcasts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("autoplay".equals(intent.getAction())) return true;
        }
        return false;
    }

    private PendingIntent autoplayIntent() {
        return PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private File fileWithSong(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), SONG);
        return file;
    }

    /** A folder holding a file, which File.delete cannot remove. */
    private File undeletable(String name) throws Exception {
        File folder = new File(app.getCacheDir(), name);
        folder.mkdirs();
        fileWithSong(name + "/inside");
        return folder;
    }

    private void putCached(String key, File file, boolean retained) {
        // The path is set through activeMap because the controller has no setPath; status and
        // retained then go through the service.
        service.activeMap.setPath(key, file.getPath());
        service.setStatus(key, CacheItem.Status.DOWNLOADED);
        service.setRetained(key, retained);
    }

    @Test
    public void startsAndHandsItsCallsToABoundClient() {
        // A START intent only starts the service: it is not sticky and starts no worker.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION + "START"), 0, 1));
        assertNull(shadowOf(app).getNextStartedService());

        AudioCacheController client = (AudioCacheController) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        client.setStatus("song", CacheItem.Status.QUEUED);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("song").status);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadFetchesTheUriIntoTheCacheAndSavesIt() throws Exception {
        // The switch starts its own worker, which is run here so that the started list below holds
        // only the download's workers.
        service.switchCache("downloads", false);
        WorkerServices.runStarted();
        String uri = url("/song.mp3");

        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()), 0, 1);
        assertTrue(service.download(uri));
        List<Intent> started = WorkerServices.runStarted();
        // one fetch for the two requests, then the save
        assertEquals(2, started.size());
        assertEquals(FileDownloader.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(AudioCacheSaver.class.getName(), started.get(1).getComponent().getClassName());

        String path = service.getCacheFilePath(uri);
        // generatePath keeps the uri's .mp3 extension.
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(concat(SONG, SONG), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).retained);
        assertEquals(uri, received("DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The AUTOPLAY_INTENT sent with the first request is expected to have fired.
        assertTrue(autoplaySent());
        assertEquals("downloads", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("downloads").exists());
        // After the save, the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached uri is answered from the cache: ALREADY_IN_CACHE with the
        // same path, status set to READY, no worker started and no foreground.
        assertTrue(service.download(uri));
        idle();
        assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    @Test
    public void downloadIsRefusedForAnEmptyUriOrWithNoNetwork() {
        // An empty uri is refused, and so is any uri once the shadow reports no active network,
        // which is what NetworkChecker.isAvailable reads.
        assertFalse(service.download(""));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/song.mp3")));
        // Refused requests start no worker and post no foreground notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedAndStoppedDownloadsAreReported() throws Exception {
        String page = url("/page.mp3");
        String missing = url("/missing.mp3");
        // The /page request fails on its html content type and /missing on its 404. Each is
        // expected to end as ERROR, with one ERROR broadcast apiece.
        service.download(page);
        service.download(missing);
        WorkerServices.runStarted();

        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertEquals(2, received("ERROR").size());
        // The content type is rejected before the file is opened, so no file exists at the
        // generated path.
        assertFalse(new File(service.getCacheFilePath(page)).exists());

        final String slow = url("/slow.mp3");
        service.download(slow);
        Intent intent = shadowOf(app).getNextStartedService();
        // The downloader is built from the started intent and run directly, so it can be destroyed
        // while the /slow response is held after its first half.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        WorkerServices.await(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // destroy sets the cancelled flag. Releasing the response lets the blocked read return,
        // the loop then sees the flag, and the partial file is deleted.
        downloader.destroy();
        slowRelease.countDown();
        WorkerServices.await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getCacheFilePath(slow)).exists());
    }

    @Test
    public void downloadEndingAfterACacheSwitchIsRecordedInItsOwnCacheFile() throws Exception {
        service.switchCache("before-switch", false);
        WorkerServices.runStarted();
        String uri = url("/song.mp3");
        // The download is started for before-switch and the cache is switched before any worker
        // runs, so the download finishes while after-switch is active.
        service.startDownload(uri, false, true, autoplayIntent());
        service.switchCache("after-switch", false);
        WorkerServices.runStarted();

        assertEquals(uri, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(autoplaySent());
        // The finished item is expected only in before-switch, not in the map that is now active.
        assertFalse(service.hasItem(uri));

        // Registering null leaves no map in memory for before-switch, so switching back must read
        // its file, producing the single LOADED.
        AudioCacheService.registerCacheMap("before-switch", null);
        service.switchCache("before-switch", false);
        WorkerServices.runStarted();
        assertEquals(1, received("LOADED").size());
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.retained);
        assertArrayEquals(concat(SONG, SONG), Files.readAllBytes(new File(item.path).toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        File song = fileWithSong("deleted.mp3");
        putCached("song", song, true);
        // DELETE by intent works asynchronously. The item is expected to be reset to READY and
        // unretained only after the file is gone, and DELETED reports both the uri and the path.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "song"), 0, 1);
        WorkerServices.await(() -> !received("DELETED").isEmpty());
        assertFalse(song.exists());
        assertFalse(service.getItem("song").retained);
        assertEquals(CacheItem.Status.READY, service.getItem("song").status);
        assertEquals("song", received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(song.getPath(), received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));

        // A non-empty folder cannot be deleted, so the expected outcome is an ERROR naming the key
        // in FILE, with the item still retained.
        File folder = undeletable("kept");
        putCached("kept", folder, true);
        assertTrue(service.deleteCache("kept"));
        WorkerServices.await(() -> !received("ERROR").isEmpty());
        assertEquals("kept", received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete " + folder.getPath(), received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.getItem("kept").retained);

        // When the file does not exist, deleteCache is expected to reset the item at once with no
        // DELETED broadcast, so the count stays at one.
        putCached("gone", new File(app.getCacheDir(), "gone.mp3"), true);
        assertTrue(service.deleteCache("gone"));
        assertFalse(service.getItem("gone").retained);
        assertEquals(CacheItem.Status.READY, service.getItem("gone").status);
        assertEquals(1, received("DELETED").size());
    }

    @Test
    public void saveWritesTheCacheFileUnlessNothingChanged() throws Exception {
        putCached("song", fileWithSong("saved.mp3"), true);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 1);
        WorkerServices.runStarted();
        assertEquals("saved", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        File saved = app.getFileStreamPath("saved");
        assertTrue(saved.exists());

        // The file is removed by hand and nothing has changed since the last save, so
        // ONLY_IF_CHANGED must start no worker and the file stays missing.
        saved.delete();
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertTrue(WorkerServices.runStarted().isEmpty());
        assertFalse(saved.exists());
    }

    @Test
    public void switchLoadsASavedCacheAndAMissingOneIsAnError() throws Exception {
        File song = fileWithSong("loaded.mp3");
        putCached("song", song, true);
        service.saveCache("reloaded");
        WorkerServices.runStarted();
        // Destroying the service and creating a new one proves that the saved file, not memory,
        // restores the item. Registering null keeps the new service from finding the old map.
        controller.destroy();
        AudioCacheService.registerCacheMap("reloaded", null);

        startService();
        service.switchCache("reloaded", false);
        WorkerServices.runStarted();
        assertEquals("reloaded", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(song.getPath(), service.getCacheFilePath("song"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("song").status);
        assertTrue(service.getItem("song").retained);

        // A name that was never saved has no file, and the service is expected to report that as a
        // single ERROR.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "never-saved"), 0, 1);
        WorkerServices.runStarted();
        assertEquals(1, received("ERROR").size());
    }

    @Test
    public void mergeAndDeleteJoinsAnOldCacheFileToTheActiveCache() throws Exception {
        service.switchCache("active", false);
        WorkerServices.runStarted();
        service.setStatus("new", CacheItem.Status.QUEUED);
        // A separate map, saved straight to the app file old-cache, stands in for an older cache
        // file.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        old.setStatus("old", CacheItem.Status.DOWNLOADED);
        final File oldFile = app.getFileStreamPath("old-cache");
        old.save(oldFile);

        // The loader is started directly with MERGE_AND_DELETE. The service is then expected to
        // merge that map into the active one, delete the file, record notfound_old-cache in its
        // preferences and leave no map registered under old-cache.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old-cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        WorkerServices.runStarted();
        WorkerServices.await(() -> !oldFile.exists());

        assertEquals("old-cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old").status);
        // Items already in the active map survive the merge.
        assertEquals(CacheItem.Status.QUEUED, service.getItem("new").status);
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old-cache", false));
        assertNull(AudioCacheService.getCacheMap("old-cache"));
    }

    @Test
    public void itemStateChangesAreKeptAndBroadcast() {
        AudioCacheController client = (AudioCacheController) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        // The repeated DOWNLOADING makes no second STATUS_CHANGE. Exactly two changes arrive:
        // DOWNLOADING, then DOWNLOADED from updateProgress with a status.
        client.setStatus("song", CacheItem.Status.DOWNLOADING);
        client.setStatus("song", CacheItem.Status.DOWNLOADING);
        client.updateProgress("song", 40);
        assertEquals(40, client.getItem("song").progress);
        client.updateProgress("song", 100, CacheItem.Status.DOWNLOADED);
        client.setRetained("song", true);
        idle();

        List<Intent> changes = received("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("song", changes.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(100, client.getItem("song").progress);
        assertTrue(client.getItem("song").retained);

        // DOWNLOADED with an empty path is not cached; once a path is set, the item is cached and
        // getDownloadPath returns that path.
        assertFalse(client.isCached("song"));
        assertEquals("", client.getDownloadPath("song"));
        service.activeMap.setPath("song", "/music/song.mp3");
        assertTrue(client.isCached("song"));
        assertEquals("/music/song.mp3", client.getDownloadPath("song"));

        // A QUEUED item with a path still gives its path from getCacheFilePath but is not cached,
        // so getDownloadPath is empty.
        service.activeMap.setPath("queued", "/music/queued.mp3");
        client.setStatus("queued", CacheItem.Status.QUEUED);
        assertFalse(client.isCached("queued"));
        assertEquals("/music/queued.mp3", client.getCacheFilePath("queued"));
        assertEquals("", client.getDownloadPath("queued"));

        // Reading an unknown key returns a default item without adding the key.
        assertFalse(client.hasItem("unknown"));
        assertEquals(CacheItem.Status.READY, client.getItem("unknown").status);
        assertEquals("", client.getCacheFilePath("unknown"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedUnretainedItemIsDropped() throws Exception {
        // Registered first, so switching to two-items makes this capacity-2 map the active one.
        AudioCacheService.registerCacheMap("two-items", new AudioCacheMap(2, null));
        service.switchCache("two-items", false);
        File kept = fileWithSong("kept.mp3");
        File dropped = fileWithSong("dropped.mp3");
        // Trace: kept and dropped fill the two places. Adding folder makes three, so trim skips
        // the retained kept and drops dropped, the least recent, deleting its file and reporting
        // DELETED.
        putCached("kept", kept, true);
        putCached("dropped", dropped, false);
        File folder = undeletable("folder");
        putCached("folder", folder, false);
        idle();

        assertFalse(service.hasItem("dropped"));
        assertFalse(dropped.exists());
        assertEquals("dropped", received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(dropped.getPath(), received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.hasItem("kept"));
        assertTrue(kept.exists());

        // Adding a fourth key, another, pushes folder out next. Its delete fails on the non-empty
        // folder and is reported as ERROR, while kept stays because it is retained.
        service.setStatus("another", CacheItem.Status.QUEUED);
        idle();
        assertFalse(service.hasItem("folder"));
        assertEquals("Unable to delete " + folder.getPath(), received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.hasItem("kept"));
    }
}
