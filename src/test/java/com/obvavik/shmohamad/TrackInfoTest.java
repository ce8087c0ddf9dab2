/*
 * Tests the track-info lookups and the Track info dialog of Audio69427. RemoteInfoTask parses and
 * fetches the stream host's status page, while AssetInfoTask and StreamInfoTask read ID3 tags from
 * an asset and a URL. Each task reports through done, which stores the status and the metadata.
 * lookUp clears the result, starts a task and waits until a result arrives. The static helpers
 * launch the screen, long-press a row, pick Track info and read the shown dialog's texts.
 */
package com.obvavik.shmohamad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvavik.shmohamad.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static com.obvavik.shmohamad.TrackInfoTask.TaskStatus.FOUND;
import static com.obvavik.shmohamad.TrackInfoTask.TaskStatus.NOT_FOUND;
import static org.junit.Assert.*;

/** The track-info tasks and Audio69427's Track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String RADIO = "http://localhost:8765/radio/stream";
    /**
     * Set by done. status carries over between lookups, while lookUp clears result before each
     * one.
     */
    private TrackInfoTask.TaskStatus status;
    private TrackMetadata result;

    @Before
    public void setUp() {
        StubServer.start();
        AndroidHost.install();
    }

    @Test
    public void statusPageGivesItsSevenFieldsOrNothing() {
        // Worked example: "3,1,5,32,4,128,Stub Radio, Live Hour" gives current 3, status 1, peak
        // 5, max 32, unique 4 and bitrate 128. The title keeps everything after the sixth comma,
        // including its own comma.
        TrackMetadata m = RemoteInfoTask.parse("<html><body>3,1,5,32,4,128,Stub Radio, Live Hour</body></html>");
        assertEquals("Stub Radio, Live Hour", m.getSongTitle());
        assertArrayEquals(new int[]{3, 1, 5, 32, 4, 128}, new int[]{m.currentListeners, m.streamStatus,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
        // A page with no fields or with a non-numeric field gives the shared empty instance
        // itself, not a copy.
        assertSame(TrackMetadata.empty(), RemoteInfoTask.parse("<html><body>Not Found</body></html>"));
        assertSame(TrackMetadata.empty(), RemoteInfoTask.parse("x,1,0,32,0,128,Title"));
    }

    @Test
    public void remoteInfoTaskReadsTheStreamHostsStatusPage() throws IOException {
        // An open connection with one byte read keeps a listener on the stream while the status is
        // fetched, which is why at least one current listener is expected.
        try (InputStream listener = new URL(RADIO).openStream()) {
            listener.read();
            TrackMetadata m = lookUp(() -> new RemoteInfoTask(this::done).execute(RADIO));
            assertEquals(FOUND, status);
            assertEquals("Stub Radio, Live Hour", m.getSongTitle());
            assertTrue(m.currentListeners >= 1 && m.peakListeners >= m.currentListeners);
            assertArrayEquals(new int[]{1, 1, 32, 128},
                    new int[]{m.streamStatus, m.uniqueListeners, m.maxListeners, m.bitrate});
        }
        // Nothing answers on port 1, so the task reports NOT_FOUND with the empty metadata.
        assertSame(TrackMetadata.empty(), lookUp(() -> new RemoteInfoTask(this::done).execute("http://localhost:1/")));
        assertEquals(NOT_FOUND, status);
    }

    @Test
    public void fileTasksReadId3TagsOrFindNothing() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetFileDescriptor intro = assets.openFd("Audio69427/intro.mp3");
        AssetFileDescriptor chime = assets.openFd("Audio69427/chime.mp3");
        // The intro asset has tags, which come back as "artist - title". The chime asset has none,
        // which gives the empty metadata and NOT_FOUND.
        assertEquals("Stub Artist - Intro", lookUp(() -> new AssetInfoTask(this::done).execute(intro)).getSongTitle());
        assertSame(TrackMetadata.empty(), lookUp(() -> new AssetInfoTask(this::done).execute(chime)));
        assertEquals(NOT_FOUND, status);
        assertEquals("Stub Artist - Song", lookUp(() -> new StreamInfoTask(this::done)
                .execute("http://localhost:8765/audio/song.mp3")).getSongTitle());
    }

    @Test
    public void liveStreamsInfoShowsSongTitleListenersAndDescription() {
        // Row 3 is the live stream. Its title text holds the station name, a blank line and the
        // song title, and the hidden artist, album and year views read as null.
        trackInfo(launch(), 3);
        assertArrayEquals(new String[]{"Stub Radio\n\nStub Radio, Live Hour", "A live radio stream.", null, null, null},
                texts(R.id.title_text, R.id.description_text, R.id.artist_text, R.id.album_text, R.id.year_text));
        String block = texts(R.id.shoutcast_text)[0];
        // The listener counts vary from run to run, so they are matched as digits, while max
        // listeners and bitrate are fixed.
        assertTrue(block, block.matches("Stream online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\n"
                + "Max listeners: 32\nBitrate: 128 kbps"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookUp() {
        Audio69427 activity = launch();
        CountDownLatch gate = new CountDownLatch(1); // holds the tasks' executor: the look-up is still pending
        // AsyncTask's plain execute runs tasks one at a time on SERIAL_EXECUTOR, so the info task
        // queues behind this blocked future until the gate opens.
        AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> gate.await(1, TimeUnit.MINUTES)));
        try {
            selectTrackInfo(activity, 3);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // The task is taken before cancelling, so its own state can be checked afterwards.
            TrackInfoTask<?> task = activity.infoTask;
            progress.cancel();
            AndroidHost.run(100);
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
        } finally {
            // The gate opens even when an assert fails, so tasks queued later are not held.
            gate.countDown();
        }
        AndroidHost.run(500);
        // After the gate opens, the cancelled task shows no info dialog, and the latest dialog
        // stays the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        trackInfo(activity, 1); // asked again, for the untagged asset: no listener block
        assertArrayEquals(new String[]{"Chime", null, "A short untagged track shipped with the app."},
                texts(R.id.title_text, R.id.shoutcast_text, R.id.description_text));
    }

    private void done(TrackInfoTask.TaskStatus status, TrackMetadata metadata) {
        this.status = status;
        result = metadata;
    }

    private TrackMetadata lookUp(Runnable execute) {
        // Clearing first keeps a result from an earlier lookup from ending the wait; a miss still
        // returns the empty instance rather than null.
        result = null;
        execute.run();
        assertTrue(AndroidHost.runUntil(() -> result != null, 10000));
        return result;
    }

    static Audio69427 launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Audio69427.class.getName());
        Audio69427 activity = Robolectric.buildActivity(Audio69427.class, intent).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits until the adapter exists and lists all six rows.
        assertTrue(AndroidHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 10000));
        return activity;
    }

    /** Long-presses row i and picks "Track info" from its context menu. */
    static void selectTrackInfo(Audio69427 activity, int i) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling and a short run make sure row i has a bound holder before it is long-pressed.
        list.scrollToPosition(i);
        AndroidHost.run(50);
        // performLongClick returns true only when the long press was handled. The menu dialog it
        // opens must offer Track info first.
        assertTrue(list.findViewHolderForAdapterPosition(i).itemView.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
    }

    /** Track info for row i, until the info dialog shows. */
    static void trackInfo(Audio69427 activity, int i) {
        selectTrackInfo(activity, i);
        // The info dialog is the support AlertDialog, unlike the platform menu dialog and the
        // ProgressDialog, so its type alone tells that it has replaced them.
        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
    }

    /** The texts of the latest dialog's text views, null for a hidden one. */
    static String[] texts(int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = ShadowDialog.getLatestDialog().findViewById(ids[i]);
            // A view that is not VISIBLE reads as null, whether it is INVISIBLE or GONE.
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        return texts;
    }
}
