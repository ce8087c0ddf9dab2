/*
 * Shows a podcast playlist in a RecyclerView, plays it through a bound AudioService and manages
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers. onStop saves the list, cancels the sync task, unbinds the services
 * and unregisters the receivers. The playlist is built from resource arrays, or supplied by the
 * playlist manager service, which loads a saved JSON file or expands the list and answers by
 * broadcast. The receivers then swap in the new Playlist and hand it to the audio service.
 * CacheSyncTask reconciles cache entries with files on disk and with player state, while menus,
 * dialogs and permission round trips turn user choices into service intents.
 */
package com.obvavik.shmohamad;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * An activity displaying a list of audio files that can be played individually.
 */
public class Podcast_1594163649_43fdc00169 extends AndromoActivity implements View.OnClickListener,
        PlaylistItemHolder.PlaylistItemListener, PlaylistItemHolder.ContextMenuListener,
        PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCallback {
    //==========================================================================
    // Constants
    //==========================================================================

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. The busy id is an indeterminate progress dialog whose onPrepareDialog
     * starts the metadata fetch. The other id shows the fetched fields once showTrackInfo swaps
     * them.
     */
    private static final int DIALOG_TRACK_INFO_BUSY = 3;

    /**
     * Context menu group ids. The menu item id carries the row position, so the group alone picks
     * the action. The ringtone, notification and alarm values also serve as runtime permission
     * request codes and as pendingRequestCode values, so they must stay distinct from other
     * request codes.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SEE_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Request code for the system write-settings screen opened by startActivityForResult.
     * onActivityResult matches it to resume a pending ringtone action.
     */
    private static final int MENU_GROUP_CHECK_SETTINGS_PERMISSION = 50;

    //==========================================================================
    // Classes
    //==========================================================================
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Returns at once unless the service's playlist is the same as this screen's, so playback
         * of another list does not redraw these rows. STATE_CHANGED redraws the rows and the
         * options menu, POSITION_CHANGED moves the seek bar, and ERROR puts the message in the
         * title view. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are registered in onStart but
         * match no branch here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.obvavik.shmohamad.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.obvavik.shmohamad.extra.STATE");
                int playerType = intent.getIntExtra("com.obvavik.shmohamad.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Rebuilding the menu makes onPrepareOptionsMenu recompute whether the
                // go-to-current-track item is visible for the new player state.
                supportInvalidateOptionsMenu();
            } else if ("com.obvavik.shmohamad.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.obvavik.shmohamad.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service on every position broadcast, so a new
                    // track with a different length rescales the bar before the progress is
                    // applied. audioService is non-null here because isPlayingThisPlaylist checked
                    // it above.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.formatTime(time));
                }

            } else if ("com.obvavik.shmohamad.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.shmohamad.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
    /**
     * When the binding completes, an empty service takes this screen's playlist, and a service
     * holding the same list lends its own instance to this screen. A service holding a different
     * list is left alone. Cache sync and the one-shot autoplay then run, so they see whichever
     * playlist instance won.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder must be an AudioCacheBinder holding a reference to the service,
            // otherwise this cast throws.
            AudioCacheBinder binder = (AudioCacheBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                // Use the service's playlist if it is the same as ours; if the service has
                // none, send ours to it.
                Playlist theirPlaylist = audioService.getPlaylist();
                // A null or zero-size service playlist counts as no playlist, so this screen's
                // list becomes the service's list and the service is marked active for the podcast
                // player.
                if (theirPlaylist == null || theirPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSameAs(theirPlaylist)) {
                        // Adopting the service's instance means the current index and player state
                        // are shared with the service. The adapter is repointed so the rows show
                        // that shared state rather than the list built earlier.
                        playlist = theirPlaylist;
                        audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(theirPlaylist);
                        }
                    }
                }

                // Sync runs after the playlist choice, so it compares rows against the service's
                // current item.
                startCacheSync();

                // autoPlayTrack comes from the "AutoPlayTrack" launch extra, with -1 meaning none.
                // An extra of 3 plays row 3 on the first connection and then resets to -1, so a
                // rebind after a later onStart does not restart the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Use it only once.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy nulls it.
            audioServiceBound = false;
        }
    };
    /**
     * Binding to the cache service switches it to the shared cache file, reactivates the audio
     * service when it holds this list, gives the adapter the cache API for per-row status, and
     * starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioCacheBinder binder = (AudioCacheBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared "audio_cache.dat" becomes the active file, and entries from this screen's
            // own cache file are merged into it before that file is deleted. onStart repeats the
            // same pair of calls when the service is already bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast_1594163649_43fdc00169_cache.dat");
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(audioCacheService);
            }
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The audioCacheService field is not cleared here; onStop clears it when it unbinds.
            cacheBound = false;
            // The cache API belonged to the lost cache service, so it is dropped with it.
            cacheApi = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };
    /**
     * Not gated on the playlist, because cache status of any URI can affect these rows.
     * STATUS_CHANGE redraws, DELETED shows a toast only for URIs in this list, LOADED resyncs
     * after a reload of one of the two cache files this screen uses, and ERROR shows a non-empty
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shmohamad.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shmohamad.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.obvavik.shmohamad.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.shmohamad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.obvavik.shmohamad.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obvavik.shmohamad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // indexOfUri returns -1 for a URI not in this list, so deletions belonging to
                    // other lists produce no toast.
                    int downloadedIndex = playlist.indexOfUri(fromUri);
                    if (downloadedIndex != -1) {
                        Toast.makeText(Podcast_1594163649_43fdc00169.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.obvavik.shmohamad.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obvavik.shmohamad.extra.FILENAME");
                // Only reloads of the shared cache file or this screen's own cache file trigger a
                // resync; other cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1594163649_43fdc00169_cache.dat"))) {
                    // Resync the list with the reloaded cache.
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.obvavik.shmohamad.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvavik.shmohamad.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1594163649_43fdc00169.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obvavik.shmohamad.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvavik.shmohamad.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's static
     * loaded playlist, reset repeat to OFF, apply the play order, merge the service state, redraw,
     * and repoint the service when needed. NOT_LOADED falls back to expansion. An ERROR with
     * status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, so isSameAs compares against the old
                // instance. The result is true when a service exists and either has no playlist or
                // holds this list, and in that case the service is repointed at the new instance
                // below.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist restoredPlaylist = Podcast_1594163649_43fdc00169_PlaylistManager.getLoadedPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergeServicePlaylist copies the service's current track and player state
                    // into the new list before it is shown, so the playing row stays marked.
                    mergeServicePlaylist(playlist);

                    refreshList();
                    // Writes the restored list back to the JSON file through the manager.
                    // savePlaylist also sets this instance as the manager's loaded playlist.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Couldn't restore the state, so expand this list.
                expandPlaylist();

            } else if ("com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Our static instance is up to date after this. Just grab it and use it.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist expandedPlaylist = Podcast_1594163649_43fdc00169_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden whether or not an expanded list was available.
                hideRefreshButton();

            } else if (!"com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.shmohamad.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // PlaylistState.valueOf throws IllegalArgumentException if the status extra is
                    // not the name of a PlaylistState constant.
                    PlaylistState playlistState = PlaylistState.valueOf(stateName);
                    switch (playlistState) {
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    /**
     * Background pass that reconciles cache entries for this playlist with files on disk and with
     * the player state. doInBackground returns a Boolean telling whether any entry changed, and
     * onPostExecute redraws only in that case. startCacheSync creates a new task for each
     * connection or cache reload, and onStop cancels the current one.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }
        /**
         * With an audio service, each item is checked in turn. A kept entry whose file is gone
         * loses its keep flag, and a DOWNLOADED entry is kept or reset to NONE. A QUEUED download
         * is restarted, and a stale PLAYING or STREAMING status is set to STOPPED. The service's
         * current item then gets its live status. Without a service, only the disk checks run.
         */
        @Override
        protected Object doInBackground(Object[] unused) {
            // onStop and onDestroy null these fields on the main thread while this runs, so each
            // is read once.
            AudioCacheService audioCacheService = Podcast_1594163649_43fdc00169.this.audioCacheService;
            AudioService audioService = Podcast_1594163649_43fdc00169.this.audioService;
            // With no playlist or no cache service there is nothing to compare, so FALSE is
            // returned and onPostExecute does nothing.
            if (playlist == null || audioCacheService == null) {
                return Boolean.FALSE;
            }

            boolean changed = false;
            // The network check gates only the restart of QUEUED downloads; the disk and status
            // checks run regardless.
            boolean allowDownloads = NetworkUtil.isDownloadingAllowed();

            if (audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // When the service plays another list, the comparison item is AudioItem.empty(),
                // and samePlaylist being false alone marks every PLAYING or STREAMING row as
                // stale.
                AudioItem currentAudio = (samePlaylist) ? audioService.getCurrentItem() :
                    AudioItem.empty();

                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    // Checking once per item lets the cancel(true) from onStop end the loop
                    // between items rather than after the whole list.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String itemKey = item.uri;
                    boolean sameAudio = item.isSameAs(currentAudio);
                    if (audioCacheService.isInCache(itemKey)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(itemKey);
                        // A cached entry is one marked to keep. If its file no longer exists under
                        // the cache service's path, the keep flag is dropped so the row stops
                        // showing it as downloaded.
                        if (cacheItem.cached) {
                            // Drop the cached flag when the cached file is gone.
                            boolean isCached = isCachedOnDisk(cacheItem.cachedFileName);
                            if (!isCached) {
                                audioCacheService.setItemKeep(itemKey, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            // Keep the downloaded file as cached if it is still on disk,
                            // otherwise clear its status.
                            boolean enableStatus = isCachedOnDisk(cacheItem.cachedFileName);
                            if (enableStatus) {
                                audioCacheService.setItemKeep(itemKey, true);
                            } else {
                                audioCacheService.setItemStatus(itemKey, CacheItem.CacheStatus.NONE);
                            }
                            // Set in both branches, so every DOWNLOADED entry causes a redraw,
                            // whether it became kept or was reset to NONE.
                            changed = true;
                        }
                        // Restart queued downloads when needed.
                        CacheItem.CacheStatus status = cacheItem.status;
                        if (allowDownloads && status == CacheItem.CacheStatus.QUEUED) {
                            // Only remote, non-live items are requeued; live streams and local
                            // files cannot be downloaded.
                            if (item.isRemote() && !item.trackType.isLiveStream()) {
                                audioCacheService.downloadFile(item.uri, false);
                            }
                        } else if (status == CacheItem.CacheStatus.PLAYING
                                || status == CacheItem.CacheStatus.STREAMING) {
                            // And update its status if it's playing but not in our playlist
                            // or not the current track.
                            if (!samePlaylist || !sameAudio) {
                                audioCacheService.setItemStatus(itemKey, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Runs after the cache checks and whether or not the item had a cache entry.
                    // Example: with item 1 current and streaming, rows 0 and 2 marked PLAYING
                    // become STOPPED and row 1 becomes STREAMING. A stopped player leaves the
                    // current row's status unchanged.
                    if (samePlaylist && sameAudio) {
                        if (audioService.isPlaying()) {
                            // Update the current item's cache status.
                            if (audioService.isStreaming()) {
                                audioCacheService.setItemStatus(itemKey, CacheItem.CacheStatus.STREAMING);
                            } else {
                                audioCacheService.setItemStatus(itemKey, CacheItem.CacheStatus.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setItemStatus(itemKey, CacheItem.CacheStatus.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Easy case: no audio service
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    // This is the only sync check we can do without an audio
                    // service: verify that cached files are actually present,
                    // and if they aren't, remove their status.
                    String itemKey = item.uri;
                    if (audioCacheService.isInCache(itemKey)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(itemKey);
                        if (cacheItem.cached) {
                            boolean isCached = isCachedOnDisk(cacheItem.cachedFileName);
                            if (!isCached) {
                                audioCacheService.setItemKeep(itemKey, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean keepStatus = isCachedOnDisk(cacheItem.cachedFileName);
                            if (keepStatus) {
                                audioCacheService.setItemKeep(itemKey, true);
                            } else {
                                audioCacheService.setItemStatus(itemKey, CacheItem.CacheStatus.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }
        @Override
        protected void onPostExecute(Object arg) {
            Boolean changed = (Boolean) arg;
            // The cancel check keeps a late result from touching the list after onStop. The cast
            // and unboxing rely on doInBackground returning a Boolean on every path.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

    //==========================================================================
    // Play intents
    //==========================================================================

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, 
            String title, int requestId) {
        // The request code separates PendingIntents whose intents differ only in extras, which
        // Android would otherwise treat as the same PendingIntent. The download-and-play path
        // passes a fresh UniqueIds value each time.
        Intent playIntent = buildPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestId, playIntent, 0);
    
    }
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        // Builds a PLAY intent for AudioService carrying the track index, player type, playlist id
        // when a list is given, the manager's action prefix and an optional title. It also carries
        // a nested PendingIntent that, when sent, starts the playlist manager's load of this
        // screen's saved JSON file.
        Intent i = new Intent("com.obvavik.shmohamad.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("com.obvavik.shmohamad.extra.TRACK_INDEX", track);
        i.putExtra("com.obvavik.shmohamad.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_PODCAST);
        if (playlist != null) {
            i.putExtra("com.obvavik.shmohamad.extra.PLAYLIST_ID", playlist.id);
        }
        i.putExtra("com.obvavik.shmohamad.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1594163649_43fdc00169_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            i.putExtra("com.obvavik.shmohamad.extra.TITLE", title);
        }
        Intent loadPlaylistIntent = Podcast_1594163649_43fdc00169_PlaylistManager.createLoadIntent(
            context, "Podcast_1594163649_43fdc00169_playlist.json");
        i.putExtra("com.obvavik.shmohamad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
            context, UniqueIds.next(), loadPlaylistIntent, 0));
        return i;
    }
    /**
     * With a title, the label is the title, then a parenthesised list of album, artist and
     * formatted date (each only if non-empty), then a space and the URI. Example: title "Ep 5",
     * album "Show", artist "Ann", no date, URI "a.mp3" gives "Ep 5 (Show, Ann) a.mp3". Without a
     * title the label is the URI alone. The label is always wrapped in the listening_to format
     * string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String dateString = item.dateString;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDateString = dateString != null && dateString.length() > 0;
                if (hasAlbum || hasArtist || hasDateString) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasDateString) {
                            // The parsed date is formatted with an abbreviated month and date
                            // only, following the device locale through DateUtils.
                            Date date = DateParser.parse(dateString);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasDateString) {
                            Date date = DateParser.parse(dateString);
                            sb.append(", ");
                            sb.append(DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasDateString) {
                        Date date = DateParser.parse(dateString);
                        sb.append(DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The title is known to be non-empty from the check above, so a single space
                // always separates it from the URI.
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
                label = title;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    //==========================================================================
    // Fields
    //==========================================================================

    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static final AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();
    /**
     * Each run flips the current-time view between visible and invisible, using blinkOn to
     * remember the next state; it does nothing before that view has been looked up.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Set true only in onServiceConnected and cleared in onServiceDisconnected and onStop.
     * Together with audioServiceStarting it decides whether onStop must unbind.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is issued, so a second onStart or playTrack does not bind again before
     * the connection callback arrives.
     */
    private boolean audioServiceStarting = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Marks that the cache service was started and bound in onStart, so onStop unbinds even if the
     * connection never completed.
     */
    private boolean cacheStarted;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the most recently started sync task, which onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Whether the track resource arrays describe a list the playlist manager can expand; refresh
     * and save behaviour depend on it.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next service connection or refreshList to play row 0; it is consumed once and is
     * reset to false in onCreate.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh action item, whose expanded action view works as the progress indicator. It is
     * null when the menu has not been built or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved in the instance state.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private int toolbarSwatch;
    private String statusText;
    /**
     * -1 means the app name string id has not been looked up yet; onCreate fills it.
     */
    int appNameResId = -1;
    private int activeIndicatorColor = 0xdfffffff;
    private int inactiveIndicatorColor = 0xdfffffff;
    /**
     * -1 means no ringtone action is pending. It holds the menu group of a ringtone, notification
     * or alarm request across the permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * Row whose audio should become the ringtone once permission arrives; -1 when nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the main looper
     * where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * These three flags gate the ringtone, notification and alarm context actions in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetAlarm = false;
    private boolean canSetNotification = false;
    /**
     * The list shown by the adapter. It may be replaced by the service's instance or by the
     * playlist manager's loaded instance, so other code reads the field each time.
     */
    private Playlist playlist;
    /**
     * Row index from the launch intent to play once the service is available; -1 when none.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The track-info strings are filled by setTrackInfoFields, read by onPrepareDialog, and kept
     * across recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the menu choice until the result
     * arrives. Saving it in the instance state lets onCreate tell that a fetch was interrupted.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isDifferentFromLastHtml; a live stream whose URI equals it skips the remote
     * fetch and shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the description, saved in onSaveInstanceState and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    /**
     * Reads the service position and shows it on the seek bar and time view, with a position of -1
     * shown as "0:00". While the service is playing it reposts itself on the seek bar one second
     * later, and it stops on its own once playback stops or the service or bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int time = audioService.getPosition();
            if (time != -1) {
                seekBar.setProgress(time);
                setCurrentTimeText(TimeFormatter.formatTime(time));
            } else {
                seekBar.setProgress(time);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Update every second as long as we're playing.
                seekBar.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Order matters: the broadcast manager comes first, then the views, then the restored state,
     * and only then playlist loading, because refreshList and the receivers touch those views and
     * flags. The playlist is either requested from the manager, built from resources, or left for
     * a manager already busy to deliver.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        // Initialize local broadcasting. This has to be done before anything that
        // might need to use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up most of the UI.
        setToolbarTitle(R.string.Podcast_1594163649_43fdc00169_activity_title);
        // Inflate the audio control buttons, as Audio69427 does.
        android.view.ViewStub stub = (android.view.ViewStub) findViewById(R.id.music_controls);
        // Inflating the stub before the loop below is required, because the play, pause and other
        // buttons live in the music_controls layout. NO_ID keeps the id declared by that layout's
        // root.
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // Each id must exist in the inflated controls, otherwise findViewById returns null and
        // setting the listener throws.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once here; the share actions use it as the fallback label when no track label
        // exists.
        if (appNameResId == -1) {
            appNameResId = ResourceStrings.getAppNameResId(this);
        }

        boolean wasShowing = false;
        // Restores the track-info dialog fields, the status text and the refresh flags. The keys
        // must match those written in onSaveInstanceState, including the "LastBad7Html" spelling.
        if (inState != null) {
            // Restore values.
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastBadHtml = inState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running when the activity was destroyed.
            wasShowing = pendingInfoItem != null;
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenActionReady = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is loading or expanding, its broadcasts supply the list; otherwise it
        // is loaded from file or built from resources here.
        if (!Podcast_1594163649_43fdc00169_PlaylistManager.isLoadingOrExpanding(this)) {
            // Try loading the state from last time.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast_1594163649_43fdc00169_track_types,
                R.array.Podcast_1594163649_43fdc00169_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With a track-info dialog shown or pending, a max age of 0 is passed; otherwise a
                // saved list up to one day old is accepted.
                long maxAge = (showingTrackInfo || wasShowing) ?
                    0L : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAge);

            } else {
                // Fall back to the static list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.uri = "Podcast_1594163649_43fdc00169/podcast_playlist_2";
                builder = builder.fromResources(this, R.array.Podcast_1594163649_43fdc00169_track_files,
                        R.array.Podcast_1594163649_43fdc00169_track_titles,
                        R.array.Podcast_1594163649_43fdc00169_track_descriptions,
                        R.array.Podcast_1594163649_43fdc00169_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169_Episode";
                // refreshList creates the adapter on first use and applies any pending autoplay if
                // the service is already bound.
                playlist = builder.build();
                refreshList();

            }
        } else {
            // With saved state, the restored playlistExpandable and needRefreshAction values are
            // kept instead of being recomputed.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1594163649_43fdc00169_track_types,
                    R.array.Podcast_1594163649_43fdc00169_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The playlist manager is busy, so prepare to receive its result.
            if (Podcast_1594163649_43fdc00169_PlaylistManager.isExpanding(this)) {
                // Shows the spinner, or records the request if the menu is not built yet, so an
                // expansion already running stays visible.
                showRefreshButton();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad if enabled
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Grab the initial orientation of the screen
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    /**
     * Shows share as an always-visible action with its icon when enabled, otherwise removes it.
     * The refresh item is kept only when needRefreshAction is set, and a spinner request recorded
     * before the menu existed is replayed now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackMenuItem != null) {
            Playlist playlist = this.playlist;
            boolean visible = playlist != null && audioService != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.getCurrentIndex() != -1;
            gotoTrackMenuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean eatIt = true;
        switch (item.getItemId()) {
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            eatIt = false;
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            eatIt = false;
            break;
        }
        // Repeat changes need a playlist; without one the item is passed to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                eatIt = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                eatIt = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                eatIt = false;
            }
            break;
        // Opens the episode screen on the playing row when the service holds this list and a track
        // is current. The break inside the branch skips the toast; every other case falls through
        // to it.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                if (same && track != -1) {
                    // Go to the currently playing track.
                    intent = new Intent(this, Podcast_1594163649_43fdc00169_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", track);

                    // Hand the playlist to the playlist manager for the episode screen.
                    Podcast_1594163649_43fdc00169_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        // The share text prefers the service's now-playing text plus the current item's URI,
        // ignoring the no_track placeholder text. Without a service track it labels this list's
        // current item, and if nothing was produced it falls back to the app name.
        case R.id.share: {
            Intent shareIntent = null;
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + audioItem.uri;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = buildTrackLabel(audioItem);
                }
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, ResourceStrings.getAppName(this, appNameResId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            break;
        }
        // Sends the service its own stop action, addressed to the service's runtime class.
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            eatIt = false;
            break;
        }
        if (eatIt) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The episode intent is
     * handed to AdLoader.showInterstitial with an ActivityLauncher instead of being started
     * directly.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1594163649_43fdc00169_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1594163649_43fdc00169_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }
    /**
     * Builds a row's menu from its cache and player state, with the position as each item id.
     * Without a bound cache service only share is offered. Remote items that are not stream-only
     * and not cached get download, cancel, stream, pause, stop and rewind choices. Other items get
     * play, pause, stop, rewind and delete.
     */
    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int position) {
        boolean isStreamable = false;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null) isStreamable = item.isRemote();
                if (item != null && isStreamable && !item.isStreamOnly() && !audioCacheService
                        .isCached(item.uri)) {
                    if (downloadEnabled) {

                        String itemKey = item.uri;
                        // Allow download when the item is not queued, downloaded, playing, or
                        // being downloaded.
                        boolean enableDownload = audioCacheService != null;
                        if (enableDownload) {
                            CacheItem.CacheStatus status = audioCacheService.getItemStatus(itemKey);
                            // Example: a row in DOWNLOADING status offers no download and gets the
                            // cancel-download choice below instead; a row in NONE status offers
                            // both download choices.
                            enableDownload = (
                                    status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING);
                        }
                        if (enableDownload) {
                            // Download-and-play is hidden while the row is streaming, but plain
                            // download stays available.
                            if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Allow cancel download when this item is being downloaded.
                    String itemKey = item.uri;
                    boolean enableCancelDownload = audioCacheService != null &&
                        audioCacheService.getItemStatus(itemKey) == CacheItem.CacheStatus.DOWNLOADING;
                    if (enableCancelDownload) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Allow stream when the item is not streaming, downloading,
                    // downloaded, or playing.
                    boolean enableStream = audioCacheService != null;
                    if (enableStream) {
                        CacheItem.CacheStatus status =
                                audioCacheService.getItemStatus(itemKey);
                        // Stream is offered unless the row already streams, is being downloaded,
                        // is downloaded or is playing.
                        enableStream = (
                                status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (enableStream) {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean current = audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist());
                    current = current && playlist.isCurrentIndex(position);
                    if (current && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // The cache service's download progress is also the saved playback
                        // position, which playTrack passes as SEEK_TO, so rewind is offered
                        // whenever it is above zero.
                        boolean enableResume = audioCacheService.getDownloadProgress(itemKey) > 0;
                        if (enableResume) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean current = audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist());
                    current = current && playlist.isCurrentIndex(position);
                    // playerState was copied from the service by mergeServicePlaylist and drives
                    // the pause, stop and play choices for the current row.
                    AudioService.PlayerState playerState = playlist.playerState;
                    // Play is offered on any row that is not the current playing one, so a paused
                    // current row can be resumed.
                    if (!current || playerState != AudioService.PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (current) {
                        if (playerState == AudioService.PlayerState.Playing ||
                                playerState == AudioService.PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        String itemKey = item.uri;
                        boolean enableResume = audioCacheService.getDownloadProgress(itemKey) > 0;
                        if (enableResume) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //==========================================================================
    // Event handling
    //==========================================================================

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * For the info dialog, each of five sections shows its heading, divider and text only when its
     * string is non-empty, otherwise all three are GONE. The title falls back to
     * track_has_no_title. For the busy dialog, this is where the metadata fetch is started each
     * time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (! showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Track Title
            TextView titleView = (TextView) trackInfoView.findViewById(
                R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Shoutcast info
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until the dialog is laid out, so scrollTo can reach the
                        // saved offset in the description.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_BUSY) {
            // Live streams use RemoteInfoTask unless their URI matches lastBadHtml, which gives
            // empty metadata at once. Asset items read from a file descriptor in the APK assets,
            // and other items use StreamInfoTask. Every listener ends in showTrackInfo.
            final AudioItem fromItem = pendingInfoItem;
            if (fromItem != null) {
                // If the last bad HTML is for a different item from this one,
                // try again.
                if (fromItem.trackType.isLiveStream()) {
                    if (isDifferentFromLastHtml(fromItem.uri)) {
                        pendingInfoItem = fromItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfoTaskCompleted(TrackInfoTask.TaskStatus status,
                                    TrackMetadata metadata) {
                                showTrackInfo(fromItem, metadata);
                            }
                            public void onTrackInfoTaskCancelled() {
                            }
                        };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { fromItem.uri });
                    } else {
                        showTrackInfo(fromItem, TrackMetadata.empty());
                    }
                    
                } else {
                    pendingInfoItem = fromItem;
                    TrackInfoTask.Listener assetListener = new TrackInfoTask.Listener() {
                        public void onTrackInfoTaskCompleted(TrackInfoTask.TaskStatus status,
                                TrackMetadata metadata) {
                            showTrackInfo(fromItem, metadata);
                        }
                        public void onTrackInfoTaskCancelled() {
                        }
                    };
                    if (fromItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(assetListener);
                        
                        // Get this file from assets. If it can't be opened, just
                        // show local info.
                        AssetManager assetManager = getAssets();
                        try {
                            String assetPath = fromItem.uri;
                            // The playlist folder prefixes the asset path; folder "pod" and URI
                            // "a.mp3" open "pod/a.mp3".
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + assetPath;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(assetManager.openFd(assetPath));
                            // Returning here leaves trackInfoTask set, so cancelling the busy
                            // dialog can still cancel the running task.
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        // An asset that cannot be opened falls back to the item's own title and
                        // description, shown on a later main-loop pass.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(fromItem, TrackMetadata.empty());
                                }
                            });
                        }
                    } else {
                        // Try stream
                        trackInfoTask = new StreamInfoTask(assetListener);
                        ((StreamInfoTask) trackInfoTask).execute(new String[] { fromItem.uri });
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the busy dialog is removed
                // on the next loop pass instead of during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_BUSY);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
        // the list's mode or OFF when there is no list. Example: ONE_TRACK becomes ALL_TRACKS with
        // the repeating_all_songs toast.
        case R.id.indicator_repeat:
            // Cycle the selection: No repeat, Single track, All tracks.
            Playlist.RepeatMode nextRepeatMode = playlist != null ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
            switch (nextRepeatMode) {
                case OFF:
                    nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    nextRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            break;
        case R.id.indicator_shuffle:
            // Toggle the selection.
            Playlist.ShuffleMode nextShuffleMode = getPlayOrder();
            if (nextShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                nextShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
            } else {
                nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
            }
            break;
        case R.id.prev:
            // While the service plays this list it handles the skip. Otherwise only this list's
            // current index moves, and the rows are redrawn to show it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        // Hands this list to the service and plays its current index, or index 0 when there is no
        // playlist.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                intent.putExtra("com.obvavik.shmohamad.extra.TRACK_INDEX", track);
                intent.putExtra("com.obvavik.shmohamad.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_PODCAST);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
    }
    /**
     * The item id is the row position, and -1 marks items not built by onPlaylistContextMenu,
     * which go to the superclass. A branch that only sets intent, such as the cache fallbacks,
     * pause and stop, has that intent started at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
        case MENU_GROUP_SEE_INFO:

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                // Showing the busy dialog triggers onPrepareDialog, which reads pendingInfoItem to
                // start the fetch.
                pendingInfoItem = audioItem;
                showDialog(DIALOG_TRACK_INFO_BUSY);
            }
            break;
        case MENU_GROUP_SHARE:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listeningTo = buildTrackLabel(audioItem);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, ResourceStrings.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // A missing write-settings permission sends the user to the system screen first. Otherwise
        // setRingtoneAfterPermission still checks the storage permission before anything is
        // written.
        case MENU_GROUP_RINGTONE:
            if (canSetRingtone) {
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    setRingtoneAfterPermission(MENU_GROUP_RINGTONE, position);
                } else {
                    setAsRingtoneRequest(MENU_GROUP_RINGTONE, position);
                }
            }
            break;
        case MENU_GROUP_NOTIFICATION:
            if (canSetNotification) {
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    setRingtoneAfterPermission(MENU_GROUP_NOTIFICATION, position);
                } else {
                    setAsRingtoneRequest(MENU_GROUP_NOTIFICATION, position);
                }
            }
            break;
        case MENU_GROUP_ALARM:
            if (canSetAlarm) {
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    setRingtoneAfterPermission(MENU_GROUP_ALARM, position);
                } else {
                    setAsRingtoneRequest(MENU_GROUP_ALARM, position);
                }
            }
            break;
        case MENU_GROUP_DOWNLOAD:
            // Download the file in the background.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Only remote, non-live items can be downloaded; other rows do nothing.
                if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri, false);
                    } else {
                        // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false is
                        // started at the end of this method instead.
                        intent = new Intent("com.obvavik.shmohamad.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.obvavik.shmohamad.extra.AUTOPLAY", false);
                    }
                }
            }
            break;
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
            // Download the file in the background and play it when finished.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                    // The play PendingIntent gets a fresh request code so it is not merged with
                    // earlier ones. It is handed to the cache service to be sent when the download
                    // completes.
                    int playRequestCode = UniqueIds.next();
                    PendingIntent playOnComplete = createPlayPendingIntent(this, playlist, position, audioItem.title,
                        playRequestCode);
                    if (playOnComplete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playOnComplete);
                        } else {
                            intent = new Intent("com.obvavik.shmohamad.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obvavik.shmohamad.extra.AUTOPLAY", true);
                            intent.putExtra("com.obvavik.shmohamad.extra.AUTOPLAY_INTENT", playOnComplete);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case MENU_GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case MENU_GROUP_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        intent = new Intent("com.obvavik.shmohamad.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", audioItem.uri);
                    }
                }
            }
            break;
        // Streaming and playing share one path: playTrack starts the service, which streams or
        // plays the cached file.
        case MENU_GROUP_STREAM:
        case MENU_GROUP_PLAY:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case MENU_GROUP_PAUSE:
            if (audioService != null && playlist != null) {
                boolean current = playlist.isSameAs(audioService.getPlaylist());
                current = current && playlist.isCurrentIndex(position);
                // Pause applies only to the current row of this list; on any other row no intent
                // is built and nothing happens.
                if (current) {
                    audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
            }
            break;
        case MENU_GROUP_STOP:
            if (audioService != null && playlist != null) {
                boolean current = playlist.isSameAs(audioService.getPlaylist());
                current = current && playlist.isCurrentIndex(position);
                if (current) {
                    audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
            }
            break;
        // On the current row the player seeks to 0 and the saved position is cleared. On another
        // row only the saved position is cleared. Either way the rows are redrawn so progress
        // indicators reset.
        case MENU_GROUP_REWIND:
            if (audioService != null && playlist != null) {
                boolean current = playlist.isSameAs(audioService.getPlaylist());
                current = current && playlist.isCurrentIndex(position);
                boolean resetPosition = false;
                if (current) {
                    audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getItemUri(position), 0);
                    }
                    resetPosition = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setDownloadProgress(playlist.getItemUri(position), 0);
                    resetPosition = true;
                }
                if (resetPosition) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        if (intent != null) {
            startService(intent);
        }
        return true;
    }
    
    //==========================================================================
    // Helpers
    //==========================================================================

    private void setRingtoneAfterPermission(int type, int trackIndex) {
        // The type and row are recorded first so the permission callbacks can resume them. Without
        // storage permission, a rationale dialog or a direct request follows, with the type as
        // request code, and the answer arrives in onRequestPermissionsResult. With permission, the
        // group maps to a RingtoneManager type and the pending values are cleared.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener onPermission = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is read when the user taps OK, so it carries the
                            // type recorded above.
                            ActivityCompat.requestPermissions(Podcast_1594163649_43fdc00169.this, 
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelPermission = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onPermission,
                        onCancelPermission);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
            case MENU_GROUP_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * grantResults can be empty when the request is interrupted, which is treated as a denial. The
     * pending values are cleared in every case, including request codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case MENU_GROUP_RINGTONE:
            if (grantResults.length > 0   
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); 
            }
            break;
        case MENU_GROUP_NOTIFICATION:
            if (grantResults.length > 0   
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); 
            }
            break;
        case MENU_GROUP_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM); 
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;       
    }
    /**
     * One listener serves both buttons and switches on which button was pressed; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String reason, 
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(reason)
            .setPositiveButton(android.R.string.ok, listener);
        builder = builder.setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * Opens the system write-settings screen for this package with the check code.
     * onActivityResult re-checks canWrite and resumes the pending action; declining clears it.
     */
    private void setAsRingtoneRequest(int type, int trackIndex) {
            pendingRequestCode = type;
            pendingTrackIndex = trackIndex;
            String reason = getString(R.string.write_settings_permission_request);
            DialogInterface.OnClickListener onPermission = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvavik.shmohamad"));
                        startActivityForResult(intent, MENU_GROUP_CHECK_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            };
            DialogInterface.OnCancelListener onCancelPermission = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
            showPermissionDialog(reason, onPermission, onCancelPermission);
    }

    /**
     * A null URI returns false, so no remote fetch starts for it.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * The task and pending item are cleared at once, and the dialog swap is posted to the
     * main-thread handler whichever thread calls the listener. The busy dialog is removed, the
     * fields are filled, the scroll offset resets, and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem fromItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_BUSY);
                    setTrackInfoFields(fromItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(fromItem.uri);
                }
            });
        }
    }
    /**
     * The empty metadata is recognised by identity with TrackMetadata.empty() and yields the
     * item's title and description with the other fields blank. Real metadata appends the song
     * title after two line separators and builds a stream block of status, current and unique
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfoFields(AudioItem fromItem, TrackMetadata metadata) {
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoTitle = fromItem.title;
            trackInfoDescription = fromItem.description;
            trackInfoYear = "";
            trackInfoShoutcast = "";

        } else {
            String newline = System.getProperty("line.separator");

            // Track
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = fromItem.title + newline + newline + 
                    metadata.getSongTitle();
            } else {
                trackInfoTitle = fromItem.title;
            }

            // Shoutcast
            int id = R.string.metadata_status_offline;
            // Any non-zero stream status selects the online text.
            if (metadata.streamStatus != 0) {
                id = R.string.metadata_status_online;
            }
            StringBuilder sb = new StringBuilder(getString(id));
            sb.append(newline);

            int listeners = metadata.currentListeners;
            int uniqueListeners = metadata.uniqueListeners;
            sb.append(getString(R.string.metadata_current_listeners, listeners, uniqueListeners));
            sb.append(newline);

            listeners = metadata.peakListeners;
            sb.append(getString(R.string.metadata_peak_listeners, listeners));
            sb.append(newline);

            listeners = metadata.maxListeners;
            sb.append(getString(R.string.metadata_max_listeners, listeners));
            sb.append(newline);

            int bitrate = metadata.bitrate;
            sb.append(getString(R.string.metadata_bitrate, bitrate));

            trackInfoShoutcast = sb.toString();

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = fromItem.description;
        }
    }
    /**
     * Applies the mode to the service and to this list, then stores its name under REPEAT_MODE in
     * the shared preferences with a synchronous commit. A single Toast is reused so quick taps
     * replace the message instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save it to shared prefs too.
        SharedPreferences prefs = getSharedPreferences("com.obvavik.shmohamad.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.setText(message);
                        toast.show();
                    }
            }
        }
    }

    /**
     * Returns false without a cache service or with an empty name; otherwise it checks the file at
     * the path the cache service builds.
     */
    private boolean isCachedOnDisk(String cachedFileName) {
        boolean exists = false;
        if (audioCacheService != null && cachedFileName != null && 
                cachedFileName.length() > 0) {
            File f = new File(audioCacheService.getCachedFilePath(cachedFileName));
            exists = f.exists();
        }
        return exists;
    }

    /**
     * The current index is set first so the adapter and service see the new row. Nothing is sent
     * unless the adapter returns an item and a service is present. The saved download progress
     * becomes SEEK_TO when it is zero or above, resuming where the track left off.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.shmohamad.extra.TRACK_INDEX", track);
            if (audioCacheService != null) {
                int startAt = audioCacheService.getDownloadProgress(item.uri);
                if (startAt >= 0) {
                    intent.putExtra("com.obvavik.shmohamad.extra.SEEK_TO", startAt);
                }
            }
            startService(intent);

            // Dropped so setStatusText looks the view up again.
            trackTitleView = null;

            // Bind to the audio service if not bound yet.
            if (! audioServiceBound) {
                audioServiceStarting = true;
                // Binds with the same play intent when the service is not yet bound, and marks the
                // bind as started.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Refuses, with a toast, when external storage is not mounted, the row is invalid, the item is
     * a live stream, or a ringtone is requested on a device without a cell radio. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, 
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, 
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                
                // A ringtone is refused on a device without a cell radio;
                // notification and alarm sounds are still allowed.
                if (! hasCellRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obvavik.shmohamad.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obvavik.shmohamad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obvavik.shmohamad.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }
    /**
     * Seeds the manager's static playlist with this list's identity and modes, then sends EXPAND
     * with the resource array ids and the JSON file name, asking it to save afterwards. The result
     * comes back as a PLAYLIST_EXPANDED broadcast, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast_1594163649_43fdc00169_PlaylistManager.class);

        // Initialize the playlist manager with this list's parameters. This information is needed
        // in order to expand the playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.uri = "Podcast_1594163649_43fdc00169/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169_Episode";
        Podcast_1594163649_43fdc00169_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast_1594163649_43fdc00169_track_files);
        intent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast_1594163649_43fdc00169_track_titles);
        intent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast_1594163649_43fdc00169_track_descriptions);
        intent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast_1594163649_43fdc00169_track_types);
        intent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.FILENAME",
            "Podcast_1594163649_43fdc00169_playlist.json");
        intent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }
    /**
     * Creates the adapter on first use, or repoints it at the current list and cache service, then
     * restores the saved scroll row. A pending autoplay runs only when the service is stopped, or
     * is paused on a different list. Example: with the service paused on this list, autoPlayTrack
     * 2 is consumed without playing.
     */
    private void refreshList() {
        // The UI elements have not been created yet.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheApi(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;

            } else if (autoPlayFirst) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }
    /**
     * The result is the SEQUENTIAL value assigned on the first line.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }
    /**
     * Reads "listIndex" from this activity's private preferences, where saveScrollPosition writes
     * it; the default is row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Looks the view up lazily, so the text can be set before the controls are bound.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }
    /**
     * Stores the text so onSaveInstanceState can restore it; the view is looked up again after
     * playTrack or onStop clear it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }
    /**
     * Each call creates and runs a new task and replaces the field; onStop cancels only the task
     * held there.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }
    /**
     * The first fully visible row is saved, or 0 when none is fully visible. The list's player
     * state name and current index are stored alongside.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex == RecyclerView.NO_POSITION) ? 0 : listIndex;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    /**
     * True when the service's playlist is the same list as this screen's; the receivers and skip
     * buttons use it to avoid acting on another list's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Returns true unless the phone type is PHONE_TYPE_NONE; also true when no TelephonyManager is
     * available.
     */
    private boolean hasCellRadio() {
        boolean hasCellRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasCellRadio = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellRadio;
    }
    /**
     * Only MEDIA_MOUNTED counts; read-only and other states return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Expands the refresh item's action view to show progress. Before the menu exists the request
     * is recorded in progressWhenActionReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }
    /**
     * Collapses the action view if present and clears any recorded request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }
    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAge. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.action.LOAD",
            null, this, Podcast_1594163649_43fdc00169_PlaylistManager.class);
        intent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.FILENAME",
            "Podcast_1594163649_43fdc00169_playlist.json");
        intent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The list is published through the manager's static field before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.action.SAVE",
            null, this, Podcast_1594163649_43fdc00169_PlaylistManager.class);
        intent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.FILENAME",
            "Podcast_1594163649_43fdc00169_playlist.json");
        Podcast_1594163649_43fdc00169_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * When the service plays another list, it returns early and leaves the service untouched. For
     * the same list in a different version, the service's current track is carried over: their
     * index if it still points at their playing item, otherwise the playing item looked up in this
     * list by item and then by URI. Example: their index 4 holds another item, and the playing
     * item sits at our row 2, so row 2 becomes current.
     */
    private void mergeServicePlaylist(Playlist activityPlaylist) {
        if (audioService != null && activityPlaylist != null) {
            Playlist theirPlaylist = audioService.getPlaylist();
            if (theirPlaylist != null) {
                // Called before matches; the comparison uses the playlist field, which callers
                // pass in as activityPlaylist.
                Playlist.prepare();
                if (! theirPlaylist.matches(playlist)) {
                    // Leave the service alone if it is playing another list.
                    if (!theirPlaylist.isSameAs(activityPlaylist)) {
                        return;
                    }

                    // Use their current track if it matches their playing item; otherwise
                    // look the playing item up in our list, first by item, then by file name.
                    int trackIndex = theirPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            theirPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = activityPlaylist.indexOfItem(audioItem);
                            if (trackIndex == -1) {
                                // Try by file name.
                                trackIndex = activityPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (activityPlaylist.isValidIndex(trackIndex)) {
                        activityPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied also when the lists match, so the row context menus see the service's
                // current player state.
                activityPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached also when the service had no playlist, which hands this list to it.
            audioService.setPlaylist(activityPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_PODCAST;
        }
    }
    /**
     * Lower-cases "Podcast" and appends the suffix, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return ("Podcast").toLowerCase() + "_event";
    }

    //-----------------------------------------------------------------------
    // Activity attributes
    //-----------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1594163649_43fdc00169_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return materialChecker.isReachable(this, "material");
    }

    //-----------------------------------------------------------------------
    // Activity state
    //-----------------------------------------------------------------------

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, the ads are reset and the manager's stored status is
        // read again. EXPANDED triggers a fresh expansion, SAVED reloads the file if it is at most
        // a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistState playlistState = Podcast_1594163649_43fdc00169_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistState.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * -1 means no foreground colour was found, so the previous swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundSwatch, int backgroundSwatch) {
        boolean colorIsSet = foregroundSwatch != -1;
        if (colorIsSet) {
            toolbarSwatch = foregroundSwatch;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //-----------------------------------------------------------------------
    // Accessors
    //-----------------------------------------------------------------------

    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's layout; onCreate expects the music_controls stub
        // and the recycler in it.
        setContentView(R.layout.audio_main);
    }

    //-----------------------------------------------------------------------
    // Configuration changes and destruction
    //-----------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Saving the scroll row here means a later refreshList can restore it after recreation or a
     * refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list position.
        saveScrollPosition();
        retainingConfig = false;
    }
    /**
     * Cancels a running info fetch so its listener does not post into a destroyed activity. The
     * service binding itself was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Writes the keys onCreate reads back. The description's scroll offset is taken from the live
     * view only while the info dialog is showing; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() { 
        // Marks that a configuration change is retaining state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Android keeps each managed dialog until removeDialog, calling onPrepareDialog before every
     * show. The info dialog's inflated view is kept in trackInfoView for that method, and OK or
     * cancel clears showingTrackInfo. Cancelling the busy dialog cancels the task and removes the
     * dialog, so the next show recreates it and fetches again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
            builder = builder.setView(trackInfoView);
            DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            builder = builder.setPositiveButton(android.R.string.ok, closeListener);
            builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
        } break;
        case DIALOG_TRACK_INFO_BUSY: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_BUSY);
                    }
                }
            });
            dialog = progressDialog;
        } break;
        default: {
            dialog = super.onCreateDialog(id);
        } break;
        }
        return dialog;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the permission is checked again. When granted
        // with a recorded type and row, the ringtone flow resumes, still subject to the storage
        // permission; otherwise the pending values are cleared.
        if (requestCode == MENU_GROUP_CHECK_SETTINGS_PERMISSION) {
            boolean success = canWriteSettings();
            if (success) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;  
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onUserLeaveHint () {
    }
    /**
     * Reads the player type preference and finds the seek bar, then binds the audio service with a
     * START intent. The cache service is both started and bound, so it outlives this binding; when
     * it is already bound, the shared cache file is reselected instead. Each receiver is
     * registered only when its field is null, matching the nulling in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Bind to the audio service.
        if (! audioServiceBound && ! audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent;
            intent = new Intent("com.obvavik.shmohamad.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra("com.obvavik.shmohamad.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_PODCAST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the audio cache service.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            Intent intent;
            intent = new Intent("com.obvavik.shmohamad.AudioCache.action.START", null, getApplicationContext(),
                AudioCacheService.class);
            startService(intent);
            
            // BIND_IMPORTANT raises the cache service's priority to that of this activity while
            // bound.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && audioCacheService != null) {
            // Set the cache file back to the default.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast_1594163649_43fdc00169_cache.dat");
        }

        // Register for all intents sent by the audio cache service.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shmohamad.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.obvavik.shmohamad.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.obvavik.shmohamad.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.obvavik.shmohamad.AudioCache.broadcast.DELETED");
            filter.addAction("com.obvavik.shmohamad.AudioCache.broadcast.LOADED");
            filter.addAction("com.obvavik.shmohamad.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.obvavik.shmohamad.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register for all intents sent by the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shmohamad.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.shmohamad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.shmohamad.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.shmohamad.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.shmohamad.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.shmohamad.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.shmohamad.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then it cancels
     * the sync, unbinds the audio service, detaches the adapter from the cache, asks the cache to
     * save, and unbinds the cache service. Finally it unregisters all four receivers and drops
     * view references, so onStart can rebuild them.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Podcast_1594163649_43fdc00169_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }
        // Called before audioCacheService is nulled below, so the save request still has the
        // service reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Unregister all broadcast receivers.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

}
