package com.obvavik.shmohamad;

/**
 * Holds the callback through which a track metadata lookup reports its result.
 */
final class TrackMetadataFetcher {

    /**
     * Never instantiated; it only holds the Callback interface.
     */
    private TrackMetadataFetcher() {
    }

    interface Callback {
        void onTrackMetadata(TrackMetadata metadata);

        /**
         * Reports a lookup's status code with the html it concerns; negative codes are failures.
         */
        void onStatus(String html, int code);
    }
}
