/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Every state change goes to a volatile field and to private shared preferences, so the static
 * helpers can report progress from other components. Results go out as local broadcasts, and
 * loaded or expanded playlists are kept in a static field that expand and save read. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the running loader or
 * builder.
 */
package com.obvavik.shmohamad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio69427_PlaylistManager
extends IntentService {

    /**
     * onHandleIntent handles load, expand and save; onStartCommand acts on cancel before the
     * intent is queued.
     */
    private static final String
            ACTION_PREFIX = "com.obvavik.shmohamad.Audio69427.PlaylistManager.",
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * This preference file holds a single "STATUS" key with a PlaylistState name.
     */
    private static final String PREFERENCES_NAME = "com.obvavik.shmohamad.Audio69427.PlaylistManager";

    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process get them.
     */
    public static class BROADCASTS {
        public static final String
                PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
                PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        public static final String
                ERROR = ACTION_PREFIX + "broadcast.ERROR";

        @SuppressWarnings("unused")
        private BROADCASTS() { }
    }

    public static class EXTRAS {
        /**
         * Extra keys use their own prefix, separate from ACTION_PREFIX, so senders must use these
         * constants.
         */
        private static final String EXTRA_PREFIX = "com.obvavik.shmohamad.PlaylistManager.extra.";

        /**
         * The four *_RES_ID extras are string-array resource ids read by expand, and a
         * MAX_AGE_MILLISECS of zero or less accepts a playlist of any age.
         */
        public static final String
                FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",

        TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",

        DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",

        TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",

        FILENAME = EXTRA_PREFIX + "FILENAME",

        MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",

        SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",

        STATUS = EXTRA_PREFIX + "STATUS",

        PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

        @SuppressWarnings("unused")
        private EXTRAS() { }
    }

    /**
     * Declared volatile because the worker thread writes it and onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * loader and expander are replaced by the worker and cancelled from the main thread in
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; load and expand set it, and expand and save
     * read it.
     */
    private static Playlist currentPlaylist;

    public Audio69427_PlaylistManager() {
        super(Audio69427_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context,
                                          final String playlistFileName) {
        Intent loadIntent;

        loadIntent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio69427_PlaylistManager.class);
        loadIntent.putExtra(EXTRAS.FILENAME,
                playlistFileName);
        // A max age of 0 turns off the staleness check; a load intent without this extra defaults
        // to one day.
        loadIntent.putExtra(EXTRAS.MAX_AGE_MILLISECS,
                0L);
        return loadIntent;
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and is young enough;
     * otherwise it returns null, leaving the reason in status. A cancelled load leaves status as
     * the caller set it.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {

        Playlist p = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The time is taken before loading, so the load's own duration does not add to the
                // age.
                long now = System.currentTimeMillis();

                loader.load(this,
                        playlistFileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = now - loader.timestamp;

                    // Example: a file stamped one hour ago with a one-day limit is FRESH. A
                    // timestamp in the future gives a negative age and is STALE.
                    if (maxAgeMillis <= 0L ||
                            (age >= 0L && age <= maxAgeMillis)) {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistState.FRESH);
                        // AudioService is told before the caller stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(p);

                    } else { // Playlist is too old
                        setStatus(PlaylistState.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistState.ERROR_LOADING);
                }

            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistState.NOT_FOUND);

            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Read a persisted {@link PlaylistState} off the device
     * @param context A valid {@link Context}
     * @return A {@link PlaylistState}
     */
    static PlaylistState readStatus(final ContextWrapper context) {

        PlaylistState persistedStatus = PlaylistState.UNKNOWN;

        SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for a name with no matching constant, but
        // persistStatus only stores enum names.
        if (p != null &&
                p.contains("STATUS")) {
            persistedStatus = PlaylistState.valueOf(p.getString("STATUS",
                    PlaylistState.UNKNOWN.name()));
        }

        return persistedStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    // Save playlist
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        // A null playlist or a null or empty name skips saving and goes straight to ERROR_SAVING.
        // An IOException falls through to the same error path, and success returns early.
        if (playlist != null &&
                playlistFileName != null &&
                !"".equals(playlistFileName)) {
            setStatus(PlaylistState.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,
                        playlistFileName);
                setStatus(PlaylistState.SAVED);
                sendSavedBroadcast(playlistFileName);
                return;
            } catch (IOException err) {
                err.printStackTrace();
            }
        }
        setStatus(PlaylistState.ERROR_SAVING);
        sendErrorBroadcast(playlistFileName, null);
    }

    @SuppressWarnings("WeakerAccess")
    private void setStatus(final PlaylistState status) {
        this.status = status;
        persistStatus("STATUS",
                status);
    }

    private void sendSavedBroadcast(final String playlistFileName) {
        Intent done;

        done = new Intent();
        done.setAction(BROADCASTS.PLAYLIST_SAVED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRAS.FILENAME,
                playlistFileName);
        localBroadcastManager.sendBroadcast(done);
    }

    private void persistStatus(final String key,
                               final PlaylistState status) {
        SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (p != null) {

            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString(key,
                        status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // handling continues.
                e.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which phase failed; the
     * file name and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {

        Intent error = new Intent();

        error.setAction(BROADCASTS.ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRAS.STATUS,
                status.name());

        if (filename != null) {
            error.putExtra(EXTRAS.FILENAME,
                    filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRAS.PLAYLIST_ID,
                    playlistId);
        }
        localBroadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // These helpers read the persisted value, so they need no running service instance.
        return (readStatus(context) == PlaylistState.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sender relies on this, and onCreate runs before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running is cancelled, but not while status is SAVING, and a builder that is
        // building or pending is cancelled too.
        if (status != PlaylistState.SAVING &&
                loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.PlaylistCancelMode.CANCEL;
        }
        if (expander != null &&
                (expander.isBuilding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {

            Intent done;
            String action;

            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // Load playlist

                // LOADING is recorded before the file name is checked.
                setStatus(PlaylistState.LOADING);

                String playlistSource;

                playlistSource = intent.getStringExtra(EXTRAS.FILENAME);

                long maxAge;

                // A missing extra defaults to one day of allowed age.
                maxAge = intent.getLongExtra(EXTRAS.MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (playlistSource == null ||
                        "".equals(playlistSource)) { // Playlist is required
                    setStatus(PlaylistState.ERROR_LOADING);
                    sendErrorBroadcast(playlistSource, null);
                } else {

                    Playlist p = loadPlaylist(playlistSource,
                            maxAge);

                    // Only report the result if this service wasn't cancelled
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        if (p != null) {

                            if (p != null) {

                                done = new Intent();
                                done.setAction(BROADCASTS.PLAYLIST_LOADED);
                                done.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist see it.
                                currentPlaylist = p;
                                done.putExtra(EXTRAS.FILENAME,
                                        playlistSource);
                                done.putExtra(EXTRAS.PLAYLIST_ID,
                                        p.id);
                                localBroadcastManager.sendBroadcast(done);
                            }
                        } else { // Playlist couldn't be loaded
                            // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            done = new Intent();
                            done.setAction(BROADCASTS.PLAYLIST_NOT_LOADED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            done.putExtra(EXTRAS.STATUS,
                                    status.name());
                            done.putExtra(EXTRAS.FILENAME,
                                    playlistSource);
                            localBroadcastManager.sendBroadcast(done);
                        }
                    } else { // Loading was cancelled
                        // This overrides whatever status loadPlaylist set.
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistSource,
                                null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand playlist

                setStatus(PlaylistState.EXPANDING);

                Playlist p, playlist = currentPlaylist;

                if (playlist != null) {

                    // The id is captured up front for the error broadcasts sent later.
                    String playlistId = playlist.id;

                    // A missing extra gives id 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRAS.FILES_RES_ID,
                            0);

                    final int TITLES_RES_ID = intent.getIntExtra(EXTRAS.TITLES_RES_ID,
                            0);

                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRAS.DESCRIPTIONS_RES_ID,
                            0);

                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRAS.TRACK_TYPES_RES_ID,
                            0);

                    final String FILENAME = intent.getStringExtra(EXTRAS.FILENAME);

                    // An empty file name turns saving off; a null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean SAVE_AFTER_EXPANDING = !"".equals(FILENAME) &&
                            intent.getBooleanExtra(EXTRAS.SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrived before expansion began ends handling here.
                    if (cancelled) {
                        p = null;
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null,
                                playlist.id);
                        return;
                    } else {

                        Resources r;
                        String[] filenames,
                                titles,
                                descriptions,
                                trackTypes;

                        if (playlist != null &&
                                (r = getResources()) != null) {

                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);

                            if (expander != null) {

                                filenames = r.getStringArray(FILES_RES_ID);
                                titles = r.getStringArray(TITLES_RES_ID);
                                descriptions = r.getStringArray(DESCRIPTIONS_RES_ID);
                                trackTypes = r.getStringArray(TRACK_TYPES_RES_ID);
                                // The source playlist's metadata is copied onto the builder, and
                                // tracks are added from four parallel resource arrays.
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expander.info = playlist.info;
                                p = expander.addTracks(filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    }

                    // Cancelled expanding?
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null,
                                playlistId);
                    } else if (p != null) {

                        setStatus(PlaylistState.EXPANDED);
                        // The service is told about the expanded playlist, which becomes current
                        // just below.
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {

                            done = new Intent();
                            done.setAction(BROADCASTS.PLAYLIST_EXPANDED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            done.putExtra(EXTRAS.PLAYLIST_ID,
                                    p.id);
                            localBroadcastManager.sendBroadcast(done);
                        }

                        // Saving goes from EXPANDED to SAVING and then SAVED or ERROR_SAVING, and
                        // sends a second broadcast.
                        if (SAVE_AFTER_EXPANDING) {
                            savePlaylist(p,
                                    FILENAME);
                        }
                    } else { // Error expanding playlist
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        sendErrorBroadcast(null,
                                playlistId);
                    }
                } else { // No playlist to expand
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    sendErrorBroadcast(null,
                            null);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save playlist

                setStatus(PlaylistState.SAVING);

                String playlistDestination;

                playlistDestination = intent.getStringExtra(EXTRAS.FILENAME);

                // This saves the static current playlist, which may be null and then reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        playlistDestination);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // This runs on the main thread while the worker may be busy, so it can reach the loader or
        // builder that is running; the intent still goes to super afterwards.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing here resets the flag, so later load and expand intents handled by this
            // instance take their cancelled branches.
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.PlaylistCancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent,
                flags,
                startId);
    }
}
