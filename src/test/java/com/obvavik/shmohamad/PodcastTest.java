/*
 * Drives the Podcast_1594163649_43fdc00169 list screen end to end against StubServer. It covers
 * expanding and reloading the list, opening an episode, the music controls, the repeat and
 * player-type settings, the row context menus with downloads, streaming and deleting, and
 * auto-play. setUp clears static state left by earlier tests, and tearDown destroys the screen.
 * The helpers reach rows through the RecyclerView, build a row's context menu as a long press
 * would, and pick menu items by group id, so tests name actions by the constants. Every wait goes
 * through await, which fails the test when runUntil reports false.
 */
package com.obvavik.shmohamad;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obvavik.shmohamad.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private static final Class<Podcast_1594163649_43fdc00169> SCREEN = Podcast_1594163649_43fdc00169.class;
    /**
     * Prefix of the playlist manager's broadcast actions; tests append PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED.
     */
    private static final String PM = "com.obvavik.shmohamad.Podcast_1594163649_43fdc00169.PlaylistManager.broadcast.";
    /**
     * The two episodes' URLs, used both as cache keys and in the expected share texts.
     */
    private static final String EP1 = "http://localhost:8765/audio/ep1.mp3", EP2 = "http://localhost:8765/audio/ep2.mp3";
    /**
     * Group ids of the row context menu items. groups() lists them in menu order and select()
     * picks an item by them.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, STREAM = 14, PLAY = 15, PAUSE = 16,
            STOP = 17, REWIND = 18, DELETE = 19, SHARE = 4;

    private ActivityController<Podcast_1594163649_43fdc00169> controller;
    private Podcast_1594163649_43fdc00169 activity;

    @Before
    public void setUp() {
        StubServer.start();
        AndroidHost.install();
        // Statics outlive a test: no list and no cache map from an earlier one.
        Podcast_1594163649_43fdc00169_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        // A screen left running would answer the next test's manager broadcasts.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch(Intent intent) {
        // Row 1 only has a bound holder once both episodes are listed, so every test can use rows
        // as soon as launch returns.
        controller = Robolectric.buildActivity(SCREEN, intent).setup().visible();
        activity = controller.get();
        await(() -> row(1) != null);
    }

    private void launch() {
        launch(new Intent(RuntimeEnvironment.getApplication(), SCREEN));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position without a bound holder, and
        // launch's wait depends on that null.
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /** The row's context menu as a long press builds it. */
    private List<MenuItem> menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's own createContextMenu fills the builder, in the order the screen adds the
        // items.
        row(position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private List<Integer> groups(int position) {
        return menu(position).stream().map(MenuItem::getGroupId).collect(Collectors.toList());
    }

    private void select(int position, int group) {
        // indexOf gives -1 when the group is not in the menu, and get(-1) then throws. That makes
        // a missing action fail the test.
        activity.onContextItemSelected(menu(position).get(groups(position).indexOf(group)));
    }

    /** The options item as the action bar holds it (shown or not, spinner running or not). */
    private MenuItem barItem(int id) {
        // Looked up through the toolbar's menu, so the item is found even when it is hidden.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    private static AudioService audio() {
        return AndroidHost.service(AudioService.class);
    }

    private static AudioCacheService cache() {
        return AndroidHost.service(AudioCacheService.class);
    }

    private static boolean playing(int index) {
        // Both must hold: the service is playing and its playlist is on that index.
        return audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == index;
    }

    private static void await(BooleanSupplier condition) {
        assertTrue(AndroidHost.runUntil(condition, 10000));
    }

    private Intent nextActivity() {
        // Each call takes the next intent the screen started off Robolectric's queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listIsExpandedFromTheFeedLoadedFromItsFileOnLaterStartsAndRefreshed() {
        // The returned list keeps filling as broadcasts arrive. With no saved list yet, the first
        // launch reports NOT_LOADED and then EXPANDED.
        List<Intent> broadcasts = AndroidHost.record(PM + "PLAYLIST_LOADED", PM + "PLAYLIST_NOT_LOADED",
                PM + "PLAYLIST_EXPANDED");
        launch();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 1: Hello", text(row(0), R.id.row_title));
        assertEquals(PM + "PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals(PM + "PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        controller.pause().stop().destroy();
        AndroidHost.run(500);

        broadcasts.clear();
        // The second launch finds the saved list, so its first broadcast is LOADED and both
        // episodes still show.
        launch();
        assertEquals(PM + "PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals("Episode 2: Goodbye", text(row(1), R.id.row_title));
        controller.pause().stop();
        AndroidHost.run(500);
        // Stopping and restarting without destroying loads the list again, which gives a second
        // LOADED.
        controller.restart().resume();
        await(() -> broadcasts.size() == 2);
        assertEquals(PM + "PLAYLIST_LOADED", broadcasts.get(1).getAction());

        // Refresh expands again, its spinner running meanwhile.
        MenuItem refresh = barItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the list expands again and collapses
        // after EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        await(() -> broadcasts.size() == 3);
        assertEquals(PM + "PLAYLIST_EXPANDED", broadcasts.get(2).getAction());
        AndroidHost.run(100);
        assertFalse(barItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWithUpBackToTheList() {
        launch();
        row(0).performClick();
        Podcast_1594163649_43fdc00169_Episode episode = Robolectric.buildActivity(
                Podcast_1594163649_43fdc00169_Episode.class, nextActivity()).setup().get();
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 1: Hello", text(screen, R.id.episode_title));
        assertEquals("July 7, 2020", text(screen, R.id.episode_date));
        assertEquals("The first episode of the stub podcast.", text(screen, R.id.episode_description));

        // Up finishes the episode screen and starts the list screen by its class name.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        assertEquals(SCREEN.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void musicControlsReachTheServiceAndPositionMovesTheSeekBar() {
        launch();
        activity.findViewById(R.id.play).performClick();
        await(() -> playing(0));
        activity.findViewById(R.id.next).performClick();
        await(() -> playing(1));
        activity.findViewById(R.id.prev).performClick();
        await(() -> playing(0));
        activity.findViewById(R.id.pause).performClick();
        await(() -> audio().isPaused());

        // A default-category POSITION_CHANGED broadcast carrying 65000 moves the seek bar to
        // 65000. The time label shows 65000 as 65 seconds, "1:05".
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.obvavik.shmohamad.broadcast.POSITION_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.obvavik.shmohamad.extra.SEEK_POSITION", 65000));
        AndroidHost.run(100);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(AndroidHost.DURATION, seekBar.getMax());
        assertEquals(65000, seekBar.getProgress());
        assertEquals("1:05", text(activity.getWindow().getDecorView(), R.id.time_current));

        activity.findViewById(R.id.stop).performClick();
        await(() -> audio().isStopped());
    }

    @Test
    public void repeatModeIsStoredAndPreferencesStoreThePlayerType() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        // The choice is stored as the enum name under REPEAT_MODE and also reaches the service.
        assertEquals("ONE_TRACK", activity.getSharedPreferences("com.obvavik.shmohamad.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, nextActivity()).setup().get();
        // STREAM holds before any value is set, and setting the list preference to "DOWNLOAD"
        // changes what getPlayerType returns.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(activity));
        ((ListPreference) preferences.findPreference(activity.getString(R.string.pref_player_type_key))).setValue("DOWNLOAD");
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(activity));
    }

    @Test
    public void repeatIndicatorCyclesThroughOneTrackAllTracksAndOff() {
        launch();
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        // Four clicks show the cycle, ending back at ONE_TRACK on the fourth.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            modes.add(audio().getRepeatMode());
        }
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK), modes);
    }

    @Test
    public void gotoCurrentTrackShareAndStopFollowThePlayingEpisode() {
        launch();
        // With nothing playing the item is hidden, clicking it still only shows a toast, and share
        // gives the generic text.
        assertFalse(barItem(R.id.goto_current_track).isVisible());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Shmohamad Audio", nextActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Streaming row 1 shows the item, and it then opens the episode screen with TRACK_INDEX 1.
        select(1, STREAM);
        await(() -> playing(1) && barItem(R.id.goto_current_track).isVisible());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Intent episode = nextActivity();
        assertEquals(Podcast_1594163649_43fdc00169_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2: Goodbye " + EP2, nextActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());
    }

    @Test
    public void newEpisodeOffersDownloadsAndSharesItsDateButOnlyCancelWhileDownloading() {
        launch();
        // A new episode's menu, in order. Its share text adds the show, host and date to the title
        // and URL.
        assertEquals(Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD, STREAM, SHARE), groups(0));
        select(0, SHARE);
        Intent send = nextActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Episode 1: Hello (Stub Podcast, Stub Host, Jul 7, 2020) " + EP1,
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Marking the episode DOWNLOADING leaves only cancel and share in its menu.
        cache().setItemStatus(EP1, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(Arrays.asList(CANCEL, SHARE), groups(0));
    }

    @Test
    public void downloadedEpisodesArePlayedFromTheirFilesAndCanBeDeleted() {
        launch();
        select(0, DOWNLOAD);
        await(() -> cache().isCached(EP1));
        File file = new File(cache().getCachedFilePath(EP1));
        assertTrue(file.exists());
        // The row's status label is read after a short run of the host.
        AndroidHost.run(100);
        assertEquals("downloaded", text(row(0), R.id.row_status));
        // Once downloaded, the menu offers play and delete instead of the download and stream
        // items, and play uses the file rather than the stream.
        assertEquals(Arrays.asList(PLAY, DELETE, SHARE), groups(0));
        select(0, PLAY);
        await(() -> playing(0));
        assertFalse(audio().isStreaming());

        select(1, DOWNLOAD_AND_PLAY);
        // Download-and-play both caches episode 2 and plays it from the file.
        await(() -> playing(1));
        assertTrue(cache().isCached(EP2));
        assertFalse(audio().isStreaming());

        select(0, DELETE);
        // Deleting removes the file and shows the downloaded_file_deleted toast.
        await(() -> !file.exists() && ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedEpisodeKeepsItsStatusWhenTheListIsSyncedOffline() {
        launch();
        select(0, DOWNLOAD);
        await(() -> cache().isCached(EP1));
        // With keep off and no active network, a restart must still leave the item DOWNLOADED and
        // cached.
        cache().setItemKeep(EP1, false);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.pause().stop();
        controller.restart().resume();
        AndroidHost.run(500);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getCacheItem(EP1).status);
        assertTrue(cache().isCached(EP1));
    }

    @Test
    public void streamedEpisodeCanBePausedRewoundAndStoppedFromItsMenu() {
        launch();
        select(0, STREAM);
        // Waiting for a position above 0 makes sure the stream is really playing before the menu
        // is read.
        await(() -> playing(0) && audio().getPosition() > 0);
        assertTrue(audio().isStreaming());
        // While it plays, the menu offers pause, stop and rewind instead of play.
        assertTrue(groups(0).containsAll(Arrays.asList(PAUSE, STOP, REWIND)));
        assertFalse(groups(0).contains(PLAY));

        select(0, PAUSE);
        await(() -> audio().isPaused());
        // Rewind sets both the cache's download progress for the episode and the player position
        // back to 0.
        assertTrue(cache().getDownloadProgress(EP1) > 0);
        select(0, REWIND);
        AndroidHost.run(100);
        assertEquals(0, cache().getDownloadProgress(EP1));
        assertEquals(0, audio().getPosition());
        select(0, STOP);
        await(() -> audio().isStopped());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatEpisodeOnceTheListIsReady() {
        // The AutoPlayTrack extra of 1 plays row 1 once the list has loaded.
        launch(new Intent(RuntimeEnvironment.getApplication(), SCREEN).putExtra("AutoPlayTrack", 1));
        await(() -> playing(1));
    }
}
