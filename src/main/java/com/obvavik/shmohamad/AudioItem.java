package com.obvavik.shmohamad;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. Passed between components as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The vocabulary of the *_track_types string arrays: asset (a file under
     * assets/&lt;playlist folder&gt;/), remote (an audio file over http), live (an endless stream),
     * rss (a podcast feed, one track per audio enclosure) and xspf (an XSPF playlist, one track per
     * track location). rss and xspf entries are expanded by {@link Playlist.PlaylistBuilder#addTracks}.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, RSS, XSPF;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Case-insensitive; null or empty gives ASSET, an unknown word throws IllegalArgumentException.
         */
        public static TrackType parse(String s) {
            if (s == null || s.trim().isEmpty()) {
                return ASSET;
            }
            // trim() and Locale.US make " live" and "Live" both give LIVE, whatever the device
            // language. Any word that is not a constant name throws here rather than falling back
            // to ASSET.
            return valueOf(s.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * empty() returns this one instance every time, so its public fields are shared by all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri, title, description, album, artist, year, dateString;
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        dateString = in.readString();
        // Reads the fields in the order writeToParcel writes them; the two must change together.
        // The name is never null, because writeToParcel writes ASSET for a null type.
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebLink() {
        String u = uri == null ? "" : uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * Decided by the uri scheme alone, not by trackType. A LIVE or REMOTE track whose uri is not
     * http(s) is not remote.
     */
    public boolean isRemote() {
        return isWebLink();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isStreamOnly() {
        return trackType == TrackType.LIVE;
    }

    /**
     * True when every field is equal.
     */
    public boolean isSameAs(AudioItem other) {
        // Two null fields count as equal. Two items of different types never do, even when every
        // string matches.
        return other != null
                && trackType == other.trackType
                && same(uri, other.uri)
                && same(title, other.title)
                && same(description, other.description)
                && same(album, other.album)
                && same(artist, other.artist)
                && same(year, other.year)
                && same(dateString, other.dateString);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item never are.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(dateString);
        // A null type is stored as ASSET so the reading constructor's valueOf always gets a valid
        // name.
        dest.writeString((trackType == null ? TrackType.ASSET : trackType).name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
