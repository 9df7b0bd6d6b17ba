/*
 * Runs on the IntentService worker thread once a download has finished, possibly after the service
 * has switched to another cache. It writes the item into the cache the download was started for. A
 * registered map is updated in memory and saved. Otherwise the file, if present, is loaded into a
 * temporary map, which is updated, saved and never registered. The result broadcast ends in SAVED
 * or ERROR and repeats every extra of the start intent.
 */
package com.veldalia.technoriba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) as retained and DOWNLOADED in the cache file
 * AUDIO_CACHE_FILENAME: its registered map, else the file, else a new map. The result carries the
 * extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.veldalia.technoriba.extra.KEY");
        String result = "ERROR";

        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // With no file yet, the temporary map starts empty, and saving creates the file
                // holding this one item.
                if (file.exists()) map.load(file);
            }
            map.setPath(key, intent.getStringExtra("com.veldalia.technoriba.extra.PATH"));
            map.setRetained(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        } catch (IOException | JSONException e) {
        }

        Intent resultIntent = new Intent("com.veldalia.technoriba.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
