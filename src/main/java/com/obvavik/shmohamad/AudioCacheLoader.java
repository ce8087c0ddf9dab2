/*
 * Restores a cache map from its app-private file on the IntentService worker thread and publishes
 * it under the file name, so later AudioCacheService.getCache(name) calls find it. The outcome
 * goes out as a local broadcast whose action is BROADCAST plus the result word.
 */
package com.obvavik.shmohamad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads getFileStreamPath(FILENAME) into a new map and registers it with
 * AudioCacheService.putCache(FILENAME, map). Sends LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.obvavik.shmohamad.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.obvavik.shmohamad.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // Starts as ERROR, so a null or empty FILENAME reaches the ERROR broadcast without
        // touching any file.
        String result = "ERROR";

        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);

            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                try {
                    map.load(file);
                    // The map is registered only after a full load, so a partly read file never
                    // becomes the service's map.
                    AudioCacheService.putCache(fileName, map);
                    result = "LOADED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed back; this service does not act on it.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
