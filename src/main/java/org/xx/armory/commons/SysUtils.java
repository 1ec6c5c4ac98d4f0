package org.xx.armory.commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * System helpers.
 *
 */
public final class SysUtils {

    private SysUtils() {
    }

    /**
     * @param s a text.
     * @return the digits, '-' and '.' of the text; "" for null.
     */
    public static String removeNonDigit(final String s) {
        if (s == null) {
            return "";
        }
        final StringBuilder result = new StringBuilder(s.length());
        for (final char c : s.toCharArray()) {
            // Signs and points are kept wherever they appear, so "a-1.2b" gives "-1.2" and "1-2"
            // stays "1-2".
            if ((c >= '0' && c <= '9') || c == '-' || c == '.') {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * @param in a stream, read to its end.
     * @return the bytes read.
     * @throws IOException cannot read.
     */
    public static byte[] read(final InputStream in) throws IOException {
        // Reads until end of stream and does not close the stream.
        return Validators.notNull(in, "in").readAllBytes();
    }

    /**
     * @return whether both are null or equal, case-sensitive.
     */
    public static boolean stringEquals(final String a, final String b) {
        // Case-sensitive; null equals only null.
        return Objects.equals(a, b);
    }

}
