/*
 * Runs on the IntentService worker thread, one intent at a time, so reading and parsing the file
 * stays off the main thread. It fills the map already registered for the file name. Otherwise it
 * fills a new map and registers it only after the load succeeds, so a failed parse leaves nothing
 * registered. The outcome goes out as a local broadcast whose action ends in LOADED, ERROR or
 * FILE_NOT_FOUND. MERGE_AND_DELETE is only passed back; this class neither merges nor deletes.
 */
package com.veldalia.technoriba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into the map registered under that name, or into a new map that
 * it registers. The result carries FILENAME and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.veldalia.technoriba.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";

        if (file.exists()) {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    map.load(file);
                    AudioCacheService.registerCacheMap(fileName, map);
                } else {
                    // Loading into a registered map keeps its other entries and replaces those
                    // whose keys appear in the file.
                    map.load(file);
                }
                result = "LOADED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent("com.veldalia.technoriba.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.veldalia.technoriba.extra.FILENAME", fileName);
        resultIntent.putExtra("com.veldalia.technoriba.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.veldalia.technoriba.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
