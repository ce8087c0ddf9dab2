package com.obvavik.shmohamad;

/**
 * Shows the track info dialog using ID3 tags, taking title and description from the audio item.
 */
final class Audio69427$17 implements Id3MetadataCallback {

    final Audio69427 activity;
    final AudioItem audioItem;

    Audio69427$17(Audio69427 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onId3Metadata(final Id3Metadata id3Metadata) {
        // 3: track info progress dialog
        activity.removeDialog(3);
        // The state is cleared before any field is set, so values from an earlier track cannot
        // remain.
        Audio69427.clearTrackInfoState(activity);

        activity.trackInfoTitle = audioItem.title;

        if (id3Metadata != null) {
            activity.trackInfoArtist = id3Metadata.artist;
            activity.trackInfoAlbum = id3Metadata.album;
            activity.trackInfoYear = id3Metadata.year;

        } else {
            // Missing ID3 data leaves these fields empty instead of null.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        // The text is rebuilt and the flag set before the dialog is prepared and shown, so the
        // dialog reflects the new fields.
        Audio69427.refreshTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audio69427.prepareTrackInfoDialog(activity);
        // 2: track info dialog
        activity.showDialog(2);
    }
}
