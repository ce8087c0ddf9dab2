/*
 * Robolectric tests that drive AudioCacheService through its start intents and its binder, with
 * the stub server as the remote side, plus one test of AudioCacheMap on its own. The service
 * reports results as local broadcasts: a test records the actions it expects before acting, then
 * await polls AndroidHost until a matching broadcast arrives and removes it from the list.
 * Persistence tests stand for a new process with restart, which destroys the old service, drops
 * its in-memory map, reinstalls AndroidHost and binds again, so only what was saved to files
 * carries over.
 */
package com.obvavik.shmohamad;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obvavik.shmohamad.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService driven by its intents and binder against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes for the service's actions, its broadcasts and its extra keys; helpers append names
     * such as DOWNLOAD, SAVED or FROM_URI.
     */
    private static final String ACTION = "com.obvavik.shmohamad.AudioCache.action.";
    private static final String BROADCAST = "com.obvavik.shmohamad.AudioCache.broadcast.";
    private static final String EXTRA = "com.obvavik.shmohamad.extra.";
    /**
     * Uris on the stub server; only SONG and the page and radio uris are fetched, the episodes
     * serve as map keys.
     */
    private static final String SONG = "http://localhost:8765/audio/song.mp3";
    private static final String EPISODE = "http://localhost:8765/audio/ep1.mp3";
    private static final String EPISODE2 = "http://localhost:8765/audio/ep2.mp3";

    private Application app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // install makes AudioCacheService creatable and bindable for its START action and resets
        // the local broadcast manager.
        AndroidHost.install();
    }

    /** The local broadcast manager outlives the test: a service left registered would answer the next test's broadcasts. */
    @After
    public void tearDown() {
        AndroidHost.service(AudioCacheService.class).onDestroy();
    }

    @Test
    public void downloadCachesTheFileFiresAutoplayAndDeleteRemovesIt() {
        // Recorded before the first start so no broadcast is missed; await takes them out one at a
        // time.
        List<Intent> got = AndroidHost.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED");
        final Intent play = new Intent("com.obvavik.shmohamad.audio.action.PLAY", null, app, AudioService.class);
        // AUTOPLAY with a PendingIntent for AudioService's PLAY action; the test expects the
        // service to start it for the cached file.
        Intent download = command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", SONG).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        app.startService(download);
        // Seen as it is started, then taken back before the host hands it to AudioService.
        assertTrue("autoplay", AndroidHost.runUntil(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(started -> play.getAction().equals(started.getAction())), 15000));
        shadowOf(app).clearStartedServices();

        // The same instance the host delivered the intents to, since service() returns the one it
        // created.
        AudioCacheService service = AndroidHost.service(AudioCacheService.class);
        Intent downloaded = await(got, "DOWNLOADED");
        assertEquals(SONG, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The cached copy must have the stub file's full length in bytes.
        assertEquals(new File("stubs/content/audio/song.mp3").length(), file.length());
        assertEquals(file.getPath(), service.getCachedFilePath(SONG));
        assertTrue(service.isCached(SONG));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItemStatus(SONG));
        // With the download done, the service is out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same download again finds the file cached: ALREADY_IN_CACHE with the same path, and
        // the status becomes READY instead of DOWNLOADED.
        app.startService(download);
        assertEquals(file.getPath(), await(got, "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItemStatus(SONG));
        assertTrue("no download, no notification", shadowOf(service).isForegroundStopped());

        // DELETE removes the file from disk and clears the cached flag, reporting the removed
        // path.
        app.startService(command("DELETE").putExtra(EXTRA + "FROM_URI", SONG));
        assertEquals(file.getPath(), await(got, "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(SONG));
    }

    @Test
    public void htmlReplyIsAnErrorAndCancelledDownloadLeavesNoFile() {
        List<Intent> got = AndroidHost.record(BROADCAST + "ERROR");
        // Bound rather than started, so startDownload is called on the service directly.
        final AudioCacheService service = bind();
        String page = "http://localhost:8765/page.html";
        assertTrue(service.startDownload(page, false, false, null));
        // A stub page served as HTML is rejected, and the error message names its content type.
        assertTrue(await(got, "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItemStatus(page));
        assertFalse(service.isCached(page));
        // getCachedFilePath still returns a path for a failed item; nothing may exist there.
        assertFalse(new File(service.getCachedFilePath(page)).exists());

        // The stream never ends: cancel it once the progress notification shows bytes.
        final String radio = "http://localhost:8765/radio/stream";
        assertTrue(service.startDownload(radio, false, false, null));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the download notification until its progress extra is above zero, so bytes have
        // arrived before the cancel.
        assertTrue("progress", AndroidHost.runUntil(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        }, 15000));
        service.cancelDownload(radio);
        assertTrue("cancelled", AndroidHost.runUntil(
                () -> service.getItemStatus(radio) == CacheItem.CacheStatus.CANCELLED, 15000));
        // Any file in the cache directory whose name starts with the item's file name fails the
        // loop, partial or finished.
        String name = new File(service.getCachedFilePath(radio)).getName();
        for (String f : new File(service.getCacheDirectory()).list()) {
            assertFalse(f, f.startsWith(name));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The SAVED and LOADED broadcasts of the process running now. */
    private List<Intent> got;

    @Test
    public void savedMapLoadsBackAndScreenFileMergesInAndIsDeleted() {
        // Assigned to the field so restart can replace it with a recorder for the new process.
        got = AndroidHost.record(BROADCAST + "SAVED", BROADCAST + "LOADED");
        // A screen's own map, saved to its legacy per-screen file.
        AudioCacheService first = bind();
        // Keep flag, progress 4200 and PAUSED are the values assertItems expects after each
        // reload.
        first.setItemKeep(SONG, true);
        first.setDownloadProgress(SONG, 4200);
        first.setItemStatus(SONG, CacheItem.CacheStatus.PAUSED);
        // With a FILENAME extra, SAVE_CACHE writes to that file and echoes the name in SAVED.
        app.startService(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "Screen_cache.dat"));
        assertEquals("Screen_cache.dat", await(got, "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process: the shared file is switched to, the screen file merged in and deleted.
        AudioCacheService second = restart(first, "Screen_cache.dat");
        second.switchToFile("audio_cache.dat");
        // EPISODE is set in the new map before the merge and must survive it beside SONG from the
        // screen file.
        second.setItemStatus(EPISODE, CacheItem.CacheStatus.STOPPED);
        second.mergeAndDeleteFile("Screen_cache.dat");
        // The merge loads the screen file and reports LOADED with its name.
        assertEquals("Screen_cache.dat", await(got, "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertItems(second);
        assertTrue("deleted", AndroidHost.runUntil(() -> !app.getFileStreamPath("Screen_cache.dat").exists(), 5000));

        // The merged map, saved under the current name, loads back in the next process.
        app.startService(command("SAVE_CACHE"));
        // Without FILENAME the save goes to the current file, now audio_cache.dat.
        assertEquals("audio_cache.dat", await(got, "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheService third = restart(second, "audio_cache.dat");
        // Set before any file is current: merged into the loaded map.
        third.setItemStatus(EPISODE2, CacheItem.CacheStatus.QUEUED);
        third.switchToFile("audio_cache.dat");
        assertEquals("audio_cache.dat", await(got, "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertItems(third);
        // The item set before the file was loaded is kept beside the loaded ones.
        assertEquals(CacheItem.CacheStatus.QUEUED, third.getItemStatus(EPISODE2));
    }

    @Test
    public void changeMadeWhileSavingIsSavedNextTime() throws InterruptedException {
        got = AndroidHost.record(BROADCAST + "SAVED", BROADCAST + "ERROR");
        AudioCacheService service = bind();
        service.switchToFile("saving_cache.dat");
        await(got, "ERROR"); // no such file yet
        service.setItemStatus(SONG, CacheItem.CacheStatus.PAUSED);
        // requestSaveCache is static and takes the context and the service to save.
        AudioCacheService.requestSaveCache(app, service);
        Thread.sleep(10); // the save is in flight
        // This change lands while the first save runs, so the second request has it to save; the
        // test checks only that each request ends in SAVED.
        service.setItemStatus(EPISODE, CacheItem.CacheStatus.STOPPED);
        await(got, "SAVED");
        AudioCacheService.requestSaveCache(app, service);
        await(got, "SAVED");
    }

    @Test
    public void fullMapEvictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        NetworkUtil.init(app);
        final List<String> evicted = new ArrayList<>();
        // A map of capacity 2; the listener records each evicted uri with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, deleted) -> evicted.add(fromUri + " " + deleted));
        File song = cachedFile(map, SONG);
        File episode = cachedFile(map, EPISODE);
        // Reading SONG's status marks it as used, leaving EPISODE the least recently used of the
        // two.
        map.getStatus(SONG);
        // A third uri overflows the two-item map: EPISODE is evicted and its file deleted, which
        // the listener records as [EPISODE true].
        map.setStatus("http://localhost:8765/audio/ep2.mp3", CacheItem.CacheStatus.QUEUED);

        assertEquals("[" + EPISODE + " true]", evicted.toString());
        assertFalse(episode.exists());
        assertTrue(song.exists() && map.isCached(SONG));
        assertFalse(map.containsItem(EPISODE));
    }

    /**
     * An explicit intent for one of the service's actions, e.g. ACTION + DOWNLOAD.
     */
    private Intent command(String action) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    /** Binds as the screens do and returns the service behind the binder. */
    private AudioCacheService bind() {
        // A one-element array lets the anonymous connection hand the service back.
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(command("START"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to its service; get() returns it, cast to the
                // concrete class.
                bound[0] = (AudioCacheService) ((AudioCacheBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The host's run loop lets the binding be delivered before the service is used.
        assertTrue("bound", AndroidHost.runUntil(() -> bound[0] != null, 5000));
        return bound[0];
    }

    /** Ends the process that ran the service (its in-memory map of fileName goes with it) and binds a new one. */
    private AudioCacheService restart(AudioCacheService old, String fileName) {
        old.onDestroy();
        // putCache is static, so its map outlives the service object; clearing this name leaves
        // only the saved file to load from.
        AudioCacheService.putCache(fileName, null);
        // install resets the local broadcast manager and with it every receiver, so the recorder
        // is registered again and stored in the field.
        AndroidHost.install();
        got = AndroidHost.record(BROADCAST + "SAVED", BROADCAST + "LOADED");
        return bind();
    }

    /** Waits for the first recorded broadcast with the given name and takes it out of the list. */
    private static Intent await(final List<Intent> got, final String name) {
        // The wait's result is ignored; assertNotNull below reports the broadcast's name when none
        // came within 15 seconds.
        AndroidHost.runUntil(() -> find(got, name) != null, 15000);
        Intent intent = find(got, name);
        assertNotNull(name, intent);
        // Removed so a later await for the same name waits for a new broadcast, as the repeated
        // SAVED waits need.
        got.remove(intent);
        return intent;
    }

    private static Intent find(List<Intent> got, String name) {
        for (Intent intent : got) {
            // Compares the full action, so callers pass names without the prefix.
            if ((BROADCAST + name).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static void assertItems(AudioCacheService service) {
        CacheItem song = service.getCacheItem(SONG);
        assertTrue(song.cached);
        assertEquals(4200, song.progress);
        assertEquals(CacheItem.CacheStatus.PAUSED, song.status);
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getItemStatus(EPISODE));
    }

    private static File cachedFile(AudioCacheMap map, String uri) throws Exception {
        // An empty file is made at the path the map would choose, so eviction has a real file to
        // delete.
        File file = new File(map.createFilePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setFilePath(uri, file.getPath());
        // Marks the item cached with its file path, as a finished download would.
        map.setCached(uri, true);
        return file;
    }
}
