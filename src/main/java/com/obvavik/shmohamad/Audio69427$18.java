package com.obvavik.shmohamad;

/**
 * Fallback with no metadata, which shows only the item's title and description.
 */
final class Audio69427$18 implements Runnable {

    final Audio69427 activity;
    final AudioItem audioItem;

    Audio69427$18(Audio69427 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        // 3: track info progress dialog
        activity.removeDialog(3);
        Audio69427.clearTrackInfoState(activity);
        // Here the dialog is prepared before the fields are filled; refreshTrackInfoText
        // afterwards updates the text.
        Audio69427.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio69427.refreshTrackInfoText(activity);
        activity.showingTrackInfo = true;
        // 2: track info dialog
        activity.showDialog(2);
    }
}
