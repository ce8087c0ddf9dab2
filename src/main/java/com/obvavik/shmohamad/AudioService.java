/*
 * Plays one Playlist through a single MediaPlayer that is rebuilt for every track, driven by start
 * intents and by bound screens calling its public methods. onStartCommand routes each action to
 * the play, pause, stop and skip helpers. Every track goes through startTrack, setDataSource and
 * an asynchronous prepare, after which onPrepared or onError decides what follows. setState
 * records the state on the service and its playlist, broadcasts it, starts or stops the
 * once-a-second position ticks and refreshes the foreground notification. For the podcast player
 * type, positions are written into the shared cache map so a track can resume later.
 */
package com.obvavik.shmohamad;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with the platform MediaPlayer. The screens bind to it for its
 * state and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports back through
 * local broadcasts and keeps a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the starting state and the one that stops, failures and the end of a list return
     * to; Preparing covers the time between prepareAsync and onPrepared.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_START = "com.obvavik.shmohamad.audio.action.START";
    private static final String ACTION_PLAY = "com.obvavik.shmohamad.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obvavik.shmohamad.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obvavik.shmohamad.audio.action.STOP";
    private static final String ACTION_NEXT = "com.obvavik.shmohamad.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.obvavik.shmohamad.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.obvavik.shmohamad.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obvavik.shmohamad.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.shmohamad.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.obvavik.shmohamad.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obvavik.shmohamad.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = "com.obvavik.shmohamad.extra.SEEK_TO";
    private static final String EXTRA_STATE = "com.obvavik.shmohamad.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obvavik.shmohamad.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.obvavik.shmohamad.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.obvavik.shmohamad.extra.ERROR_MESSAGE";

    /**
     * Each is sent through broadcast(), which adds CATEGORY_DEFAULT and delivers only inside this
     * app via LocalBroadcastManager.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.obvavik.shmohamad.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obvavik.shmohamad.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obvavik.shmohamad.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obvavik.shmohamad.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obvavik.shmohamad.broadcast.ERROR";

    /** The shared cache map; its progress slot holds the Podcast screen's resume point (ms). */
    private static final String CACHE_FILE = "audio_cache.dat";
    /** The Podcast screen's player type: only its tracks keep a resume point. */
    static final int PLAYER_TYPE_PODCAST = 2;

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A single id, so every updateNotification call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static callbacks. */
    private static AudioService instance;

    /** Start offset (ms) of the next track started, used once. */
    public int resumePosition;
    /**
     * Set from a PLAY intent or a bind with ACTION_START; only PLAYER_TYPE_PODCAST turns on
     * resume-point saving.
     */
    public int playerType;

    private Handler handler;
    private MediaPlayer player;
    /**
     * True once the current player has finished prepareAsync; queries and seeks check it before
     * they touch the player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Seek target in ms, held until onPrepared; only a positive value is applied.
     */
    private int pendingSeek;
    private PlayerState playerState = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoResume;
    private boolean active;
    /**
     * Passed to stopSelf(int), which stops the service only if no newer start has arrived since.
     */
    private int lastStartId;

    // A PLAY for a playlist the service does not hold waits here until the list is loaded.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;

    /**
     * Reschedules itself only while Playing and prepared, so any other state ends the chain;
     * setState and releasePlayer also remove it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing && prepared) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called by the playlist managers on their worker thread. The list goes to the main thread,
     * where it is played if a PLAY was waiting for it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // Hands the list to the main thread, where the service's other callbacks run; if the
        // service is gone by then, the list is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded list. Nothing to
     * do: the screens hand the expanded list over themselves.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
        handler = new Handler(Looper.getMainLooper());
        // Published only after the handler exists, so a queued onPlaylistLoaded never reaches a
        // half-built service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind intent with ACTION_START and an explicit PLAYER_TYPE changes the player
        // type; other binds keep the current one.
        if (ACTION_START.equals(intent.getAction()) && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // A new binder per bind; the client reaches this instance through serviceRef.
        return new AudioCacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before dispatch, so each stopSelf below uses the id of the start being handled.
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Clearing the pending id first keeps a list that finishes loading after the stop from
            // starting playback.
            pendingPlaylistId = null;
            stopPlayback();
            stopSelf(lastStartId);
        } else if (ACTION_NEXT.equals(action)) {
            // When moveToNext returns false, the current player is left untouched.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                startTrack(playlist.getCurrentItem(), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentItem(), -1);
            }
        }
        // A killed service is not restarted with a null intent; playback comes back only with a
        // new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Saved before releasePlayer, because the position can be read only while the prepared
        // player still exists.
        saveResumePosition();
        releasePlayer();
        if (playlist != null) {
            // The playlist can outlive the service, so the state it mirrors is reset as well.
            playlist.playerState = PlayerState.Stopped;
        }
        playerState = PlayerState.Stopped;
        stopForeground(true);
        // Clears the static reference only while it still points at this instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void onPlay(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // -1 for either extra means: keep or pick the current track, and apply no explicit seek.
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A PLAY naming a list other than the held one, or arriving with none held, defers
        // playback; a PLAY without an id plays from the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The list is not here (e.g. a download finished with no screen open): have its
            // manager load it and play the track once onPlaylistLoaded hands it over.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                // Without a way to load the list, the request is dropped and the current playback
                // goes on.
                return;
            }
            // Current playback stops before the wait begins, and the given title shows as
            // now-playing text meanwhile.
            stopPlayback();
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            pendingSeekTo = seekTo;
            String title = intent.getStringExtra(EXTRA_TITLE);
            setNowPlayingText(title != null ? title : "");
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means the list will never arrive, so the wait is
                // abandoned.
                pendingPlaylistId = null;
                setNowPlayingText("");
            }
            return;
        }
        pendingPlaylistId = null;
        play(trackIndex, seekTo);
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // Ignores any list other than the awaited one, and every list after STOP or a direct PLAY
        // has cleared the wait.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex, pendingSeekTo);
        }
    }

    /** Plays the track at index (-1: the current one, or the first). A paused track resumes. */
    private void play(int index, int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // A valid index is selected, e.g. 3 in a 5-track list; -1 keeps a valid current index, and
        // with none valid moveToNext(MANUAL) chooses.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The same track already loaded is sought and resumed instead of reloaded. If it was
        // paused before it finished preparing, it goes back to Preparing, so onPrepared will start
        // it.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playerState == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        startTrack(item, seekTo);
    }

    private void startTrack(AudioItem item, int seekTo) {
        if (item == null) {
            stopPlayback();
            return;
        }
        // Saves the outgoing track's position while its player is still prepared, then drops that
        // player.
        saveResumePosition();
        releasePlayer();
        currentItem = item;
        // An explicit seek wins over resumePosition, which is used up either way: seekTo -1 with
        // resumePosition 42000 starts 42 s in, and the next track starts at 0.
        pendingSeek = seekTo >= 0 ? seekTo : resumePosition;
        resumePosition = 0;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // An untitled item shows its URI; onError later builds its message from this text.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        setNowPlayingText(title);
        // Sent before the data source is set, so it goes out even when that setup fails right
        // after.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure goes to fail(), which stops and reports an error; the state never
            // becomes Preparing.
            fail(getString(R.string.audio_unable_to_play, title));
            return;
        }
        // Set after prepareAsync returns; onPrepared, which runs later, starts playback only if no
        // pause has changed this state.
        setState(PlayerState.Preparing);
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Asset paths are taken under the playlist folder when it has one: folder "music" and
            // uri "a.mp3" open "music/a.mp3".
            String path = playlist != null && playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                // The AssetFileDescriptor overload exists only from API 24; older versions take
                // the descriptor with offset and length, because an asset is a slice of the
                // package file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } finally {
                // Closed as soon as setDataSource returns, and also when it throws.
                afd.close();
            }
            return;
        }
        // Live streams skip the cache; other items play from their cached file when the shared map
        // marks them cached and the file still exists, and otherwise stream from the URI.
        if (!item.isStreamOnly()) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            if (cache != null && cache.isCached(item.uri)) {
                String path = cache.getFilePath(item.uri);
                if (path != null && new File(path).exists()) {
                    player.setDataSource(path);
                    return;
                }
            }
        }
        // streaming is true only for this fallback; releasePlayer resets it.
        streaming = true;
        player.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from an earlier, replaced player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Only positive targets are applied, so 0 and negative values start at the beginning.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        // Paused while preparing: stays paused until the next PLAY.
        if (playerState == PlayerState.Preparing) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        AudioItem finished = currentItem;
        // Released first, so the saveResumePosition calls in startTrack or stopPlayback find no
        // prepared player and cannot overwrite the 0 below with the end position.
        releasePlayer();
        // A finished podcast track's resume point goes back to 0, so replaying it starts from the
        // beginning.
        if (playerType == PLAYER_TYPE_PODCAST) {
            setResumePoint(finished, 0);
        }
        // AUTOMATIC advance picks the following track; when it returns false, playback stops and
        // the service stops itself.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentItem(), -1);
        } else {
            stopPlayback();
            stopSelf(lastStartId);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.audio_unable_to_play, nowPlayingText));
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setNowPlayingText("");
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
        // A client that is still bound keeps the service alive after this call.
        stopSelf(lastStartId);
    }

    private void pause() {
        // A prepared track saves its position on pause, while a pause during preparation only
        // changes the state, so onPrepared leaves the player unstarted. In any other state nothing
        // happens.
        if (playerState == PlayerState.Playing && prepared) {
            player.pause();
            saveResumePosition();
            setState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stopPlayback() {
        saveResumePosition();
        releasePlayer();
        setNowPlayingText("");
        // Avoids a repeated Stopped broadcast and notification update when already stopped.
        if (playerState != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void releasePlayer() {
        // The tick goes with the player, so it never queries a released one.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        pendingSeek = 0;
    }

    private void saveResumePosition() {
        // Only podcast tracks that are prepared and are not live streams get a resume point.
        if (playerType == PLAYER_TYPE_PODCAST && prepared && currentItem != null && !currentItem.isStreamOnly()) {
            setResumePoint(currentItem, player.getCurrentPosition());
        }
    }

    /**
     * Writes into the shared map's progress slot; nothing happens when that map is not registered.
     */
    private static void setResumePoint(AudioItem item, int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && item != null) {
            // setProgress adds the URI when it is absent, which can evict the least recently used
            // item.
            cache.setProgress(item.uri, position);
        }
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist mirrors the state, so holders of the list can see it without asking the
            // service.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the enum name, together with the current player type.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);

        // Any earlier tick is removed first, so entering Playing twice never runs two tick chains.
        handler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        if (text == null) {
            text = "";
        }
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcast(intent);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void updateNotification() {
        // Stopped removes the foreground status and the notification; every other state posts the
        // notification again through startForeground.
        if (playerState == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created once and reused on later updates.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // The pause icon shows only while Paused; Preparing and Playing both show the play icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playerState == PlayerState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent());
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** Reopens the playing list's screen, which then shows the current track. */
    private PendingIntent createContentIntent() {
        Intent intent;
        // A playlist with a screen class reopens that screen; otherwise the app's launch intent is
        // used.
        if (playlist != null && playlist.activityClass != null) {
            intent = new Intent().setClassName(this, playlist.activityClass);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // With no launch intent, the notification gets no tap action.
            if (intent == null) {
                return null;
            }
        }
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP lets an open
        // screen take the extras instead of being stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("AutoPlayTrack", playlist != null ? playlist.getCurrentIndex() : -1);
        intent.putExtra("fromNotification", true);
        // With request code 0 and FLAG_UPDATE_CURRENT, each update rewrites the extras of the same
        // pending intent, and FLAG_IMMUTABLE keeps the receiving side from changing them.
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The same list (by id) replaces the held one without interrupting; another list stops it. */
    public void setPlaylist(Playlist newPlaylist) {
        // The very same object changes nothing.
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null && !playlist.isSameAs(newPlaylist)) {
            // Stopping happens before the swap, so the saved resume point and the released player
            // belong to the old list's track.
            stopPlayback();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new list takes over the service's current state.
            playlist.playerState = playerState;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A missing playlist or mode reads as OFF.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // A missing playlist or mode reads as SEQUENTIAL.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    /** True while the track plays from a URL rather than an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    /** Duration in ms, -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        if (prepared) {
            int duration = player.getDuration();
            // A non-positive duration, as MediaPlayer reports for streams of unknown length,
            // becomes -1.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    /** Position in ms, -1 when nothing is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Before preparation the target waits for onPrepared, and with no player the call is
        // ignored: seekTo(30000) during Preparing starts the track at 30 s.
        if (prepared) {
            player.seekTo(position);
        } else if (player != null) {
            pendingSeek = position;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track loaded last (kept after a stop), null before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The screens use these action strings to build their start intents for this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
