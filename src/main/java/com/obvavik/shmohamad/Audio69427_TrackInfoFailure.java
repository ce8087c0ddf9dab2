/*
 * Removes the progress dialog and shows a long toast saying track info could not be fetched.
 */
package com.obvavik.shmohamad;

import android.widget.Toast;

final class Audio69427_TrackInfoFailure implements Runnable {

    final Audio69427 activity;

    Audio69427_TrackInfoFailure(Audio69427 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio69427.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
