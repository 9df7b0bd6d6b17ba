/*
 * Runs on the IntentService worker thread and writes only a map already registered under the given
 * name. With no map registered it writes nothing and reports ERROR. The outcome is a local
 * broadcast ending in SAVED or ERROR that carries the file name. A failed write is also reported
 * as ERROR, with the exception dropped.
 */
package com.veldalia.technoriba;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name. It is started with
 * startForegroundService, so it enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shared with AudioCacheUpdater; its own id keeps the download notification in place.
     */
    static void enterForeground(Service service) {
        // Android requires a service started with startForegroundService to call startForeground
        // within a short time, which is why onCreate does this before any intent is handled. The
        // notification uses the audio_cache channel, which the tests expect to exist.
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";

        if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }

        Intent resultIntent = new Intent("com.veldalia.technoriba.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.veldalia.technoriba.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
