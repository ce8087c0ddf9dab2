package com.obvavik.shmohamad;

/**
 * Read access to the per-URI cache state that list adapters show.
 */
public interface AudioCacheApi {
    /**
     * Keyed by the source URI, the same key AudioCacheMap uses.
     */
    CacheItem.CacheStatus getItemStatus(String fromUri);

    /** Progress slot of the item (the Podcast screen keeps its resume position in ms there), -1 without a cache. */
    int getDownloadProgress(String fromUri);

    /**
     * AudioCacheMap calls this outside its lock, so a listener may call back into the map.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
