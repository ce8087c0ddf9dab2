package com.obvavik.shmohamad;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio69427$19 implements Runnable {

    final Audio69427 activity;

    Audio69427$19(Audio69427 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
