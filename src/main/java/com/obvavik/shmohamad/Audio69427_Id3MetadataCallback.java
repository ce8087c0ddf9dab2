/*
 * Handles an ID3 lookup result for one audio item. It removes the progress dialog and resets the
 * activity's track info state. It then fills the fields from the item's title and description and
 * from the tag, and shows the track info dialog.
 */
package com.obvavik.shmohamad;

final class Audio69427_Id3MetadataCallback implements Id3MetadataCallback {

    final Audio69427 activity;
    final AudioItem audioItem;

    Audio69427_Id3MetadataCallback(Audio69427 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onId3Metadata(final Id3Metadata id3Metadata) {
        activity.removeDialog(Audio69427.DIALOG_GETTING_TRACK_INFO);
        Audio69427.clearTrackInfoState(activity);

        activity.trackInfoTitle = audioItem.title;

        // A null result still shows the dialog, with artist, album and year left empty.
        if (id3Metadata != null) {
            activity.trackInfoArtist = id3Metadata.artist;
            activity.trackInfoAlbum = id3Metadata.album;
            activity.trackInfoYear = id3Metadata.year;

        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        // The text is rebuilt from the new fields before the dialog is prepared and shown.
        Audio69427.refreshTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audio69427.prepareTrackInfoDialog(activity);
        activity.showDialog(Audio69427.DIALOG_SHOW_TRACK_INFO);
    }
}
