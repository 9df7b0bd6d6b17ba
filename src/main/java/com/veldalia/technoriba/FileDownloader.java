/*
 * Runs one download at a time on the IntentService worker thread. It broadcasts DOWNLOADING first,
 * then PROGRESS at most every 250 ms, and finally DOWNLOADED, CANCELLED or ERROR. The HTTP status
 * and content type are checked before the file is opened, so those errors leave nothing on disk.
 * An IOException or a cancel deletes the partly written file.
 */
package com.veldalia.technoriba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI (http or file) into TO_PATH off the main thread. Every broadcast carries the
 * extras the download was started with. Stopping the service mid-way cancels the download.
 */
public class FileDownloader extends IntentService {
    /**
     * volatile because onDestroy sets it on the main thread while the copy loop reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(Intent startIntent, String event, Intent extras) {
        Intent intent = new Intent("com.veldalia.technoriba.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Start extras go in first, so event extras such as ERROR_MESSAGE are added on top and
        // would replace a start extra with the same key.
        intent.putExtras(startIntent);
        if (extras != null) intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent startIntent, String errorMessage) {
        broadcast(startIntent, "ERROR", new Intent().putExtra("com.veldalia.technoriba.extra.ERROR_MESSAGE", errorMessage));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.veldalia.technoriba.extra.FROM_URI");
        File toFile = new File(intent.getStringExtra("com.veldalia.technoriba.extra.TO_PATH"));
        String acceptHeader = intent.getStringExtra("com.veldalia.technoriba.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.veldalia.technoriba.extra.UNACCEPTABLE_MIME_TYPES");

        broadcast(intent, "DOWNLOADING", null);

        try {
            URLConnection connection = new URL(fromUri).openConnection();
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Codes from 400 up end with ERROR; a 404, for example, gives the message HTTP 404
                // followed by the uri.
                if (code >= 400) {
                    broadcastError(intent, "HTTP " + code + " " + fromUri);
                    return;
                }
            }

            String contentType = connection.getContentType();
            // Parameters and case are dropped before matching, so text/html; charset=utf-8 becomes
            // text/html. A missing header becomes the empty string.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                connection.getInputStream().close();
                broadcastError(intent, "Unacceptable content type " + mimeType + " from " + fromUri);
                return;
            }

            // getContentLength gives -1 when the length is unknown, and that value is broadcast as
            // TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 means the first chunk always sends PROGRESS. Later chunks send it only
            // once 250 ms have passed, so the last PROGRESS can fall short of the final byte
            // count.
            long lastProgressTime = 0;
            byte[] buffer = new byte[65536];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                int count;
                // The flag is checked only between reads, so a cancel takes effect once the
                // current read returns; a blocked read keeps the loop waiting.
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        broadcast(intent, "PROGRESS", new Intent()
                                .putExtra("com.veldalia.technoriba.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.veldalia.technoriba.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                toFile.delete();
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            toFile.delete();
            broadcastError(intent, e.toString());
        }
    }
}
