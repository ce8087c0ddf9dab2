/*
 * Keeps an ordered track list with a current position, and moves through it either in index order
 * or in a stored random order, following the repeat mode. PlaylistBuilder collects the track list
 * from parallel resource string arrays. For rss or xspf entries it also fetches feeds over HTTP
 * and reads them with a pull parser, filling header fields only where they are still empty, and
 * build() copies the collected items into a new Playlist. The builder's volatile flags let another
 * thread cancel a running addTracks; cancel disconnects the open connection, and build() then
 * returns null. PlaylistLoader saves a playlist and its save time as one JSON object in the app's
 * private files and reads it back, turning absent keys into null or into each enum's default.
 */
package com.obvavik.shmohamad;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current track, a play order and a repeat mode.
 * Made by {@link PlaylistBuilder}, saved and loaded by {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * OFF stops at either end of the play order and ALL_TRACKS wraps around. ONE_TRACK keeps the
     * current track only for AUTOMATIC advances in moveToNext; moveToPrevious treats it like OFF.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SEQUENTIAL plays items in index order; SHUFFLE follows shuffleOrder, which playOrder()
     * creates on first use.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL ignores ONE_TRACK when moving to the next track; AUTOMATIC (end of a track) honours it. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Copied from the builder and saved with the playlist; an absent or null value loads back as
     * AUTOMATIC.
     */
    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /**
     * Shared by every playlist and created lazily by prepare(); shuffle() calls prepare() itself,
     * so no earlier call is needed.
     */
    private static Random random;

    /**
     * id comes from the builder's uri; build() may derive folder and activityClass from it.
     */
    public String id, title, folder, activityClass, detailActivityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Within this class it is only saved and restored by PlaylistLoader, falling back to Stopped
     * when absent.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String annotation, creator, image, info, description, artwork, author, category, language;

    /**
     * No method here adds or removes items after construction, so an index that is valid stays
     * valid for the playlist's life.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. Every assignment stores either -1 or an index taken from the play
     * order, so the value is always -1 or a valid index.
     */
    private int currentIndex = -1;
    /** The SHUFFLE play order: a permutation of the item indexes, made by shuffle(). */
    private int[] shuffleOrder;

    /**
     * Uses the given list as is, without copying; build() and fromJson each hand over a list of
     * their own.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Sets up the random source that shuffle() uses.
     */
    public static synchronized void prepare() {
        // The check and the creation run under the class lock, so two first calls at the same time
        // create a single Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True if some entry of the track-type array is a list to fetch and expand (rss or xspf).
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesRes);
        // Only entries that have both a type and a file are checked; for example, 3 types and 2
        // files checks entries 0 and 1 only.
        int count = Math.min(types.length, r.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            // Parsing the type string is left to TrackType.parse; only the RSS and XSPF results
            // count.
            AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
            if (type == AudioItem.TrackType.RSS || type == AudioItem.TrackType.XSPF) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        // Example: with 4 items, setCurrentIndex(4) and setCurrentIndex(-5) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means that "no current track" never matches, even when currentIndex is
        // itself -1.
        return index != -1 && index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1; among duplicate uris the first one wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Whether two items match is left to AudioItem.isSameAs; the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order for SHUFFLE. The current track comes first, so it stays current
     * and every other track follows it once.
     */
    public void shuffle() {
        // Makes sure the shared Random exists before the swaps below use it.
        prepare();
        int n = items.size();
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each position i, from the end down, swaps with a random position 0..i,
        // which gives every permutation an equal chance.
        for (int i = n - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        // Example: n=3, currentIndex=2 and shuffled order [1,2,0] give pos 1, and the swap makes
        // [2,1,0], so moveToNext then goes to 1 and then 0. With no current track pos is -1 and
        // the order stays as shuffled.
        int pos = positionOf(order, currentIndex);
        if (pos > 0) {
            swap(order, 0, pos);
        }
        shuffleOrder = order;
    }

    /** Same id; false for null. */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // Comparing sizes first lets the loop index other.items without going out of range.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same object, or the same id with the same tracks in the same order. */
    public boolean matches(Playlist other) {
        // Identity skips the track walk; otherwise both the id and the whole track list must
        // agree.
        return this == other || (isSameAs(other) && hasSameTracks(other));
    }

    /**
     * Moves to the next track of the play order. With no current track it goes to the first.
     * AUTOMATIC with ONE_TRACK stays on the current track. At the end it wraps only with
     * ALL_TRACKS; otherwise it returns false and does not move.
     */
    public boolean moveToNext(AdvanceMode mode) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Repeating one track applies only to an automatic advance that has a current track. A
        // manual skip, or no current track, falls through to the normal move.
        if (currentIndex != -1 && mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int[] order = playOrder();
        // With no current track pos is -1, so pos + 1 is 0 and the first track of the order is
        // chosen.
        int pos = positionOf(order, currentIndex);
        if (pos + 1 < n) {
            currentIndex = order[pos + 1];
            return true;
        }
        // Example: 3 sequential items with current 2. OFF or ONE_TRACK returns false and stays on
        // 2; ALL_TRACKS wraps to 0.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track of the play order; with no current track, to the first. At the
     * start it wraps to the last only with ALL_TRACKS; otherwise it returns false and does not move.
     */
    public boolean moveToPrevious() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // ONE_TRACK is not checked here, so going back moves whenever a previous track exists.
        int[] order = playOrder();
        int pos = positionOf(order, currentIndex);
        if (pos == -1) {
            currentIndex = order[0];
            return true;
        }
        if (pos > 0) {
            currentIndex = order[pos - 1];
            return true;
        }
        // Example: sequential with current 0. ALL_TRACKS moves to the last index n - 1; OFF
        // returns false and stays on 0.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[n - 1];
            return true;
        }
        return false;
    }

    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stored order is reused until its length no longer matches the item count, so
            // shuffled navigation follows one permutation across calls.
            if (shuffleOrder == null || shuffleOrder.length != n) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt on every call as the identity 0..n-1.
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search that returns -1 when index is absent, which is always the case for
     * currentIndex -1.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /**
     * Collects tracks from the resource arrays and from fetched rss/xspf lists and builds a
     * Playlist. The id (uri) is kept; folder and activityClass are derived from it when unset.
     * Header fields already set are kept; a fetched list fills only the unset ones.
     */
    public static class PlaylistBuilder {
        private static final String TAG = "PlaylistBuilder";
        /**
         * Namespace processing is on in fetch, so itunes elements keep this namespace and their
         * local names can be told apart from plain RSS elements with the same name.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * PENDING lasts until addTracks or build runs, BUILDING lasts for the whole of addTracks,
         * and DONE follows either one.
         */
        private static final int PENDING = 0, BUILDING = 1, DONE = 2;

        public String uri, title, folder, activityClass, detailActivityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String annotation, creator, image, info, description, artwork, author, category, language;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile int phase = PENDING;
        /**
         * volatile because cancel() and the status queries may run on a different thread from
         * addTracks.
         */
        private volatile boolean cancelled, failed;
        /**
         * The connection of the fetch in progress, kept so cancel() can disconnect it from another
         * thread; null between fetches.
         */
        private volatile HttpURLConnection connection;

        /** The context is not kept; fromResources takes its own. */
        public PlaylistBuilder(Context context) {
        }

        /**
         * The id is stored as uri, which build() copies to Playlist.id.
         */
        public PlaylistBuilder(String id, String title) {
            this.uri = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the four parallel arrays, without any network access.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descs = r.getStringArray(descsRes);
            String[] types = r.getStringArray(typesRes);
            // files sets the count; titles, descriptions or types that run short come out as null
            // through at().
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], at(titles, i), at(descs, i), AudioItem.TrackType.parse(at(types, i))));
            }
            return this;
        }

        /**
         * Adds one track per plain entry; an rss or xspf entry is fetched and adds one track per
         * audio enclosure or track location. A failure or cancel makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            phase = BUILDING;
            try {
                // A null files array adds nothing but still moves the phase to DONE.
                for (int i = 0; files != null && i < files.length; i++) {
                    checkCancelled();
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                    if (type == AudioItem.TrackType.RSS || type == AudioItem.TrackType.XSPF) {
                        // A fetched list adds its own tracks directly; the list entry itself does
                        // not become a track.
                        fetch(files[i], type);
                    } else {
                        items.add(newItem(files[i], at(titles, i), at(descs, i), type));
                    }
                }
            } catch (Exception e) {
                failed = true;
                if (!cancelled) {
                    Log.w(TAG, "Could not expand playlist " + uri, e);
                }
            } finally {
                // DONE is set even after a failure, so isBuilding turns false.
                phase = DONE;
            }
            return this;
        }

        /** Returns null when a fetch failed or the builder was cancelled. */
        public Playlist build() {
            // Marks the builder done, so isPending is false after build even when addTracks was
            // never called.
            phase = DONE;
            if (cancelled || failed) {
                return null;
            }
            // The items are copied, so the playlist does not change if the builder adds tracks
            // later.
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = uri;
            p.title = title;
            p.folder = folder;
            // Example: uri "news/daily" gives folder "news" and activityClass
            // "com.obvavik.shmohamad.news"; a uri with no slash becomes the whole folder.
            if (p.folder == null && uri != null) {
                int slash = uri.indexOf('/');
                p.folder = slash >= 0 ? uri.substring(0, slash) : uri;
            }
            p.activityClass = activityClass;
            if (p.activityClass == null && p.folder != null) {
                p.activityClass = "com.obvavik.shmohamad." + p.folder;
            }
            p.detailActivityClassName = detailActivityClassName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.annotation = annotation;
            p.creator = creator;
            p.image = image;
            p.info = info;
            p.description = description;
            p.artwork = artwork;
            p.author = author;
            p.category = category;
            p.language = language;
            return p;
        }

        /** May be called from any thread; stops a running addTracks at its next step. */
        public void cancel() {
            // The flag is set before the disconnect, so the exception the disconnect causes in
            // fetch is already seen as a cancel and is not logged.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while addTracks runs. */
        public boolean isBuilding() {
            return phase == BUILDING;
        }

        /** True until addTracks or build is called. */
        public boolean isPending() {
            return phase == PENDING;
        }

        private void checkCancelled() throws InterruptedIOException {
            if (cancelled) {
                throw new InterruptedIOException("Expanding " + uri + " was cancelled");
            }
        }

        private void fetch(String url, AudioItem.TrackType type) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Stored before the first cancel check: a cancel() that races with this either
            // disconnects this connection or is caught by checkCancelled.
            connection = c;
            try {
                checkCancelled();
                // The connect must finish within 15 s, and a read may wait at most 30 s; a timeout
                // throws and fails the whole build.
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                int code = c.getResponseCode();
                // Any status outside 2xx fails the whole build, not only this entry.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                checkCancelled();
                InputStream in = new BufferedInputStream(c.getInputStream());
                try {
                    XmlPullParser p = Xml.newPullParser();
                    p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding lets the parser take the encoding from the document itself.
                    p.setInput(in, null);
                    if (type == AudioItem.TrackType.RSS) {
                        // Relative enclosure and location links are resolved against the
                        // connection's URL.
                        parseRss(p, c.getURL());
                    } else {
                        parseXspf(p, c.getURL());
                    }
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before the disconnect, so a later cancel() no longer reaches a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        private void parseRss(XmlPullParser p, URL base) throws IOException, XmlPullParserException {
            requireRoot(p, "rss");
            List<AudioItem> found = new ArrayList<>();
            // Channel values are collected during the walk and applied after it, so where they
            // appear in the feed does not matter.
            String channelTitle = null, channelAuthor = null, summary = null, itunesImage = null, imageUrl = null;
            String itemSummary = null;
            AudioItem item = null;
            // True while inside a plain image element, so its title is not taken as the channel
            // title and its url is kept as the artwork.
            boolean inImage = false;
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                checkCancelled();
                String name = p.getName();
                boolean itunes = ITUNES_NS.equals(p.getNamespace());
                if (e == XmlPullParser.END_TAG) {
                    // readText consumes the end tag of each element it reads, so END_TAG here only
                    // sees elements that were never read as text, such as item and image.
                    if (item != null && !itunes && "item".equals(name)) {
                        // Only items with an audio enclosure become tracks.
                        if (item.uri != null) {
                            if (TextUtils.isEmpty(item.description)) {
                                // The item's itunes:summary is used only when there is no
                                // non-empty description.
                                item.description = itemSummary;
                            }
                            found.add(item);
                        }
                        item = null;
                    } else if (!itunes && "image".equals(name)) {
                        inImage = false;
                    }
                } else if (e != XmlPullParser.START_TAG) {
                    continue;
                } else if (item != null) {
                    if (itunes) {
                        if ("author".equals(name)) {
                            item.artist = readText(p);
                        } else if ("summary".equals(name)) {
                            itemSummary = readText(p);
                        }
                    } else if ("title".equals(name)) {
                        item.title = readText(p);
                    } else if ("description".equals(name)) {
                        item.description = readText(p);
                    } else if ("pubDate".equals(name)) {
                        item.dateString = readText(p);
                    } else if ("enclosure".equals(name) && item.uri == null && isAudio(p.getAttributeValue(null, "type"))) {
                        item.uri = resolve(base, p.getAttributeValue(null, "url"));
                    }
                } else if (itunes) {
                    if ("author".equals(name)) {
                        channelAuthor = readText(p);
                    } else if ("image".equals(name)) {
                        // itunes:image carries its link in the href attribute, not as text.
                        itunesImage = p.getAttributeValue(null, "href");
                    } else if ("summary".equals(name)) {
                        summary = readText(p);
                    } else if ("category".equals(name)) {
                        // Only the first non-empty category survives, whether itunes or plain,
                        // because fill keeps a value already set.
                        category = fill(category, p.getAttributeValue(null, "text"));
                    }
                } else if ("item".equals(name)) {
                    // Starts a new track and resets itemSummary, so one item's summary does not
                    // carry over to the next.
                    item = new AudioItem();
                    item.trackType = AudioItem.TrackType.REMOTE;
                    itemSummary = null;
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if (inImage) {
                    if ("url".equals(name)) {
                        imageUrl = readText(p);
                    }
                } else if ("title".equals(name)) {
                    channelTitle = readText(p);
                } else if ("description".equals(name)) {
                    description = fill(description, readText(p));
                } else if ("language".equals(name)) {
                    language = fill(language, readText(p));
                } else if ("category".equals(name)) {
                    category = fill(category, readText(p));
                }
            }
            // The artist falls back to the channel author, and album is set to the channel title,
            // even when that is null.
            for (AudioItem track : found) {
                if (TextUtils.isEmpty(track.artist)) {
                    track.artist = channelAuthor;
                }
                track.album = channelTitle;
            }
            items.addAll(found);
            title = fill(title, channelTitle);
            author = fill(author, channelAuthor);
            // itunes:image wins over the url inside image, and both lose to an artwork already set
            // on the builder.
            artwork = fill(artwork, fill(resolve(base, itunesImage), resolve(base, imageUrl)));
            description = fill(description, summary);
        }

        private void parseXspf(XmlPullParser p, URL base) throws IOException, XmlPullParserException {
            requireRoot(p, "playlist");
            AudioItem track = null;
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                checkCancelled();
                String name = p.getName();
                // XSPF nesting: playlist is depth 1, header elements depth 2, track depth 3 inside
                // trackList, and track fields depth 4. END_TAG reports the same depth as its start
                // tag.
                int depth = p.getDepth();
                if (e == XmlPullParser.END_TAG) {
                    // Only tracks with a location become tracks.
                    if (track != null && depth == 3 && "track".equals(name)) {
                        if (track.uri != null) {
                            // XSPF tracks go straight into items, while RSS adds its tracks only
                            // after the whole feed has been parsed.
                            items.add(track);
                        }
                        track = null;
                    }
                } else if (e != XmlPullParser.START_TAG) {
                    continue;
                } else if (depth == 3 && "track".equals(name)) {
                    track = new AudioItem();
                    track.trackType = AudioItem.TrackType.REMOTE;
                } else if (track != null && depth == 4) {
                    // Only the first location is used; a later one falls through the other name
                    // checks and is ignored.
                    if ("location".equals(name) && track.uri == null) {
                        track.uri = resolve(base, readText(p));
                    } else if ("title".equals(name)) {
                        track.title = readText(p);
                    } else if ("creator".equals(name)) {
                        track.artist = readText(p);
                    } else if ("album".equals(name)) {
                        track.album = readText(p);
                    } else if ("annotation".equals(name)) {
                        track.description = readText(p);
                    }
                } else if (depth == 2) {
                    // Header fields are filled only where the builder has no value yet.
                    if ("title".equals(name)) {
                        title = fill(title, readText(p));
                    } else if ("creator".equals(name)) {
                        creator = fill(creator, readText(p));
                    } else if ("annotation".equals(name)) {
                        annotation = fill(annotation, readText(p));
                    } else if ("info".equals(name)) {
                        info = fill(info, readText(p));
                    } else if ("image".equals(name)) {
                        image = fill(image, readText(p));
                    }
                }
            }
        }

        private static void requireRoot(XmlPullParser p, String root) throws IOException, XmlPullParserException {
            // nextTag skips leading whitespace; any other root element ends the fetch with
            // IOException, which fails the build.
            if (p.nextTag() != XmlPullParser.START_TAG || !root.equals(p.getName())) {
                throw new IOException("Not an <" + root + "> document");
            }
        }

        /** The text of the current element, skipping any child elements. */
        private static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // Starts at depth 1 for the current element and stops after consuming its matching end
            // tag. Text inside child elements is appended too, so
            // <description>a<b>c</b>d</description> gives "acd".
            for (int depth = 1; depth > 0; ) {
                int e = p.next();
                if (e == XmlPullParser.TEXT) {
                    text.append(p.getText());
                } else if (e == XmlPullParser.START_TAG) {
                    depth++;
                } else if (e == XmlPullParser.END_TAG) {
                    depth--;
                } else if (e == XmlPullParser.END_DOCUMENT) {
                    // A truncated document throws here instead of looping forever.
                    throw new XmlPullParserException("Unexpected end of document");
                }
            }
            return text.toString().trim();
        }

        private static boolean isAudio(String mimeType) {
            // Locale.US keeps the lowercasing the same whatever the device locale is; "Audio/MPEG
            // " passes.
            return mimeType != null && mimeType.trim().toLowerCase(Locale.US).startsWith("audio/");
        }

        private static String resolve(URL base, String href) {
            if (TextUtils.isEmpty(href)) {
                return null;
            }
            try {
                return new URL(base, href.trim()).toString();
            } catch (MalformedURLException e) {
                // A link that the URL class rejects is kept as written, trimmed.
                return href.trim();
            }
        }

        private static String fill(String current, String value) {
            // Example: fill(null, "x") is "x", fill("a", "x") is "a", and fill("", null) is "".
            return TextUtils.isEmpty(current) && !TextUtils.isEmpty(value) ? value : current;
        }

        private static String at(String[] a, int i) {
            // Returns null for a null array or for an index past its end.
            return a != null && i < a.length ? a[i] : null;
        }

        private static AudioItem newItem(String uri, String title, String description, AudioItem.TrackType type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.trackType = type;
            return item;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the save time, and loads it back.
     */
    public static class PlaylistLoader {
        /**
         * CANCEL, set from another thread, is checked between the steps of load and save.
         */
        public enum PlaylistCancelMode { NONE, CANCEL }

        /** Set from another thread to stop a load or save. */
        public volatile PlaylistCancelMode cancelMode = PlaylistCancelMode.NONE;
        /** Save time, epoch ms. */
        public long timestamp;

        /**
         * Set by the constructor for save and replaced by load; a loader made without one holds
         * null until a load completes.
         */
        private Playlist playlist;
        /**
         * volatile so other threads can poll progress and failure while a load or save runs.
         */
        private volatile boolean loading, saving, failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when it is missing, IOException when it cannot be
         * read or parsed. A cancel returns without a playlist.
         */
        public void load(Context context, String name) throws IOException {
            loading = true;
            failed = false;
            // Cleared first, so a failed or cancelled load leaves no earlier playlist behind.
            playlist = null;
            try {
                if (isCancelled()) {
                    return;
                }
                // openFileInput throws FileNotFoundException, which is an IOException, when the
                // file is missing; the catch below rethrows it unchanged.
                Reader in = new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8);
                StringBuilder text = new StringBuilder();
                try {
                    char[] buffer = new char[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject root = new JSONObject(text.toString());
                Playlist p = fromJson(root.getJSONObject("playlist"));
                // A cancel during parsing drops the result; timestamp and playlist are set
                // together, and only for a complete load.
                if (!isCancelled()) {
                    timestamp = root.getLong("timestamp");
                    playlist = p;
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException | RuntimeException e) {
                failed = true;
                throw new IOException("Could not read playlist file " + name, e);
            } finally {
                loading = false;
            }
        }

        /** The playlist read by load(), or null. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time; a cancel before the write throws
         * InterruptedIOException and writes nothing.
         */
        public void save(Context context, String name) throws IOException {
            saving = true;
            failed = false;
            try {
                long now = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("timestamp", now);
                // A loader made without a playlist fails here, and the failure is reported as
                // IOException.
                root.put("playlist", toJson(playlist));
                byte[] data = root.toString().getBytes(StandardCharsets.UTF_8);
                // The JSON is built before this check, so a cancel that arrives while it is being
                // built still prevents the write.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + name + " was cancelled");
                }
                // MODE_PRIVATE creates the file or replaces any existing one of that name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // Updated only after the write has completed.
                timestamp = now;
            } catch (IOException e) {
                // The InterruptedIOException from a cancel is not counted as a failure.
                failed = !isCancelled();
                throw e;
            } catch (JSONException | RuntimeException e) {
                failed = true;
                throw new IOException("Could not save playlist file " + name, e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == PlaylistCancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // Android's org.json stores no key when put gets a null value, so null fields are
            // absent from the file and str reads them back as null.
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("folder", p.folder);
            o.put("activityClass", p.activityClass);
            o.put("detailActivityClassName", p.detailActivityClassName);
            o.put("source", nameOf(p.source));
            o.put("repeatMode", nameOf(p.repeatMode));
            o.put("shuffleMode", nameOf(p.shuffleMode));
            o.put("playerState", nameOf(p.playerState));
            // The raw index is saved; fromJson passes it through setCurrentIndex.
            o.put("currentIndex", p.currentIndex);
            o.put("annotation", p.annotation);
            o.put("creator", p.creator);
            o.put("image", p.image);
            o.put("info", p.info);
            o.put("description", p.description);
            o.put("artwork", p.artwork);
            o.put("author", p.author);
            o.put("category", p.category);
            o.put("language", p.language);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("album", item.album);
                t.put("artist", item.artist);
                t.put("year", item.year);
                t.put("dateString", item.dateString);
                t.put("trackType", nameOf(item.trackType));
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = str(t, "uri");
                item.title = str(t, "title");
                item.description = str(t, "description");
                item.album = str(t, "album");
                item.artist = str(t, "artist");
                item.year = str(t, "year");
                item.dateString = str(t, "dateString");
                // A missing or null trackType loads as ASSET.
                item.trackType = enumOf(t, "trackType", AudioItem.TrackType.class, AudioItem.TrackType.ASSET);
                items.add(item);
            }
            // The items are complete before the Playlist is made, so setCurrentIndex below can
            // check the index against them.
            Playlist p = new Playlist(items);
            p.id = str(o, "id");
            p.title = str(o, "title");
            p.folder = str(o, "folder");
            p.activityClass = str(o, "activityClass");
            p.detailActivityClassName = str(o, "detailActivityClassName");
            p.source = enumOf(o, "source", PlaylistSource.class, PlaylistSource.AUTOMATIC);
            p.repeatMode = enumOf(o, "repeatMode", RepeatMode.class, RepeatMode.OFF);
            p.shuffleMode = enumOf(o, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
            p.playerState = enumOf(o, "playerState", AudioService.PlayerState.class, AudioService.PlayerState.Stopped);
            // An absent index, or one beyond the loaded tracks, becomes -1; for example
            // currentIndex 5 with 3 tracks.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            p.annotation = str(o, "annotation");
            p.creator = str(o, "creator");
            p.image = str(o, "image");
            p.info = str(o, "info");
            p.description = str(o, "description");
            p.artwork = str(o, "artwork");
            p.author = str(o, "author");
            p.category = str(o, "category");
            p.language = str(o, "language");
            return p;
        }

        private static String nameOf(Enum<?> e) {
            return e == null ? null : e.name();
        }

        private static String str(JSONObject o, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return o.isNull(key) ? null : o.getString(key);
        }

        private static <E extends Enum<E>> E enumOf(JSONObject o, String key, Class<E> type, E fallback)
                throws JSONException {
            // An unknown name throws IllegalArgumentException, which load turns into IOException.
            return o.isNull(key) ? fallback : Enum.valueOf(type, o.getString(key));
        }
    }
}
