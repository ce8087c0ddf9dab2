package com.obvavik.shmohamad;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of RSS feeds (RFC 822, e.g. "Mon, 06 Jul 2020 10:00:00 +0000") and a few common
 * variants: no weekday, no seconds, two-digit years, zone names, ISO 8601.
 */
public final class DateParser {

    /**
     * Tried in order; the first pattern that reads the whole string wins. "06 Jul 2020 10:00"
     * fails the seconds patterns and matches "d MMM yy HH:mm".
     */
    private static final String[] PATTERNS = {
            // "yy" reads two-digit years in the current century window and four digits as they are.
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm:ss z",
            "d MMM yy HH:mm Z",
            "d MMM yy HH:mm z",
            "d MMM yy HH:mm:ss",
            "d MMM yy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** Never null: a missing or unreadable date gives new Date(0). */
    public static Date parse(String text) {
        if (text == null) {
            return new Date(0);
        }
        // The weekday adds nothing and is often wrong in feeds, so it is dropped; "UT" and the
        // military "Z" are RFC 822 names for GMT.
        String s = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "").replaceFirst("\\s(UT|Z)$", " GMT");
        for (String pattern : PATTERNS) {
            // A new format per attempt, so parse can be called from any thread.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects dates such as "32 Jul 2020" instead of rolling them into
            // August.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole string must be consumed, so a pattern that reads only its start does not
            // match.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return new Date(0);
    }
}
