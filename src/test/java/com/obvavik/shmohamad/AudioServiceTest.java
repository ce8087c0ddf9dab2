/*
 * Drives the bound AudioService through the play, pause, next, previous, stop and repeat paths a
 * screen uses, and checks its state, now-playing text, broadcasts, notification and cached
 * progress. setUp records the service's three broadcast actions, then binds and runs the host so
 * the connection callback stores the service before any test uses it. Each test builds a Playlist,
 * hands it over through play, and moves the main looper's clock with advance or finishTrack, which
 * also moves ShadowMediaPlayer's playback position. last reads the newest recorded broadcast of an
 * action, so assertions see the state after the most recent step.
 */
package com.obvavik.shmohamad;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService driven with the intents the Audio69427 and Podcast screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key; each extra name is this prefix plus a key such as STATE,
     * TRACK_INDEX or SEEK_TO.
     */
    private static final String EXTRA = "com.obvavik.shmohamad.extra.";
    private static final String STATE_CHANGED = "com.obvavik.shmohamad.broadcast.STATE_CHANGED";
    private static final String TEXT_CHANGED = "com.obvavik.shmohamad.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ERROR = "com.obvavik.shmohamad.broadcast.ERROR";
    /**
     * Tracks served by the stub server; EP2 is the one marked as downloaded in
     * playOfAnUnheldListLoadsItThenPlays, while EP1 is never cached and so streams.
     */
    private static final String SONG = "http://localhost:8765/audio/song.mp3";
    private static final String EP1 = "http://localhost:8765/audio/ep1.mp3";
    private static final String EP2 = "http://localhost:8765/audio/ep2.mp3";
    private static final String PODCAST_ID = "Podcast_1594163649_43fdc00169/podcast_playlist_2";

    private Application app;
    private AudioService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.install();
        // Puts null as the held cache for the file name the tests use, so a test does not start
        // from a map an earlier test filled.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Recording starts before the bind so broadcasts sent while the service starts are kept
        // too.
        broadcasts = AndroidHost.record(STATE_CHANGED, TEXT_CHANGED, ERROR);
        Intent bind = new Intent("com.obvavik.shmohamad.audio.action.START", null, app, AudioService.class);
        app.bindService(bind.putExtra(EXTRA + "PLAYER_TYPE", 0), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service; this is the only place service is
                // assigned, so it stays null until the host has run.
                service = (AudioService) ((AudioCacheBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the host so the bind completes and onServiceConnected fires before any test step.
        AndroidHost.run(40);
    }

    @Test
    public void playPauseAndResume() {
        Playlist list = audioList();
        play(list, 0);
        assertTrue(service.isPlaying());
        assertEquals("Playing", last(STATE_CHANGED).getStringExtra(EXTRA + "STATE"));
        assertEquals(AudioService.PlayerState.Playing, list.playerState);
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals("Intro", last(TEXT_CHANGED).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(AndroidHost.DURATION, service.getDuration());
        // The foreground notification's content intent must reopen the screen that started
        // playback at the playing track, here Audio69427 at index 0.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio69427.class.getName(), reopen.getComponent().getClassName());
        assertEquals(0, reopen.getIntExtra("AutoPlayTrack", -1));

        advance(5000);
        send(service.getPauseAction());
        assertEquals("Paused", last(STATE_CHANGED).getStringExtra(EXTRA + "STATE"));
        // After 5000 ms of clock the paused position is at least 5000, and three more seconds must
        // not move it.
        int at = service.getPosition();
        assertTrue(at >= 5000);
        advance(3000);
        assertEquals(at, service.getPosition());

        // A second PLAY of the same index resumes rather than restarts: one second later the
        // position lies just past at and below at + 2000.
        play(list, 0);
        assertEquals("Playing", last(STATE_CHANGED).getStringExtra(EXTRA + "STATE"));
        advance(1000);
        assertTrue(service.getPosition() > at && service.getPosition() < at + 2000);
    }

    @Test
    public void nextAndPreviousWalkTheList() {
        Playlist list = audioList();
        play(list, 0);
        send(service.getNextAction());
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Only the index after both presses is checked, so the result holds however the first
        // press from index 1 behaves.
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Intro", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatModesAtATracksEnd() {
        // Two asset tracks and no repeat mode set: the first track's end advances to Chime, and
        // the second track's end stops the service.
        Playlist list = new Playlist.PlaylistBuilder("Audio69427/playlist_1", "Audio").addTracks(
                new String[]{"intro.mp3", "chime.mp3"}, new String[]{"Intro", "Chime"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        play(list, 0);
        finishTrack();
        assertEquals("Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("Stopped", last(STATE_CHANGED).getStringExtra(EXTRA + "STATE"));

        // ONE_TRACK replays index 1 from its start when it ends, so the index stays 1 and the
        // position is under one second.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(list, 1);
        finishTrack();
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying() && service.getPosition() < 1000);

        // ALL_TRACKS wraps past the last track: ending index 1 goes on to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Intro", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAnUnheldListLoadsItThenPlays() throws Exception {
        // Marks EP2 as downloaded: an empty file at the cache's path for it, recorded with
        // setFilePath and setCached, so the service later plays it from disk.
        AndroidHost.service(AudioCacheService.class).switchToFile("audio_cache.dat");
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File downloaded = new File(cache.createFilePath(EP2));
        downloaded.getParentFile().mkdirs();
        assertTrue(downloaded.createNewFile());
        cache.setFilePath(EP2, downloaded.getPath());
        cache.setCached(EP2, true);
        AndroidHost.run(40);
        Playlist list = podcastList();
        // Saves the podcast list under the file name the podcast playlist manager loads, since the
        // service does not hold this list yet.
        new Playlist.PlaylistLoader(list).save(app, "Podcast_1594163649_43fdc00169_playlist.json");

        Podcast_1594163649_43fdc00169.createPlayPendingIntent(app, list, 1, "Episode 2: Goodbye", 7).send();
        // The pending intent only queues a service start; handing that intent to onStartCommand
        // delivers it to the bound instance.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // peek leaves the LOAD start queued; the service asks the manager to load the list instead
        // of playing at once, and shows the requested title meanwhile.
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals(Podcast_1594163649_43fdc00169_PlaylistManager.class.getName(), load.getComponent().getClassName());
        assertEquals(Podcast_1594163649_43fdc00169_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
        assertEquals("Episode 2: Goodbye", service.getNowPlayingText());
        assertFalse(service.isPlaying());

        // Playback begins only after the load result arrives; up to 10000 ms is allowed for it.
        assertTrue(AndroidHost.runUntil(service::isPlaying, 10000));
        assertEquals(PODCAST_ID, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(EP2, service.getCurrentItem().uri);
        // With EP2 cached above, it plays from the file rather than streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void playerErrorsAreBroadcast() {
        // setDataSource for SONG throws, so playing index 2 (Song) fails at once and the service
        // reports the track's title and stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("no such file"));
        Playlist list = audioList();
        play(list, 2);
        assertEquals("Unable to play Song", last(ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // From here every data source gets an error 2000 ms into playback; advancing 3000 ms
        // passes it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AndroidHost.DURATION, 0);
            info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        // Drops the first error's broadcasts so last(ERROR) can only find the one raised by this
        // playback.
        broadcasts.clear();
        play(list, 0);
        advance(3000);
        assertEquals("Unable to play Intro", last(ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", last(STATE_CHANGED).getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void podcastResumesWherePauseLeftOff() {
        AudioCacheService acs = AndroidHost.service(AudioCacheService.class);
        acs.switchToFile("audio_cache.dat");
        Playlist list = podcastList();
        // Player type set straight on the field; EP1 is not cached in this test, so it streams.
        service.playerType = 2;
        play(list, 0);
        advance(7000);
        assertTrue(service.isStreaming());
        send(service.getPauseAction());
        int at = service.getPosition();
        assertTrue(at >= 7000);
        // Pausing a podcast writes the paused position into the cache map as the track's progress.
        assertEquals(at, AudioCacheService.getCache("audio_cache.dat").getProgress(EP1));
        send(service.getStopAction());
        assertTrue(service.isStopped());

        // Starts again as a screen would after a stop, passing the saved download progress as
        // SEEK_TO, so playback continues near at.
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "SEEK_TO", acs.getDownloadProgress(EP1)));
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= at && service.getPosition() < at + 1000);
        finishTrack();
        // Finishing the track resets its stored progress to 0.
        assertEquals(0, acs.getDownloadProgress(EP1));
    }

    private Playlist audioList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.uri = "Audio69427/playlist_1";
        return builder.fromResources(app, R.array.Audio69427_track_files, R.array.Audio69427_track_titles,
                R.array.Audio69427_track_descriptions, R.array.Audio69427_track_types).build();
    }

    private Playlist podcastList() {
        return new Playlist.PlaylistBuilder(PODCAST_ID, "Stub Podcast").addTracks(
                new String[]{EP1, EP2},
                new String[]{"Episode 1: Hello", "Episode 2: Goodbye"}, new String[]{"", ""},
                new String[]{"remote", "remote"}).build();
    }

    /** As the screens' playTrack: hand the list over, then PLAY with the index. */
    private void play(Playlist list, int index) {
        list.setCurrentIndex(index);
        service.setPlaylist(list);
        // Clears any stored resume position and turns auto-resume off before PLAY, so the start
        // comes from the intent's index.
        service.resumePosition = 0;
        service.setAutoResume(false);
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void send(Intent intent) {
        // Starting the service delivers the intent to the running instance; running the host
        // afterwards lets it handle the intent before the caller asserts.
        app.startService(intent);
        AndroidHost.run(40);
    }

    private static void advance(long millis) {
        // Idles the main looper for the given time, which advances the clock ShadowMediaPlayer
        // uses for position and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** ShadowMediaPlayer completes the track when the clock passes its duration. */
    private void finishTrack() {
        // Idles 100 ms past the end; Math.max keeps a negative position from adding time. With
        // position 5000 it idles DURATION - 4900.
        advance(AndroidHost.DURATION - Math.max(service.getPosition(), 0) + 100);
    }

    private Intent last(String action) {
        // Scans from the newest broadcast back, so the latest of an action wins; if there is none
        // at all, the test fails.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }
}
