/*
 * Robolectric tests that drive the Audio69427 screen the way a user would and check the effect on
 * the AudioService instance that AndroidHost creates, with the stub server behind the playlist and
 * audio. Every test first calls launch, which starts the screen with an AutoPlayTrack extra and
 * blocks until the service holds six playlist items and the first row is laid out. The click,
 * option, play and contextItem helpers each act on the screen and then let AndroidHost run, so
 * intents sent to the service are delivered and the main looper's clock moves before anything is
 * checked. Several asserts join values into one string so that a single comparison shows every
 * part that differs.
 */
package com.obvavik.shmohamad;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvavik.shmohamad.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Audio69427 screen's jobs, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio69427Test {
    /**
     * Both this and activity are set by each launch call, so after a relaunch every helper acts on
     * the new screen.
     */
    private ActivityController<Audio69427> controller;
    private Audio69427 activity;
    /**
     * The same object the screen binds to, because AndroidHost hands bindService this instance's
     * binder; tests read its state directly.
     */
    private AudioService service;

    @Before
    public void setUp() {
        StubServer.start();
        // install empties the host's service map and resets the local broadcast manager, so each
        // test gets fresh services and no receivers left by earlier tests.
        AndroidHost.install();
        service = AndroidHost.service(AudioService.class);
    }

    /**
     * autoPlayTrack becomes the AutoPlayTrack extra: -1 for tests that expect nothing to start on
     * its own, a row index such as 2 or 3 to have that track start.
     */
    private void launch(int autoPlayTrack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio69427.class);
        controller = Robolectric.buildActivity(Audio69427.class, intent.putExtra("AutoPlayTrack", autoPlayTrack));
        controller.setup().visible();
        activity = controller.get();
        // Waits up to 20 seconds for the playlist to reach six items and for row 0 to exist; the
        // row helpers rely on both.
        assertTrue(AndroidHost.runUntil(() -> service.getPlaylist() != null && service.getPlaylist().size() == 6
                && row(0) != null, 20000));
    }

    /**
     * findViewByPosition returns null for a row that is not laid out, so tests only use rows that
     * fit on the screen.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * performClick returns true only when a click listener ran, so the assert fails on a view
     * without one; the 100 ms run then delivers whatever the click sent.
     */
    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        AndroidHost.run(100);
    }

    /**
     * Waits until the service reports playing, then 100 ms more so the screen can reflect it
     * before the caller checks anything.
     */
    private void play(int position) {
        row(position).performClick();
        assertTrue(AndroidHost.runUntil(() -> service.isPlaying(), 20000));
        AndroidHost.run(100);
    }

    private void option(int id) {
        shadowOf(activity).clickMenuItem(id);
        AndroidHost.run(100);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    /**
     * The context menu is an AlertDialog; the entry at index is checked by title before it is
     * clicked, so a reordered menu fails here instead of running the wrong action.
     */
    private void contextItem(int position, int index, String title) {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((MenuItem) menu.getListView().getAdapter().getItem(index)).getTitle().toString());
        shadowOf(menu).clickOnItem(index);
        AndroidHost.run(100);
    }

    /**
     * Each call consumes the next activity the screen started and checks that it is a plain-text
     * ACTION_SEND before returning its text.
     */
    private String shared() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Modes are stored by enum name under keys such as PLAYLIST_MODE and REPEAT_MODE; null means
     * never written.
     */
    private String pref(String key) { // the shared player preferences
        return activity.getSharedPreferences("com.obvavik.shmohamad.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void tappingARowPlaysItThroughTheService() {
        launch(-1);
        play(2);
        // Joins the service's current title with the on-screen title, so both must read Song.
        assertEquals("Song Song", service.getCurrentItem().title + " " + text(R.id.track_title));
        // Polled because the screen follows the service: playing hides the play button and marks
        // row 2's view activated.
        assertTrue(AndroidHost.runUntil(() -> visibility(R.id.play) == View.GONE && row(2).isActivated(), 20000));
    }

    @Test
    public void transportButtonsPlayPausePreviousAndNext() {
        launch(-1);
        click(R.id.play); // no current track yet: the service starts at the first one
        assertTrue(AndroidHost.runUntil(() -> service.isPlaying() && row(0).isActivated(), 20000));
        assertEquals("Intro", service.getCurrentItem().title);
        // Two steps forward from Intro at row 0 reach Song at row 2.
        click(R.id.next);
        click(R.id.next);
        assertTrue(AndroidHost.runUntil(() -> "Song".equals(text(R.id.track_title)), 20000));
        // One more step reaches Stub Radio, the row-3 item, and prev goes back to Song.
        click(R.id.next);
        assertTrue(AndroidHost.runUntil(() -> "Stub Radio".equals(text(R.id.track_title)), 20000));
        click(R.id.prev);
        assertTrue(AndroidHost.runUntil(() -> "Song".equals(text(R.id.track_title)), 20000));
        click(R.id.pause);
        // Pause leaves the service paused rather than stopped and shows the play button again.
        assertTrue(service.isPaused() && visibility(R.id.play) == View.VISIBLE);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch(-1);
        play(2);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, the 180000 that AndroidHost gives
        // every data source.
        assertEquals(AndroidHost.DURATION, bar.getMax());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // action == 0 is ACTION_DOWN, so the press lands at x = 1 and the move and release at
            // the bar's middle, dragging to about half of 180000, well above the 60000 asked for
            // next.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == 0 ? 1 : bar.getWidth() / 2f, 10, 0));
        }
        int target = bar.getProgress();
        assertTrue(target > 60000);
        // The current-time label shows the dropped position in m:ss, e.g. 90000 gives 1:30.
        assertEquals(TimeFormatter.formatTime(target), text(R.id.time_current));
        AndroidHost.run(50);
        // After a short run the service's position is within one second of the target, so the drop
        // reached the service as a seek.
        assertTrue(Math.abs(service.getPosition() - target) < 1000);
    }

    @Test
    public void timesShowMinutesAndSecondsAndBlinkWhilePaused() {
        launch(-1);
        play(2);
        // 180000 ms is 180 s, which formatTime prints as 3 minutes and 00 seconds.
        assertEquals("3:00", text(R.id.time_total));
        // Polled until playback has moved the label to one second.
        assertTrue(AndroidHost.runUntil(() -> text(R.id.time_current).equals("0:01"), 20000));
        click(R.id.pause);
        // While paused the current-time label blinks: it has to go invisible and then visible
        // again within the timeouts.
        assertTrue(AndroidHost.runUntil(() -> visibility(R.id.time_current) == View.INVISIBLE, 20000));
        assertTrue(AndroidHost.runUntil(() -> visibility(R.id.time_current) == View.VISIBLE, 20000));
    }

    @Test
    public void optionsStopAndTheBarsStopButtonStopPlayback() {
        launch(-1);
        play(2);
        option(R.id.stop);
        assertTrue(service.isStopped() && visibility(R.id.play) == View.VISIBLE);
        // Stopping clears the title to No track and resets the current time to 0:00.
        assertEquals("No track 0:00", text(R.id.track_title) + " " + text(R.id.time_current));
        play(2);
        // After playing again, the bar's own stop button stops the service as well.
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleIndicatorTogglesWithToastsAndReachesTheService() {
        launch(-1);
        ImageButton indicator = activity.findViewById(R.id.indicator_shuffle);
        // The off-state filter is kept so the later toggles can be compared against it with
        // equals.
        Object off = indicator.getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(off, indicator.getColorFilter());
        // Toast, stored PLAYLIST_MODE and the service's mode are checked in one string; all must
        // agree.
        assertEquals("Shuffle is on SHUFFLE SHUFFLE", ShadowToast.getTextOfLatestToast() + " " + pref("PLAYLIST_MODE")
                + " " + service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(off, indicator.getColorFilter());
        assertEquals("Shuffle is off SEQUENTIAL SEQUENTIAL", ShadowToast.getTextOfLatestToast() + " " + pref("PLAYLIST_MODE")
                + " " + service.getShuffleMode());
    }

    /** Also the rule: repeat cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF. */
    @Test
    public void repeatIndicatorCyclesWithToastsAndIcons() {
        launch(-1);
        // Expected toast and stored mode for each of three clicks starting from OFF; icons runs in
        // step, OFF and ALL_TRACKS sharing the same drawable.
        String[] cycle = {"Repeating the current track ONE_TRACK", "Repeating all tracks ALL_TRACKS", "Repeat is off OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(cycle[i], ShadowToast.getTextOfLatestToast() + " " + pref("REPEAT_MODE"));
            // The stored name must equal the service's RepeatMode name, so the preference and the
            // service agree.
            assertEquals(pref("REPEAT_MODE"), service.getRepeatMode().name());
            // getCreatedFromResId reports which drawable resource the indicator's image was made
            // from.
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
    }

    /** Also the rule: the modes persist in the shared player preferences and the next launch applies them. */
    @Test
    public void optionsSubmenusSetTheModesSilentlyAndShowThemChecked() {
        launch(-1);
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        // Unlike the indicators, the menu choices show no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("SHUFFLE ALL_TRACKS", service.getShuffleMode() + " " + service.getRepeatMode());
        // Destroys the screen and launches a new one against the same service and preferences; the
        // new menu must show both modes checked.
        controller.pause().stop().destroy();
        launch(-1);
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked() && menuItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsThroughThePlaylistManagerWithASpinner() {
        launch(-1);
        // Recorded before the click so the broadcast cannot arrive unseen.
        List<Intent> expanded = AndroidHost.record("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked at once, before any run: the refresh item's action view expands as soon as it is
        // clicked.
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        assertTrue(AndroidHost.runUntil(() -> !expanded.isEmpty(), 20000));
        AndroidHost.run(100);
        // After PLAYLIST_EXPANDED and a short run the action view collapses again.
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void gotoCurrentTrackToasts() {
        launch(-1);
        option(R.id.goto_current_track);
        // Nothing has played since launch, so the option only toasts.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsShareSendsTheNowPlayingTrackOrTheAppName() {
        launch(-1);
        option(R.id.share);
        assertEquals("Listening to Shmohamad Audio", shared());
        play(2);
        option(R.id.share);
        // Once a track plays, the text carries its title and uri instead of the app name.
        assertEquals("Listening to Song http://localhost:8765/audio/song.mp3", shared());
    }

    /** Also the rule: "title (album, artist, year)" without empty parts, the uri alone when untitled. */
    @Test
    public void contextShareSendsTheTrackWithoutEmptyParts() {
        launch(-1);
        // Row 4 has title, album and artist but no year, so the parentheses hold only the album
        // and artist.
        contextItem(4, 1, "Share");
        assertEquals("Listening to Song (Stub Album, Stub Artist) http://localhost:8765/audio/song.mp3", shared());
        // Edits the playlist's first item in place; each share reads its fields anew.
        AudioItem intro = service.getPlaylist().getItem(0);
        String[] expected = {"Intro", "Intro (2020)", "Intro (Stub Artist, 2020)", "intro.mp3"};
        for (int i = 0; i < 4; i++) {
            // i=0 keeps only the title, giving Intro; i=1 adds year 2020; i=2 puts the artist
            // before the year; i=3 empties the title, so only intro.mp3 is sent although artist
            // and year are set.
            intro.year = i > 0 ? "2020" : "";
            intro.artist = i > 1 ? "Stub Artist" : null;
            intro.title = i > 2 ? "" : "Intro";
            contextItem(0, 1, "Share");
            assertEquals("Listening to " + expected[i], shared());
        }
    }

    @Test
    public void contextTrackInfoOpensTheTrackInfoDialog() {
        launch(-1);
        // Index 0 is Track info; the dialog fills in later, so its title view is polled.
        contextItem(2, 0, "Track info");
        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
    }

    @Test
    public void pendingTrackInfoOfAnAssetIsRestoredAfterARotation() {
        launch(-1);
        CountDownLatch gate = new CountDownLatch(1); // holds the tasks' executor: the look-up stays pending
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this waiting task holds every task
        // queued after it until the latch opens or a minute passes.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> gate.await(1, TimeUnit.MINUTES)));
        try {
            // The track-info look-up queues behind the blocked task, so the rotation below happens
            // while it is still pending.
            contextItem(0, 0, "Track info");
            controller.recreate();
            // Android restores the saved progress dialog now, while the playlist is still loading;
            // Robolectric keeps no managed dialogs, so it is shown again as Android would.
            controller.get().showDialog(3);
        } finally {
            // Counted down in finally so a failing step never leaves the shared executor blocked.
            gate.countDown();
        }
        // The recreated screen must end up showing the finished info in a support-library
        // AlertDialog.
        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        // The title text holds the title, a blank line, then artist and title joined by a dash.
        assertEquals("Intro\n\nStub Artist - Intro", TrackInfoTest.texts(R.id.title_text)[0]);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnce() {
        launch(3);
        assertTrue(AndroidHost.runUntil(() -> service.isPlaying(), 20000));
        // Extra 3 plays the row-3 item, Stub Radio, on the first launch.
        assertEquals("Stub Radio", service.getCurrentItem().title);
        option(R.id.stop);
        // Recorded after the stop, so only the reload caused by restarting the screen is counted.
        List<Intent> loaded = AndroidHost.record("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_LOADED");
        // The same screen instance is paused, stopped and resumed, its launch intent still
        // carrying the extra.
        controller.pause().stop().restart().resume();
        assertTrue(AndroidHost.runUntil(() -> !loaded.isEmpty(), 20000));
        // Half a second more gives a repeated autoplay time to start before the stopped state is
        // checked.
        AndroidHost.run(500);
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackExtraIsNotPlayedAgainWhenTheScreenIsRecreated() {
        launch(2);
        assertTrue(AndroidHost.runUntil(() -> service.isPlaying(), 20000));
        option(R.id.stop);
        List<Intent> loaded = AndroidHost.record("com.obvavik.shmohamad.Audio69427.PlaylistManager.broadcast.PLAYLIST_LOADED");
        controller.recreate(); // a rotation: the new screen gets the same launch intent
        assertTrue(AndroidHost.runUntil(() -> !loaded.isEmpty(), 20000));
        AndroidHost.run(500);
        assertTrue(service.isStopped());
    }
}
