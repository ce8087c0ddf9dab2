package com.obvavik.shmohamad;

/**
 * What a track info lookup found: the SHOUTcast status of a live stream, or a song title read
 * from a file's tags (its listener and bitrate fields then stay 0).
 */
public class TrackMetadata {

    /**
     * Its title is "", so getSongTitle never returns null, even for the empty result.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String songTitle;

    public TrackMetadata(String songTitle) {
        // Null becomes "". An instance made with "" is still not empty(), because that check is by
        // identity.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The shared instance for "nothing found"; callers compare with it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
