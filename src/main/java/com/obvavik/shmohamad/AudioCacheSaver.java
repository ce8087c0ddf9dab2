/*
 * Persists a registered cache map to app-private storage as a foreground IntentService, and holds
 * the startForeground helper that AudioCacheUpdater also uses. Each start first posts the
 * foreground notification. The queued intent is then handled on the worker thread: the map is
 * looked up by file name and written through AudioCacheMap.save, and the result goes out as a
 * local broadcast whose action is BROADCAST plus SAVED, CANCELLED or ERROR.
 */
package com.obvavik.shmohamad;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCache(FILENAME) to getFileStreamPath(FILENAME). Sends SAVED,
 * CANCELLED (no map is registered under the name, so there is nothing to save) or ERROR, each with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.obvavik.shmohamad.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.obvavik.shmohamad.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with a small notification on the "audio_cache" channel,
     * as a start through startForegroundService requires.
     */
    static void startForeground(Service service, int id) {
        // Notification channels exist only from Android O on; on earlier versions the builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is created once and found on later starts. A null manager skips
            // creation, but the foreground call below still runs.
            if (manager != null && manager.getNotificationChannel("audio_cache") == null)
                manager.createNotificationChannel(new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        // The notification reuses the channel's name as its title and uses a platform icon.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super.onStartCommand queues the intent, so the notification is up before the
        // worker thread begins the save.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // ERROR is the default for a null intent or a missing or empty FILENAME.
        String result = "ERROR";

        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap map = AudioCacheService.getCache(fileName);

            if (map == null) {
                result = "CANCELLED";
            } else {
                try {
                    // save writes a .tmp sibling first, so an IOException while writing leaves the
                    // existing file untouched.
                    map.save(getFileStreamPath(fileName));
                    result = "SAVED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed even when null, so an ERROR receiver must cope with a missing name.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
