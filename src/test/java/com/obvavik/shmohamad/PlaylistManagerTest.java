/*
 * Runs each screen's playlist manager service through one scripted sequence of LOAD, EXPAND, SAVE
 * and CANCEL requests and compares the broadcasts it sends. check sets the shared fields manager,
 * prefix, file and received for one manager, so request, load, send and await work only after it
 * has set them. Results are compared as compact text: await turns broadcasts into action names
 * with their status, id and file extras, and digest turns the expanded Playlist into one line per
 * track plus a header. Failed and cancelled fetches are forced by pointing the default
 * ProxySelector at local sockets that refuse or never answer.
 */
package com.obvavik.shmohamad;

import android.app.Application;
import android.content.Intent;

import com.obvavik.shmohamad.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each playlist manager, started with its own action strings as its callers start it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.obvavik.shmohamad.PlaylistManager.extra.";
    /** Two tracks for the two audio enclosures (the third item has none), then the header. */
    private static final String FEED = "/audio/ep1.mp3|Episode 1: Hello|The first episode of the stub podcast.|"
            + "Stub Podcast|Stub Host|Tue, 07 Jul 2020 10:00:00 GMT|REMOTE\n"
            + "/audio/ep2.mp3|Episode 2: Goodbye|The second episode of the stub podcast.|Stub Podcast|Stub Guest|"
            + "Tue, 14 Jul 2020 18:30:00 +0000|REMOTE\n"
            + "Stub Podcast|Stub Host|/podcast/cover.png|A small podcast served by the stub server.|en-us|Technology|"
            + "null|null|null|null";
    private Application app;
    private Class<?> manager;
    private String prefix;
    private String file;
    private List<Intent> received;

    @Before
    public void setUp() {
        AndroidHost.install();
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void audio69427ManagerExpandsTheXspfEntryInPlace() throws Exception {
        // The Audio69427 list holds assets, a remote track, a live stream and an expanded XSPF
        // entry whose two tracks follow in place, then the mix's header.
        check(Audio69427_PlaylistManager.class, "Audio69427", "Audio69427/playlist_1", "Audio69427", "Current",
                "intro.mp3|Intro|A short tagged track shipped with the app.|null|null|null|ASSET\n"
                + "chime.mp3|Chime|A short untagged track shipped with the app.|null|null|null|ASSET\n"
                + "/audio/song.mp3|Song|A track streamed or downloaded from the server.|null|null|null|REMOTE\n"
                + "/radio/stream|Stub Radio|A live radio stream.|null|null|null|LIVE\n"
                + "/audio/song.mp3|Song|The tagged song.|Stub Album|Stub Artist|null|REMOTE\n"
                + "/audio/ep2.mp3|Mix Tail|A short untagged clip.|Stub Podcast|Stub Host|null|REMOTE\n"
                + "Stub Mix|null|null|null|null|null|Stub Curator|Two tracks served by the stub server.|/page.html|"
                + "/podcast/cover.png");
    }

    @Test
    public void podcastManagerExpandsTheFeed() throws Exception {
        String screen = "Podcast_1594163649_43fdc00169";
        check(Podcast_1594163649_43fdc00169_PlaylistManager.class, screen, screen + "/podcast_playlist_2", screen,
                "Loaded", FEED);
    }

    @Test
    public void audioplayerManagerWithoutAScreen() throws Exception {
        String screen = "Audioplayer_1595038071_6ea7dbe429";
        // This manager has no resource arrays of its own, so the podcast screen's array names are
        // passed.
        check(Audioplayer_1595038071_6ea7dbe429_PlaylistManager.class, screen, screen + "/playlist",
                "Podcast_1594163649_43fdc00169", "Current", FEED);
    }

    /** One line per track (uri, title, description, album, artist, date, type), then the header. */
    private static String digest(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            s.append(String.join("|", t.uri, t.title, t.description, t.album, t.artist, t.dateString,
                    t.trackType.name())).append('\n');
        }
        return (s + String.join("|", p.title, p.author, p.artwork, p.description, p.language, p.category,
                p.creator, p.annotation, p.info, p.image)).replace("http://localhost:8765", "");
    }

    private Intent request(String action) {
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    private String load(long maxAge) {
        return send(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), 1);
    }

    private String send(Intent request, int n) {
        // Only broadcasts recorded after this point count toward the answer.
        int from = received.size();
        app.startService(request);
        return await(from, n);
    }

    /** The next n broadcasts as "NAME [STATUS] [PLAYLIST_ID] [FILENAME], ...". */
    private String await(int from, int n) {
        // Waits up to 20000 ms; every broadcast from from onward is printed, so an unexpected
        // extra one shows up in the result.
        assertTrue(AndroidHost.runUntil(() -> received.size() >= from + n, 20000));
        StringBuilder s = new StringBuilder();
        for (Intent b : received.subList(from, received.size())) {
            // Drops the manager prefix, leaving names such as PLAYLIST_LOADED.
            s.append(s.length() > 0 ? ", " : "").append(b.getAction().substring((prefix + "broadcast.").length()));
            for (String key : new String[]{"STATUS", "PLAYLIST_ID", "FILENAME"}) {
                if (b.hasExtra(EXTRA + key)) {
                    s.append(' ').append(b.getStringExtra(EXTRA + key));
                }
            }
        }
        return s.toString();
    }

    /**
     * LOAD of a missing file, EXPAND of an empty seed with SAVE_AFTER_EXPANDING, LOAD fresh, stale
     * and of any age (0), SAVE; then EXPAND through a dead proxy (failed fetch) and CANCEL of an
     * EXPAND waiting for its fetch.
     */
    private void check(Class<?> managerClass, String screen, String id, String arrays, String slotName, String expanded)
            throws Exception {
        manager = managerClass;
        prefix = "com.obvavik.shmohamad." + screen + ".PlaylistManager.";
        file = screen + "_playlist.json";
        String b = prefix + "broadcast.";
        received = AndroidHost.record(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                b + "PLAYLIST_SAVED", b + "ERROR");
        Intent expand = request("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Kind TRACK_TYPES becomes track_types, then types, giving Audio69427_track_types;
            // FILES gives Audio69427_track_files. getIdentifier returns 0 for a name that does not
            // exist.
            String name = arrays + "_track_" + kind.toLowerCase().replace("track_", "");
            expand.putExtra(EXTRA + kind + "_RES_ID",
                    app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        long day = 86400000L;
        // Static getter of the slot the manager keeps its playlist in, getCurrentPlaylist or
        // getLoadedPlaylist.
        Method slot = managerClass.getDeclaredMethod("get" + slotName + "Playlist");

        // No file has been saved yet in this run, so the first LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND " + file, load(day));

        // Seeds the slot with an empty list that carries only the id; EXPAND fills it from the
        // resources or feed, then saves because of SAVE_AFTER_EXPANDING.
        managerClass.getDeclaredMethod("set" + slotName + "Playlist", Playlist.class).invoke(null,
                new Playlist.PlaylistBuilder(id, null).build());
        assertEquals("PLAYLIST_EXPANDED " + id + ", PLAYLIST_SAVED " + file, send(expand, 2));
        Playlist result = (Playlist) slot.invoke(null);
        assertEquals(expanded, digest(result));

        assertEquals("PLAYLIST_LOADED " + id + " " + file, load(day));
        Playlist loaded = (Playlist) slot.invoke(null);
        // LOAD builds a new Playlist from the saved file, equal in content to the expanded one.
        assertTrue(loaded != result && loaded.matches(result));
        // saved a host step (20 ms) ago
        assertEquals("PLAYLIST_NOT_LOADED STALE " + file, load(1L));
        assertEquals("PLAYLIST_LOADED " + id + " " + file, load(0L));

        assertEquals("PLAYLIST_SAVED " + file, send(request("SAVE"), 1));
        // The status is also written to shared preferences named by the prefix without its final
        // dot.
        assertEquals("SAVED",
                app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));

        ProxySelector direct = ProxySelector.getDefault();
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Binding then closing frees a port nothing listens on, so the proxied fetch is
            // refused at once.
            ServerSocket gone = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            gone.close();
            route(gone.getLocalSocketAddress());
            assertEquals("ERROR ERROR_EXPANDING " + id, send(expand, 1));

            // this proxy never answers
            route(silent.getLocalSocketAddress());
            // accept waits at most 20000 ms for the app's connection.
            silent.setSoTimeout(20000);
            int from = received.size();
            app.startService(expand);
            AndroidHost.run(0);
            // Returning from accept shows the fetch is under way before CANCEL is sent, so the
            // cancel reaches an EXPAND still waiting.
            Socket held = silent.accept();
            app.startService(request("CANCEL"));
            AndroidHost.run(0);
            held.close();
            silent.close();
            assertEquals("ERROR CANCELLED_EXPANDING " + id, await(from, 1));
        } finally {
            // Restores the default selector so later requests no longer go through the proxy.
            ProxySelector.setDefault(direct);
        }
    }

    /** Sends the app's HTTP requests through the given proxy. */
    private static void route(SocketAddress proxy) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, goes through the HTTP proxy.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
