package com.obvavik.shmohamad;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast screen's settings: how episodes are played (stream or download).
 */
public class PodcastPreferences extends PreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity; the warning is silenced.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The chosen player type, STREAM when none was chosen. */
    public static PlayerType getPlayerType(Context context) {
        // The stored value is a PlayerType name. STREAM is used when the key is unset.
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_player_type_key), PlayerType.STREAM.name());
        // A stored name that is no longer a constant falls back to STREAM instead of throwing.
        try {
            return PlayerType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
