package com.obvavik.shmohamad;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The text tags of the ID3v2 (2.2, 2.3 or 2.4) tag at the start of an audio file; missing tags
 * are "".
 */
public class Id3Metadata {

    /** Larger tags are read only this far; their text frames usually come before the pictures. */
    private static final int MAX_TAG_BYTES = 512 * 1024;

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the tag as the info dialog's song title, "artist - title" or whichever of the two is
     * set, with the listener and bitrate fields 0. Neither set gives TrackMetadata.empty().
     */
    static TrackMetadata readTrackMetadata(InputStream in) throws IOException {
        // Treats both "no tag" and "a tag without title, artist, album or year" as empty, because
        // read returns null for both.
        Id3Metadata tags = read(in);
        if (tags == null) {
            return TrackMetadata.empty();
        }
        // With both set the result is, e.g., "A - B". Otherwise it is whichever one is non-empty,
        // or "".
        String songTitle = tags.artist.length() > 0 && tags.title.length() > 0
                ? tags.artist + " - " + tags.title : tags.artist + tags.title;
        return songTitle.length() > 0 ? new TrackMetadata(songTitle) : TrackMetadata.empty();
    }

    /**
     * Reads the ID3v2 tag at the start of in: title (TIT2), artist (TPE1), album (TALB) and year
     * (TYER or TDRC). Returns null when there is no tag or it holds none of them.
     */
    public static Id3Metadata read(InputStream in) throws IOException {
        byte[] header = new byte[10];
        if (readFully(in, header) < header.length
                || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        // header[4] is the revision and is not checked; only the major version chooses the frame
        // layout.
        int version = header[3];
        int flags = header[5];
        if (version < 2 || version > 4) {
            return null;
        }
        // The size counts the bytes after the 10-byte header. It is syncsafe in every version, so
        // it is at most 2^28 - 1 and never negative.
        byte[] tag = new byte[Math.min(syncSafe(header, 6), MAX_TAG_BYTES)];
        // The stream may end early, so from here on only the first length bytes count, never
        // tag.length.
        int length = readFully(in, tag);
        boolean unsynchronised = (flags & 0x80) != 0;
        if (unsynchronised && version < 4) {
            // Before 2.4 the whole tag is unsynchronised, in 2.4 each frame.
            length = resync(tag, 0, length);
        }
        int pos = 0;
        // length >= 4 keeps the size read inside the data. In 2.3 the size leaves out its own four
        // bytes, hence the + 4; in 2.4 it includes them.
        if ((flags & 0x40) != 0 && version > 2 && length >= 4) {
            // Skip the extended header.
            pos = version == 3 ? 4 + bigEndian(tag, 0, 4) : syncSafe(tag, 0);
        }
        int headerSize = version == 2 ? 6 : 10;
        Id3Metadata metadata = new Id3Metadata();
        // pos is negative when a 2.3 extended header size has its top bit set. A zero byte where
        // an id should start marks the padding, which ends the frames.
        while (pos >= 0 && pos + headerSize <= length && tag[pos] != 0) {
            String id = new String(tag, pos, version == 2 ? 3 : 4, Charset.forName("ISO-8859-1"));
            int size = version == 2 ? bigEndian(tag, pos + 3, 3)
                    : version == 3 ? bigEndian(tag, pos + 4, 4) : syncSafe(tag, pos + 4);
            int start = pos + headerSize;
            // A negative size, or a frame running past the bytes read (as when MAX_TAG_BYTES cut
            // the tag), stops the scan and keeps what was found so far.
            if (size < 0 || size > length - start) {
                break;
            }
            // pos moves past the frame before any continue, so a skipped frame is still stepped
            // over by its stored size.
            pos = start + size;
            int end = pos;
            int frameFlags = version == 2 ? 0 : tag[start - 1];
            if (version == 3 && (frameFlags & 0xE0) != 0
                    || version == 4 && (frameFlags & 0x4C) != 0) {
                // Compressed, encrypted or grouped frames are skipped.
                continue;
            }
            if (version == 4) {
                if ((frameFlags & 0x01) != 0) {
                    // Flag 0x01 in 2.4 puts a four-byte data length before the data. On a shorter
                    // frame start passes end, and text() then returns "".
                    start += 4;
                }
                if (unsynchronised || (frameFlags & 0x02) != 0) {
                    // Resyncing only shifts bytes inside [start, end), so pos, already set from
                    // the stored size, still finds the next frame.
                    end = resync(tag, start, end);
                }
            }
            switch (id) {
                case "TIT2":
                case "TT2":
                    metadata.title = text(tag, start, end);
                    break;
                case "TPE1":
                case "TP1":
                    metadata.artist = text(tag, start, end);
                    break;
                case "TALB":
                case "TAL":
                    metadata.album = text(tag, start, end);
                    break;
                case "TYER":
                case "TYE":
                case "TDRC":
                    String date = text(tag, start, end);
                    // TDRC holds a timestamp such as "2004-05-06", of which "2004" is kept. A
                    // later year frame overwrites an earlier one.
                    metadata.year = date.length() > 4 ? date.substring(0, 4) : date;
                    break;
            }
        }
        return metadata.title.length() > 0 || metadata.artist.length() > 0
                || metadata.album.length() > 0 || metadata.year.length() > 0 ? metadata : null;
    }

    /**
     * Decodes a text frame: an encoding byte, then the text; only its first value is kept.
     */
    private static String text(byte[] data, int start, int end) {
        // An empty frame has not even the encoding byte.
        if (start >= end) {
            return "";
        }
        String charset;
        // Encoding 0 and any unknown value decode as ISO-8859-1. Encoding 1 relies on a byte order
        // mark.
        switch (data[start]) {
            case 1:
                charset = "UTF-16";
                break;
            case 2:
                charset = "UTF-16BE";
                break;
            case 3:
                charset = "UTF-8";
                break;
            default:
                charset = "ISO-8859-1";
                break;
        }
        String value = new String(data, start + 1, end - start - 1, Charset.forName(charset));
        // Multiple values are separated by NUL. Cutting after decoding also works for the two-byte
        // encodings.
        int nul = value.indexOf('\0');
        return (nul >= 0 ? value.substring(0, nul) : value).trim();
    }

    /**
     * Undoes unsynchronisation (a 0x00 inserted after each 0xFF) in place; returns the new end.
     */
    private static int resync(byte[] data, int start, int end) {
        int to = start;
        for (int from = start; from < end; from++) {
            data[to++] = data[from];
            // Only the 0x00 after a 0xFF is dropped, e.g. FF 00 E0 becomes FF E0. The write index
            // never passes the read index, so the copy can run in place.
            if (data[from] == (byte) 0xFF && from + 1 < end && data[from + 1] == 0) {
                from++;
            }
        }
        return to;
    }

    private static int syncSafe(byte[] data, int offset) {
        // Seven bits per byte, with the top bit ignored: 00 00 02 01 is 2 * 128 + 1 = 257.
        return (data[offset] & 0x7F) << 21 | (data[offset + 1] & 0x7F) << 14
                | (data[offset + 2] & 0x7F) << 7 | data[offset + 3] & 0x7F;
    }

    private static int bigEndian(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Bytes count as unsigned. With count 4 and a first byte of 0x80 or more, the int
            // comes out negative.
            value = value << 8 | data[offset + i] & 0xFF;
        }
        return value;
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int count;
        // read may return fewer bytes than asked, hence the loop. At end of stream it returns the
        // shorter count.
        while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) >= 0) {
            total += count;
        }
        return total;
    }
}
