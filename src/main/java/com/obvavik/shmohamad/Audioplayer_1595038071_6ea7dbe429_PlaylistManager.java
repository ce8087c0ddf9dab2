/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: load
 * reads a file through Playlist.PlaylistLoader and checks its age, expand builds a new playlist
 * from lastPlaylist plus string-array resources through Playlist.PlaylistBuilder, and save writes
 * lastPlaylist back through a loader. Every step records a PlaylistState in a field and in private
 * SharedPreferences, so the static helpers can read progress from any ContextWrapper. A cancel
 * request arrives on the main thread through onStartCommand and sets volatile flags that the
 * worker checks after each step.
 */
package com.obvavik.shmohamad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists.
 */
public class Audioplayer_1595038071_6ea7dbe429_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD              = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND            = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE              = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL            = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager.action.CANCEL";

    /** Broadcast announcing playlist has been loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast announcing playlist has been saved. */
    public static final String BROADCAST_PLAYLIST_SAVED  = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast announcing playlist has been expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast playlist not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast announcing an error. */
    public static final String BROADCAST_ERROR            = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager.broadcast.ERROR";

    /**
     * Used both as a key in incoming requests and as a key in outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME           = "com.obvavik.shmohamad.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID         = "com.obvavik.shmohamad.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries status.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS             = "com.obvavik.shmohamad.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of string arrays read during expansion; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID         = "com.obvavik.shmohamad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.obvavik.shmohamad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.obvavik.shmohamad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.obvavik.shmohamad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.shmohamad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 or less turns off the staleness check; if the extra is missing, onHandleIntent
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS  = "com.obvavik.shmohamad.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Serves as the SharedPreferences file name and, with a trailing dot, as the prefix returned
     * by getPackagePrefix.
     */
    private static final String PREF_PACKAGE = "com.obvavik.shmohamad.Audioplayer_1595038071_6ea7dbe429.PlaylistManager";

    private static final String PREF_SUFFIX_STATUS = "STATUS";

    /**
     * Set on the main thread and read on the worker thread, hence volatile; nothing in this class
     * clears it once set.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so cancellation in onStartCommand and onDestroy reaches
     * whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the last value written to preferences by setStatus; broadcasts read it from here.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist outlives this service instance; expand and save read it as their
     * input.
     */
    private static Playlist lastPlaylist;

    public Audioplayer_1595038071_6ea7dbe429_PlaylistManager() {
        super("Audioplayer_1595038071_6ea7dbe429_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return PREF_PACKAGE + ".";
    }

    /**
     * The max age of 0 disables the staleness check, so any readable file is accepted.
     */
    @NonNull
    static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1595038071_6ea7dbe429_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled; the status set here
     * records which. Example: maxAgeMillis 86400000 and a timestamp two days old give age
     * 172800000, which is above the limit, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist newPlaylist = null;

        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the request.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // A negative age, meaning a timestamp later than now, also counts as stale,
                    // but only when a positive limit is given.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        /* Playlist is too old */
                        setStatus(PlaylistState.STALE);
                    } else {
                        newPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistState.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in lastPlaylist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistState.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Must come before the IOException clause, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Field and preference are always written together. commit is synchronous, so readStatus sees
     * the new value once this returns.
     */
    private void setStatus(@NonNull PlaylistState newStatus) {
        status = newStatus;
        putStatusPref(PREF_SUFFIX_STATUS, status);
    }

    /**
     * The status comes from the field, so callers call setStatus before this.
     */
    private void broadcastError(String filename, String playListId) {
        Intent newIntent = new Intent();
        newIntent.setAction(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            newIntent.putExtra(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playListId != null) {
            newIntent.putExtra(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.EXTRA_PLAYLIST_ID, playListId);
        }

        localBroadcastManager.sendBroadcast(newIntent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        lastPlaylist = newPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * reference to a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistState state = readStatus(cw);

        return ((state == PlaylistState.LOADING) || (state == PlaylistState.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistState state = readStatus(cw);

        return ((state == PlaylistState.SAVING) || (state == PlaylistState.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * for any stored string that does not match a constant name.
     */
    static PlaylistState readStatus(ContextWrapper cw) {
        PlaylistState state = PlaylistState.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(PREF_PACKAGE, MODE_PRIVATE);

        return ((pref != null) && pref.contains(PREF_SUFFIX_STATUS))
                ? PlaylistState.valueOf(pref.getString(PREF_SUFFIX_STATUS, PlaylistState.UNKNOWN.name())) : state;
    }

    private void putStatusPref(String key, PlaylistState status) {
        SharedPreferences pref = getSharedPreferences(PREF_PACKAGE, MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, because every path there ends in a broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING; otherwise an active load or save is
        // told to cancel.
        if ((status != PlaylistState.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.PlaylistCancelMode.CANCEL;
        }

        // An expander that is pending or still building is cancelled; finished ones are left
        // alone.
        if ((expander != null) && (expander.isPending() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while the worker is busy, so the flags set
        // here reach a load or expand already in progress. The cancel intent is still passed to
        // super and queued, and onHandleIntent then does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.PlaylistCancelMode.CANCEL;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load flow: status LOADING, then exactly one broadcast, which is an error, not-loaded
            // or loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once, without creating a loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Since && binds tighter than ||, this reads as cancelled, or a non-null
                    // cancelled loader, or a non-null cancelled expander. Cancellation wins over
                    // any loaded result.
                    if (cancelled || ((loader != null) && (loader.isCancelled()) || (expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.EXTRA_STATUS, status.name());
                        newIntent.putExtra(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(newIntent);
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        lastPlaylist = newPlaylist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand flow: it needs a previously loaded or expanded playlist in lastPlaylist.
                setStatus(PlaylistState.EXPANDING);

                Playlist currentPlaylist = lastPlaylist;
                Playlist newPlaylist     = null;

                if (currentPlaylist == null) {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId    = currentPlaylist.id;

                    final int resIdFiles       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename         = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. If the flag is set, savePlaylist then
                    // rejects the null with ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived while queued
                    // costs no work.
                    if (cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);

                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The builder gets the id and title here; the other metadata is
                                // copied field by field below, and the tracks come from the four
                                // resource arrays.
                                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(resIdFiles);
                                    String[] titles        = resources.getStringArray(resIdTitles);
                                    String[] descriptions  = resources.getStringArray(resIdDescriptions);
                                    String[] trackTypes    = resources.getStringArray(resIdTrackTypes);

                                    expander.description = currentPlaylist.description;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.author = currentPlaylist.author;
                                    expander.category = currentPlaylist.category;
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while it builds; that is
                    // checked before the null result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (newPlaylist == null) {
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    } else {
                        // AudioService is told before lastPlaylist is replaced and the broadcast
                        // is sent.
                        setStatus(PlaylistState.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        Intent newIntent = new Intent();
                        newIntent.setAction(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = newPlaylist;
                        newIntent.putExtra(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

                        localBroadcastManager.sendBroadcast(newIntent);
                    }

                    // Only reached after a successful expansion, because every failure branch
                    // above returns.
                    if (saveAfterExpand) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
                setStatus(PlaylistState.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever lastPlaylist holds; if no playlist has been loaded or expanded,
                // that is null and the save ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING and an error
     * broadcast, and writes nothing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistState.SAVING);

            // The new loader replaces the field. With the status at SAVING, onDestroy leaves it
            // running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistState.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistState.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Unlike the error broadcast, this one carries only the filename and no status.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(newIntent);
    }
}
