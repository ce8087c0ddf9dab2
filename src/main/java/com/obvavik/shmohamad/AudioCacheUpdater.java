/*
 * Marks one URI as downloaded inside a named cache file on a foreground IntentService worker
 * thread, whether or not that file's map is registered. A registered map is updated in place, so
 * the in-memory copy and the file stay in step; otherwise a throwaway map is built from the file.
 * The autoplay extras pass straight through to the result broadcast, so a receiver can start
 * playback once the record is written.
 */
package com.obvavik.shmohamad;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one. SET_DOWNLOADED
 * takes that file's map from AudioCacheService.getCache (else reads the file, or starts an empty
 * map), marks KEY cached at PATH with status DOWNLOADED and writes the file. Sends SAVED or ERROR
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.obvavik.shmohamad.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.obvavik.shmohamad.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.obvavik.shmohamad.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses AudioCacheSaver's foreground helper with this service's own notification id.
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, returns without sending a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";

        // File name, key and path must all be non-empty; otherwise nothing is written and ERROR is
        // sent.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCache(fileName);

            try {
                if (map == null) {
                    // A map built here has no eviction listener and is never registered, so it
                    // lives only for this request.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                    // A missing file is not an error: the map starts empty and save creates the
                    // file.
                    if (file.exists())
                        map.load(file);
                }

                // Only the last name part of PATH is kept; getFilePath later rebuilds the full
                // path from the map's directory.
                map.setFilePath(key, path);
                map.setCached(key, true);
                // Status comes last, so a status listener on a registered map sees the item with
                // its path and cached flag already set.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The autoplay intent can be any Parcelable and is copied only when present.
        Parcelable autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");

        if (autoPlayIntent != null)
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
