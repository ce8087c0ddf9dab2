/*
 * Forwards fetched metadata to the activity's track info display, and keeps the returned HTML for
 * two status codes.
 */
package com.obvavik.shmohamad;

final class Audio69427_TrackMetadataCallback implements TrackMetadataFetcher.Callback {

    final Audio69427 activity;
    final AudioItem audioItem;

    Audio69427_TrackMetadataCallback(Audio69427 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata metadata) {
        Audio69427.showTrackInfo(activity, audioItem, metadata);
    }

    @Override
    public final void onStatus(final String html, final int code) {
        // Only codes -1 and -3 store the HTML; any other code is ignored.
        if (code == -3 ||
                code == -1) {
            activity.lastBadHtml = html;
        }
    }
}
