package org.xx.armory.http;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP helpers.
 *
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Decodes x-www-form-urlencoded text in UTF-8.
     *
     * @param s the text, as a query string or a form body.
     * @return the values by name; empty for a null or blank text.
     * @throws IOException the text is malformed.
     */
    public static Map<String, String> decodeFormEncoded(final String s) throws IOException {
        // LinkedHashMap keeps names in order of first appearance. A repeated name keeps that first
        // position but takes its last value.
        final Map<String, String> result = new LinkedHashMap<>();
        if (StringUtils.isBlank(s)) {
            return result;
        }
        try {
            // StringUtils.split drops empty pieces, so "a=1&&b=2&" yields only a and b. A piece
            // without '=' maps its name to "".
            for (final String pair : StringUtils.split(s.trim(), '&')) {
                final int i = pair.indexOf('=');
                final String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                final String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
                result.put(name, value);
            }
        } catch (final IllegalArgumentException ex) {
            // URLDecoder rejects a bad escape such as "%zz" with IllegalArgumentException. Callers
            // get it as IOException.
            throw new IOException("malformed form data", ex);
        }
        return result;
    }

}
