package com.obvavik.shmohamad;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-URI CacheItems in least-recently-used order, holding at most max items. An item pushed out
 * by a new one has its file deleted, and evictionListener hears about it when it had a file.
 * Every setStatus/setProgressAndStatus call is reported to statusListener. Listeners are called
 * outside the map's lock. Downloaded files live in getDirectory().
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean deleted);
    }

    /** Sentinel for "no map"; it holds no items. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    /**
     * Both listeners are volatile and read once per call, so one set on another thread is picked
     * up by later callbacks.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile EvictionListener evictionListener;
    private final int max;
    /**
     * Access order: get and put move a key to the end, so the first entry is the least recently
     * used. The getters here call get, so reads count as use; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /** {uri, path} of evicted items whose files are still to be deleted and reported. */
    private final List<String[]> evicted = new ArrayList<>();

    public AudioCacheMap(int max, EvictionListener evictionListener) {
        this.max = max;
        this.evictionListener = evictionListener;
    }

    /**
     * The audio folder of the app's external cache directory, else its internal one, taken from
     * the context NetworkUtil.init stored (java.io.tmpdir before that).
     */
    public String getDirectory() {
        Context context = NetworkUtil.appContext;
        // getExternalCacheDir returns null when external storage is unavailable, and the internal
        // cache is used then.
        File base = context != null ? context.getExternalCacheDir() : null;

        if (base == null)
            base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));

        // Only a path is built; the audio folder is not created here.
        return new File(base, "audio").getPath();
    }

    public synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** A copy of the item, or CacheItem.empty() when the URI is not in the map. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The caller gets a copy, so changing it leaves the map untouched.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // A null URI or status is ignored, and no listener is called.
        if (fromUri == null || status == null)
            return;

        synchronized (this) {
            // obtain creates the item when it is missing, which may evict the least recently used
            // one.
            obtain(fromUri).status = status;
        }

        // Runs after the lock is released, so listeners and file deletion never run under the
        // map's lock.
        changed(fromUri, status);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (fromUri == null || status == null)
            return;

        // Both fields change under one lock, so readers never see the new progress with the old
        // status.
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.progress = progress;
            item.status = status;
        }

        changed(fromUri, status);
    }

    /** -1 when the URI is not in the map. */
    public synchronized int getProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.progress : -1;
    }

    public void setProgress(String fromUri, int progress) {
        if (fromUri == null)
            return;

        synchronized (this) {
            obtain(fromUri).progress = progress;
        }

        // No status report here, but files of items that obtain evicted are still deleted.
        deleteEvicted();
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    public void setCached(String fromUri, boolean cached) {
        if (fromUri == null)
            return;

        synchronized (this) {
            obtain(fromUri).cached = cached;
        }

        deleteEvicted();
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cachedFileName != null ? item.cachedFileName : "";
    }

    /**
     * The full path of the URI's file, "" when it has none. A key that is not in the map and
     * has no '/' is taken as a cachedFileName and resolved in getDirectory().
     */
    public String getFilePath(String key) {
        if (key == null)
            return "";

        String name;

        synchronized (this) {
            CacheItem item = items.get(key);
            // A known item with no name gives "". An unknown key containing '/' is taken as a URI,
            // not a file name, and also gives "". "song.mp3" resolves to getDirectory()/song.mp3.
            name = item != null ? item.cachedFileName : (key.indexOf('/') < 0 ? key : "");
        }

        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** Stores the file name of path, which is expected to lie in getDirectory(). */
    public void setFilePath(String fromUri, String path) {
        if (fromUri == null)
            return;

        synchronized (this) {
            // Only the last name is kept: "/any/dir/a.mp3" stores "a.mp3". getFilePath later
            // resolves it against getDirectory(), whatever folder the path named.
            obtain(fromUri).cachedFileName = path != null && path.length() > 0 ? new File(path).getName() : "";
        }

        deleteEvicted();
    }

    /**
     * A path in getDirectory() that no file and no item uses yet, ending in the extension of the
     * URI's last path segment ("http://h/a/song.mp3?x=1" gives ".../1k2j3h_5e2f.mp3").
     */
    public synchronized String createFilePath(String fromUri) {
        // Nothing is created or recorded here. Until the caller writes the file or stores the
        // name, a later call can return the same path.
        String ext = "";
        // A null URI gets no extension.
        String segment = fromUri != null ? Uri.parse(fromUri).getLastPathSegment() : null;

        if (segment != null) {
            int dot = segment.lastIndexOf('.');

            // The extension is kept only when it is 1 to 5 letters or digits after the dot.
            // "song.mp3" gives ".mp3", "a.tar.gz" gives ".gz", and "file.longext" gives none.
            if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+"))
                ext = segment.substring(dot);
        }

        String dir = getDirectory();
        // The base is the current time in base 36 plus the URI's hash in hex; a null URI hashes as
        // 0.
        String base = Long.toString(System.currentTimeMillis(), 36) + "_" + Integer.toHexString(fromUri != null ? fromUri.hashCode() : 0);
        File file = new File(dir, base + ext);

        // Tries _1, _2, and so on until neither a file on disk nor an item claims the name.
        // isFileNameUsed reads items, so this needs the method's lock.
        for (int n = 1; file.exists() || isFileNameUsed(file.getName()); ++n)
            file = new File(dir, base + "_" + n + ext);

        return file.getPath();
    }

    /** Copies the other map's items into this one, replacing items with the same URI. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;

        // The other map is copied under its own lock before this one is taken, so the two locks
        // are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // put replaces an item with the same URI and makes it the most recently used. A
                // replaced item's file stays on disk; only items trimmed past max lose their
                // files.
                items.put(entry.getKey(), entry.getValue());
                // Trimming after each put keeps the other map's newest items when it holds more
                // than max.
                trim();
            }
        }

        deleteEvicted();
    }

    /** Writes the items, oldest first, to a temporary file that then replaces file. */
    void save(File file) throws IOException {
        // The items are copied under the lock, so the disk writes below do not block other calls
        // on the map.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        // Writing to file.tmp first leaves the old file intact if writing fails.
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));

        try {
            out.writeInt(FILE_VERSION);
            // Layout: version, count, then for each item the key, cached, file name, status name
            // and progress. load reads them in the same order.
            out.writeInt(entries.size());

            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                // writeUTF rejects null, so a null name or status is written as "" or NONE. A
                // string over 65535 encoded bytes fails the save with an IOException.
                out.writeUTF(item.cachedFileName != null ? item.cachedFileName : "");
                out.writeUTF(item.status != null ? item.status.name() : CacheItem.CacheStatus.NONE.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }

        // renameTo can fail when the target already exists, so the old file is deleted and the
        // rename tried once more. If that fails too, the temporary file is removed and the save
        // fails.
        if (!tmp.renameTo(file)) {
            file.delete();

            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Cannot rename " + tmp + " to " + file);
            }
        }
    }

    /** Adds the items of a file written by save, without reporting status changes. */
    void load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

        try {
            // Only FILE_VERSION files are read; any other version is rejected before any item is
            // added.
            if (in.readInt() != FILE_VERSION)
                throw new IOException("Unknown cache file format: " + file);

            int count = in.readInt();

            // Items are added one at a time. An IOException midway leaves the earlier items in the
            // map, and their evictions stay queued until a later call deletes evicted files.
            for (int i = 0; i < count; ++i) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                item.cachedFileName = in.readUTF();
                String status = in.readUTF();
                item.progress = in.readInt();

                try {
                    item.status = CacheItem.CacheStatus.valueOf(status);
                } catch (IllegalArgumentException e) {
                    // An unknown status name reads as NONE instead of failing the whole file.
                    item.status = CacheItem.CacheStatus.NONE;
                }

                synchronized (this) {
                    items.put(uri, item);
                    // Items were saved oldest first. With a smaller max, the oldest saved items
                    // are dropped first, and the newest end up most recently used.
                    trim();
                }
            }
        } finally {
            in.close();
        }

        // No status reports, but files of items trimmed past max are deleted here.
        deleteEvicted();
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.cached = item.cached;
        c.cachedFileName = item.cachedFileName;
        c.status = item.status;
        c.progress = item.progress;
        return c;
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));

        return entries;
    }

    private boolean isFileNameUsed(String name) {
        // Call with the lock held; iterating values() does not change the access order.
        for (CacheItem item : items.values()) {
            if (name.equals(item.cachedFileName))
                return true;
        }

        return false;
    }

    /** Call with the lock held. */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            trim();
        }

        return item;
    }

    /** Call with the lock held: drops the least recently used items beyond max. */
    private void trim() {
        // A negative max acts like 0. Example: max 2 with three items drops the first, least
        // recently used, one.
        while (items.size() > Math.max(max, 0)) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            String name = eldest.getValue().cachedFileName;

            // Items without a file name are dropped with no eviction report.
            if (name != null && name.length() > 0)
                evicted.add(new String[] { eldest.getKey(), new File(getDirectory(), name).getPath() });

            items.remove(eldest.getKey());
        }
    }

    private void changed(String fromUri, CacheItem.CacheStatus status) {
        // Eviction reports go out before the status change that caused them.
        deleteEvicted();
        AudioCacheApi.StatusListener listener = statusListener;

        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    private void deleteEvicted() {
        List<String[]> list;

        synchronized (this) {
            // The queue is copied and cleared under the lock, so each eviction is handled by one
            // caller only.
            if (evicted.isEmpty())
                return;

            list = new ArrayList<>(evicted);
            evicted.clear();
        }

        for (String[] e : list) {
            File file = new File(e[1]);
            // A file that is already gone counts as deleted; deleted is false only when delete()
            // fails.
            boolean deleted = !file.exists() || file.delete();
            // Read for each item, so a listener set midway is used for the remaining ones.
            EvictionListener listener = evictionListener;

            if (listener != null)
                listener.onEvicted(e[0], e[1], deleted);
        }
    }
}
