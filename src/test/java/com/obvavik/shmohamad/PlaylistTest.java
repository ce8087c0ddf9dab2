/*
 * Tests the playlist model under Robolectric in three areas: a save-and-load round trip through a
 * JSON file, the check that decides which resource lists can be expanded, and moving through a
 * list under the repeat and shuffle modes. The fields helper fills an object's public fields and
 * also prints them as one string, so a single comparison covers everything saved against
 * everything loaded. setUp runs before each test and provides the Application that saving, loading
 * and the expansion check take.
 */
package com.obvavik.shmohamad;

import android.app.Application;

import com.obvavik.shmohamad.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import static com.obvavik.shmohamad.Playlist.AdvanceMode.AUTOMATIC;
import static com.obvavik.shmohamad.Playlist.AdvanceMode.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The playlist model: a saved copy, expandable lists, navigation (expansion: PlaylistManagerTest). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Application app;

    @Before
    public void setUp() {
        AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    /** The public instance fields as "name=value "; a mark first sets Strings to name+mark, enums to the last value. */
    private static String fields(Object o, String mark) throws IllegalAccessException {
        StringBuilder s = new StringBuilder();
        for (Field f : o.getClass().getFields()) {
            Object[] values = f.getType().getEnumConstants();
            if (mark != null && f.getType() == String.class) {
                f.set(o, f.getName() + mark);
            } else if (mark != null && values != null) {
                f.set(o, values[values.length - 1]);
            }
            s.append(Modifier.isStatic(f.getModifiers()) ? "" : f.getName() + "=" + f.get(o) + " ");
        }
        return s.toString();
    }

    @Test
    public void savedPlaylistLoadsBackWholeWithItsSaveTime() throws Exception {
        Playlist saved = plain(2);
        // The fingerprint is taken before the index changes. The marks "0" and "1" give the two
        // items different values, so swapped or merged items would fail the comparison.
        String expected = fields(saved, "") + fields(saved.getItem(0), "0") + fields(saved.getItem(1), "1");
        saved.setCurrentIndex(1);

        // The time is read before saving so that the loaded timestamp must fall between this
        // moment and the end of the test.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist loaded = loader.toPlaylist(app);

        assertEquals(2, loaded.size());
        assertEquals(expected,
                fields(loaded, null) + fields(loaded.getItem(0), null) + fields(loaded.getItem(1), null));
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    }

    @Test
    public void onlyListsWithAnRssOrXspfEntryAreExpandable() {
        // Both calls pass the same types array and differ only in the files array, so the files
        // alone decide the result.
        assertTrue(Playlist.isExpandable(app, R.array.Audio69427_track_types, R.array.Audio69427_track_files));
        // one file against the Audio69427 types: the single entry is an asset
        assertFalse(Playlist.isExpandable(app, R.array.Audio69427_track_types,
                R.array.Podcast_1594163649_43fdc00169_track_files));
    }

    private static Playlist plain(int n) {
        // new String[n] is n nulls and the other three arguments are null; only the track count
        // matters to these tests.
        return new Playlist.PlaylistBuilder("x/y", "t").addTracks(new String[n], null, null, null).build();
    }

    private static String at(boolean moved, Playlist p) {
        // Joins whether the call reported a move with the index afterwards. For example, "false@2"
        // means no move and still at index 2, so one assert checks both.
        return moved + "@" + p.getCurrentIndex();
    }

    @Test
    public void repeatModesDecideWhatHappensAtTheEndsOfTheList() {
        Playlist p = plain(3);
        // The first next from a new list reports a move and lands on 0; a previous from 0 then
        // stays put.
        assertEquals("true@0", at(p.moveToNext(MANUAL), p));
        assertEquals("false@0", at(p.moveToPrevious(), p));
        p.setCurrentIndex(2);
        // Before any repeat mode is set, neither advance mode goes past the last index.
        assertEquals("false@2", at(p.moveToNext(AUTOMATIC), p));
        assertEquals("false@2", at(p.moveToNext(MANUAL), p));

        p.repeatMode = RepeatMode.ONE_TRACK;
        // In ONE_TRACK an automatic advance reports a move but keeps index 2, while a manual one
        // still stops at the end. From index 1 a manual next reaches 2.
        assertEquals("true@2", at(p.moveToNext(AUTOMATIC), p));
        assertEquals("false@2", at(p.moveToNext(MANUAL), p));
        p.setCurrentIndex(1);
        assertEquals("true@2", at(p.moveToNext(MANUAL), p));

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 goes to 0 on automatic next, and 0 goes back to 2 on
        // previous.
        assertEquals("true@0", at(p.moveToNext(AUTOMATIC), p));
        assertEquals("true@2", at(p.moveToPrevious(), p));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist p = plain(6);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Shuffling keeps the current index at 4.
        assertEquals(4, p.getCurrentIndex());

        Set<Integer> played = new HashSet<>();
        played.add(4);
        // The loop ends when moveToNext returns false. Set.add returns false for a repeat, so any
        // index played twice fails the test.
        while (p.moveToNext(MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the automatic advance wraps back to 4, where the shuffled order starts.
        assertEquals("true@4", at(p.moveToNext(AUTOMATIC), p));
    }
}
