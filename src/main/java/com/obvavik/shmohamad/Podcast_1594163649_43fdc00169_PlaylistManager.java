/*
 * Runs playlist work on the service's worker thread. LOAD reads a saved playlist, EXPAND builds a
 * fuller playlist from the loaded one plus string-array resources, and SAVE writes a playlist to a
 * file; CANCEL is acted on in onStartCommand. Every step records a PlaylistState both in a field
 * and in SharedPreferences, so other components can check progress through the static is… helpers.
 * Results go out as local broadcasts carrying a filename, a playlist id or a status name. The
 * latest loaded or expanded playlist sits in a static field that EXPAND and SAVE read.
 */
package com.obvavik.shmohamad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1594163649_43fdc00169_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with getActionPrefix(), so changing the prefix
     * renames them all together.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String CATEGORY_DEFAULT =
            "android.intent.category.DEFAULT";

    private static final String EXTRA_FILENAME =
            "com.obvavik.shmohamad.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.obvavik.shmohamad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obvavik.shmohamad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.obvavik.shmohamad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obvavik.shmohamad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.obvavik.shmohamad.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.obvavik.shmohamad.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obvavik.shmohamad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obvavik.shmohamad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * SharedPreferences file that holds the status under PREFS_KEY_STATUS; readStatus and
     * saveStatus must both use this name.
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";


    /**
     * Volatile because onHandleIntent writes these fields on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, so a cancel reaches only that loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL start command and reset nowhere in this class, so any LOAD or EXPAND that
     * this instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single intent. The loaded and expanded broadcasts set it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Podcast_1594163649_43fdc00169_PlaylistManager() {
        super("Podcast_1594163649_43fdc00169_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app's process, so receivers must register with this
        // same LocalBroadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Asks an active loader to cancel unless the status is SAVING, so a save in progress is
        // left to finish; a pending or building expander is cancelled either way.
        if (status != PlaylistState.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.cancelMode = Playlist.PlaylistLoader.PlaylistCancelMode.CANCEL;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isBuilding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action, so there is nothing to do.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any file work, so isLoadingOrExpanding reports true for
            // the whole load.
            setStatus(PlaylistState.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, a playlist older than one day counts as stale;
            // createLoadIntent passes 0, which turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // A null or empty name fails at once with ERROR_LOADING; when the name is null, the
            // error broadcast carries no filename.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistState.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the null result because loadPlaylist also returns
            // null on cancel, and that case must report CANCELLED_LOADING rather than a not-loaded
            // broadcast.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistState.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // Null here means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING, and the
            // broadcast carries that status name.
            if (playlist == null) {
                sendPlaylistNotLoadedBroadcast(filename);
                return;
            }
            if (playlist != null) {
                sendPlaylistLoadedBroadcast(filename, playlist);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistState.EXPANDING);
            // EXPAND needs a playlist left by an earlier LOAD or EXPAND. Without one it ends with
            // ERROR_EXPANDING and an error broadcast that has neither filename nor id.
            Playlist playlist = loadedPlaylist;
            Playlist expandedPlaylist;
            final String playlistId;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistState.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            int filesResId, namesResId, descriptionsResId,
                    trackTypesResId;
            // A missing extra leaves 0, which is no valid resource id, so getStringArray would
            // throw; callers must supply all four arrays.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent
                    .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty check, so saving then depends only on the flag, and
            // savePlaylist rejects the null name with ERROR_SAVING.
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistState.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res == null) {
                    expandedPlaylist = null;
                } else {
                    // The builder goes into the field before building, so a CANCEL arriving
                    // meanwhile can call cancel() on it.
                    expander = new Playlist.PlaylistBuilder(playlist.id,
                            playlist.title);
                    if (expander == null) {
                        expandedPlaylist = null;
                    } else {
                        String[] files = res.getStringArray(filesResId);
                        String[] names = res.getStringArray(namesResId);
                        String[] descriptions = res.getStringArray(
                                descriptionsResId);
                        String[] trackTypes = res.getStringArray(
                                trackTypesResId);
                        // Metadata is copied from the loaded playlist, so only the tracks come
                        // from the resources.
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expander.language = playlist.language;
                        expandedPlaylist = expander.addTracks(files, names,
                                descriptions, trackTypes).build();
                    }
                }
            } else {
                expandedPlaylist = null;
            }
            // A cancel during building is reported as CANCELLED_EXPANDING even when build()
            // returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistState.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            // Status, AudioService and the broadcast (which also replaces the static playlist) all
            // come before the optional save, so the last status written is SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistState.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                sendPlaylistExpandedBroadcast(expandedPlaylist);
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistState.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistState.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is in the static field; if it is empty, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles queued intents one at a time on its worker thread, so CANCEL
            // is handled here on the main thread instead of waiting behind the running job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.PlaylistCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancel requests for any loader or
                // expander still active.
                stopSelf();
            }
        }
        // super still runs for CANCEL, so the intent is also queued and reaches the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);
        return status == PlaylistState.LOADING
                || status == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);
        return status == PlaylistState.SAVING
                || status == PlaylistState.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);
        return status == PlaylistState.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1594163649_43fdc00169_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load was cancelled, failed, stale, not found or hit an I/O error.
     * Cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // Each call makes a fresh loader and keeps it in the field, so onStartCommand and
        // onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before load(), so the time spent reading the file does not add to
            // the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
                // nothing is read when the loader was cancelled or failed
            } else if (loader.hasFailed()) {
                setStatus(PlaylistState.ERROR_LOADING);
            } else {
                long age = now - loader.timestamp;
                // Age is now minus the saved timestamp. With a max age of 5,000 ms, a file 6,000
                // ms old gives STALE, and a future timestamp gives a negative age, also STALE; a
                // max age of 0 or less skips the check.
                if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistState.STALE);
                } else {
                    // Only a playlist that passes the age check is converted and handed to
                    // AudioService.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistState.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file becomes NOT_FOUND rather than an error, so LOAD answers with a
            // not-loaded broadcast.
            setStatus(PlaylistState.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistState.ERROR_LOADING);
        }
        return playlist;
    }

    private void sendPlaylistLoadedBroadcast(final String filename,
                                             final Playlist playlist) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_LOADED);
        result.addCategory(CATEGORY_DEFAULT);
        // The static playlist is set before sending, so receivers can read it through
        // getLoadedPlaylist.
        setLoadedPlaylist(playlist);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(result);
    }

    private void sendPlaylistNotLoadedBroadcast(final String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        result.addCategory(CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
        result.addCategory(CATEGORY_DEFAULT);
        setLoadedPlaylist(playlist);
        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(result);
    }

    private void sendPlaylistSavedBroadcast(final String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void sendErrorBroadcast(final String filename,
                                    final String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(CATEGORY_DEFAULT);
        // Uses the status field as it stands, so callers must call setStatus before this
        // broadcast.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    private void setStatus(final PlaylistState newState) {
        this.status = newState;
        // Each change goes to SharedPreferences as well as to the field, so readStatus in other
        // components sees it.
        saveStatus(PREFS_KEY_STATUS, newState);
    }

    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState defaultStatus = PlaylistState.UNKNOWN;
        PlaylistState status = defaultStatus;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            // valueOf throws for a stored string that is no PlaylistState name; a missing key or
            // missing preferences give UNKNOWN.
            status = PlaylistState.valueOf(settings
                    .getString(PREFS_KEY_STATUS, defaultStatus.name()));
        }
        return status;
    }

    private void saveStatus(final String key, final PlaylistState state) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                // commit() writes synchronously, so a readStatus right after this call sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Also called while the static names are initialised, so it must stay static and use no
     * instance state.
     */
    public static String getActionPrefix() {
        return "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169" + ".PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Podcast_1594163649_43fdc00169_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails with ERROR_SAVING before the loader field is replaced.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistState.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistState.SAVING);
        // The saving loader replaces the field, so a cancel during the save goes to it, while
        // onDestroy skips it because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED and the saved broadcast follow only a save() that returned without an
            // IOException.
            setStatus(PlaylistState.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistState.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
}
