/*
 * A runnable example that asserts nothing. It listens for the service's broadcast actions, creates
 * the service through Robolectric, binds to it, switches to the named cache and asks for each uri.
 * It then hands the started worker services to WorkerServices.runStarted so their broadcasts get
 * printed.
 */
package com.veldalia.technoriba;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the service as Android would and downloads the uris given in -Duris (comma separated,
 * http:// on 127.0.0.1 or file://) into the cache -Dcache, printing every local broadcast the
 * service sends. Run it with: mvn -B test -Dtest=AudioCacheServiceExample -Duris=...
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Unlike AudioCacheServiceTest, this also listens for CANCELLED.
        for (String event : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR" }) {
            filter.addAction("com.veldalia.technoriba.AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each printed line is the action's last part followed by key=value for every
                // extra, with the extra prefix stripped, for example DOWNLOADED FROM_URI=...
                // TO_PATH=....
                StringBuilder line = new StringBuilder(intent.getAction().replace("com.veldalia.technoriba.AudioCache.broadcast.", ""));
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key.replace("com.veldalia.technoriba.extra.", "")).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }, filter);

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheController controller = (AudioCacheController) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        service.switchCache(System.getProperty("cache", "example"), false);
        // With no -Duris, splitting the empty string gives one empty uri, which download refuses,
        // so the line printed ends in false.
        for (String uri : System.getProperty("uris", "").split(",")) {
            System.out.println("download " + uri + ": " + controller.download(uri));
        }
        WorkerServices.runStarted();
    }
}
