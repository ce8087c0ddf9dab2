/*
 * Shows the track info dialog with only the item's own title and description, leaving artist,
 * album, year and the Shoutcast field empty.
 */
package com.obvavik.shmohamad;

final class Audio69427_ItemInfoFallback implements Runnable {

    final Audio69427 activity;
    final AudioItem audioItem;

    Audio69427_ItemInfoFallback(Audio69427 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        activity.removeDialog(Audio69427.DIALOG_GETTING_TRACK_INFO);
        Audio69427.clearTrackInfoState(activity);
        // Here the dialog is prepared before the fields are filled, and the text is refreshed only
        // after they are set.
        Audio69427.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio69427.refreshTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio69427.DIALOG_SHOW_TRACK_INFO);
    }
}
