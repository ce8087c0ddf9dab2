package com.obvavik.shmohamad;

/**
 * Cache state of one URI. cachedFileName is the name of the downloaded file inside
 * AudioCacheMap.getDirectory(); progress holds the caller's int (resume position in ms).
 */
public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    /**
     * An empty string, not null, when no file is held.
     */
    public String cachedFileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /** A new item with no file, status NONE and progress 0. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
