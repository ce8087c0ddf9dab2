package com.obvavik.shmohamad;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.widget.TextView;

/**
 * One podcast episode: title, date and description of the track at extra "TRACK_INDEX" of the
 * podcast manager's loaded playlist. Up leads back to the podcast screen.
 */
public class Podcast_1594163649_43fdc00169_Episode extends AndromoActivity {

    /**
     * Html.fromHtml(String) is deprecated from API 24; the one-argument form is used.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Playlist playlist = Podcast_1594163649_43fdc00169_PlaylistManager.getLoadedPlaylist();
        // A missing TRACK_INDEX passes -1 to getItem.
        AudioItem item = playlist == null ? null : playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1));
        // Without a loaded playlist or a matching item, the screen stays as the layout left it.
        if (item == null) {
            return;
        }
        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        String date = item.dateString;
        if (date != null && !date.isEmpty()) {
            // An unreadable date is shown as the feed wrote it.
            long time = DateParser.parse(date).getTime();
            // 0 is taken as the parse failure, so a date that really is the epoch also shows raw.
            if (time != 0) {
                date = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            }
        }
        ((TextView) findViewById(R.id.episode_date)).setText(date);
        // Feed descriptions are often HTML.
        ((TextView) findViewById(R.id.episode_description)).setText(
                item.description == null ? null : Html.fromHtml(item.description));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{Podcast_1594163649_43fdc00169.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
}
