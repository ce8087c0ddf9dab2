/*
 * Runs the screen for one audio playlist: it gets the playlist, lists its tracks in a RecyclerView
 * and drives playback by starting and binding to AudioService. The playlist is built straight from
 * resource arrays, or, when those arrays need expanding, it is loaded, expanded and saved as JSON
 * by a playlist manager service that answers with local broadcasts. onStart binds the service and
 * registers receivers for playback, ringtone and playlist-manager broadcasts; onStop undoes both,
 * so most calls into the service first check audioService for null. Playback broadcasts keep the
 * title, seek bar, time labels, play/pause buttons and list rows current, but only while the
 * service is playing this screen's own playlist. Long-press menu actions set system sounds, share
 * the track, manage cache downloads, or fetch track info through two managed dialogs and
 * background info tasks, and the shuffle and repeat modes are stored in preferences shared by
 * every audio screen.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener and the adapter's item, context-menu, listener and
 * callback target, so refreshPlaylistView passes this three times when it creates the
 * PlaylistAdapter. The callbacks all act on the shared playlist and audioService fields.
 */
public class Audio69427 extends AndromoActivity implements View.OnClickListener,
        PlaylistItemHolder.PlaylistItemListener, PlaylistItemHolder.ContextMenuListener,
        PlaylistAdapter.AdapterListener, PlaylistAdapter.AdapterCallback {
    // Note that the concrete activity class must be publicly visible so that it can be
    // instantiated when returning from a detail activity

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * named "material" can be reached from this activity.
     */
    private static final AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the control bar, set in onToolbarSwatchReady only when the swatch
     * supplies a color other than -1.
     */
    private int controlsColor;

    int appNameResId = -1;

    /**
     * Set in onCreate, before onStart runs. Every receiver this screen registers in onStart and
     * unregisters in onStop goes through this manager, so the broadcasts it receives are local to
     * the app process.
     */
    private LocalBroadcastManager broadcastManager;

    // Context menu group IDs
    private static final int GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group values also serve as runtime-permission request
     * codes in applySoundType, and onRequestPermissionsResult switches on them to learn which
     * sound type was being set. Changing one of them therefore changes both uses at once.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * In every context-menu item the group ID selects the action and the item ID carries the track
     * index, so onContextItemSelected needs no other lookup to find the track.
     */
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * The download, cache and per-track playback groups are dispatched in onContextItemSelected
     * like the sound and share groups, with the same track-index-as-item-ID scheme.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_FROM_CACHE = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_PRIORITIZE_TRACK = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    // Request codes for setting system sounds
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 while nothing is waiting. They are filled before a storage-permission or
     * write-settings prompt and reset on denial, cancel or success, and onActivityResult retries
     * only when both are set. Example: choosing "alarm sound" for track 4 without write-settings
     * access stores 3 and 4, and both return to -1 once the request is settled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text given to setTrackTitle, kept even when no view exists. It is compared with the
     * no_track string to decide whether service text may replace it, and it is saved in
     * onSaveInstanceState.
     */
    private String currentTitle;
    /**
     * These views are looked up lazily by their setters. onStop nulls titleView and seekBar so
     * fresh lookups happen after a restart, and playTrack nulls titleView to force the title to be
     * taken from the service.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Looked up lazily; updatePlayPauseButtons shows exactly one of the two, pause while this
     * playlist is playing and play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Non-null exactly while registered: onStart creates and registers it when null, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * When the connection is made it reconciles the playlists first and then runs a waiting
     * auto-play. If the service already holds tracks, this screen adopts the service's playlist
     * object only when both describe the same list, and it leaves a different list playing
     * untouched. A service with an empty or missing playlist is given this screen's list instead.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to AudioCacheBinder, the binder type both connections expect, and
            // its serviceRef is read for the service instance.
            audioService = (AudioService) ((AudioCacheBinder) binder).serviceRef.get();
            // Once this is true, onStart and playTrack stop issuing new bind requests.
            serviceBound = true;
            refreshPlayerUi();
            isLoggingEnabled();
            // A screen that opens while its own playlist is paused in the service starts the
            // blinking time display right away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Replacing playlist with the service's instance makes the adapter show the
                    // service's current index and player state rather than this screen's copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // A resume position of 0 starts the next play at the beginning of the
                        // track.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it is given this screen's list, to start
                    // from the beginning with auto-resume following isCacheEnabled.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();
                // Auto-play runs only after the playlists are reconciled so the index refers to
                // the list the service will play. A launch track index wins over autoPlayFirst,
                // and both are cleared so a later reconnect cannot replay the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; audioService keeps its last reference until onDestroy
            // nulls it, so the null checks elsewhere do not detect a disconnect.
            serviceBound = false;
        }
    };
    private AudioService audioService;

    /**
     * When connected it points the cache service at the shared audio_cache.dat file, then passes
     * this screen's Audio69427_cache.dat to mergeAndDeleteFile, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioCacheBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio69427_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // With cacheApi null, a PlaylistAdapter created in refreshPlaylistView after a
            // disconnect receives no cache API.
            cacheApi = null;
            isCacheEnabled();
        }
    };
    private AudioCacheService cacheService;

    /**
     * May be replaced by the service's own instance in audioConnection or by the manager's
     * playlist in PlaylistManagerReceiver, so code should read the field again rather than keep an
     * old reference.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick toggles of shuffle or repeat replace the shown
     * text instead of queuing a toast for each tap.
     */
    private Toast toast = null;

    /**
     * Both start at the same mostly opaque white and are recomputed by applyTheme, where the
     * inactive color is derived from the active one when a toolbar theme exists.
     */
    private int activeIndicatorColor = 0xdfffffff;
    private int inactiveIndicatorColor = 0xdfffffff;

    /**
     * serviceBound means the connection is made; bindRequested means bindService was called and
     * not yet undone by onStop. Together they keep onStart from binding twice while a bind is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Read in onCreateOptionsMenu to choose between pinning the share item to the toolbar and
     * removing it.
     */
    private boolean shareActionShown = true;

    /**
     * The blinker below runs its task repeatedly; each run shows or hides the time view according
     * to this flag and then flips it, so the view alternates between visible and invisible until
     * resetTimeBlink stops it and makes the view visible again.
     */
    private boolean blinkOn = false;
    // Blinks the current time while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity object is constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run dialog changes on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * playlistExpandable means the track arrays are turned into a playlist by the manager service.
     * needRefreshAction keeps the refresh menu item. progressPending records a refresh animation
     * asked for before the menu item existed, which onCreateOptionsMenu starts. All three are
     * saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * The refresh menu item kept by onCreateOptionsMenu; null when the menu has not been built yet
     * or refresh is not offered.
     */
    private MenuItem refreshItem;

    /**
     * Content of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * pendingItem is the track whose info is being fetched and infoTask the running fetch. Both
     * are cleared when the result is shown, when the progress dialog is cancelled and in
     * onDestroy, and a non-null pendingItem is saved so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description. It is reset to 0 for each new lookup, saved
     * while the dialog is shown and applied when the dialog is refilled.
     */
    int trackInfoScrollY;
    /**
     * The six info strings are the dialog's contents. setTrackInfo fills them, clearTrackInfoState
     * nulls them, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose info came back empty. isDifferentFromLastHtml then skips a
     * new fetch for that same URI and shows empty info straight away.
     */
    volatile String lastBadHtml;

    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * autoPlayTrack is the launch intent's track index, -1 for none; autoPlayFirst asks for track
     * 0. Whichever of refreshPlaylistView or audioConnection first sees both a playlist and the
     * service consumes and clears them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * Cancelled and dropped in onStop; its result only decides whether the list is redrawn.
     */
    private CacheSyncTask cacheTask;

    /**
     * Handed to each new PlaylistAdapter and nulled when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;

    /**
     * Colors the player controls. An accentColor of -1 means use the toolbar theme's foreground
     * color, and any other value is used as given. Play, pause, prev, next, title and both time
     * labels get the active color; shuffle and repeat get the inactive color until
     * updateModeIndicators recolors them for the current modes. With -1 and no toolbar theme, the
     * active color keeps its previous value.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ScreenUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIndicatorColor = ScreenUtils.getForegroundColor(ScreenUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeIndicatorColor = accentColor;
        }

        // Without a toolbar theme the inactive color stays equal to the active one, so shuffle and
        // repeat look the same whether on or off.
        inactiveIndicatorColor = activeIndicatorColor;
        int toolbarTheme = ScreenUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIndicatorColor = ScreenUtils.getInactiveColor(ScreenUtils.getThemedContext(this, toolbarTheme),
                    activeIndicatorColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIndicatorColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIndicatorColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIndicatorColor);
        }
    }

    /**
     * Sets a ringtone, notification or alarm sound for a track once write-external-storage
     * permission is held. Without it the request is remembered in the pending fields and the
     * permission is requested, with a rationale dialog first when the system suggests one. The
     * request code is the sound type, so onRequestPermissionsResult knows which sound to apply for
     * pendingTrackIndex.
     */
    private void applySoundType(int type, final int index) {
        // Stored before any prompt, because the dialog and permission results arrive later and
        // need to know which sound and track were chosen.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode holds the type stored above, so the
                                        // permission result comes back with the same sound-type
                                        // code.
                                        ActivityCompat.requestPermissions(Audio69427.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Forget the pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held, so the sound is applied at once; a type outside the
            // three sound groups does nothing.
            switch (type) {
                case GROUP_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clean up after success
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio69427_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches: the player UI and now-playing text are on, logging and the cache are
     * off. Call sites that invoke them as plain statements do not branch on the result.
     */
    private static boolean isPlayerUiEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Its false result is used as the auto-resume flag that audioConnection passes to the service.
     */
    private static boolean isCacheEnabled() {
        return false;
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
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager service to save the current playlist to Audio69427_playlist.json.
     * The playlist travels through the manager's static holder rather than in the intent, so the
     * holder must be set before startService; the manager replies with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.obvavik.shmohamad.Audio69427.PlaylistManager.action.SAVE", null, this,
                Audio69427_PlaylistManager.class);

        pmIntent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.FILENAME", "Audio69427_playlist.json");
        // Set before the service starts, so the manager saves this playlist and not one left in
        // the holder by an earlier request.
        Audio69427_PlaylistManager.setCurrentPlaylist(playlist);

        startService(pmIntent);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. It
     * replies PLAYLIST_LOADED, which swaps the list in, or PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist. onCreate and onRestart pass one day, 86,400,000 ms, and
     * onCreate passes 0 while track info is shown or pending.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent pmIntent = new Intent("com.obvavik.shmohamad.Audio69427.PlaylistManager.action.LOAD", null, this,
                Audio69427_PlaylistManager.class);

        pmIntent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.FILENAME", "Audio69427_playlist.json");
        pmIntent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(pmIntent);
    }

    /**
     * Rebuilds the playlist from the four track resource arrays through the manager. A playlist
     * carrying only the URI, the effective modes and this activity's class name goes into the
     * static holder, the intent names the arrays, and the result is saved after expanding. The
     * refresh animation starts here and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.obvavik.shmohamad.Audio69427.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio69427_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.uri = "Audio69427/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from the saved preferences first, so a rebuilt list keeps the user's shuffle
        // and repeat choice.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();

        Audio69427_PlaylistManager.setCurrentPlaylist(builder.build());

        pmIntent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio69427_track_files);
        pmIntent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio69427_track_titles);
        pmIntent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio69427_track_descriptions);
        pmIntent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio69427_track_types);
        pmIntent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.FILENAME", "Audio69427_playlist.json");
        pmIntent.putExtra("com.obvavik.shmohamad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pmIntent);

        startRefreshAnimation();
    }

    /**
     * Puts playlist into the list, creating the adapter the first time and updating it afterwards,
     * then restores the saved scroll index. Returns early if onCreate has not set up the recycler.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheApi));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // A waiting auto-play starts only when the service is stopped, or paused on a different
        // playlist, so a track that is already playing, or paused in this same list, is not
        // interrupted. A launch track index wins over autoPlayFirst.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing was started, so the request is not tried again when
                // the service later connects.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    // Preferences shared by all audio activities
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.obvavik.shmohamad.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Effective repeat mode: the saved preference first, then the playlist's mode, then the
     * service's, else OFF. Because the stored value defaults to "OFF", the fallbacks are reached
     * only when getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL, and the
     * fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Converts the name stored under REPEAT_MODE by setRepeatMode with valueOf. A missing entry
     * yields OFF; a string that names no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Reads the shuffle mode under the PLAYLIST_MODE key written by setShuffleMode; a missing
     * entry yields SEQUENTIAL, and an unknown name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the index saved by saveListState in this activity's own preferences, or to 0 when
     * none is stored; nothing happens before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            int index = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible list position, plus the playlist's player state and current
     * index when a playlist exists, to this activity's private preferences. It runs on every pause
     * and before a refresh, and commit writes synchronously before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row
            // fits fully; 0 is stored instead, so restoreScrollPosition never scrolls to -1.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds the same list as this screen.
     * AudioServiceReceiver returns early without it and several controls switch on it, so another
     * screen's playback does not change this UI.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 the user must allow it in system settings, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE gives false, which
     * hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasCellRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a connected cache service or with a null or empty name; otherwise checks
     * whether the file exists at the path the service builds for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Builds the share text. The title is followed by whichever of album, artist and year are
     * present, in that order, comma-separated inside brackets, and a web link adds its URI after a
     * space. With no title, the URI alone is used. Example: title "Song", artist "Band", no album
     * or year gives "Song (Band)". The result is passed into the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }

                if (audioItem.isWebLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Fills the fields the info dialog shows. With real metadata the stream's song title follows
     * the item title after a blank line, and a status block lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is used
     * and the status block is empty. Artist, album and year are cleared, so onPrepareDialog hides
     * those rows, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;

        // The comparison with TrackMetadata.empty() is by reference.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String LS = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + LS + LS + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero streamStatus counts as online.
            int onlineStatus = metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;

            shoutcast = getString(onlineStatus) + LS
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + LS
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + LS
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + LS
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes an info task's result. infoTask and pendingItem are cleared first, so a state save
     * after this point does not restart the finished lookup. The dialog switch is posted to the
     * handler, so it runs on the main thread whichever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // An empty result for a live stream records its URI, so asking again for the
                    // same stream shows empty info without another fetch.
                    if (item.trackType.isLiveStream() && metadata == TrackMetadata.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Static entry points that take the activity explicitly and forward to its instance members
     * and fields.
     */
    static void showTrackInfo(Audio69427 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Nulls all six info strings; a following refill then shows the no-title text and hides every
     * other section.
     */
    static void clearTrackInfoState(Audio69427 activity) {
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = null;
        activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = null;
    }

    /** Refills the shown track info dialog from the trackInfo fields. */
    static void refreshTrackInfoText(Audio69427 activity) {
        // Passing a null dialog skips the base class's onPrepareDialog, so only trackInfoView is
        // refilled from the fields, and only while showingTrackInfo is true.
        activity.onPrepareDialog(DIALOG_SHOW_TRACK_INFO, null);
    }

    /** A newly shown track info dialog starts at the top, as in showTrackInfo. */
    static void prepareTrackInfoDialog(Audio69427 activity) {
        // Only the scroll offset is reset; the info strings are left as they are.
        activity.trackInfoScrollY = 0;
    }

    /**
     * currentTitle is recorded even when the title view cannot be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        currentTitle = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the label the first time and caches it; resetTimeBlink and the blinker act on the
     * same cached view.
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
     * Looks up the total-time label once and keeps it; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Plays the track at trackIndex. The playlist's current index moves first, then, if the
     * adapter has an item there and the service is connected, the service gets this playlist from
     * the start with auto-resume off, and a play intent carrying the index is sent. Without a
     * connection flag the service is bound again; otherwise the controls are refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recycler must already be set by onCreate; the adapter gives the item that decides
        // whether anything is played.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obvavik.shmohamad.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // With the cached title view dropped, refreshPlayerUi takes the title from the
                // service's now-playing text once the track is prepared.
                titleView = null;

                // serviceBound can be false while audioService is still set, after a disconnect or
                // onStop; binding with the same intent restores the link and audioConnection
                // refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Hands the track to SetRingtoneService together with the playlist folder and the ringtone
     * type, after checking in order that external storage is mounted, a playlist exists, the index
     * is valid, the track is not a live stream, and, for ringtones, that the device has a phone
     * radio. Each failed check shows a long toast instead.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvavik.shmohamad.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.obvavik.shmohamad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obvavik.shmohamad.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Applies the repeat mode to the service and to this playlist, recolors the indicator, stores
     * the mode under REPEAT_MODE for every audio screen, and toasts the message when it is not
     * empty. Menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and reshuffles it when switching to SHUFFLE, then sets it on
     * the service's playlist. The service list is reshuffled only when there is no local playlist
     * or the two lists do not hold the same tracks. The mode is then shown, stored under
     * PLAYLIST_MODE and toasted when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty messages. The shared toast is created once with empty text and then
     * reused with new text for each message.
     */
    private void showToast(String message) {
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

    /**
     * SHUFFLE keeps the current drawable and paints it in the active color; SEQUENTIAL and any
     * other value set the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIndicatorColor;
                    break;

                case SHUFFLE:
                    color = activeIndicatorColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, ALL_TRACKS the repeat icon in the active color. Any other value falls back to the
     * inactive repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIndicatorColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIndicatorColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ScreenUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIndicatorColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses the preference-first getters, so the indicators match what a newly built playlist would
     * use.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Before the menu exists, progressPending records the request and onCreateOptionsMenu starts
     * the animation when it finds the refresh item.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so building the menu later does not
     * start an animation nobody is waiting for.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Pause is shown only when playing is requested and the service holds this screen's playlist;
     * in every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean enablePlaying) {
        boolean playing = (enablePlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last live stream that gave empty info. A null
     * URI gives false, so its info is shown empty without a fetch.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and makes the time visible, since the blinker may have stopped on its hidden
     * phase.
     */
    private void resetTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Zeroes the seek bar and the current-time label; the total time is left unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles the track index when the new list replaces one the service already holds. If
        // the service's list still matches this screen's current list, only the player state is
        // copied over. If it is another playlist altogether, the method returns without touching
        // the service. If the service has no playlist, the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // An index of -1, or one whose item is no longer the playing item, triggers a
                    // search. Example: the old index 3 points at a different track than the one
                    // playing, so the playing item is looked up in the new list with indexOfItem,
                    // and if that gives -1, by its URI.
                    if (currentIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found in the new list leaves the new list's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's play state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service plays this
     * screen's list, a prepared player supplies the duration, position and title, and a one-second
     * progress loop starts while playing. Otherwise the controls are disabled and zeroed, the
     * title becomes no_track, the blink stops and the list is redrawn.
     */
    private void refreshPlayerUi() {
        // Looked up afresh each time, since onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean serviceNotReady = true;
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    serviceNotReady = false;

                    seekBar.setEnabled(true);

                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());

                        // The service's text replaces the title only when there is no title yet,
                        // the view was dropped by playTrack, or it reads no_track.
                        if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int seekPosition = audioService.getPosition();
                        // -1 from the service means no position; the bar and label go to zero.
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }

                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTimeText(TimeFormatter.formatTime(duration));
                        } else {
                            setTotalTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            // Starts the progress loop: progressUpdater reposts itself each second
                            // while the service plays, so a pause or stop ends it.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                } else {
                    serviceNotReady = true;
                }
            }

            if (serviceNotReady) {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                // Redraws the rows so they match the idle service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Only drags by the user seek; progress set by code arrives with fromUser false
                // and is ignored. A drag while the service plays another list moves only the
                // label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // Buttons reflect the service's real playing state rather than forcing pause.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs on the seek bar's message queue: copies the service position into the bar and label and
     * reposts itself every second while the service plays. A -1 position shows 0:00, and
     * ProgressBar clamps the bar value to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isLoggingEnabled();
                }
            }
        }

    };

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Back from the write-settings screen: if the grant is now held and a request is stored, the
     * sound request is retried, and otherwise it is forgotten. Every request code still reaches
     * the base class afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // applySoundType may now ask for storage permission, so the request can
                        // wait once more there before it completes.
                        applySoundType(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play sends the service this playlist with its current index;
     * pause and stop need only the service. Prev and next go through the service when it plays
     * this list, and otherwise only move the playlist's current index and redraw the list. Shuffle
     * toggles between two modes, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == (R.id.play)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, play starts at index 0.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.obvavik.shmohamad.extra.TRACK_INDEX", index);
                    intent.putExtra("com.obvavik.shmohamad.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == (R.id.pause)) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == (R.id.stop)) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == (R.id.prev)) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == (R.id.next)) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == (R.id.indicator_shuffle)) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == (R.id.indicator_repeat)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step along the cycle, with a toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu. Each item's ID is the track index and its group is the action.
     * The info item needs a non-null track; the ringtone item also needs a phone radio; the sound
     * and share items follow their enable flags, which start with only share on. An invalid index
     * or a missing playlist adds nothing.
     */
    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasCellRadio()) {
                    menu.add(GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index back from the item ID and acts on the group. An ID of -1 or an unknown
     * group goes to the base class; each handled group returns true, even when one of its checks
     * stops it early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            Intent sendIntent = null;

            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound needs both the write-settings grant, from API 23, and
                        // storage permission. The write-settings grant is sought first, and
                        // applySoundType then checks storage.
                        if (canWriteSettings()) {
                            applySoundType(GROUP_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(GROUP_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundType(GROUP_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(GROUP_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundType(GROUP_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(GROUP_ALARM, trackIndex);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ResourceStrings.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case GROUP_PLAY:
                case GROUP_PLAY_FROM_CACHE:
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // For a remote track that is not a live stream, builds a play intent for
                // AudioService and wraps it in a PendingIntent that the download triggers. The
                // intent carries the track index, playlist ID, the manager's action prefix, the
                // title when present, and a further PendingIntent for loading the saved playlist
                // file. A null PendingIntent shows an error toast instead.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from UniqueIds, because
                            // PendingIntents whose intents differ only in extras would otherwise
                            // match and be reused.
                            int requestCode = UniqueIds.next();

                            String title = audioItem.title;

                            sendIntent = new Intent("com.obvavik.shmohamad.audio.action.PLAY", null, this,
                                    AudioService.class);
                            sendIntent.putExtra("com.obvavik.shmohamad.extra.TRACK_INDEX", trackIndex);
                            sendIntent.putExtra("com.obvavik.shmohamad.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                sendIntent.putExtra("com.obvavik.shmohamad.extra.PLAYLIST_ID", playlist.id);
                            }

                            sendIntent.putExtra("com.obvavik.shmohamad.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio69427_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                sendIntent.putExtra("com.obvavik.shmohamad.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio69427_PlaylistManager.createLoadIntent(this,
                                    "Audio69427_playlist.json");
                            sendIntent.putExtra("com.obvavik.shmohamad.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(), loadPlaylistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, sendIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with autoplay set delivers the same
                                // PendingIntent to the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    sendIntent = new Intent("com.obvavik.shmohamad.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    sendIntent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", audioItem.uri);
                                    sendIntent.putExtra("com.obvavik.shmohamad.extra.AUTOPLAY", true);
                                    sendIntent.putExtra("com.obvavik.shmohamad.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(sendIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same track checks as download-and-play, but without autoplay: the bound
                        // cache service downloads directly, or else it is started with a DOWNLOAD
                        // intent.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService == null) {
                                sendIntent = new Intent("com.obvavik.shmohamad.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", audioItem.uri);
                                sendIntent.putExtra("com.obvavik.shmohamad.extra.AUTOPLAY", false);
                                startService(sendIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback as for
                    // download and delete.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                sendIntent = new Intent("com.obvavik.shmohamad.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.obvavik.shmohamad.extra.FROM_URI", audioItem.uri);
                                startService(sendIntent);
                            }
                        }
                    }
                    break;

                // Stores the track and shows the progress dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Pause and stop act only when the item is the current track of the list the
                // service holds; auto-resume is turned off first.
                case GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean active = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        if (active) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(sendIntent);
                        }
                    }
                    break;

                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean active = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        if (active) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(sendIntent);
                        }
                    }
                    break;

                // Resets the cache download progress of the track to 0. When it is the current
                // track of the service's list, playback also seeks to the start. The list is
                // redrawn only when something changed.
                case GROUP_PRIORITIZE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        boolean forceRefresh = false;

                        if (currentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setDownloadProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            forceRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getItemUri(trackIndex), 0);
                            forceRefresh = true;
                        }

                        if (forceRefresh) {
                            // Immediately show cache/queue state changes in UI
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Loads the content ad into its layout after the base class's delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the control bar, wires its buttons to onClick, sets up the list and restores saved
     * state, then obtains a playlist. When the manager is idle, an expandable playlist is loaded
     * from its saved file, while a fixed one is built from the resource arrays at once. When the
     * manager is busy, its broadcast delivers the result. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio69427_activity_title);

        // Inflate the audio control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the control layout; setting NO_ID keeps the inflated root's
            // own ID.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View mediaControllerView = stub.inflate();
            if (mediaControllerView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // The layout must provide a stop view, since this lookup is used without a null check.
        findViewById(R.id.stop).setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // This local flag also turns true when only a pending fetch was saved, so it can differ
        // from the field, which keeps the saved dialog flag.
        boolean showingTrackInfo = false;
        if (appNameResId == -1) {
            // The resource id passed to ResourceStrings.getAppName when share text is built. -1
            // means it has not been set yet.
            appNameResId = ResourceStrings.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A pending fetch counts as showing info, which sets the load age limit below to 0.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            currentTitle = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            progressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent launchIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated screen does not start
        // the track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1);
            launchIntent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // An idle manager means the playlist has to be obtained here; a manager already loading or
        // expanding will broadcast its result, so only the flags are set.
        if (!Audio69427_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio69427_track_types, R.array.Audio69427_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no info dialog shown or pending, saved data up to 86,400,000 ms
                // old is accepted; otherwise 0 is passed.
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.uri = "Audio69427/playlist_1";

                // A fixed playlist is built synchronously from the four resource arrays, so it is
                // listed before the service connects.
                Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this,
                        R.array.Audio69427_track_files,
                        R.array.Audio69427_track_titles,
                        R.array.Audio69427_track_descriptions,
                        R.array.Audio69427_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();

                playlistBuilder.activityClass = this.getClass().getName();

                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio69427_track_types, R.array.Audio69427_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio69427_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's color until onToolbarSwatchReady supplies an accent.
        applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates trackInfoView and clears
     * showingTrackInfo when closed by OK or cancel. The progress dialog's cancel listener stops
     * the running fetch and removes the dialog. Other IDs go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only while a fetch task exists.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The framework calls this before each showing, and refreshTrackInfoText calls it with a null
     * dialog. For the info dialog it fills every section and hides heading, line and text when a
     * value is null or empty. For the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (dialog != null) {
            super.onPrepareDialog(id, dialog);
        }

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Nothing is filled before onCreateDialog has inflated the view or while
                // showingTrackInfo is false.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the new description
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the previous scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Picks a fetcher by item kind. A live stream uses RemoteInfoTask unless its URI
                // already gave empty info. An asset opens a file descriptor from the app's assets.
                // Any other item uses StreamInfoTask. Every route ends in showTrackInfo, which
                // replaces the progress dialog with the info dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;

                            TrackInfoTask.Listener onTaskResult = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoTaskCompleted(TrackInfoTask.TaskStatus status, TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onTaskResult);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoTask.Listener onTaskResult = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoTaskCompleted(TrackInfoTask.TaskStatus status, TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(onTaskResult);
                            infoTask = assetInfoTask;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio69427";
                                // Asset tracks are opened relative to the playlist folder when it
                                // is set. A look-up restored before the playlist has loaded uses
                                // this screen's folder. A failure to open falls back to empty info.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                // The descriptor opened here is handed to the task; an IOException
                                // from openFd is caught below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exception) {
                                exception.printStackTrace();

                                infoTask = null;
                                pendingItem = null;
                                // Posting defers the switch until this onPrepareDialog call has
                                // returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(onTaskResult);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next pass of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Inflates the options menu. With shareActionShown the share item is pinned to the toolbar
     * with its icon, and otherwise it is removed. The refresh item is kept only when
     * needRefreshAction is set, and keeping refreshItem lets an animation requested earlier start
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference; onStop has already unbound the
     * service and unregistered the receivers.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position, then rebuilds the list from resources. Stop goes to the
     * service. Shuffle items, and repeat items while there is no playlist, are not marked handled
     * here, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledLocally = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String nowPlaying = "";

                // The service's now-playing text is preferred while a track is prepared, and web
                // links add their URI. Otherwise the playlist's current track is formatted, and
                // empty text falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTrackTitle = audioService.getNowPlayingText();

                    if (currentTrackTitle != null && currentTrackTitle.length() > 0
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceStrings.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledLocally = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledLocally = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handledLocally = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handledLocally = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handledLocally = false;
                }
                break;

            default:
                handledLocally = false;
                break;
        }

        return handledLocally || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the submenu entry that matches the effective shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeSubItem = subMenu.findItem(shuffleModeItemId);
                if (shuffleModeSubItem != null) {
                    shuffleModeSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatModeSubItem = subMenu.findItem(repeatModeItemId);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position on every pause so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Request codes equal the sound groups chosen in applySoundType. On a grant, the stored track
     * index gets that sound type; other codes go to the base class. The pending fields are cleared
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clean up after failures and successes
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, follows the manager's stored status: EXPANDED
     * rebuilds from resources, and SAVED reloads the file if it is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistState status = Audio69427_PlaylistManager.readStatus(this);

            if (status == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistState.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch in progress, the info dialog contents, refresh flags and title, which
     * onCreate reads back. The scroll offset is read from the live view and written only while the
     * dialog is shown; otherwise nothing is written and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, currentTitle);
    }

    /**
     * Refreshes the player type, binds to AudioService with a START intent unless a bind is
     * already made or pending, and registers receivers for playback, ringtone and playlist-manager
     * broadcasts. The controls are then drawn from whatever service reference is known;
     * audioConnection refreshes them again once connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so repeated starts do not stack bindings.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.obvavik.shmohamad.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.shmohamad.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shmohamad.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvavik.shmohamad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvavik.shmohamad.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvavik.shmohamad.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvavik.shmohamad.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvavik.shmohamad.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvavik.shmohamad.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, the service is unbound, the receivers are
     * unregistered and cached views are cleared. audioService itself stays set until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio69427_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a made connection and a bind that is still pending; onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Paints the control bar with the swatch's default color when one is given, then re-themes the
     * controls with the accent, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int accentColor) {
        if (defaultColor != -1) {
            controlsColor = defaultColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Remembers the sound request and asks the user whether to open the system write-settings
     * screen for this package. The answer comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS, and cancel or the negative button forgets the request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.shmohamad"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Forget the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, so it must switch on which; dismissing by back
     * or by an outside tap goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shmohamad.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.shmohamad.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates and ignores them all unless the service holds this
     * screen's playlist. State changes set the buttons, blink, seek bar and title and then redraw
     * the list; position changes move the bar; now-playing text sets the title; an error message
     * is shown as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obvavik.shmohamad.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("com.obvavik.shmohamad.extra.STATE");
                intent.getIntExtra("com.obvavik.shmohamad.extra.PLAYER_TYPE", 0);

                // valueOf needs a PlayerState name; a null or unknown state string throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playState);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        isPlayerUiEnabled();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // When playback stops, a real title is blanked while no_track is left
                        // shown.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.shmohamad.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in the extra; 0 is used when it is absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.obvavik.shmohamad.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.obvavik.shmohamad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.obvavik.shmohamad.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a real title is blanked
                // instead of being replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.shmohamad.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.shmohamad.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obvavik.shmohamad.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Handles the manager's replies. A load or an expansion swaps in the manager's playlist,
     * applies the effective modes, reconciles it with the service and refreshes the list and
     * indicators; a load also saves the list and redraws the player controls. A failed load falls
     * back to expansion, and an expansion or an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it tests the old list: the service is
                // updated when it exists and has no playlist or holds this screen's previous one.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio69427_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    isPlayerUiEnabled();
                    refreshPlayerUi();
                    isLoggingEnabled();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio69427_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    isCacheEnabled();
                }

                stopRefreshAnimation();
            } else if ("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String responseString = intent.getStringExtra("com.obvavik.shmohamad.PlaylistManager.extra.STATUS");
                if (responseString != null) {
                    // The status string must name a PlaylistState constant; only ERROR_EXPANDING
                    // leads to an action.
                    PlaylistState state = PlaylistState.valueOf(responseString);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Background pass that reconciles the cache records with the playlist and playback. For each
     * cached track, a kept item whose file is gone loses the keep flag, and a downloaded item
     * becomes kept if its file exists or NONE otherwise. Queued remote non-live items start
     * downloading when allowed, and PLAYING or STREAMING items that are no longer current become
     * STOPPED. The current track is marked STREAMING, PLAYING or PAUSED, and onPostExecute redraws
     * the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's fields through it on a
         * worker thread.
         */
        Audio69427 owner;

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean needsUpdate = false;

            // Synchronize the AudioCacheService data set with the current Playlist

            if (owner.playlist != null && owner.cacheService != null) {
                // onDestroy nulls the owner's service field while this may still run, so it is
                // read once.
                AudioService audioService = owner.audioService;
                // Whether downloads may start is read once before the loop and applied to every
                // queued track.
                boolean downloading = NetworkUtil.isDownloadingAllowed();

                if (audioService != null) {
                    boolean isCurrent = owner.playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, nothing counts as the current track.
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each track, so onStop's cancel ends the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);

                            if (owner.cacheService.isInCache(uri)) {
                                final CacheItem item = owner.cacheService.getCacheItem(uri);
                                // A kept item whose file has vanished loses its keep flag.
                                if (item.cached) {
                                    // Drop the keep flag when the cached file is gone
                                    boolean cachePresent = owner.isCachedFilePresent(item.cachedFileName);

                                    if (!cachePresent) {
                                        owner.cacheService.setItemKeep(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // See if the cached file is present or not
                                    boolean cachePresent = owner.isCachedFilePresent(item.cachedFileName);

                                    if (cachePresent) {
                                        owner.cacheService.setItemKeep(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                // The status is the one read before the updates above, so an item
                                // just set to NONE is not treated as queued in the same pass.
                                CacheItem.CacheStatus status = item.status;

                                if (downloading && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.trackType.isLiveStream()) {
                                        // Start queued downloads once downloading is allowed
                                        owner.cacheService.downloadFile(track.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // The item finished playing, or it's not anymore the current track
                                    if (!isCurrent || !isCurrentTrack) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // Runs for every current track, cached or not, and marks it by what
                            // the service is doing.
                            if (isCurrent && isCurrentTrack) {
                                // The current track is playing, streaming, or paused
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the keep flags and downloaded state are checked;
                    // playback states are left as they are.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            if (owner.cacheService.isInCache(uri)) {
                                final CacheItem item = owner.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    // Drop the keep flag when the cached file is gone
                                    boolean cachePresent = owner.isCachedFilePresent(item.cachedFileName);

                                    if (!cachePresent) {
                                        owner.cacheService.setItemKeep(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // See if the cached file is present or not
                                    boolean cachePresent = owner.isCachedFilePresent(item.cachedFileName);

                                    if (cachePresent) {
                                        owner.cacheService.setItemKeep(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }

            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Boolean needsUpdate) {
            // A cancelled task skips the redraw.
            if (!isCancelled()) {
                if (needsUpdate) {
                    if (owner.recycler != null) {
                        RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Keys written in onSaveInstanceState and read in onCreate; both sides use these constants.
     */
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";

    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


    /**
     * Managed dialog IDs switched on in onCreateDialog and onPrepareDialog; the static helpers and
     * showTrackInfo use DIALOG_SHOW_TRACK_INFO.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Launch extra with the index of a track to play at start, read only when there is no saved
     * state.
     */
    private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

}
